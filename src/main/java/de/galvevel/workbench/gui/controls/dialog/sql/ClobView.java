package de.galvevel.workbench.gui.controls.dialog.sql;

import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Dialog;

/**
 * View of the ClobCTL class in which SQL/plain text can be edited
 */
public class ClobView extends FXMLView {

    private final ClobCTL clobCTL;

    /**
     * Creates a View with the SQL/Text to be edited passed in the parameter.
     * @param clobText: The SQL/Text to be edited. It will be updated when changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param syntaxMode: Used to determine whether text is SQL syntax, Plain Text or both with a toggle button
     */
    public ClobView(StringProperty clobText,
                    BooleanExpression readOnly,
                    ClobDialogBuilder.SyntaxMode syntaxMode,
                    SqlFormatterConfig sqlFormatterConfig) {
        // Loading clob.fxml creates the ClobCTL and injects its FXML fields before init() uses
        // them.
        super("clob.fxml");

        this.clobCTL = (ClobCTL) this.getPresenter();
        // init() runs in the constructor, so the controller is ready as soon as the view exists.
        this.clobCTL.init(clobText, readOnly, syntaxMode, sqlFormatterConfig);
    }

    /**
     * Copies the current SQL/Text to the variable passed to the constructor.
     */
    public void save() {
        // After this call the controller has been cleaned up, so the view cannot be saved or shown
        // again.
        this.clobCTL.save();
    }

    /**
     * Sets the parent dialog for this view and its controller
     * @param dialog the parent dialog
     */
    public void setParentDialog(Dialog dialog) {
        // This must be called before the controller is cleaned up, because it uses the editors.
        this.clobCTL.setParentDialog(dialog);
    }

}
