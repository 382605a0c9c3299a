/*
 * Editor tab for administering users, roles and rights, tied to the authorization edit state of
 * the config DB connection. Outside edit mode, load builds the FXML view, gives the tab to its
 * controller and puts an AuthorizationToolbar above the view. In edit mode it only registers the
 * controller's hot keys again. Closing the tab unregisters the hot keys and cleans up the
 * controller.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.ColorRGBStringConverter;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.toolbar.AuthorizationToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Editor Tab to administer the roles and rights of the users of the worker
 */
public class AuthorizationTab extends EditorTab<User> {
	/**
	 * Controller of the loaded view; it stays null until load runs outside edit mode, which is why
	 * onClosed checks it.
	 */
	private AuthTabCTL			authTabCTL;

	private final ConfigDbConnectionEditState	configDbConnectionEditState;

	/**
	 * Hands EditorTab a user-groups icon, the edit-authorization property of the shared edit
	 * state, a dark goldenrod RGB string and the label Configuration DB.
	 */
	public AuthorizationTab(ConfigDbConnectionEditState configDbConnectionEditState) {
		super (null,
				IconService.getIconAsImageView(IconSize.PIX16, Icon.USER_GROUPS),
				configDbConnectionEditState.editAuthorizationProperty(),
				new SimpleStringProperty(ColorRGBStringConverter.toRgbString(Color.DARKGOLDENROD)),
				new SimpleStringProperty("Configuration DB"));
		this.configDbConnectionEditState = configDbConnectionEditState;
	}

	@Override
	protected void setTitleBinding() {
		StringProperty tabName = new SimpleStringProperty("Users, Roles & Rights");
		// A clean tab shows Users, Roles & Rights; a dirty tab shows *Users, Roles & Rights.
		textProperty().bind(Bindings.when(isDirty.not()).then(tabName).otherwise(new SimpleStringProperty("*").concat(tabName)));
	}

	@Override
	protected void setClosableBinding() {
		// The tab can be closed only while it is not editable and owns no open dialog.
		closableProperty().bind(editableBinding.not().and(hasOwnedDialogProperty().not()));
	}

	@Override
	protected void onClosed() {
		// Skipped when the tab closes before any load has built a controller.
		if(authTabCTL!=null) {
			authTabCTL.unregisterHotKeys();
			authTabCTL.cleanUp();
		}
		super.onClosed();
	}

	@Override
	public DocDialog getDocDialog() {
		return null;
	}

	@Override
	public void load() {
		boolean inEditMode = configDbConnectionEditState.editAuthorization();
		// Outside edit mode, a new view, controller and toolbar replace the content. In edit mode,
		// the controller from an earlier load is kept and only its hot keys are registered again.
		if(!inEditMode) {
			AuthTabView authTabView = new AuthTabView();
			authTabCTL=authTabView.getPresenter();
			authTabCTL.setOwnerTab(this);

			Authorization authorization = BeanProvider.getBean(Authorization.class);
			AuthorizationToolbar toolbar = new AuthorizationToolbar(authTabCTL, authorization, configDbConnectionEditState);
			VBox content = new VBox(toolbar, authTabView.getView());
			setContent(content);
		}
		else {
			authTabCTL.registerHotKeys();
		}
	}

	@Override
	public TransDbConnection getTransDbOfTab() {
		return null;
	}
}
