/*
 * Backs the dialog that edits a user and that user's OS logins. init binds the first and last name
 * fields two-way to a User, creating one if it is null. It fills a table with the user's logins;
 * each row has a delete button and a context menu. Adding opens a nested EditUserLoginView dialog
 * whose save callback appends the new login. Adding and removing change the user's login list in
 * place and mark the dialog dirty. userLogins keeps a copy of that list, taken at init and at each
 * save, which the cancel handler uses to roll the list back.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog;

import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.userlogindialog.EditUserLoginCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.userlogindialog.EditUserLoginView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class EditUserCTL extends BaseCTL {

	@FXML
	private TextField idTextField;
	@FXML
	private TextField firstnameTextField;
	@FXML
	private TextField lastnameTextField;
	@FXML
	private Hyperlink addUserLoginLink;

	private User user;
	
	/**
	 * When set before addUserLogin, the nested dialog is scoped to this tab and tracked by it.
	 */
	private EditorTab<?> ownerTab;

	@FXML // fx:id="userLoginTable"
	private TableView<UserLogin> userLoginTable; // Value injected by FXMLLoader

	@FXML // fx:id="userNameCol"
	private TableColumn<UserLogin, String> userNameCol; // Value injected by FXMLLoader

	@FXML // fx:id="systemCol"
	private TableColumn<UserLogin, String> systemCol; // Value injected by FXMLLoader

	@FXML // fx:id="deleteActionCol"
	private TableColumn<UserLogin, UserLogin> deleteActionCol; // Value injected by FXMLLoader

	/**
	 * The login being created in the nested dialog; each addUserLogin call replaces it.
	 */
	private UserLogin userLogin;
	
	/**
	 * A separate copy of the login list, not a view of it, so later edits to the user's list do
	 * not change it.
	 */
	private ObservableList<UserLogin> userLogins;
	
	public void setOwnerTab(EditorTab<?> ownerTab) {
		this.ownerTab = ownerTab;
	}

	public void init(User user, BooleanProperty editMode, BooleanProperty isCreateAuthorized) {
		editableProperty().bind(editMode);
		authProperty().bind(isCreateAuthorized);


		if (user == null) {
			user = new User();
		}

		this.user = user;
		long userId = user.getMappedPK().getId();
		// Long.MIN_VALUE marks a user without an id yet and is shown as an empty field.
		idTextField.setText(userId == Long.MIN_VALUE ? "" : Long.toString(userId));

		firstnameTextField.textProperty().bindBidirectional(this.user.firstNameProperty());
		lastnameTextField.textProperty().bindBidirectional(this.user.lastNameProperty());	
		
		userLogins = FXCollections.observableArrayList(user.getUserLogins());
		
		initTable();

		registerInput(firstnameTextField);
		registerInput(lastnameTextField);
		registerInput(userLoginTable);

		registerButton(addUserLoginLink);

	
		setOnSaveOrOK(() -> {
		    this.user.setFirstName(firstnameTextField.getText());
		    this.user.setLastName(lastnameTextField.getText());
		    
		    // The snapshot is refreshed on save, so a later cancel only rolls back changes made
		    // after this save.
		    userLogins = FXCollections.observableArrayList(this.user.getUserLogins());
		    
		    
		});


		setOnCancelOrClose(() -> {
		    firstnameTextField.setText(this.user.getFirstName());
		    lastnameTextField.setText(this.user.getLastName());
		    
		    // Restore the previous state after cancel
		    this.user.getUserLogins().setAll(userLogins);

		});
	}


	private void initTable() {
		userNameCol.setCellValueFactory(new PropertyValueFactory<>("userName"));
		// The system value comes from the login's mapped primary key rather than from the login
		// itself.
		systemCol.setCellValueFactory(cellData -> cellData.getValue().getMappedPK().systemProperty());

		if (user.getUserLogins() == null) {
			user.setUserLogins(FXCollections.emptyObservableList());
		}

		// Each row gets its own remove menu. The binding swaps in an empty menu whenever the row
		// holds no item, so blank rows offer no remove action.
		userLoginTable.setRowFactory(tableView -> {
			final TableRow<UserLogin> row = new TableRow<UserLogin>();
			final ContextMenu contextMenu = createRemoveContextMenu();
			row.contextMenuProperty()
					.bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(contextMenu).otherwise(new ContextMenu()));
			return row;
		});

		// The cell value is the whole login, so the cell factory has the exact item to pass to
		// removeUserLogin.
		deleteActionCol.setCellValueFactory(cellData -> new SimpleObjectProperty<UserLogin>(cellData.getValue()));
		deleteActionCol.setCellFactory(col -> {
			return new TableCell<UserLogin, UserLogin>() {
				@Override
				public void updateItem(UserLogin item, boolean empty) {

					super.updateItem(item, empty);
					// Cells are reused while scrolling, so a filled cell gets a fresh remove
					// button and an empty one has its text, graphic and style cleared.
					if (item != null && !empty) {

						final Button removeButton = new Button();
						removeButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
						removeButton.setOnAction(event -> removeUserLogin(item));
						registerButton(removeButton);
						setGraphic(removeButton);
					} else {
						setText(null);
						setGraphic(null);
						setStyle("");
					}
				}

			};
		});

		userLoginTable.setItems(user.getUserLogins());
	}
	
	private ContextMenu createRemoveContextMenu() {
		
		ContextMenu rowMenu = new ContextMenu();
		MenuItem removeItem = new MenuItem("Remove OS User", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		removeItem.setOnAction(event -> {
			rowMenu.hide();
			// The menu acts on the table's selected login, not on a row passed in.
			UserLogin userLogin = ((UserLogin) userLoginTable.getSelectionModel().getSelectedItem());
			removeUserLogin(userLogin);
		});
		// Remove is enabled only when the dialog is both editable and authorized.
		removeItem.disableProperty().bind(editableProperty().not().or(authProperty().not()));
		rowMenu.getItems().addAll(removeItem);
		return rowMenu;
	}
	
	/**
	 * Removes from the user's own list, which is also the table's item list, then refreshes and
	 * marks the dialog dirty.
	 */
	private void removeUserLogin(UserLogin item) {
		user.getUserLogins().remove(item);
		userLoginTable.refresh();
		setDirty(true);
	
	}

	@FXML
	public void addUserLogin() {
		userLogin = new UserLogin();
		
		EditUserLoginView editUserLoginView = new EditUserLoginView(user, userLogin,  editableProperty(), authProperty());
		EditUserLoginCTL  editUserLoginCTL = (EditUserLoginCTL) editUserLoginView.getPresenter();
		// The nested dialog's OK appends the login held in the userLogin field when the callback
		// runs.
		editUserLoginCTL.setOnSaveOrOK(()-> save(userLogin));
				
		EventHandler<ActionEvent> onEdit = event -> {};
		
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(
				"Add OS USer", 
				editUserLoginView, 
				editableProperty().not(),authProperty(), 
				onEdit);
        // Without an owner tab the dialog is shown with its default modality and is not tracked.
        if (ownerTab != null) {
            dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
            ownerTab.trackDialog(dialog);
        }
		dialog.show();
	}
	
	/**
	 * Appends to the list the table shows, refreshes the rows and marks the dialog dirty so the
	 * change counts as unsaved.
	 */
	private void save(UserLogin userLogin) {
		user.getUserLogins().add(userLogin);
		userLoginTable.refresh();
		setDirty(true);
	}

}
