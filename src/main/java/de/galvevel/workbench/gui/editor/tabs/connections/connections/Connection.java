/*
 * Holds the editable settings of one connection in JavaFX properties behind plain getters and
 * setters, plus a list of schemas and an ordered set of triggers kept as ordinary collections. The
 * properties let dirtyProperty build a live binding against another Connection. That binding turns
 * true as soon as any of name, sorting, priority, type, colour or auto-refresh differs, and it
 * recomputes whenever either object changes. The id and both collections are not part of that
 * comparison.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections;

import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas.ConnectionSchema;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTrigger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Connection implements Revertible {

    private final LongProperty idProperty;
    private final StringProperty nameProperty;
    private final StringProperty sortingProperty;
    private final ObjectProperty<Long> prioProperty;
    private final StringProperty connectionTypeProperty;
    private final StringProperty colorProperty;
    private final BooleanProperty autoRefreshProperty;
    private List<ConnectionSchema> connectionSchemas;
    private Set<ConnectionTrigger> connectionTriggers;

    public Connection() {
        // Id and priority start at 0 and auto-refresh at false, so a fresh Connection reports
        // those values rather than null; the string properties start as null.
        idProperty = new SimpleLongProperty(0L);
        nameProperty = new SimpleStringProperty();
        sortingProperty = new SimpleStringProperty();
        // An ObjectProperty rather than a LongProperty, so setPrio(null) stores null and getPrio
        // then returns null instead of 0.
        prioProperty = new SimpleObjectProperty<>(0L);
        connectionTypeProperty = new SimpleStringProperty();
        colorProperty = new SimpleStringProperty();
        autoRefreshProperty = new SimpleBooleanProperty(false);
        connectionSchemas = new ArrayList<>();
        // LinkedHashSet keeps triggers in insertion order and drops any duplicate by equals.
        connectionTriggers = new LinkedHashSet<>();
    }

    public Long getId() {
        return idProperty.get();
    }

    /**
     * The id must not be null: unboxing null into the long property throws a NullPointerException.
     */
    public void setId(Long id) {
        idProperty.set(id);
    }

    public String getName() {
        return nameProperty.get();
    }

    public void setName(String name) {
        nameProperty.set(name);
    }

    public String getSorting() {
        return sortingProperty.get();
    }

    public void setSorting(String sorting) {
        sortingProperty.set(sorting);
    }

    public Long getPrio() {
        return prioProperty.get();
    }

    public void setPrio(Long prio) {
        prioProperty.set(prio);
    }

    public String getConnectionType() {
        return connectionTypeProperty.get();
    }

    public void setConnectionType(String connectionType) {
        connectionTypeProperty.set(connectionType);
    }

    public Boolean getAutoRefresh() {
        return autoRefreshProperty.get();
    }

    /**
     * Same rule as setId: a null Boolean throws on unboxing into the boolean property.
     */
    public void setAutoRefresh(Boolean autoRefresh) {
        autoRefreshProperty.set(autoRefresh);
    }

    public String getColor() {
        return colorProperty.get();
    }

    public void setColor(String color) {
        colorProperty.set(color);
    }

    /**
     * Stores the given list itself, so later changes made through that reference show up here, and
     * the list is only as mutable as the one passed in.
     */
    public void setConnectionSchemas(List<ConnectionSchema> connectionSchemas) {
        this.connectionSchemas = connectionSchemas;
    }

    public List<ConnectionSchema> getConnectionSchemas() {
        return connectionSchemas;
    }

    public Set<ConnectionTrigger> getConnectionTriggers() {
        return connectionTriggers;
    }

    public void setConnectionTriggers(Set<ConnectionTrigger> connectionTriggers) {
        this.connectionTriggers = connectionTriggers;
    }

    @Override
    public BooleanBinding dirtyProperty(Revertible originalValue) {
        // Stays null when originalValue is not a Connection, so such callers receive null rather
        // than a binding.
        BooleanBinding dirty = null;
        if (originalValue instanceof Connection original) {
            // Example: if both names are "A" but this colour is "FF0000" and the original's is "",
            // the colour term makes the whole binding true; setting the colour back to "" makes it
            // false again.
            dirty = nameProperty.isNotEqualTo(original.nameProperty)
                    .or(sortingProperty.isNotEqualTo(original.sortingProperty)
                            .or(prioProperty.isNotEqualTo(original.prioProperty)
                                    .or(connectionTypeProperty.isNotEqualTo(original.connectionTypeProperty)
                                            .or(colorProperty.isNotEqualTo(original.colorProperty)
                                                    .or(autoRefreshProperty.isNotEqualTo(original.autoRefreshProperty))))));
        }
        return dirty;
    }
    

}
