/*
 * Entity for a statement set row: its name, method, statement and description, plus an
 * IGNORE_ERRORS flag stored as a string. The constructor binds that string column both ways to a
 * boolean property, so a boolean view and the persisted value stay in step.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.util.StringConverter;

/**
 * Maps table content
 */
public class StatementSet extends MappedEntity<StatementSetPK> {
    
    /**
     * STATEMENT_SET_NAME is also part of StatementSetPK. This column property is a separate object
     * from the key's.
     */
    private MappedStringProperty statementSetName;
    private MappedStringProperty method;
    private MappedStringProperty ignoreErrors;
    private SimpleBooleanProperty ignoreErrorsBoolean;
    private MappedStringProperty statement;
    private MappedStringProperty description;
    
    /**
     * Marker name that ActionTriggerTableService.updateTrigger treats as a request to delete the
     * action's trigger row.
     */
    public static final String INACTIVE = "inactive";
    
    /**
     * ignoreErrors is created only in mapTable, so the binding set up here depends on that mapping
     * having already run before this constructor body.
     */
    public StatementSet() {
        bindIgnoreErrors();
    }
    
    private void bindIgnoreErrors() {
        this.ignoreErrorsBoolean = new SimpleBooleanProperty();
        // True is written as "Y" and false as "N". When reading, only an exact "Y" gives true, so
        // "y", "N" or any other text reads back as false.
        Bindings.bindBidirectional(ignoreErrors.valueProperty(), ignoreErrorsBoolean, new StringConverter<Boolean>() {
            @Override
            public String toString(Boolean object) {
                return object ? "Y" : "N";
            }
            
            @Override
            public Boolean fromString(String string) {
                return string.equals("Y");
            }
        });
    }
    
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return mapTable("VV_DATASQILL_STATEMENT_SET", new StatementSetPK())
                .mapColumn(statementSetName = new MappedStringProperty("STATEMENT_SET_NAME"))
                .mapColumn(method = new MappedStringProperty("METHOD"))
                .mapColumn(ignoreErrors = new MappedStringProperty("IGNORE_ERRORS"))
                .mapColumn(statement = new MappedStringProperty("STATEMENT"))
                .mapColumn(description = new MappedStringProperty("DESCRIPTION"));
    }
    
    public String getStatement() {
        return statement.getValue();
    }
    
    public void setStatement(final String statement) {
        this.statement.setValue(statement);
    }
    
    public String getDescription() {
        return description.getValue();
    }
    
    public void setDescription(final String description) {
        this.description.setValue(description);
    }
    
    public String getMethod() {
        return method.getValue();
    }
    
    public void setMethod(final String method) {
        this.method.setValue(method);
    }
    
    public MappedStringProperty getIgnoreErrors() {
        return ignoreErrors;
    }
    
    public SimpleBooleanProperty getIgnoreErrorsBoolean() {
        return ignoreErrorsBoolean;
    }
    
    public String getStatementSetName() {
        return statementSetName.getValue();
    }
    
    public void setStatementSetName(String statementSetName) {
        this.statementSetName.setValue(statementSetName);
    }
    
    
}
