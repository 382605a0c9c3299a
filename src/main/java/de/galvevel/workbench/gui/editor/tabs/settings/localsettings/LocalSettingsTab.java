/*
 * Shows the local settings document as an editor tab with a toolbar stacked above a settings form.
 * load(true) builds a new form view and presenter, ties each form pane's enabled state to the
 * shared edit-mode flag, and binds the tab's dirty flag to the presenter's dirty state. The title
 * gains a leading asterisk while dirty, and the tab can only be closed while not editable and
 * without an owned dialog. onClosed expects load(true) to have run, since the toolbar is only
 * created there.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.ColorRGBStringConverter;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.toolbar.LocalSettingsToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Parent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class LocalSettingsTab extends EditorTab<Config> {

	private ConfigFieldsCTL configFieldsCTL;

	private final BooleanProperty inEditMode;

	private LocalSettingsToolbar toolbar;


	public LocalSettingsTab(Config document, BooleanProperty inEditMode) {

		// Passes the edit-mode flag as the tab's editable expression, together with a dark-blue
		// RGB colour string and the text "Local".
		super(document, IconService.getIconAsImageView(IconSize.PIX16, Icon.SETTINGS), BooleanExpression.booleanExpression(inEditMode), new SimpleStringProperty(ColorRGBStringConverter.toRgbString(Color.DARKBLUE)), new SimpleStringProperty("Local"));

		this.inEditMode = inEditMode;
	}


	@Override
	protected void setTitleBinding() {

		StringProperty tabName = new SimpleStringProperty("Local Settings");

		// Yields "Local Settings" while clean and "*Local Settings" while isDirty is true; the
		// binding follows every change of isDirty.
		textProperty().bind(Bindings

				.when(isDirty.not()).then(tabName)

				.otherwise(new SimpleStringProperty("*").concat(tabName))); // Change the label of the tab to add an asterisk in case the model is dirty
	}

	/**
	 * Determines prevention of closing the tab. The tab is not closable while its document
	 * is editable or while it owns an open dialog.
	 */
	@Override
	protected void setClosableBinding() {

		closableProperty().bind(editableBinding.not()
				.and(hasOwnedDialogProperty().not()));
	}


	@Override
	protected void onClosed() {

		// Removes the hot keys of the toolbar built by the latest load(true) before the base class
		// finishes closing.
		toolbar.unregisterHotKeys();

		super.onClosed();
	}


	@Override
	public DocDialog getDocDialog() {

		// This tab has no document dialog.
		return null;
	}


	@Override
	public void load() {

		// The form is only rebuilt while not in edit mode.

		load(inEditMode.get() == false);
	}


	/**
	 * With false nothing happens; with true the previous form, presenter and toolbar are replaced
	 * by new ones.
	 */
	public void load(boolean isForce) {

		if (isForce == true) {

			ConfigFieldsView configFieldsView = new ConfigFieldsView();

			configFieldsCTL = configFieldsView.getPresenter();

			configFieldsCTL.setOwnerTab(this);
			
			// Each pane is disabled whenever inEditMode is false, so the form is read-only outside
			// edit mode.
			configFieldsCTL.getPaneMode().disableProperty().bind(inEditMode.not());
			configFieldsCTL.getPaneAppearance().disableProperty().bind(inEditMode.not());
			configFieldsCTL.getPaneAuth().disableProperty().bind(inEditMode.not());			
			configFieldsCTL.getPaneDB().disableProperty().bind(inEditMode.not());			
			configFieldsCTL.getPaneLog().disableProperty().bind(inEditMode.not());			

			// Drops the binding to a presenter from an earlier load so the tab only tracks the new
			// form's dirty state.
			isDirty.unbind();
			isDirty.bind(configFieldsCTL.documentDirtyProperty());

			Parent form = configFieldsView.getView();

			HotKeyManager hotKeyManager = BeanProvider.getBean(HotKeyManager.class);

			// The field keeps only this newest toolbar, and it is the one onClosed later
			// unregisters.
			toolbar = new LocalSettingsToolbar(this, hotKeyManager);

			VBox content = new VBox(toolbar, form);

			// Lets the form take all extra height while the toolbar keeps its own height.
			VBox.setVgrow(form, Priority.ALWAYS);

			setContent(content);
		}
	}


	public BooleanProperty inEditModeProperty() {

		// Returns the same property passed to the constructor, so the caller and the pane bindings
		// share one edit-mode state.
		return inEditMode;
	}


	public ConfigFieldsCTL getConfigFieldsCTL() {

		return configFieldsCTL;
	}


	@Override
	public TransDbConnection getTransDbOfTab() {

		// This tab is not tied to a transactional database connection.
		return null;
	}
}
