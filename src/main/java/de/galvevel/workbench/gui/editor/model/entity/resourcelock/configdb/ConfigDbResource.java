/*
 * Lists configuration-database resources, each paired with the fixed string that getName returns
 * as its resource name.
 */
package de.galvevel.workbench.gui.editor.model.entity.resourcelock.configdb;

public enum ConfigDbResource {
    SETTINGS_AUTHORIZATION("Users"),
    SETTINGS_TRANSDBS("TransDBs");

    private String name;

    ConfigDbResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
