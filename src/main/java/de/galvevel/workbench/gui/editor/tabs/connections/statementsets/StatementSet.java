/*
 * Keeps one statement set's fields in JavaFX properties, so the getters and setters read and write
 * observable values. dirtyProperty uses those properties to build a live binding against another
 * StatementSet. The binding is true while any of the six fields differs from the other instance,
 * and it recomputes whenever either side changes.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Bean that represents a statement set.
 */
public class StatementSet implements Revertible {

    private final StringProperty nameProperty = new SimpleStringProperty();

    private final LongProperty sortingProperty = new SimpleLongProperty();

    private final StringProperty statementProperty = new SimpleStringProperty();

    private final StringProperty descriptionProperty = new SimpleStringProperty();

    private final BooleanProperty ignoreErrorsProperty = new SimpleBooleanProperty();

    private final StringProperty methodProperty = new SimpleStringProperty();

    public String getName() {
        return nameProperty.get();
    }

    public void setName(String name) {
        this.nameProperty.set(name);
    }

    public String getStatement() {
        return statementProperty.get();
    }

    public void setStatement(String statement) {
        this.statementProperty.set(statement);
    }

    public String getDescription() {
        return descriptionProperty.get();
    }

    public void setDescription(String description) {
        this.descriptionProperty.set(description);
    }

    /**
     * The backing property holds a primitive long, so this never returns null. A set that was
     * never assigned a sorting reports 0.
     */
    public Long getSorting() {
        return sortingProperty.get();
    }

    /**
     * Null is mapped to 0 because passing a null Long to the primitive property would throw a
     * NullPointerException on unboxing.
     */
    public void setSorting(Long sorting) {
        if (sorting == null) {
            this.sortingProperty.set(0L);
        } else {
            this.sortingProperty.set(sorting);
        }
    }

    /**
     * The backing property is primitive, so this never returns null. The value is false until it
     * is set.
     */
    public Boolean getIgnoreErrors() {
        return ignoreErrorsProperty.get();
    }

    public void setIgnoreErrors(Boolean ignoreErrors) {
        this.ignoreErrorsProperty.set(ignoreErrors);
    }

    public String getMethod() {
        return methodProperty.get();
    }

    public void setMethod(String method) {
        this.methodProperty.set(method);
    }

    @Override
    public BooleanBinding dirtyProperty(Revertible originalValue) {
        // A null original also ends up here, because instanceof is false for null. Callers then
        // get null instead of a binding.
        if (!(originalValue instanceof StatementSet original)) {
            return null;
        }
        // The OR chain is true as soon as one pair differs. For example, if only method changes,
        // the innermost comparison turns true and so does the whole binding.
        return nameProperty.isNotEqualTo(original.nameProperty)
                .or(statementProperty.isNotEqualTo(original.statementProperty)
                        .or(descriptionProperty.isNotEqualTo(original.descriptionProperty)
                                .or(sortingProperty.isNotEqualTo(original.sortingProperty)
                                        .or(methodProperty.isNotEqualTo(original.methodProperty)
                                                .or(ignoreErrorsProperty.isNotEqualTo(original.ignoreErrorsProperty))))));
    }

}
