/*
 * Backs the dialog that edits one schema name. The text field starts from the schema's name, and
 * saving writes it back onto that same object, adding it to the list controller when it is new.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConnectionSchemaEditCTL extends BaseCTL {

    private ConnectionSchemasCTL connectionSchemasCTL;
    @FXML
    private TextField name;

    private ConnectionSchema connectionSchema;
    private boolean isNew;

    public void init(ConnectionSchema connectionSchema, ConnectionSchemasCTL connectionSchemasCTL, boolean isNew) {
        this.connectionSchemasCTL = connectionSchemasCTL;
        this.connectionSchema = connectionSchema;
        this.isNew = isNew;
        name.setText(connectionSchema.getName());
        registerInput(name);
        setOnSaveOrOK(this::onSave);
    }

    private void onSave() {
        connectionSchema.setName(name.getText());
        // Existing schemas are already in the table and are changed in place, so only new ones are
        // appended; with a null list controller a new schema is renamed but never added.
        if (isNew && connectionSchemasCTL != null) {
            connectionSchemasCTL.addConnectionSchema(connectionSchema);
        }
    }

}
