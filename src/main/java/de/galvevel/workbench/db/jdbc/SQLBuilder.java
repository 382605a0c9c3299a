package de.galvevel.workbench.db.jdbc;

/**
 * Creating SQL statements by chaining methods.
 * 
 *
 */
public class SQLBuilder {

  /**
   * select, insertInto, update and deleteFrom add no leading space, so they belong at the start of
   * a statement. The other clause methods add their own leading space.
   */
  StringBuilder sb;


  /**
   * Constructor; initialize the SQL StringBuilder.
   * 
   * @param sql The SQL initializing string
   */
  public SQLBuilder(String sql) {
    this.sb = new StringBuilder(sql);
  }


  /* Initializers */

  /**
   * Create an empty SQLBuilder.
   * 
   * @return The Instance
   */
  public static SQLBuilder create() {
    return new SQLBuilder("");
  }


  /**
   * Create SQLBuilder with SQL.
   * 
   * @param sql The SQL initializing string
   * @return The Instance
   */
  public static SQLBuilder create(String sql) {
    return new SQLBuilder(sql);
  }


  /* select */

  /**
   * Add a select statement without hint with select columns to the SQL string.
   *
   * @param selectColumns The columns to select
   * @return The Instance
   */
  public SQLBuilder select(String selectColumns) {
    return select(selectColumns, null);
  }


  /**
   * Add a select statement with optional {@code hint} and select columns to the SQL string.
   *
   * @param selectColumns The columns to select
   * @param hint an optional hint
   * @return The Instance
   */
  public SQLBuilder select(String selectColumns, String hint) {
    // The hint goes between "select" and the columns. For example, select("a, b", "h") gives
    // "select h a, b". A null or empty hint adds nothing.
    this.sb.append("select ");
    if (hint != null && !hint.isEmpty()) {
      this.sb.append(hint).append(" ");
    }
    this.sb.append(selectColumns);
    return this;
  }


  /* from */
  /**
   * Add a from statement to the SQL string.
   *
   * @param fromStatement The table
   * @return The Instance
   */
  public SQLBuilder from(String fromStatement) {
    this.sb.append(" from ").append(fromStatement);
    return this;
  }


  /* where */

  /**
   * Add an where statement to the SQL string.
   *
   * @param whereStatement The where condition
   * @return The Instance
   */
  public SQLBuilder where(String whereStatement) {
    this.sb.append(" where ").append(whereStatement);
    return this;
  }


  public SQLBuilder whereLower(String whereStatement) {
    // Only the expression is lowered. Pair it with likeLower for a case-insensitive substring
    // match, for example " where lower(name) LIKE LOWER(CONCAT('%', CONCAT(?, '%'))) ".
    this.sb.append(" where lower(").append(whereStatement).append(")");
    return this;
  }


  /**
   * Add an in statement to the SQL string.
   *
   * @param l the amount of parameters
   * @return The Instance
   */
  public SQLBuilder in(int l) {
    // For example, in(3) gives " in (?,?,?)", while in(0) or a negative count gives " in ()".
    this.sb.append(" in (");
    boolean isFirst = true;
    for (int i = 0; i < l; i++) {
      if (isFirst) {
        this.sb.append("?");
        isFirst = false;
      } else {
        this.sb.append(",?");
      }
    }
    this.sb.append(")");

    return this;
  }


  /**
   * Add an whereStatement to the SQL string with leading <code>and</code>.
   * 
   * @param whereStatement whereStatement to be added
   * @return The Instance
   */
  public SQLBuilder and(String whereStatement) {
    this.sb.append(" and ").append(whereStatement);
    return this;
  }


  /**
   * No leading space is added. where("id").eqQu() gives " where id=?".
   */
  public SQLBuilder eqQu() {
    this.sb.append("=?");
    return this;
  }


  public SQLBuilder likeLower() {
    // Nested two-argument CONCAT wraps the bound parameter in '%' on both sides. The trailing
    // space separates the next clause.
    this.sb.append(" LIKE LOWER(CONCAT('%', CONCAT(?, '%'))) ");
    return this;
  }


  /**
   * Add an whereSatement to the SQL string with leading <code>or</code>.
   * 
   * @param whereSatement whereSatement to be added
   * @return The Instance
   */
  public SQLBuilder or(String whereSatement) {
    this.sb.append(" or ").append(whereSatement);
    return this;
  }


  /* CRUD Methods */

  /**
   * Add an InsertStatement to the SQL string.
   * 
   * @param table The table
   * @param columns The columns
   * @param values The values
   * @return The Instance
   */
  public SQLBuilder insertInto(String table, String columns, String values) {
    this.sb.append("insert into ").append(table).append(" (").append(columns).append(") values (").append(values).append(")");
    return this;
  }


  /**
   * Add an Update statement to the SQL string.
   * 
   * @param table The table
   * @return The Instance
   */
  public SQLBuilder update(String table) {
    this.sb.append("update ").append(table);
    return this;
  }


  /**
   * Add an Set statement to the SQL string.
   * 
   * @param values The update Statement inside the SET clause
   * 
   * @return The Instance
   */
  public SQLBuilder set(String values) {
    this.sb.append(" set ").append(values);
    return this;
  }


  /**
   * Add an Delete statement to the SQL string.
   * 
   * @param table The table
   * @return The Instance
   */
  public SQLBuilder deleteFrom(String table) {
    this.sb.append("delete from ").append(table);
    return this;
  }


  public SQLBuilder orderBy(String columns) {
    this.sb.append(" order by ").append(columns);
    return this;
  }


  public SQLBuilder concat(String concat) {
    // Exactly one space is put before the fragment. The fragment itself is appended as given.
    this.sb.append(" " + concat);
    return this;
  }


  /**
   * Get the generated SQL String.
   * 
   * @return the SQL String
   */
  public String get() {
    // The builder is not reset, so get can be called repeatedly and appending can go on
    // afterwards.
    return this.sb.toString();
  }

}
