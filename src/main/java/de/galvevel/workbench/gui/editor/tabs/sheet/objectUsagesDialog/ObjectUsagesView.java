package de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog;

import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * The View class of the object usages dialog.
 */
public class ObjectUsagesView extends FXMLView<ObjectUsagesDialogCTL> {

    /**
     * <p>Instantiates a new object usages view.</p>
     */
    public ObjectUsagesView() {
        // The fx:id names in objectusages.fxml must match the @FXML fields of
        // ObjectUsagesDialogCTL.
        super("objectusages.fxml");
    }

}
