/*
 * Two-valued setting whose codes are Y and N, shown by toString as Wait and Ignore.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

/**
 * Interface type for labels and behaviour.
 *
 */
public enum InterfaceType {

    DEFAULT_INTERFACE_TYPE_Y("Y"), INTERFACE_TYPE_N("N");

    private String type;

    private String description;

    private InterfaceType(final String type) {
        this.type = type;
        // Y is the only code that yields Wait.
        if ("Y".equals(type)) {
            description = "Wait";
        } 
        else {
            description = "Ignore";
        }
    }

    public static InterfaceType fromString(final String type) {
        // Null, N and E all map to N. Y and every other string fall through to Y.
        if (type == null || type.equals("N") || type.equals("E")) {
            return INTERFACE_TYPE_N;
        } 
        else {
            // Any other value maps to the default
            return DEFAULT_INTERFACE_TYPE_Y;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return description;
    }
}
