package de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.frame.FXMLView;

import java.util.Map;

/**
 * MVC view for the {@link Action} validation dialog.
 * 
 *
 */
public class ActionValidationView extends FXMLView<ActionValidationCTL> {

  /**
   * Constructor.
   * 
   * @param action
   * @param sql
   * @param moduleType
   * @param attributeMap
   */
  public ActionValidationView(Action action, String sql, String moduleType, Map<AttributeDefinition, Attribute> attributeMap) {
    // Loading the FXML creates the controller that getPresenter returns below.
    super("actionvalidation.fxml"); //$NON-NLS-1$

    // init dialog session
    ActionValidationCTL actionValidationCTL = getPresenter();
    // This must run before executeValidation, because fetchValidation reads these fields and sends
    // them to the server.
    actionValidationCTL.init(action, sql, moduleType, attributeMap);

  }
}
