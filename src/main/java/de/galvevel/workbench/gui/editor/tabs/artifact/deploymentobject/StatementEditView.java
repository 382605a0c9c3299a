/*
 * Loads statementeditor.fxml and initialises its StatementEditorCTL presenter with the artifact
 * controller and the StringProperty whose value the deployment table parses when the dialog is
 * saved.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.StringProperty;

/**
 * View to edit the text of a deployment statement.
 */
public class StatementEditView extends FXMLView<StatementEditorCTL>
{

   public StatementEditView(StringProperty statement, ArtifactContentCTL artifactContentCTL)
   {
      super("statementeditor.fxml");
      StatementEditorCTL statementEditorCTL = getPresenter();
      statementEditorCTL.init(statement, artifactContentCTL);
   }

}
