/*
 * Defines a resource lock's primary key as one string column, resource_name, and exposes its
 * value, observable property and column name.
 */
package de.galvevel.workbench.gui.editor.model.entity.resourcelock;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

public class ResourceLockPK extends MappedPrimaryKey {

    private MappedStringProperty resourceName;

    /**
     * The field is assigned inside the mapping call, so every accessor below throws
     * NullPointerException until mapPrimaryKey has run.
     */
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {

        // map primary key
        return create().mapColumnNotGenerated(resourceName = new MappedStringProperty("resource_name"));
    }

    public String getResourceName() {
        return resourceName.getValue();
    }

    public void setResourceName(String resourceName) {
        this.resourceName.setValue(resourceName);
    }

    public StringProperty resourceNameProperty() {
        return resourceName.valueProperty();
    }

    public String getResourceNameColumnName() {
        return resourceName.getColumnName();
    }
}
