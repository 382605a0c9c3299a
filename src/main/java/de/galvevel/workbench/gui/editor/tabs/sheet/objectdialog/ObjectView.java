/*
 * Loads the object dialog's layout from object.fxml with the given controller, initialises that
 * controller with the object during construction, and wraps the loaded view in a ControlsFX
 * DecorationPane.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.frame.FXMLView;

import impl.org.controlsfx.skin.DecorationPane;

import javafx.scene.Parent;

public class ObjectView extends FXMLView<ObjectCTL> {

	public ObjectView(DsObject dsObject, ObjectCTL objectCTL) {
		super("object.fxml", objectCTL);
		objectCTL.init(dsObject);
	}	
	
	@Override
	public Parent getView() {
		DecorationPane decorationPane = new DecorationPane();
		decorationPane.getChildren().add(super.getView());
		return decorationPane;
	}
	
}
