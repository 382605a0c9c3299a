/*
 * Holds shared edit-mode flags for the config database tree. One flag covers the transformation
 * databases, along with the id of the domain whose environments are being edited. The other covers
 * authorization. UI parts bind to these properties, and editInConfigDbConnectionProperty combines
 * both flags into one binding.
 */
package de.galvevel.workbench.gui.editor.model.entity;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.springframework.stereotype.Component;

/**
 * Edit state of parts of the ConfigDb Tree.
 */
@Component
public class ConfigDbConnectionEditState {

    private final BooleanProperty editTransDbs = new SimpleBooleanProperty(false);
    private final ObjectProperty<Long> editingEnvironmentsDomainId = new SimpleObjectProperty<>(null);
    private final BooleanProperty editAuthorization = new SimpleBooleanProperty(false);

    public boolean editTransDbs() {
        return editTransDbs.get();
    }

    public BooleanProperty editTransDbsProperty() {
        return editTransDbs;
    }

    public Long getEditingEnvironmentsDomainId() {
        return editingEnvironmentsDomainId.get();
    }

    public ObjectProperty<Long> editingEnvironmentsDomainIdProperty() {
        return editingEnvironmentsDomainId;
    }

    /**
     * Leaves the stored domain id unchanged, so isEditingEnvironmentsFor keeps answering for
     * whichever domain was set before.
     */
    public void setEditModeOnTransDbs() {
        this.editTransDbs.set(true);
    }

    public void setEditModeOnTransDbs(Long domainId) {
        this.editingEnvironmentsDomainId.set(domainId);
        this.editTransDbs.set(true);
    }

    public void setEditingEnvironmentsDomainId(Long domainId) {
        this.editingEnvironmentsDomainId.set(domainId);
    }

    /**
     * Resets both the flag and the domain id, so afterwards no domain reports edit mode.
     */
    public void setViewModeOnTransDbs() {
        this.editTransDbs.set(false);
        this.editingEnvironmentsDomainId.set(null);
    }

    public boolean isEditingEnvironmentsFor(Long domainId) {
        // With editing on and stored id 5, passing 5 gives true, while passing 6 or null gives
        // false; with editing off, every id gives false.
        return this.editTransDbs.get() && domainId != null && domainId.equals(editingEnvironmentsDomainId.get());
    }

    public boolean editAuthorization() {
        return editAuthorization.get();
    }

    public BooleanProperty editAuthorizationProperty() {
        return editAuthorization;
    }

    public void setEditModeOnAuthorization() {
        this.editAuthorization.set(true);
    }

    public void setViewModeOnAuthorization() {
        this.editAuthorization.set(false);
    }

    /**
     * Builds a new binding on each call that is true while either flag is true.
     */
    public BooleanBinding editInConfigDbConnectionProperty() {
        return editTransDbs.or(editAuthorization);
    }

    public boolean editInConfigDbConnection() {
        return editInConfigDbConnectionProperty().get();
    }
}
