/*
 * Lets a dialog edit one SQL statement, held in a StringProperty, with a DDL-SQL code editor. init
 * copies the current value into the editor and ties editability to the artifact content
 * controller. save writes the editor text back to the property and then cleans up. Cancel or close
 * only cleans up, so the property keeps its old value. After cleanUp the editor field is null, so
 * setCloseCallback must be called before it; setExtraIdentifiers just does nothing once the editor
 * is gone.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Presenter for editing a DeploymentObject's statement.
 */
@Component
@Scope("prototype")
public class StatementEditorCTL extends BaseCTL {

	@FXML
	private CodeEditor textCodeEditor;

	/**
	 * Shared with the caller; only save changes it.
	 */
	private StringProperty statement;

	public void init(StringProperty statement, ArtifactContentCTL artifactContentCTL) {
		this.statement = statement;
		editableProperty().bind((ObservableValue) artifactContentCTL.editableProperty());
		authProperty().bind(new SimpleBooleanProperty(true));
		textCodeEditor.editableProperty().bind(editableProperty());
		textCodeEditor.managedProperty().bind(textCodeEditor.visibleProperty());
		textCodeEditor.setText(this.statement.getValue());
		textCodeEditor.setCurrentLanguage("ddl-sql");
		registerInput(textCodeEditor, false);
		setOnSaveOrOK(this::save);
		setOnCancelOrClose(this::cleanUp);
	}

	public void save() {
		statement.setValue(textCodeEditor.getText());
		cleanUp();
	}

	@Override
	public void cleanUp() {
		if (textCodeEditor != null) {
			textCodeEditor.cleanUp();
		}
		// Setting the field to null makes later cleanUp calls do nothing.
		textCodeEditor = null;
	}

	public void setCloseCallback(Callback<Void, Void> closeCallback) {
		textCodeEditor.setCloseCallback(closeCallback);
	}

	/**
	 * Sets extra identifiers known to the DDL SQL code editor.
	 *
	 * @param identifiers The list of identifiers.
	 */
	public void setExtraIdentifiers(List<String> identifiers) {
		if (textCodeEditor != null) {
			textCodeEditor.setDdlSqlExtraIdentifiers(identifiers);
		}
	}

}
