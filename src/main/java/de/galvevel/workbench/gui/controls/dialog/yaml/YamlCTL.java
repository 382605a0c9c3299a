/*
 * Edits a YAML string in a code editor inside a dialog. init copies the given property's current
 * value into the editor, sets the YAML language and read-only mode, and registers save as the
 * OK/save action. save writes the editor text back into that same property, so the property is
 * untouched until save runs. setParentDialog makes the editor's close callback close the owning
 * dialog and release the editor. Prototype scope gives every view its own controller instance.
 */
package de.galvevel.workbench.gui.controls.dialog.yaml;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.SafeCloseable;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class YamlCTL extends BaseCTL
{
	@FXML
	private BorderPane borderPane;
	@FXML
	private CodeEditor codeEditor;

	private StringProperty yamlText;

	public YamlCTL()
	{
	}

	/**
	 * Initialize Controller
	 *
	 * @param yamlText StringProperty to be changed
	 * @param readOnly BooleanExpression
	 */
	public void init( StringProperty yamlText, BooleanExpression readOnly )
	{
		this.yamlText = yamlText;

		// Binding to the negation keeps editability in step with later changes of readOnly,
		// whereas setReadonly below receives only the value at init time.
		editableProperty().bind( ( ObservableValue ) readOnly.not() );
		authProperty().bind( ( ObservableValue ) new SimpleBooleanProperty( true ) );

		codeEditor.setCurrentLanguage( "yaml" );
		codeEditor.setReadonly( readOnly.getValue() );
		codeEditor.initActions();
		codeEditor.setText( yamlText.getValue() );

		registerInput( codeEditor, false );

		codeEditor.requestFocus();

		setOnSaveOrOK( this::save );
	}

	/**
	 * on OK
	 */
	public void save()
	{
		// Overwrites the property passed to init with the current editor text; before this runs
		// the property keeps its old value.
		yamlText.set( codeEditor.getText() );
	}

	public void setParentDialog( Dialog dialog )
	{
		// The dialog is closed only when it implements SafeCloseable, but cleanUp runs in either
		// case; the callback's return value is unused here, so null is returned.
		codeEditor.setCloseCallback( ignored ->
		{
			if( dialog instanceof SafeCloseable )
			{
				( ( SafeCloseable ) dialog ).safeClose( null );
			}
			codeEditor.cleanUp();
			return null;
		} );
	}

	public String getText()
	{
		return codeEditor.getText();
	}
}
