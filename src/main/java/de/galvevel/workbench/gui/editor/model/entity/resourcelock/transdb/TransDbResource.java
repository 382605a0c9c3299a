/*
 * Lists TransDb resources, here only CONNECTIONS, each carrying the string getName returns.
 */
package de.galvevel.workbench.gui.editor.model.entity.resourcelock.transdb;

public enum TransDbResource {
    CONNECTIONS("Connections");

    private String name;

    TransDbResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
