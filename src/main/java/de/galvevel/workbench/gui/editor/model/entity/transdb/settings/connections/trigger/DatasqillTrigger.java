/*
 * Holds one trigger's name, the statement set it currently uses and the one it uses by default, as
 * JavaFX properties for the trigger table. The current name is mirrored into a StatementSetItem,
 * whose default flag is recomputed each time getStatementSetItemObject is read.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DatasqillTrigger {
    
    private StringProperty          triggerName;
    private StringProperty          statementSetName;
    private ObjectProperty<StatementSetItem> statementSetItemObject;
    private StringProperty          defaultStatement;
    
    public DatasqillTrigger(String triggerName, String statementSetName, String defaultStatement) {
        this.triggerName = new SimpleStringProperty(triggerName);
        StatementSetItem statementSetItem = new StatementSetItem(statementSetName);
        // The item property must exist before setStatementSetName runs, because that method writes
        // the name through to this item.
        statementSetItemObject = new SimpleObjectProperty<>(statementSetItem);
        setStatementSetName(statementSetName);
        this.defaultStatement = new SimpleStringProperty(defaultStatement);
    }
    
    public DatasqillTrigger(String triggerName, String statementSetName) {
        // Without a separate default, the initial statement set also counts as the default.
        this(triggerName, statementSetName, statementSetName);
    }
    
    public String getDefaultStatement() {
        return defaultStatement.get();
    }
    
    public StringProperty defaultStatementProperty() {
        return defaultStatement;
    }
    
    public StringProperty getTriggerName() {
        return triggerName;
    }
    
    public StringProperty getStatementSetName() {
        return statementSetName;
    }
    
    public void setStatementSetName(String statementSetName) {
        // Each call replaces the property object, so bindings or listeners on a property fetched
        // earlier no longer see the current value. The item's name, by contrast, is updated in
        // place.
        this.statementSetName = new SimpleStringProperty(statementSetName);
        this.statementSetItemObject.getValue().getStatementSetName().setValue(statementSetName);
    }

    public ObjectProperty<StatementSetItem> getStatementSetItemObject() {
        // Objects.equals is used, so two nulls also count as the default.
        boolean isDefault = Objects.equals(statementSetName.getValue(), defaultStatement.getValue());
        this.statementSetItemObject.getValue().setDefault(isDefault);
        return statementSetItemObject;
    }
    
    @Override
    public String toString() {
        return "{" +
                "triggerName: '" + triggerName.getValue() +
                "', statementSetName: '" + statementSetName.getValue() +
                "', defaultStatement: '" + defaultStatement.getValue() +
                "'}";
    }
}
