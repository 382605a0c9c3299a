/*
 * Holds one trigger of a connection: its trigger name and the statement set it runs, the latter
 * kept in a JavaFX property so that edits can be watched. Equality and hashing use only the
 * trigger name, so a trigger can be looked up or removed in a set whatever statement set it holds.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers;

import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;

import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;

public class ConnectionTrigger implements Revertible {

    private String                          triggerName;
    private final SimpleStringProperty      statementSetNameProperty = new SimpleStringProperty();


    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getStatementSetName() {
        return statementSetNameProperty.getValue();
    }

    public void setStatementSetName(String statementSetName) {
        this.statementSetNameProperty.setValue(statementSetName);
    }

    /**
     * Gives a live binding that is true while this trigger's statement set differs from the other
     * trigger's. Any other kind of value gets a binding fixed at false.
     */
    @Override
    public BooleanBinding dirtyProperty(Revertible otherValue) {
        if (otherValue  instanceof ConnectionTrigger otherConnectionTrigger) {
            return statementSetNameProperty.isNotEqualTo(otherConnectionTrigger.statementSetNameProperty);
        }
        return Bindings.createBooleanBinding(() -> false, new Observable[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionTrigger that = (ConnectionTrigger) o;
        return Objects.equals(triggerName, that.triggerName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(triggerName);
    }

    @Override
    public String toString() {
        return triggerName + ":" + statementSetNameProperty;
    }

}
