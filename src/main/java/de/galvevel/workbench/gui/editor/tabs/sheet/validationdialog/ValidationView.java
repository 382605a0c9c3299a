/*
 * Ties the validation.fxml layout to a ValidationCTL controller through the FXMLView base class.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog;

import de.galvevel.workbench.gui.frame.FXMLView;

public class ValidationView extends FXMLView<ValidationCTL> {

    public ValidationView() {
        super("validation.fxml");
    }

}
