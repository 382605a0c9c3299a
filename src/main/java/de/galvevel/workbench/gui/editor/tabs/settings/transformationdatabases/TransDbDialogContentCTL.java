/*
 * Drives the dialog for creating or editing a transformation database connection: init copies the
 * connection into the form fields, fills the parent and domain selectors, and registers a save
 * callback. That callback writes the fields back, encrypts the password, stores the connection and
 * refreshes the owning table controller. Passwords are decrypted for display and encrypted again
 * on save with the injected AES instance. When the table controller supplies a scoped domain id,
 * the domain selector is hidden and that domain is forced; otherwise a domain can be chosen only
 * while the root parent is selected.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases;

import de.datasqill.entity.domain.Domain;
import de.galvevel.workbench.crypto.AES;
import de.galvevel.workbench.domain.DomainService;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every dialog its own controller, whose fields hold the state of that one
 * dialog.
 */
@Component()
@Scope("prototype")
public class TransDbDialogContentCTL extends BaseCTL {

	private static final Logger LOGGER = Logger.getLogger(TransDbDialogContentCTL.class.getName());

	@Inject
	AES aes;

	@Inject
	TransDbTableModel tdbTableModel;

	@Inject
	private DomainService domainService;

	@FXML
	private TextField nameTextField;
	@FXML
	private TextField restUrlTextField;
	@FXML
	private TextField altRestUrlTextField;
	@FXML
	private TextField urlTextField;
	@FXML
	private TextField userTextField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private ColorPicker colorPicker;
	@FXML
	private ComboBox<TransDbConnection> parentComboBox;
	@FXML
	private ComboBox<Domain> domainComboBox;
	@FXML
	public Label domainComboBoxLabel;
	@FXML
	public Label parentAreaComboBoxLabel;

	private TransDbConnection tdbForTest;
	/**
	 * Placeholder parent with id Long.MIN_VALUE; a null parent id and a Long.MIN_VALUE parent id
	 * both select it.
	 */
	private TransDbConnection rootParent;
	/**
	 * Domain id imposed by the table controller, or null when the user may pick a domain.
	 */
	private Long scopedDomainId;

	public void init(final TransDbConnection transDbConnection, final TransDbTableCTL ctl, final BooleanProperty inEditMode) {
		authProperty().bind(inEditMode);
		editableProperty().bind(inEditMode);
		// A scoped domain overrides whatever domain the connection had, both here and again on
		// save.
		scopedDomainId = ctl.getScopedDomainId();
		if (scopedDomainId != null) {
			transDbConnection.setDomainId(scopedDomainId);
		}

		// init GUI
		nameTextField.setText(transDbConnection.getName());
		restUrlTextField.setText(transDbConnection.getRestBaseUri());
		altRestUrlTextField.setText(transDbConnection.getAltRestBaseUri());
		urlTextField.setText(transDbConnection.getUrl());
		userTextField.setText(transDbConnection.getUsr());
		colorPicker.setValue(transDbConnection.getColorFx());
		// Parent selection must be set up first, because initDomainComboBox reads the parent items
		// and value to find the root entry, set the selector's enabled state and attach its
		// listener.
		initParentComboBox(transDbConnection);
		initDomainComboBox(transDbConnection);

		// register the inputs
		registerInput(nameTextField);
		registerInput(restUrlTextField);
		registerInput(altRestUrlTextField, false);
		registerInput(urlTextField);
		registerInput(userTextField);
		registerInput(colorPicker);
		registerInput(parentComboBox, false);

		// the password is decrypted and registered separately
		encodeAndSetPassword(transDbConnection);
		registerInput(passwordField);

		/*
		 * Temporary tdb for a connection test before the environment is stored. Its properties are bound to the GUI fields, so it
		 * holds the plain (not encrypted) password as entered.
		 */
		tdbForTest = new TransDbConnection("", "", "", "");
		// Only these connection fields are bound; name, color, parent and domain keep the values
		// given to the constructor.
		tdbForTest.urlProperty().bind(urlTextField.textProperty());
		tdbForTest.usrProperty().bind(userTextField.textProperty());
		tdbForTest.pwdProperty().bind(passwordField.textProperty());
		tdbForTest.restBaseUriProperty().bind(restUrlTextField.textProperty());
		tdbForTest.altRestBaseUriProperty().bind(altRestUrlTextField.textProperty());

		// callback on ok / save
		setOnSaveOrOK(() -> onSaveCalled(transDbConnection, ctl));

	}

	// the save action
	private void onSaveCalled(final TransDbConnection transDbConnection, final TransDbTableCTL ctl) {
		// Copies every form value into the edited connection, then saves it and refreshes the
		// table; any exception other than a failed encryption aborts the remaining steps and is
		// reported with the connection's name.
		try {

			transDbConnection.setName(nameTextField.getText());
			transDbConnection.setRestBaseUri(restUrlTextField.getText());
			transDbConnection.setAltRestBaseUri(altRestUrlTextField.getText());
			transDbConnection.setUrl(urlTextField.getText());
			transDbConnection.setUsr(userTextField.getText());
			transDbConnection.setColor(colorPicker.getValue());
			// Choosing the root entry stores Long.MIN_VALUE as the parent id, which
			// initParentComboBox maps back to the root entry.
			transDbConnection.setDatabaseParentId((parentComboBox.getValue() == null ? null : parentComboBox.getValue().getId()));
			if (scopedDomainId != null) {
				transDbConnection.setDomainId(scopedDomainId);
			} else {
				final Domain selectedDomain = domainComboBox.getValue();
				// Falls back to domain 1 when no domain is chosen or the "no selection" entry
				// (null id) is chosen; for example, a placeholder selection saves domain id 1.
				transDbConnection.setDomainId(selectedDomain != null && selectedDomain.getDomainId() != null ? selectedDomain.getDomainId().longValue() : 1L);
			}
			try {
				// A failed encryption is reported but does not stop the save, and the connection
				// then keeps its previous password value.
				transDbConnection.setPwd(aes.encrypt(passwordField.getText()));
			} catch (final Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Encrypt password", e);
			}

			// save in DB
			tdbTableModel.saveTdbInDb(transDbConnection);

			// update/reload in local data
			ctl.addToTableView(transDbConnection);
			ctl.reloadData();
			ctl.refreshContentDirty();

		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save Environment", transDbConnection.getName(), e);
		}
	}

	private void initDomainComboBox(final TransDbConnection transDbConnection) {
		try {
			if (scopedDomainId != null) {
				hideDomainSelector();
				return;
			}
			final List<Domain> domains = domainService.loadDomains();
			if (domains == null) {
				hideDomainSelector();
				return;
			}
			final ObservableList<Domain> items = FXCollections.observableArrayList();
			// The "no selection" entry has a null id, so it matches connections without a domain
			// and maps to domain 1 on save.
			final Domain noSelectionDomain = new Domain();
			noSelectionDomain.setDomainId(null);
			noSelectionDomain.setDomainName("no selection");
			items.add(noSelectionDomain);
			items.addAll(domains);
			domainComboBox.setItems(items);
			domainComboBox.setConverter(new StringConverter<>() {

				@Override
				public String toString(final Domain domain) {
					return domain == null ? "no selection" : domain.getDomainName();
				}

				@Override
				public Domain fromString(final String string) {
					return null;
				}

			});
			final Long currentDomainId = transDbConnection.getDomainId() != null ? transDbConnection.getDomainId() : null;
			items.stream().filter(domain -> Objects.equals(domain.getDomainId(), currentDomainId)).findFirst()
					.ifPresentOrElse(domainComboBox::setValue, () -> domainComboBox.setValue(noSelectionDomain));
			parentComboBox.getItems().stream().filter(db -> db != null && Long.MIN_VALUE == db.getId().longValue()).findFirst().ifPresent(db -> rootParent = db);
			// Choosing a parent with an id copies that parent's domain into the domain selector,
			// or the "no selection" entry if the domain is not listed, and the selector is then
			// enabled only for the root entry. For example, picking a parent in domain 5 shows
			// domain 5 and disables the selector.
			parentComboBox.valueProperty().addListener((obs, oldV, newV) -> {
				if (!Objects.equals(newV, oldV) && newV != null && newV.getId() != null) {
					domains.stream().filter(domain -> Objects.equals(domain.getDomainId(), newV.getDomainId())).findFirst()
							.ifPresentOrElse(domainComboBox::setValue, () -> domainComboBox.setValue(noSelectionDomain));
				}
				initDomainComboBoxState(newV);
			});
			// Applies the enabled state for the parent chosen during initialization, since the
			// listener reacts only to later changes.
			initDomainComboBoxState(parentComboBox.getValue());
		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Initialize domain selection", e);
		}
	}

	private void initDomainComboBoxState(final TransDbConnection parent) {
		// The root entry is recognized by its id alone, so any connection with id Long.MIN_VALUE
		// counts as root.
		final boolean isRootParent = parent != null && parent.getId() != null && parent.getId().longValue() == Long.MIN_VALUE;
		domainComboBox.setDisable(!isRootParent);
	}

	/**
	 * Clearing managed as well as visible makes the layout drop the space taken by the selector
	 * and its label.
	 */
	private void hideDomainSelector() {
		domainComboBox.setVisible(false);
		domainComboBox.setManaged(false);
		domainComboBoxLabel.setVisible(false);
		domainComboBoxLabel.setManaged(false);
	}

	// decrypt and set password
	private void encodeAndSetPassword(final TransDbConnection transDbConnection) {
		try {
			passwordField.setText(aes.decrypt(transDbConnection.getPwd()));
		} catch (final Exception e1) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Decrypt password", e1);
		}
	}

	private void initParentComboBox(final TransDbConnection transDbConnection) {
		try {
			if (rootParent == null) {
				rootParent = new TransDbConnection("<Root>", "", "", "");
				rootParent.setId(Long.valueOf(Long.MIN_VALUE));
			}
			List<TransDbConnection> availableDatabases = tdbTableModel.loadTransDbConnections();
			if (availableDatabases == null) {
				availableDatabases = List.of();
			} else {
				availableDatabases = new ArrayList<>(availableDatabases);
				// Works on a copy of the loaded list and removes the edited connection from its
				// own parent choices.
				availableDatabases.remove(transDbConnection);
				if (scopedDomainId != null) {
					// With a scoped domain, only connections of that domain are offered as
					// parents.
					availableDatabases = availableDatabases.stream().filter(tr -> Objects.equals(tr.getDomainId(), scopedDomainId)).toList();
				}
			}
			final ObservableList<TransDbConnection> items = FXCollections.observableArrayList();
			items.add(rootParent);
			items.addAll(availableDatabases);
			parentComboBox.setItems(items);
			parentComboBox.setConverter(new StringConverter<>() {

				@Override
				public String toString(final TransDbConnection db) {
					return db == null ? "no selection" : db.getName();
				}

				@Override
				public TransDbConnection fromString(final String string) {
					return null;
				}

			});
			final Long parentId = transDbConnection.getDatabaseParentId();
			if (parentId == null || Long.valueOf(Long.MIN_VALUE).equals(parentId)) {
				parentComboBox.setValue(rootParent);
				return;
			}
			// Searches the items by id; if the id is not present, for instance because the scope
			// filtered that parent out, the value stays unset and the check below falls back to
			// the root entry.
			for (final TransDbConnection parent : items) {
				if (parent != null && Objects.equals(parent.getId(), parentId)) {
					parentComboBox.setValue(parent);
					domainService.loadDomains().stream().filter(domain -> Objects.equals(domain.getDomainId(), parent.getDomainId())).findFirst()
							.ifPresent(domain -> domainComboBox.setValue(domain));
					break;
				}
			}
			if (parentComboBox.getValue() == null) {
				parentComboBox.setValue(rootParent);
			}
		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Initialize parent selection", e);
			// On failure the selector still offers the root entry, so a parent can be chosen and
			// saved.
			if (rootParent != null) {
				parentComboBox.setItems(FXCollections.observableArrayList(rootParent));
				parentComboBox.setValue(rootParent);
			}
		}
	}

	public TransDbConnection getTdbForTest() {
		return tdbForTest;
	}

}
