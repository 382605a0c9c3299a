/*
 * Loads yaml.fxml, takes its YamlCTL controller and initializes it in the constructor; save,
 * setParentDialog and init just forward to that controller.
 */
package de.galvevel.workbench.gui.controls.dialog.yaml;

import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Dialog;

public class YamlView extends FXMLView<YamlCTL>
{
	private final YamlCTL yamlCTL;

	public YamlView( StringProperty yamlText, BooleanExpression readOnly )
	{
		super( "yaml.fxml" );
		yamlCTL = getPresenter();
		yamlCTL.init( yamlText, readOnly );
	}

	public YamlCTL getYamlCTL()
	{
		return yamlCTL;
	}

	public void save()
	{
		yamlCTL.save();
	}

	public void setParentDialog( Dialog dialog )
	{
		yamlCTL.setParentDialog( dialog );
	}

	/**
	 * Re-runs controller setup against another property, replacing the editor text with that
	 * property's value and rebinding editability.
	 */
	public void init( StringProperty valueProperty, BooleanExpression readOnly )
	{
		yamlCTL.init( valueProperty, readOnly );
	}
}
