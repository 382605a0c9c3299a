/*
 * FXML-backed view that loads configfields.fxml, either with a default ConfigFieldsCTL controller
 * or with a ConfigFieldsCTL passed in by the caller.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings;

import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * JavaFX view that hosts the configuration form.
 */
public class ConfigFieldsView extends FXMLView<ConfigFieldsCTL> {

    public static final String CONFIG_FIELDS_FXML = "configfields.fxml";

    public ConfigFieldsView() {
        super(CONFIG_FIELDS_FXML);
    }

    public ConfigFieldsView(ConfigFieldsCTL configFieldsCTL) {
        super(CONFIG_FIELDS_FXML, configFieldsCTL);
    }

}
