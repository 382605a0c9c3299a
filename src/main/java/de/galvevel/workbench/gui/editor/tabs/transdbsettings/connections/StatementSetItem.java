package de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;

/**
 * A named SQL statement set with a description. Identity depends on the name alone.
 */
public class StatementSetItem
{
    /**
     * This is one shared instance, so changes to its properties are seen by every user of it.
     */
    public static final StatementSetItem EMPTY_STATEMENT = new StatementSetItem("inactive", "empty statement", "");

    private final SimpleStringProperty statementSetName;
    private final SimpleStringProperty description;
    private final SimpleStringProperty sql;
    /**
     * No constructor sets this flag, so it starts false.
     */
    private boolean isDefault;

    // constructor
    /**
     * Full constructor for standard use.
     *
     * @param statementSetName Name of the Statement set.
     * @param description      Description for the Statement set.
     * @param sql              SQL statement in raw form.
     */
    public StatementSetItem(String statementSetName, String description, String sql)
    {
        super();
        this.statementSetName = new SimpleStringProperty();
        this.description = new SimpleStringProperty();
        this.sql = new SimpleStringProperty();

        this.statementSetName.setValue(statementSetName);
        this.description.setValue(description);
        this.sql.setValue(sql);
    }

    /**
     * Constructor without SQL statement and description
     *
     * @param statementSetName Name of the Statement set.
     */
    public StatementSetItem(String statementSetName)
    {
        // For sets known only by name: the description becomes "default" and the SQL is empty.
        this(statementSetName, "default", "");
    }

    /**
     * SimpleStringProperty for the Statement set name.
     *
     * @return SimpleStringProperty for the Statement set name.
     */
    public SimpleStringProperty getStatementSetName()
    {
        return statementSetName;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean aDefault)
    {
        isDefault = aDefault;
    }

    @Override
    public String toString()
    {
        // Returns null when the item was created with a null name.
        return statementSetName.getValue();
    }

    /**
     * Description for the Statement set.
     *
     * @return Description for the Statement set.
     */
    public String getDescription()
    {
        return description.get();
    }

    public SimpleStringProperty descriptionProperty()
    {
        return description;
    }

    /**
     * SQL statement for the Statement set in raw form.
     *
     * @return SQL statement for the Statement set in raw form.
     */
    public String getSql()
    {
        return sql.get();
    }

    public SimpleStringProperty sqlProperty()
    {
        return sql;
    }

    /* (non-Javadoc)
      * @see java.lang.Object#equals(java.lang.Object)
      */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof StatementSetItem))
        {
            return false;
        }

        StatementSetItem that = (StatementSetItem)o;

        // Only names are compared. Description, SQL and the default flag are ignored, so two items
        // with equal names are equal.
        return Objects.equals(statementSetName.getValue(), that.statementSetName.getValue());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {

        // The hash follows the current name, so renaming an item held in a hash set or used as a
        // map key changes its bucket.
        return Objects.hash(statementSetName.getValue());
    }


}
