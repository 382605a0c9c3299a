package de.galvevel.workbench.db.orm;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.jdbc.SQLBuilder;
import de.galvevel.workbench.db.jdbc.Statements;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKeyProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import jakarta.inject.Inject;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.Property;

import org.h2.jdbc.JdbcSQLTimeoutException;
import org.springframework.stereotype.Component;

/**
 * This is the base DAO for one mapped entity type. defaultEntity serves two purposes: it is the
 * template for table name, columns, hint and key in the generated SQL, and it is the buffer that
 * load() fills row by row.
 */
@Component
public abstract class MappedEntityDAO<E extends MappedEntity<? extends MappedPrimaryKey>> {

    private static final Logger LOGGER = Logger.getLogger(MappedEntityDAO.class.getName());

    @Inject
    Statements stmts;

    /**
     * This field is never null after construction. load() replaces it with a fresh newEntity()
     * after each mapped row.
     */
    protected E defaultEntity;

    /**
     * Constructor of this Object, which checks if the needed value from override of newEntity is retrieved!
     * if not it fails!
     */
    public MappedEntityDAO() {
        // newEntity() is an abstract call made from the superclass constructor. It runs before the
        // subclass fields are initialised, so it must not rely on subclass instance state. The
        // field stmts is not injected yet at this point either.
        E newEntity = newEntity();
        if (newEntity != null) {
            defaultEntity = newEntity;
        } else {
            throw new IllegalArgumentException("newEntity() is null, need instance!");
        }
    }

    /**
     * Creates and returns a new entity instance
     *
     * @return a new entity instance
     */
    protected abstract E newEntity();

    /**
     * Creates SQL for reading all data from the entity table with SELECT *
     *
     * @return a SQLBuilder object
     */
    public SQLBuilder selectAsteriskAllBuilder() {
        // No ORDER BY is added here. selectAsteriskAll adds it only when the entity defines one.
        return SQLBuilder.create()
                .select("*", defaultEntity.getHint())
                .from(defaultEntity.getTableName());
    }

    /**
     * Returns SQL for reading all data from the entity table with SELECT *
     *
     * @return the builded SQL statement
     */
    public String selectAsteriskAll() {
        SQLBuilder sb = selectAsteriskAllBuilder();
        if (defaultEntity.getOrderBy() != null) {
            sb.orderBy(defaultEntity.getOrderBy());
        }
        return sb.get();
    }

    /**
     * Creates SQL for reading the row count of entity table
     *
     * @return a SQLBuilder object
     */
    public SQLBuilder selectCountAsteriskAllBuilder() {
        return SQLBuilder.create()
                .select("count(*)", defaultEntity.getHint())
                .from(defaultEntity.getTableName());
    }

    /**
     * Returns SQL for reading the count of the entity table
     *
     * @return the SQL statement
     */
    public String selectCountAsteriskAll() {
        SQLBuilder sb = selectCountAsteriskAllBuilder();
        return sb.get();
    }

    /**
     * Returns SQL for reading all columns with SELECT * and WHERE condition
     * already applied
     *
     * @param condition the WHERE condition of the builder
     * @return the builder from selectAsteriskAllBuilder with the WHERE condition applied
     */
    public SQLBuilder selectAsteriskWhere(String condition) {
        SQLBuilder sb = selectAsteriskAllBuilder();
        sb.where(condition);
        return sb;
    }

    private SQLBuilder selectAllBuilder() {
        // This lists the PK columns together with the other columns, and no ORDER BY is added.
        return SQLBuilder.create().select(defaultEntity.getColumnsWithPkAsCSV(), defaultEntity.getHint())
                .from(defaultEntity.getTableName());
    }

    /**
     * Creates SQL for reading all data from the entity table
     *
     * @return the builded SQL statement
     */
    public String selectAll() {
        SQLBuilder sb = selectAllBuilder();
        if (defaultEntity.getOrderBy() != null) {
            sb.orderBy(defaultEntity.getOrderBy());
        }
        return sb.get();
    }

    /**
     * Returns SQL for reading all columns matching the given condition
     *
     * @param condition the condition is added to a WHERE clause
     * @return the SQLBuilder object
     */
    public SQLBuilder selectWhere(String condition) {
        SQLBuilder sb = selectAllBuilder();
        sb.where(condition);
        return sb;
    }

    /**
     * Returns SQL for reading all columns matching the given condition
     *
     * @param condition the condition is added to a WHERE clause
     * @return the SQLBuilder object
     */
    public SQLBuilder selectWhereLower(String condition) {
        SQLBuilder sb = selectAllBuilder();
        sb.whereLower(condition);
        return sb;
    }

    /**
     * Creates SQL for reading the entity by primary key
     *
     * @return the SQL statement
     */
    public String selectByPK() {
        return selectWhere(defaultEntity.getMappedPK().getColumnsAsAndSV()).get();
    }

    /**
     * Returns a SELECT FOR UPDATE NOWAIT statement by primary key
     *
     * @return a SQL SELECT FOR UPDATE statement
     */
    public String selectByIdForUpdateNoWait() {
        // selectByPK adds no ORDER BY, so the suffix follows the WHERE clause directly.
        return selectByPK() + " FOR UPDATE NOWAIT";
    }

    /**
     * Creates SQL for reading the currently valid version of the entity by primary key
     *
     * @return SQL for SELECT FOR UPDATE NOWAIT by primary key
     */
    protected String selectByIdVersioned() {
        // The NOWAIT suffix is appended after the built statement, so no ORDER BY may be added to
        // this builder.
        return selectWhere(defaultEntity.getMappedPK().getColumnsAsAndSV())
                .and("sqdv_valid_to_dt = DATE '9999-12-31'").get() + " FOR UPDATE NOWAIT";
    }

    private SQLBuilder updateAllBuilder() {
        return SQLBuilder.create().update(defaultEntity.getTableName())
                .set(defaultEntity.getColumnsAsCSV().replace(", ", "=?, ").concat("=?"));
    }

    /**
     * Creates a SQL update statement on this entity
     *
     * @return the SQL update statement
     */
    public String updateAll() {
        return updateAllBuilder().get();
    }

    /**
     * Creates a SQL update statement on this entity with a certain condition
     *
     * @param condition the WHERE condition of the statement
     * @return the SQL update statement
     */
    public SQLBuilder updateWhere(String condition) {
        return updateAllBuilder().where(condition);
    }

    /**
     * Creates a SQL update statement on this entity with the entity's primary
     * key
     *
     * @return the SQL update statement
     */
    public String updateByPk() {
        return updateWhere(defaultEntity.getMappedPK().getColumnsAsAndSV()).get();
    }

    /**
     * Generates the DML for an insert with given entity and mapped properties
     *
     * @param entity the entity object to build the statement for
     * @return a DML statement
     */
    private String insertIntoGeneratedPK(E entity) {
        // Builds one ", ?" per mapped property and drops the leading ", ": three properties give
        // "?, ?, ?", and no properties give "".
        return insertIntoGeneratedPK(entity, entity.getColumnsAsCSV(), entity.getMappedPropertiesStream().map(field -> ", ?").reduce((f1, f2) -> f1 + f2)
                .map(s -> s.substring(2)).orElse(""));
    }

    /**
     * SQL INSERT INTO statement for this instance of entity (insert) with a
     * primary key that is not generated. The values are prepared statement placeholders.
     *
     * @return a SQL INSERT statement
     */
    public String insertIntoNotGeneratedPK() {
        return insertIntoNotGeneratedPK(defaultEntity);
    }

    /**
     * Generates the DML for an insert with given entity and mapped properties
     *
     * @param entity the entity object to build the statement for
     * @return a DML statement
     */
    private String insertIntoNotGeneratedPK(E entity) {
        Optional<String> commaQu = entity.getMappedPropertiesStream().map(field -> ", ?").reduce((f1, f2) -> f1 + f2);
        return insertIntoNotGeneratedPK(entity, entity.getColumnsAsCSV(), commaQu
                .map(s -> s.substring(2)).orElse(""));
    }

    /**
     * Builds the DML for an insert with given entity and columns/question marks
     *
     * @param entity  the specified entity for building the statement
     * @param columns the columns are interpolated into the statement
     * @param values  the question marks for the columns
     * @return a DML statement for inserting into DB
     */
    private String insertIntoGeneratedPK(E entity, String columns, String values) {
        // Primary key
        MappedPrimaryKey pk = entity.getMappedPK();
        List<MappedPrimaryKeyProperty> mappedProperties = pk.getMappedProperties();
        // Only the first PK property is used, and its value must already be a Long set by
        // generatePK. The value is inlined as a literal, not a placeholder. For that reason save()
        // binds only the non-PK properties on this path.
        MappedPrimaryKeyProperty mappedPrimaryKeyProperty = mappedProperties.get(0);
        MappedProperty<?, ?, ? extends Property<?>> p = mappedPrimaryKeyProperty.getMappedPrimaryKeyProperty();
        Long value = (Long) p.getValue();
        String pkValue = value.toString();
        return SQLBuilder.create()
                .insertInto(entity.getTableName(), entity.getMappedPK().getColumnsAsCSV() + ", " + columns,
                        pkValue + ", " + values)
                .get();
    }

    /**
     * Builds the DML for an insert with given entity and columns/question marks
     *
     * @param entity  the specified entity for building the statement
     * @param columns the columns are interpolated into the statement
     * @param values  the question marks for the columns
     * @return a DML statement for inserting into DB
     */
    private String insertIntoNotGeneratedPK(E entity, String columns, String values) {
        // A separator is only added when there are non-PK columns. With PK columns A, B and
        // columns "C, D" the result is "A, B, C, D" with "?, ?, ?, ?". With no non-PK columns,
        // only the PK part remains.
        if (values != null && !values.isEmpty()) {
            columns = ", " + columns;
            values = ", " + values;
        }
        // The PK placeholders come first, matching the parameter order built by
        // copyParametersWithPkToArray with isNew true.
        return SQLBuilder.create()
                .insertInto(entity.getTableName(), entity.getMappedPK().getColumnsAsCSV() + columns,
                        entity.getMappedPK().getMappedProperties().stream()
                                .map(pk -> "?")
                                .reduce((col1, col2) -> col1 + ", " + col2).orElse("") + values)
                .get();
    }


    private SQLBuilder deleteAllBuilder() {
        return SQLBuilder.create().deleteFrom(defaultEntity.getTableName());
    }

    /**
     * Creates a SQL delete statement on this entity
     *
     * @return the SQL delete statement
     */
    public String deleteAll() {
        return deleteAllBuilder().get();
    }

    /**
     * Creates a SQL delete statement on this entity with a certain condition
     *
     * @param column the WHERE condition of the statement
     * @return the SQL delete statement
     */
    public SQLBuilder deleteWhere(String column) {
        return deleteAllBuilder().where(column);
    }

    /**
     * Creates a SQL delete statement on this entity with the entity's primary
     * key
     *
     * @return the SQL delete statement
     */
    public String deleteById() {
        return deleteWhere(defaultEntity.getMappedPK().getColumnsAsAndSV()).get();
    }

    /**
     * Counts the number of rows in the entity's table
     *
     * @param db the db connection instance
     * @return the number of rows in the entity's table
     * @throws Exception pass over exception
     */
    public int count(DbConnection db) throws Exception {
        String sql = selectCountAsteriskAll();
        try (ResultSet rs = stmts.preparedQuery(db, sql)) {
            // COUNT(*) always yields one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Executes an integer SQL function, like MAX or COUNT
     *
     * @param db              the db connection instance
     * @param integerFunction the integer SQL function to execute
     * @return the result of the function on the table
     * @throws Exception pass over exception
     */
    public int selectIntegerFunctionFromTable(DbConnection db, String integerFunction) throws Exception {
        String sql = SQLBuilder.create().select(integerFunction, defaultEntity.getHint())
                .from(defaultEntity.getTableName()).get();
        try (ResultSet rs = stmts.preparedQuery(db, sql)) {
            // For an aggregate like MAX on an empty table, the value is SQL NULL, and getInt
            // returns 0 for it.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Determine the highest value of a given column name in this entity's
     * table.
     *
     * @param db         The db connection instance
     * @param columnName The column to get the maximum value of
     * @return The maximum value
     * @throws Exception In case of SQL problems
     */
    public int selectMaxFromTable(DbConnection db, String columnName) throws Exception {
        // The column name is placed verbatim into the SQL: "ID" gives "MAX(ID)".
        String integerFunction = "MAX(" + columnName + ")";
        return selectIntegerFunctionFromTable(db, integerFunction);
    }

    /**
     * Load the entity with the given parameter
     *
     * @param db the db connection instance
     * @param id the object id
     * @return the loaded entity
     * @throws DatasqillException if no entity is found or on SQL errors
     */
    public E loadByObjectId(DbConnection db, Long id) throws DatasqillException {
        // The single ad-hoc parameter is bound to the placeholder of selectByPK, so this fits
        // entities whose key is one column.
        MappedLongProperty sqtsObjectId = new MappedLongProperty("SQTS_OBJECT_ID");
        sqtsObjectId.setValue(id);
        return load(db, sqtsObjectId);
    }

    /**
     * Load the entity with the given parameter
     *
     * @param db the db connection instance
     * @param id the primary key value
     * @return the loaded entity
     * @throws DatasqillException if no entity is found or on SQL errors
     */
    public E load(DbConnection db, MappedLongProperty id) throws DatasqillException {
        List<E> list = load(db, selectByPK(), id);
        // No row leads to ERR_OBJECT_NOT_FOUND, which is logged and thrown. With several rows, the
        // first one is returned.
        if (list.isEmpty()) {
            String msg = "No entity found with the id " + id.getValue();
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_OBJECT_NOT_FOUND,
                    "gui", "load", this.getClass().getName(), msg
            );
            DatasqillException datasqillException = new DatasqillException(datasqillError);
            LOGGER.log(Level.SEVERE, msg, datasqillException);
            throw datasqillException;
        }
        return list.get(0);
    }

    /**
     * Load the entity into the existing entity with the given parameter
     *
     * @param db     the db connection instance
     * @param target the existing entity to load data into
     * @param id     the primary key value
     * @throws DatasqillException if the target is null, no entity is found or on SQL errors
     */
    public void loadInto(DbConnection db, E target, MappedLongProperty id) throws DatasqillException {
        // A null target is reported with the not-found error id and is not logged.
        if (target == null) {
            String msg = "Target entity must not be null";
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_OBJECT_NOT_FOUND,
                    "gui", "loadInto", this.getClass().getName(), "Target entity must not be null"
            );
            throw new DatasqillException(datasqillError);
        }
        // Columns are mapped statically here, and only the first row is copied into target.
        if (loadInto(db, target, selectByPK(), false, id).isEmpty()) {
            String msg = "No entity found with the id " + id.getValue();
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_OBJECT_NOT_FOUND,
                    "gui", "loadInto", this.getClass().getName(), msg
            );
            DatasqillException datasqillException = new DatasqillException(datasqillError);
            LOGGER.log(Level.SEVERE, msg, datasqillException);
            throw datasqillException;
        }
    }

    /**
     * Selects by primary key using SELECT FOR UPDATE NOWAIT
     *
     * @param db       the db connection instance
     * @param idString the ID of the entity
     * @return the locked entity
     * @throws Exception pass over exception
     */
    @SuppressWarnings("unchecked")
    public E loadWithLock(DbConnection db, MappedStringProperty idString) throws Exception {
        // An empty result is not turned into a DatasqillException here: get(0) throws
        // IndexOutOfBoundsException. Rows after the first are ignored.
        List<E> list = load(db, selectByIdForUpdateNoWait(), idString);
        return list.get(0);
    }

    /**
     * Selects the currently valid version by primary key using SELECT FOR UPDATE NOWAIT
     *
     * @param db the db connection instance
     * @param id the number of the entity
     * @return the locked entity
     * @throws Exception pass over exception
     */
    @SuppressWarnings("unchecked")
    public E loadWithLockVersioned(DbConnection db, MappedLongProperty id) throws Exception {
        // This only matches the row whose sqdv_valid_to_dt is 9999-12-31 and locks it without
        // waiting. No row leads to IndexOutOfBoundsException from get(0).
        List<E> list = load(db, selectByIdVersioned(), id);
        return list.get(0);
    }

    /**
     * Loads all entities without any restriction
     *
     * @param db the db connection instance
     * @return a list of all entities of the table
     * @throws Exception pass over exception
     */
    public List<E> loadAll(DbConnection db) throws Exception {
        return load(db, selectAll());
    }

    /**
     * Executes a SQL SELECT query and generates entities according to the rows
     * returned
     *
     * @param db         the db connection instance
     * @param sql        SQL SELECT query for loading the entities
     * @param parameters parameters to substitute in the query
     * @return a list of entities converted from the returned rows
     * @throws DatasqillException on SQL errors
     */
    public List<E> load(DbConnection db, String sql, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws DatasqillException {
        return load(db, sql, false, parameters);
    }

    /**
     * see method load(DbConnection, String, MappedProperty...),
     * dynamically adds result columns to entity
     *
     * @param db         the db connection instance
     * @param sql        SQL SELECT query for loading the entities
     * @param parameters parameters to substitute in the query
     * @return a list of entities converted from the returned rows
     * @throws Exception pass over exception
     */
    public List<E> loadWithDynamicalColumns(DbConnection db, String sql, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        return load(db, sql, true, parameters);
    }

    /**
     * Executes a SQL SELECT query and generates entities according to the rows
     * returned
     *
     * @param db                the db connection instance
     * @param sql               SQL SELECT query for loading the entities
     * @param dynamicalColumns: if set to true result columns are added
     *                          dynamically to entity (result might be without or with additional columns in
     *                          entity)
     * @param parameters        parameters to substitute in the query
     * @return a list of entities converted from the returned rows
     * @throws DatasqillException on SQL errors or if the row is locked
     */
    private List<E> load(DbConnection db, String sql, boolean dynamicalColumns, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws DatasqillException {
        LOGGER.config(() -> "start... sql=" + sql + " " + db + " " + sql + " " + MappedProperty.mappedPropstoString(parameters));
        List<E> list = new LinkedList<>();
        try (ResultSet rs = stmts.preparedQuery(db, sql, parameters)) {
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                // In dynamic mode, the columns are derived from the result metadata and the PK
                // properties are not mapped separately. This runs again for every row.
                if (dynamicalColumns) {
                    defaultEntity.mapColumnsDynamically(rsmd);
                } else {
                    for (MappedPrimaryKeyProperty pk : defaultEntity.getMappedPK().getMappedProperties()) {
                        pk.getMappedPrimaryKeyProperty().mapColumnValue(rs);
                    }
                }
                for (MappedProperty<?, ?, ? extends Property<?>> mappedProperty : defaultEntity.getMappedProperties()) {
                    mappedProperty.mapColumnValue(rs);
                }
                // The filled instance is handed out and defaultEntity is replaced by a fresh one
                // before the next row. Without this swap, every list element would be the same
                // object holding the last row. It also means defaultEntity is a new instance after
                // every loaded row.
                E returnEntity = defaultEntity;
                defaultEntity = newEntity();
                returnEntity.setDbConnection(db);
                list.add(returnEntity);
            }
        } catch (JdbcSQLTimeoutException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_OBJECT_LOCKED,
                    "gui", "load", this.getClass().getName(), e
            );
            throw new DatasqillException(datasqillError);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                    "gui", "load", this.getClass().getName(), e
            );
            // The SQL text and the string form of each parameter value are attached to the error.
            datasqillError.defineErrorCausingObjectDetails(sql, Arrays.stream(parameters).map(MappedProperty::getValue).map(Object::toString).toArray(String[]::new), null);
            throw new DatasqillException(datasqillError);
        }
        return list;
    }

    /**
     * Executes a SQL SELECT query and maps the first returned row into the
     * given entity
     *
     * @param db                the db connection instance
     * @param target            the existing entity to load data into
     * @param sql               SQL SELECT query for loading the entities
     * @param dynamicalColumns: if set to true result columns are added
     *                          dynamically to entity (result might be without or with additional columns in
     *                          entity)
     * @param parameters        parameters to substitute in the query
     * @return a list containing the target if a row was found, otherwise an empty list
     * @throws DatasqillException on SQL errors or if the row is locked
     */
    private List<E> loadInto(DbConnection db, E target, String sql, boolean dynamicalColumns, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws DatasqillException {
        LOGGER.config(() -> "start... sql=" + sql + " " + db + " " + sql + " " + MappedProperty.mappedPropstoString(parameters));
        List<E> list = new LinkedList<>();
        try (ResultSet rs = stmts.preparedQuery(db, sql, parameters)) {
            ResultSetMetaData rsmd = rs.getMetaData();
            // Only the first row is mapped. Any further rows are ignored, and the list then holds
            // exactly target.
            if (rs.next()) {
                if (dynamicalColumns) {
                    target.mapColumnsDynamically(rsmd);
                } else {
                    for (MappedPrimaryKeyProperty pk : target.getMappedPK().getMappedProperties()) {
                        pk.getMappedPrimaryKeyProperty().mapColumnValue(rs);
                    }
                }
                for (MappedProperty<?, ?, ? extends Property<?>> mappedProperty : target.getMappedProperties()) {
                    mappedProperty.mapColumnValue(rs);
                }
                target.setDbConnection(db);
                list.add(target);
            }
        } catch (JdbcSQLTimeoutException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_OBJECT_LOCKED,
                    "gui", "loadInto", this.getClass().getName(), e
            );
            throw new DatasqillException(datasqillError);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                    "gui", "loadInto", this.getClass().getName(), e
            );
            datasqillError.defineErrorCausingObjectDetails(sql, Arrays.stream(parameters).map(MappedProperty::getValue).map(Object::toString).toArray(String[]::new), null);
            throw new DatasqillException(datasqillError);
        }
        return list;
    }

    /**
     * Executes a SQL INSERT or UPDATE statement for the given entity Also
     * creates an ID for the entity, if set to generated in the Java code
     *
     * @param db     the db connection instance
     * @param entity Java object representation of table
     * @throws Exception on database errors
     */
    public void save(DbConnection db, E entity) throws Exception {

        List<MappedProperty<?, ?, ? extends Property<?>>> mappedProperties = entity.getMappedProperties();
        String preparedDML;

        MappedProperty<?, ?, ? extends Property<?>>[] parameters = null;
        // Check if id exists
        if (entity.getMappedPK().isNull()) {
            boolean isNew = true;
            if (entity.getMappedPK().isGenerated()) {
                // A generated key must be a MappedLongPrimaryKey, otherwise this cast throws
                // ClassCastException.
                generatePK(db, (MappedLongPrimaryKey) entity.getMappedPK());
                preparedDML = insertIntoGeneratedPK(entity);
                // The parameters here are only the non-PK properties, because
                // insertIntoGeneratedPK writes the key value directly into the SQL.
                parameters = new MappedProperty[mappedProperties.size()];
                parameters = mappedProperties.toArray(parameters);
            } else {
                preparedDML = insertIntoNotGeneratedPK(entity);
                /*
                 * when the primary key is not generated, its values are taken from
                 * getValueNotGenerated and passed as the first insert parameters.
                 */
                for (MappedPrimaryKeyProperty mpk : entity.getMappedPK().getMappedProperties()) {
                    // A non-generated key takes its values from getValueNotGenerated. They must be
                    // set before the statement runs, because the PK properties are bound as the
                    // first insert parameters.
                    mpk.getMappedPrimaryKeyProperty().setValueObject(mpk.getValueNotGenerated());
                }
                parameters = copyParametersWithPkToArray(entity, mappedProperties, isNew);
            }
        } else {
            // An existing key always leads to an update. Its parameters are the non-PK values
            // followed by the PK values.
            preparedDML = updateByPk();
            boolean isNew = false;
            parameters = copyParametersWithPkToArray(entity, mappedProperties, isNew);
        }

        LOGGER.config(() -> "start... sql=" + preparedDML + " " + db + " " + entity);
        try {
            // No commit happens here, so the DML stays in the caller's transaction. saveCommit
            // wraps it with begin, commit and rollback.
            this.stmts.preparedDML(db, preparedDML, parameters);
            LOGGER.config(() -> "saved entity before commit: " + entity + " " + db);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The method adds primary key to the parameters
     *
     * @param entity           the entity object to copy parameters from
     * @param mappedProperties the non primary key properties
     * @param isNew            the entity is inserted, pk is at first place in the array then
     * @return the parameters
     */
    private MappedProperty<?, ?, ? extends Property<?>>[] copyParametersWithPkToArray(E entity, List<MappedProperty<?, ?, ? extends Property<?>>> mappedProperties, boolean isNew) {
        List<MappedPrimaryKeyProperty> pks = entity.getMappedPK().getMappedProperties();
        int nonPkSize = mappedProperties.size();
        int pkSize = pks.size();
        int totalSize = nonPkSize + pkSize;

        // create array as copy, already with all non pk elements!
        MappedProperty<?, ?, ? extends Property<?>>[] parameters = new MappedProperty[totalSize];
        // The array is already large enough, so toArray fills it in place and sets the slot right
        // after the last element to null. Example: non-PK [C, D] with PK [A, B] gives [C, D, null,
        // null].
        parameters = mappedProperties.toArray(parameters);

        if (isNew) {
            // inserting into not generated pk: shift non pk elements behind the pk elements
            for (int i = totalSize - 1; i >= totalSize - nonPkSize; i--) {
                parameters[i] = parameters[i - pkSize];
            }
            for (int i = 0; i < pks.size(); i++) {
                parameters[i] = pks.get(i).getMappedPrimaryKeyProperty();
            }
        } else {
            // updating by pk, pk goes to the end
            for (int i = 0; i < pks.size(); i++) {
                parameters[mappedProperties.size() + i] = pks.get(i).getMappedPrimaryKeyProperty();
            }
        }

        return parameters;
    }

    /**
     * Generates a new ID for the next entity
     *
     * @param db the db connection instance
     * @throws Exception pass over exception
     */
    private void generatePK(DbConnection db, MappedLongPrimaryKey pkLong) throws Exception {
        LOGGER.config("generating primary key");
        // Generate primary key and set it into the entity
        Optional<String> nextval = pkLong.getPkGenerator().nextval();
        // If the generator supplies no sequence name, nothing is set here and the key keeps its
        // previous value.
        if (nextval.isPresent()) {
            String seq = nextval.get();
            DsProxyConnection connection = db.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            String databaseProductName = metaData.getDatabaseProductName();
            String seqSql;
            // The product name is compared exactly as the JDBC metadata reports it. For example,
            // sequence S1 gives "SELECT S1.NEXTVAL FROM DUAL" on Oracle, "SELECT NEXTVAL('S1')" on
            // PostgreSQL, and "SELECT NEXT VALUE FOR S1" on anything else.
            if ("Oracle".equals(databaseProductName)) {
                seqSql = "SELECT " + seq + ".NEXTVAL FROM DUAL";
            } else if ("PostgreSQL".equals(databaseProductName)) {
                seqSql = "SELECT NEXTVAL('" + seq + "')";
            } else {
                seqSql = "SELECT NEXT VALUE FOR " + seq;
            }
            // The sequence is read on the same connection as the insert that follows, with a plain
            // statement instead of stmts.
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(seqSql)) {
                // An empty result is turned into an SQLException, so no entity is saved without an
                // id.
                if (!rs.next()) {
                    SQLException sqlException = new SQLException("Entity: Cannot read sequence");
                    String message = "ID from INSERT could not be retrieved: " + seqSql;
                    LOGGER.log(Level.SEVERE, message, sqlException);
                    throw sqlException;
                }
                long id = rs.getLong(1);
                pkLong.setId(id);
                LOGGER.config(() -> "got ID from sequence: " + id);
            } catch (SQLException e2) {
                LOGGER.log(Level.SEVERE, e2.getMessage(), e2);
                throw e2;
            }
        }
    }

    /**
     * Executes a SQL INSERT or UPDATE statement for the given entity and does
     * commit handling. In case of Long PKs, it also creates an ID for the
     * entity, if set to generated in the Java code
     *
     * @param db     the db connection instance
     * @param entity Java object representation of table
     * @throws Exception on database errors
     */
    public void saveCommit(DbConnection db, E entity) throws Exception {
        // This must be captured before save(), because generatePK sets the id and isNull() no
        // longer reports a new entity afterwards.
        boolean pkGeneratedHere = entity.getMappedPK().isNull() && entity.getMappedPK().isGenerated();
        try {
            transactionBegin(db);
            save(db, entity);
            transactionCommit(db);
            LOGGER.config(() -> "saved entity after commit: " + entity + " " + db);
        } catch (Exception e) {
            transactionRollback(db);
            // A generated id is cleared after a failed save, so the next save takes the insert
            // path again and draws a new sequence value. A non-generated key is left as it is.
            if (pkGeneratedHere) {
                // the entity stays new after rollback
                for (MappedPrimaryKeyProperty mpk : entity.getMappedPK().getMappedProperties()) {
                    mpk.getMappedPrimaryKeyProperty().setValueNull();
                }
            }
            throw e;
        }
    }

    /**
     * Executes a DELETE statement for the given entity and its primary key
     *
     * @param db     the db connection instance
     * @param entity the entity to delete referenced by its primary key
     * @return the deleted entity's ID, -1 if the primary key is not a Long key
     * @throws Exception on database errors
     */
    public long delete(DbConnection db, E entity) throws Exception {
        String preparedDelete = deleteById();
        LOGGER.config(() -> "start... sql=" + preparedDelete + " " + db + " " + entity);
        try {
            // The PK properties are bound in key order to the placeholders of deleteById().
            List<MappedProperty<?, ?, ? extends Property<?>>> pks = entity.getMappedPK().getMappedProperties().stream().map(MappedPrimaryKeyProperty::getMappedPrimaryKeyProperty).collect(Collectors.toList());
            MappedProperty<?, ?, ? extends Property<?>>[] pksAr = new MappedProperty[pks.size()];
            pksAr = pks.toArray(pksAr);
            this.stmts.preparedDML(db, preparedDelete, pksAr);
            // The delete has already run at this point. Non-Long keys only change the return value
            // to -1.
            if (!(entity.getMappedPK() instanceof MappedLongPrimaryKey)) {
                return -1;
            }
            long oldId = ((MappedLongPrimaryKey) entity.getMappedPK()).getId();
            LOGGER.config(() -> "deleted entity before commit: " + entity + " " + db);
            return oldId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Executes a DELETE statement for the given entity and its primary key and
     * does commit handling
     *
     * @param db     the db connection instance
     * @param entity the entity to delete referenced by its primary key
     * @throws Exception on database errors
     */
    public void deleteCommit(DbConnection db, E entity) throws Exception {
        // A value of 0 means delete() never returned. The id is only put back when delete()
        // succeeded and a later step such as the commit failed. The value -1 for non-Long keys is
        // kept out by the instanceof check.
        long oldId = 0;
        try {
            transactionBegin(db);
            oldId = delete(db, entity);
            transactionCommit(db);
            LOGGER.config(() -> "deleted entity after commit: " + entity + " " + db);
        } catch (Exception e) {
            transactionRollback(db);
            if (oldId != 0 && entity.getMappedPK() instanceof MappedLongPrimaryKey) {
                // set the id of the entity in case of rollback
                ((MappedLongPrimaryKey) entity.getMappedPK()).setId(oldId);
            }
            throw e;
        }
    }

    public String callFunction(DbConnection db, String functionName,
                               boolean resultIsCLOB, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        return callFunction(db, functionName, resultIsCLOB, true, parameters);
    }

    public String callFunctionNoLog(DbConnection db, String functionName,
                                    boolean resultIsCLOB, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        return callFunction(db, functionName, resultIsCLOB, false, parameters);
    }

    private String callFunction(DbConnection db, String functionName,
                                boolean resultIsCLOB, boolean sqlErrorLogging, MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        String columnName = "RESULT";
        StringBuilder function = new StringBuilder(functionName);
        function.append("(");
        // Builds one placeholder per parameter: "F" with two parameters gives "F(?,?) AS RESULT",
        // selected from DUAL, so the database has to accept DUAL.
        for (int i = 0; i < parameters.length; i++) {
            if (i != 0)
                function.append(",");
            function.append("?");
        }
        function.append(") AS ");
        function.append(columnName);
        String sql = SQLBuilder.create().select(function.toString()).from("DUAL").get();
        LOGGER.config(() -> "start... sql=" + sql + " " + db + " " + MappedProperty.mappedPropstoString(parameters));
        String result;
        try (ResultSet rs = stmts.preparedQuery(db, sql, sqlErrorLogging, parameters)) {
            // Closing the statement obtained from the result set ends the query. A scalar select
            // always yields one row, so next() is not checked.
            try (Statement stmt = rs.getStatement()) {
                rs.next();
                if (resultIsCLOB)
                    result = MappedStringProperty.readCLOB(rs, columnName);
                else
                    result = rs.getString(columnName);
            }
        } catch (SQLException sqlE) {
            // The flag only silences logging of SQLExceptions. Any other exception is always
            // logged.
            if (sqlErrorLogging)
                LOGGER.log(Level.SEVERE, sqlE.getMessage(), sqlE);
            throw sqlE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        return result;
    }

    /**
     * Parses and executes the given SQL "call procedure (int x, int y)" DML
     * statement
     *
     * @param db            the db connection instance
     * @param procedureName the name of the SQL procedure
     * @param parameters    the parameters to the procedure
     * @throws Exception pass over exception
     */
    public void callProcedure(DbConnection db, String procedureName,
                              MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        StringBuilder procedureCall = new StringBuilder("call ");
        procedureCall.append(procedureName);
        procedureCall.append("(");
        // "P" with two parameters gives "call P(?,?)".
        for (int i = 0; i < parameters.length; i++) {
            if (i != 0)
                procedureCall.append(",");
            procedureCall.append("?");
        }
        procedureCall.append(")");
        preparedDML(db, procedureCall.toString(), parameters);
    }

    /**
     * Pass over function caller to statements class
     *
     * @param db          the db connection instance
     * @param preparedDML the prepared statement including arguments replaced by
     *                    question marks
     * @param parameters  the arguments
     * @throws Exception pass over exception
     */
    public void preparedDML(DbConnection db, String preparedDML,
                            MappedProperty<?, ?, ? extends Property<?>>... parameters) throws Exception {
        LOGGER.config(() -> "start... sql=" + preparedDML + " " + db + " " + MappedProperty.mappedPropstoString(parameters));
        try {
            this.stmts.preparedDML(db, preparedDML, parameters);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Begins a transaction making sure this connection is not in autocommit
     * mode
     *
     * @param db the db connection instance
     * @throws Exception pass over exception
     */
    public void transactionBegin(DbConnection db) throws Exception {
        this.stmts.transactionBegin(db);
    }

    /**
     * Executes a SQL ROLLBACK for this connection
     *
     * @param db the db connection instance
     * @throws Exception pass over exception
     */
    public void transactionRollback(DbConnection db) throws Exception {
        this.stmts.transactionRollback(db);
    }

    /**
     * Executes a SQL COMMIT for this connection
     *
     * @param db the db connection instance
     * @throws Exception pass over exception
     */
    public void transactionCommit(DbConnection db) throws Exception {
        this.stmts.transactionCommit(db);
    }

    public void setSavepoint(DbConnection db) throws Exception {
        // Both savepoint methods use the single fixed name sq_edit.
        this.stmts.preparedDML(db, "SAVEPOINT sq_edit");
    }

    public void rollbackToSavepoint(DbConnection db) throws Exception {
        this.stmts.preparedDML(db, "ROLLBACK TO SAVEPOINT sq_edit");
    }
}
