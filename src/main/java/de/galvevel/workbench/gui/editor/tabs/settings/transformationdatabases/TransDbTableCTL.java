/*
 * Shows the transformation environments (TransDbConnection rows) in a table, optionally filtered
 * to one domain, and runs their edit session. Rows come from TransDbTableModel, which also does
 * the lock, delete, commit and rollback. Edit mode is not kept locally: it is bound to the shared
 * ConfigDbConnectionEditState and the scoped domain id. Dirty tracking compares a SHA-256 hash of
 * the shown rows with a baseline hash, which is captured again after every reload, lock, commit or
 * release. Dialogs handle adding and editing rows, connection tests can apply a server uuid, and
 * hot keys route Edit, Save and Cancel to the same handlers.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityUtil;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.gui.editor.tree.EditorTree;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection or lookup a fresh controller, so the scope, baseline hash
 * and edit binding belong to one instance only.
 */
@Component
@Scope("prototype")
public class TransDbTableCTL extends BaseCTL implements Initializable {

	private static final Logger LOGGER = Logger.getLogger(TransDbTableCTL.class.getName());

	/**
	 * Every load, lock, delete, commit and rollback goes through this model; its transaction spans
	 * the session that onEditAction opens and that onSaveAction or releaseEditSessionAndReload
	 * closes.
	 */
	@Inject
	private TransDbTableModel tdbTableModel;
	/**
	 * All authorization checks are made on this field; the separately injected authorization field
	 * only supplies dummyForAdminRights, the object the rights are checked against.
	 */
	@Inject
	private Authorization auth;
	@Inject
	private HotKeyManager hotKeyMngr;
	/**
	 * Together with scopedDomainId this state decides inEditMode, and this controller switches it
	 * back to view mode whenever it leaves edit.
	 */
	@Inject
	private ConfigDbConnectionEditState configDbConnectionEditState;
	@FXML
	private TableView<TransDbConnection> transDbsTable;
	@FXML
	private TableColumn<TransDbConnection, Long> colId;
	@FXML
	private TableColumn<TransDbConnection, String> colName;
	@FXML
	private TableColumn<TransDbConnection, String> colRestURL;
	@FXML
	private TableColumn<TransDbConnection, String> colURL;
	@FXML
	private TableColumn<TransDbConnection, String> colUser;
	@FXML
	private TableColumn<TransDbConnection, String> colColor;
	/**
	 * Edit mode of this tab; follows {@link ConfigDbConnectionEditState#editTransDbsProperty()}
	 * while transformation environment editing is active for the scoped domain.
	 */
	private final BooleanProperty inEditMode = new SimpleBooleanProperty(false);
	@Inject
	private Authorization authorization;
	/**
	 * The value of each cell is the row's own connection, so the cell factory can build buttons
	 * that act on it.
	 */
	@FXML
	private TableColumn<TransDbConnection, TransDbConnection> colAction;
	@Inject
	private EditorTree editorTree;
	@Inject
	private TransDbModel transDbModel;
	/**
	 * Null means no domain filter: reloadData then shows every environment and onSaveAction
	 * refuses to validate. It is a property so the inEditMode binding is re-evaluated when the
	 * scope changes.
	 */
	private final ObjectProperty<Long> scopedDomainId = new SimpleObjectProperty<>();
	/**
	 * Used only in the save validation message; when blank, the domain id is shown instead.
	 */
	private String scopedDomainName = "";
	/**
	 * May stay null; then dialogs keep their default modality and are not tracked, and
	 * confirmation dialogs get a null owner.
	 */
	private EditorTab<?> ownerTab;
	/** SHA-256 of the list content at the last baseline capture; {@link #refreshContentDirty()} compares it against the current table items. */
	private String baselineHash = "";

	public void setOwnerTab(EditorTab<?> ownerTab) {
		this.ownerTab = ownerTab;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Tab-scoped edit mode mirrors ConfigDbConnectionEditState so toolbar Edit/Save/Cancel
	    // and table buttons stay in sync with the project DB connection edit session.
		inEditMode.bind(Bindings.createBooleanBinding(
				() -> this.configDbConnectionEditState.isEditingEnvironmentsFor(this.scopedDomainId.get()),
				this.configDbConnectionEditState.editTransDbsProperty(),
				this.configDbConnectionEditState.editingEnvironmentsDomainIdProperty(),
                this.scopedDomainId));
		// BaseCTL's editable flag follows the same value, so base toolbar state and table buttons
		// cannot disagree.
		this.editableProperty().bind(inEditMode);
		// Rows are loaded before the baseline is captured, so the first hash matches the shown
		// items and the tab starts clean.
		this.reloadData();
		this.captureBaseline();
		this.initTableColumns();
		this.initRowFactory();
		this.transDbsTable.setPlaceholder(new Label("No Environments."));
		registerHotKeys();
	}

	/**
	 * Re-scoping reloads the filtered rows and resets the baseline, so any difference from the old
	 * rows drops out of dirty tracking.
	 */
	public void setDomainScope(Long domainId, String domainName) {
		this.scopedDomainId.set(domainId);
		this.scopedDomainName = domainName != null ? domainName : "";
		this.reloadData();
		this.captureBaseline();
	}

	public Long getScopedDomainId() {
		return this.scopedDomainId.get();
	}

	public BooleanProperty inEditModeProperty() {
		return this.inEditMode;
	}

	/**
	 * When loading fails, the error dialog is shown and the empty list stays in place, so the
	 * table is cleared instead of keeping old rows. Example: with scope 7 and loaded rows in
	 * domains 7, 7 and 9, a new list with the two domain-7 rows is shown; with no scope the loaded
	 * list itself is set.
	 */
	void reloadData() {
		ObservableList<TransDbConnection> all = FXCollections.observableArrayList();
		try {
			all = this.tdbTableModel.loadTransDbConnections();
		} catch (DatasqillException e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load transformation environments", e);
		}
		Long domainId = this.scopedDomainId.get();
		if (all == null) {
			this.transDbsTable.setItems(FXCollections.observableArrayList());
		} else if (domainId == null) {
			this.transDbsTable.setItems(all);
		} else {
			this.transDbsTable.setItems(FXCollections.observableArrayList(
					all.stream()
					.filter(tr -> Objects.equals(tr.getDomainId(), domainId))
					.toList()));
		}
		// Forces cells to redraw even when the item list instance has not changed.
		this.transDbsTable.refresh();
	}

	private void initRowFactory() {
		// Each row builds its own menus and bindings; visibility is bound, so items appear and
		// vanish as edit mode or rights change without rebuilding rows.
		this.transDbsTable.setRowFactory(tableView -> {
			TableRow<TransDbConnection> row = new TableRow<>();
			// Right-click menu options
			final ContextMenu rowMenu = new ContextMenu();
			final ContextMenu emptyRowMenu = new ContextMenu();
			MenuItem addItem = new MenuItem("Add Environment...", IconService.getIconAsImageView(IconSize.PIX16, Icon.ADD));
			MenuItem editItem = new MenuItem("Edit", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
			MenuItem removeItem = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
			addItem.setOnAction(event -> this.onAddTransDbContextAction((ActionEvent) event));
			editItem.setOnAction(event -> this.onEditTransDbContextAction((ActionEvent) event));
			removeItem.setOnAction(event -> this.onDeleteTransDbContextAction((ActionEvent) event));
			rowMenu.getItems().addAll(addItem, editItem, removeItem);
			emptyRowMenu.getItems().add(addItem);
			// Bind visibility to the authorization
			TransDbConnection adminRights = this.authorization.dummyForAdminRights;
			// Edit needs only the update right and stays visible outside edit mode; Add and Delete
			// also require inEditMode.
			editItem.visibleProperty().bind(auth.isAuthorizedProperty(adminRights, Right.ADMIN_TRANSFORMATION_DB_UPDATE));
			addItem.visibleProperty().bind(inEditMode.and(auth.isAuthorizedProperty(adminRights, Right.ADMIN_TRANSFORMATION_DB_CREATE)));
			removeItem.visibleProperty().bind(inEditMode.and(auth.isAuthorizedProperty(adminRights, Right.ADMIN_TRANSFORMATION_DB_DELETE)));
			// Full context menu for non-empty rows, only "Add" for empty rows:
			row.contextMenuProperty().bind(
					Bindings.when(Bindings.isNotNull(row.itemProperty()))
					.then(rowMenu)
					.otherwise(emptyRowMenu));
			// Double-click on a non-empty row opens it for editing:
			row.setOnMouseClicked(event -> {
				if (UserInputUtil.isPrimaryDoubleClick(event) && row.getItem() != null) {
					this.editTransDb(row.getItem());
					event.consume();
				}
			});
			return row;
		});
	}

	private void initTableColumns() {
		// The id comes from the mapped primary key rather than a bean property, so it is wrapped
		// in a new property for each cell.
		this.colId.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getMappedPK().getId()));
		this.colId.setStyle("-fx-alignment: CENTER-RIGHT;");
		this.colName.setCellValueFactory(new PropertyValueFactory<>("name"));
		this.colName.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-weight: bold");
		this.colRestURL.setCellValueFactory(new PropertyValueFactory<>("restBaseUri"));
		this.colRestURL.setStyle("-fx-alignment: CENTER-LEFT;");
		this.colURL.setCellValueFactory(new PropertyValueFactory<>("url"));
		this.colURL.setStyle("-fx-alignment: CENTER-LEFT;");
		this.colUser.setCellValueFactory(new PropertyValueFactory<>("usr"));
		this.colUser.setStyle("-fx-alignment: CENTER-LEFT;");
		// The stored color has no leading hash; the cell adds it for the text and the background
		// style. Cells are reused, so empty or null cells must clear text, graphic and style.
		this.colColor.setCellFactory(col -> new TableCell<TransDbConnection, String>() {
			@Override
			protected void updateItem(String colorInRGB, boolean empty) {
				super.updateItem(colorInRGB, empty);
				if (colorInRGB == null || empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					setAlignment(Pos.CENTER);
					setText("#" + colorInRGB);
					// White text on the color background:
					setTextFill(Color.WHITE);
					setStyle("-fx-background-color: #" + colorInRGB);
				}
			}
		});
		this.colColor.setCellValueFactory(cellData -> cellData.getValue().colorProperty());
		this.colAction.setCellFactory(this.getColActionCellFactory());
		this.colAction.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
	}

	/**
	 * Does nothing when the shared state reports editInConfigDbConnection. Otherwise a user with
	 * the update right locks the environments of the scoped domain, and rows are reloaded and
	 * rebaselined after the lock so edits start from the locked state. Users without the right get
	 * no lock and no message.
	 */
	public void onEditAction() {
		if (this.configDbConnectionEditState.editInConfigDbConnection()) {
			return;
		}
		if (this.auth.isAuthorized(this.authorization.dummyForAdminRights, Right.ADMIN_TRANSFORMATION_DB_UPDATE)) {
			try {
				this.tdbTableModel.lockTransDbsResource(this.scopedDomainId.get());
				this.reloadData();
				this.captureBaseline();
			} catch (Exception e) {
				// A lost lock or missing session ends in view mode with an info dialog; other
				// failures only show the error.
				if (isEnvironmentsLockLostOrSessionGone(e)) {
					this.showEnvironmentsLockLostAndLeaveEdit();
				} else {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock transformation environments", "Auth Server", e);
				}
			}
		}
	}

	public void onSaveAction() {
		// Save is ignored outside edit mode. Validation counts, among rows of the scoped domain,
		// those whose parent is null or Long.MIN_VALUE. Example: three rows, two without parent,
		// give 'Too many root Environments ... Expected 1, found 2' with both names; zero such
		// rows give the 'No root Environment' message. A domain with no rows passes.
		if (this.inEditMode.get()) {
			// A domain with Environments needs exactly one root Environment.
			try {
				Long domainId = this.scopedDomainId.get();
				if (domainId == null) {
					throw new Exception("Environments editor has no domain scope");
				}
				List<TransDbConnection> inDomain = this.transDbsTable.getItems().stream()
						.filter(tr -> Objects.equals(tr.getDomainId(), domainId))
						.toList();
				if (!inDomain.isEmpty()) {
					List<TransDbConnection> roots = inDomain.stream()
							.filter(tr -> {
								Long parentId = tr.getDatabaseParentId();
								return parentId == null || parentId.longValue() == Long.MIN_VALUE;
							})
							.toList();
					if (roots.size() != 1) {
						String domainName = !this.scopedDomainName.isBlank()
								? this.scopedDomainName
								: String.valueOf(domainId);
						String message;
						if (roots.isEmpty()) {
							message = ("No root Environment (without parent) found for domain '%s'. "
									+ "Exactly one is required when the domain has Environments.")
									.formatted(domainName);
						} else {
							message = ("Too many root Environments for domain '%s'. "
									+ "Expected 1, found %d: %s").formatted(domainName, roots.size(),
											roots.stream().map(DbConnection::getName).toList());
						}
						throw new Exception(message);
					}
				}
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Validate Environments", "Auth Server", e);
				// Failing validation returns before the commit, so the session and lock stay open
				// and the user can correct the rows.
				return;
			}
			try {
				// When the commit returns true, authorization is reloaded from the Auth Server
				// before the tree and table are refreshed.
				boolean jwtReloadRequired = this.tdbTableModel.transactionCommit();
				if (jwtReloadRequired) {
					this.auth.reloadFromAuthServer();
				}
				this.refreshScopedDomainInTree();
				// Sync the tree item colors with the saved Environments
				this.editorTree.changeColorInTree(this.transDbsTable.getItems());
				// Reloading and rebaselining after the commit leave the tab clean.
				this.reloadData();
				this.captureBaseline();
			} catch (Exception e) {
				// A lost lock skips the rollback and leaves edit mode. Any other failure is shown
				// and followed by a rollback, and a lock-lost error from that rollback only logs a
				// warning.
				if (isEnvironmentsLockLostOrSessionGone(e)) {
					this.showEnvironmentsLockLostAndLeaveEdit();
				} else {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save Environments", "Auth Server", e);
					try {
						this.tdbTableModel.transactionRollback();
					} catch (Exception e1) {
						if (isEnvironmentsLockLostOrSessionGone(e1)) {
							LOGGER.warning("Rollback after save failed — environments lock already gone: "
									+ DialogDefault.exceptionMessage(e1));
						} else {
							LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction", e1);
						}
					}
				}
			}
		}
	}

	/**
	 * Outside edit mode this only refreshes the rows. In edit mode a clean tab releases the
	 * session at once. A dirty tab asks Save, Discard or Cancel, and Cancel keeps the session and
	 * its changes.
	 */
	public void onCancelReload() {
		if (!this.inEditMode.get()) {
			this.reloadData();
		} else {
			if (!this.isDirty().get()) {
				this.releaseEditSessionAndReload();
			} else {
				Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Environments changed", this.ownerTab);
				if (buttonTypeResult.get() == SaveDiscardCancelButtonType.SAVE) {
					this.onSaveAction();
				} else if (buttonTypeResult.get() == SaveDiscardCancelButtonType.DISCARD) {
					this.releaseEditSessionAndReload();
				}
			}
		}
	}

	/**
	 * The finally block runs on every path, including both early returns, so the rows, baseline
	 * and view mode are restored even when the rollback fails.
	 */
	private void releaseEditSessionAndReload() {
		try {
			this.tdbTableModel.transactionRollback();
		} catch (Exception e1) {
			if (isEnvironmentsLockLostOrSessionGone(e1)) {
				LOGGER.warning("Environments unlock after lock loss: "
						+ DialogDefault.exceptionMessage(e1));
				return;
			}
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Release transformation environments lock", "Auth Server", e1);
			return;
		} finally {
			this.reloadData();
			this.captureBaseline();
			this.configDbConnectionEditState.setViewModeOnTransDbs();
		}
	}

	/**
	 * Reloads the loaded Domain TreeItem of the scoped domain in the left tree after a save;
	 * without a loaded item, checks that the project DB of the domain can be opened.
	 */
	private void refreshScopedDomainInTree() {
		Long domainId = this.scopedDomainId.get();
		// Nothing to do without a scope or with an empty left tree.
		if (domainId == null || this.editorTree.getLeftTree().getRoot() == null) {
			return;
		}
		DomainTreeItem scopedDomain = this.findLoadedDomainTreeItem(domainId);
		if (scopedDomain != null) {
			scopedDomain.reloadAfterEnvironmentsSave();
			return;
		}
		// No loaded TreeItem for the domain: probe its project DB.
		this.probeScopedProjectDbReachability(domainId);
	}

	/**
	 * Searches only the root and its direct children, and only items whose loaded flag is set;
	 * returns null otherwise.
	 */
	private DomainTreeItem findLoadedDomainTreeItem(Long domainId) {
		TreeItem<TreeElementEntity> root = this.editorTree.getLeftTree().getRoot();
		if (root instanceof DomainTreeItem domainItem
				&& Objects.equals(domainItem.getDomainId(), domainId)
				&& domainItem.isLoadedProperty().get()) {
			return domainItem;
		}
		for (TreeItem<TreeElementEntity> node : root.getChildren()) {
			if (node instanceof DomainTreeItem domainItem
					&& Objects.equals(domainItem.getDomainId(), domainId)
					&& domainItem.isLoadedProperty().get()) {
				return domainItem;
			}
		}
		return null;
	}

	private void probeScopedProjectDbReachability(Long domainId) {
		// A domain without a root connection has nothing to probe. An open failure is reported
		// with the connection's name and id in parentheses.
		TransDbConnection projectDb = this.transDbModel.getRootDbConnection(domainId);
		if (projectDb == null) {
			return;
		}
		try {
			this.transDbModel.ensureProjectDbOpen(projectDb);
		} catch (Exception e) {
			String target = projectDb.getName() + " (" + projectDb.getId() + ")";
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open domain", target, e);
		}
	}

	/**
	 * Local changes are discarded: view mode is set first, then the rows are reloaded and the
	 * baseline is captured again.
	 */
	private void showEnvironmentsLockLostAndLeaveEdit() {
		DialogDefault.infoDialog(
                "The edit lock for transformation environments was lost (for example after an Auth Server restart). "
                        + "Your unsaved changes cannot be saved. Your captured data is lost.",
				"Edit lock lost");
		this.configDbConnectionEditState.setViewModeOnTransDbs();
		this.reloadData();
		this.captureBaseline();
	}

	/**
	 * Walks the whole cause chain, so a wrapper around a DatasqillException carrying
	 * ERR_CTL_ENV_NOT_LOCKED also matches. The message fallback checks only the outermost
	 * exception, so an IllegalStateException that is only a cause is not matched by its text.
	 */
	private static boolean isEnvironmentsLockLostOrSessionGone(Throwable error) {
		for (Throwable current = error; current != null; current = current.getCause()) {
			if (current instanceof DatasqillException datasqillException
					&& datasqillException.getDatasqillError() != null
					&& datasqillException.getDatasqillError().getDatasqillErrorID()
							== DatasqillErrorID.ERR_CTL_ENV_NOT_LOCKED) {
				return true;
			}
		}
		final String message = error.getMessage();
		return error instanceof IllegalStateException
				&& message != null
				&& message.contains("No open TransDB edit session");
	}

	/**
	 * Context menu Edit and Delete act on the current table selection.
	 */
	private void onEditTransDbContextAction(ActionEvent actionEvent) {
		this.editTransDb(this.transDbsTable.getSelectionModel().getSelectedItem());
		actionEvent.consume();
	}

	private void onAddTransDbContextAction(ActionEvent actionEvent) {
		this.addTransDb();
		actionEvent.consume();
	}

	private void onDeleteTransDbContextAction(ActionEvent actionEvent) {
		this.deleteTransDb(this.transDbsTable.getSelectionModel().getSelectedItem());
		actionEvent.consume();
	}

	public void addTransDb() {
		// New rows take the scoped domain, so they pass the domain filter and are counted by save
		// validation.
		TransDbConnection tdb = new TransDbConnection("", "", "", "");
		if (this.scopedDomainId.get() != null) {
			tdb.setDomainId(this.scopedDomainId.get());
		}
		// Use some free ID for new tdb:
		long nextIdInGui = MappedEntityUtil.nextMappedLongPkIdinList(this.transDbsTable.getItems());
		int nextIdFromDb;
		try {
			nextIdFromDb = this.tdbTableModel.getNextTdbDatabaseId();
		} catch (Exception e) {
			// If the id lookup fails, the value falls back to 1, so the GUI value decides whenever
			// it is at least 1.
			nextIdFromDb = 1;
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load next Environment id", e);
		}
		long nextId = Long.max(nextIdInGui, nextIdFromDb);
		tdb.getMappedPK().setValueOfNotGeneratedMappedPkProperty(Long.valueOf(nextId));
		this.openTransDBDialog(tdb, false);
	}

	private void editTransDb(TransDbConnection transDbConnection) {
		if (transDbConnection != null) {
			this.openTransDBDialog(transDbConnection, true);
		}
	}

	/**
	 * The row is deleted in the model's working data and then removed from the table. Dirty is
	 * recomputed from the hash instead of being set, so it reflects the real difference to the
	 * baseline.
	 */
	private void deleteTransDb(TransDbConnection transDbConnection) {
		Optional<ButtonType> yesNo = DialogDefault.yesNoDialog(
                "Would you really like to delete the \"" + transDbConnection.getName() + "\" Environment?",
				"Delete Environment?",
				ButtonType.YES,
                this.ownerTab);
		// Only YES deletes; any other answer leaves everything unchanged.
		if (yesNo.get() == ButtonType.YES) {
			try {
				this.tdbTableModel.deleteTdbInDb(transDbConnection);
				this.removeFromTableView(transDbConnection);
				this.refreshContentDirty();
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete transformation database", transDbConnection.getName(), e);
			}
		}
	}

	private Callback<TableColumn<TransDbConnection, TransDbConnection>, TableCell<TransDbConnection, TransDbConnection>> getColActionCellFactory() {
		// Cells are reused across rows, so empty cells drop their buttons, and filled cells get a
		// fresh button box on every update.
		return col -> new TableCell<>() {
			@Override
			protected void updateItem(TransDbConnection item, boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					setGraphic(TransDbTableCTL.this.generateHBoxForDataRows(item));
				}
			}
		};
	}

	private HBox generateHBoxForDataRows(TransDbConnection transDbConnection) {
		HBox hbox = new HBox();
		// Here the tested connection is the row itself, so a changed uuid is also written to the
		// model with saveTdbInDb; a failure there is only logged.
		Button testDbButton = this.createTestDBButton(transDbConnection, serverUuid -> {
			if (this.applyAuthUuidInEditMode(transDbConnection, serverUuid)) {
				try {
					this.tdbTableModel.saveTdbInDb(transDbConnection);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Could not apply instance UUID to working copy for " + transDbConnection.getName(), e);
				}
			}
		});
		// Edit is not bound to edit mode, so the dialog also opens outside edit mode; Delete needs
		// both the right and edit mode.
		Button editButton = this.generateEditButton((action) -> this.editTransDb(transDbConnection));
		Button deleteButton = this.generateButton("Delete", Icon.DELETE, Right.ADMIN_TRANSFORMATION_DB_DELETE, (action) -> this.deleteTransDb(transDbConnection));
		hbox.getChildren().addAll(testDbButton, editButton, deleteButton);
		hbox.setAlignment(Pos.CENTER_LEFT);
		return hbox;
	}

	private void openTransDBDialog(TransDbConnection transDbConnection, boolean isTdbEdit) {
		String title = "Add Environment";
		if (isTdbEdit) {
			title = "Edit Environment \"" + transDbConnection.getName() + "\"";
		}
		TransDbDialogContentView transDbDialogContentView = new TransDbDialogContentView(transDbConnection, this, this.inEditMode);
		// Edit from inside the dialog takes the same path as the table's Edit, so the dialog
		// follows inEditMode like the table does.
		EventHandler<ActionEvent> onEdit = (event) -> {
			// The edit lock is taken on the Environments table, not in the sub-dialog.
			this.onEditAction();
		};
		TransDbConnection forTest = transDbDialogContentView.getPresenter().getTdbForTest();
		// The test copy starts with the stored uuid:
		forTest.setTransformationEnvironmentUuid(transDbConnection.getTransformationEnvironmentUuid());
		// The test runs on the presenter's test connection. The server uuid reaches the edited
		// connection only through applyAuthUuidInEditMode, and a change marks the presenter dirty,
		// which turns Save on through enableSave.
		Button testButton = this.createTestDBButton(forTest, serverUuid -> {
			// Remember the uuid reported by the server on the test copy:
			forTest.setTransformationEnvironmentUuid(serverUuid);
			// Apply it to the edited connection too and mark the dialog dirty:
			if (this.applyAuthUuidInEditMode(transDbConnection, serverUuid)) {
				transDbDialogContentView.getPresenter().setDirty();
			}
		});
		// Closing or cancelling goes through onCancelReload, which asks the user to save or
		// discard a dirty session.
		setOnCancelOrClose(this::onCancelReload);
		SimpleBooleanProperty enableSave = new SimpleBooleanProperty();
		enableSave.bind(transDbDialogContentView.getPresenter().isDirty());
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(title, transDbDialogContentView, this.inEditMode.not(), enableSave,
                onEdit, testButton);
		// Without an owner tab the dialog keeps its default modality and is not tracked by a tab.
		if (this.ownerTab != null) {
			dialog.configureDialogModality(DialogModality.TAB_SCOPED, this.ownerTab);
			this.ownerTab.trackDialog(dialog);
		}
		dialog.show();
	}

	/**
	 * Applies a uuid from an Auth-Server connection test to the {@code target} transient connection only
	 * while editing the Transformation Databases table ({@link #inEditMode}), so it can be persisted on the next save.
	 *
	 * @param target TdbConnection dto of dialog
	 * @param serverUuid uuid provided by Auth-Service
	 * @return {@code true} if the uuid of {@code target} was changed
	 */
	private boolean applyAuthUuidInEditMode(TransDbConnection target, String serverUuid) {
		// Nothing changes without Auth Server use, outside edit mode, or for a null or blank uuid.
		// Example: stored "a", server "b" in edit mode sets "b", recomputes dirty and returns
		// true; stored "b" returns false.
		if (!ConfigModel.getInstance().useAuthServer() || !this.inEditMode.get() || target == null || serverUuid == null || serverUuid.isBlank()) {
			return false;
		}
		String stored = target.getTransformationEnvironmentUuid();
		if (serverUuid.equals(stored)) {
			return false;
		}
		target.setTransformationEnvironmentUuid(serverUuid);
		this.refreshContentDirty();
		return true;
	}

	/**
	 * Outside edit mode the tab is never dirty. In edit mode it is dirty exactly when the current
	 * hash differs from the baseline, so undoing a change by hand clears the flag.
	 */
	void refreshContentDirty() {
		if (!this.inEditMode.get()) {
			this.setDirty(false);
			return;
		}
		this.setDirty(!this.baselineHash.equals(this.contentHash()));
	}

	/**
	 * Needed after every reload, lock, commit or release, so later comparisons start from the rows
	 * then shown.
	 */
	private void captureBaseline() {
		this.baselineHash = this.contentHash();
		this.refreshContentDirty();
	}

	private String contentHash() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Works on a snapshot, so the hash is built from a fixed set of rows.
			List<TransDbConnection> rows = List.copyOf(this.transDbsTable.getItems());
			rows.stream()
					.sorted(Comparator.comparing(TreeElementEntity::getId, Comparator.nullsLast(Long::compareTo))
							.thenComparing(r -> nullToEmpty(r.getName())))
					.forEach(row -> {
						updateDigest(digest, row.getId() == null ? "" : Long.toString(row.getId()));
						updateDigest(digest, nullToEmpty(row.getName()));
						updateDigest(digest, nullToEmpty(row.getRestBaseUri()));
						updateDigest(digest, nullToEmpty(row.getAltRestBaseUri()));
						updateDigest(digest, nullToEmpty(row.getUrl()));
						updateDigest(digest, nullToEmpty(row.getUsr()));
						updateDigest(digest, nullToEmpty(row.getPwd()));
						updateDigest(digest, nullToEmpty(row.getColor()));
						Long parentId = row.getDatabaseParentId();
						// Null and Long.MIN_VALUE both hash as empty, in line with save validation
						// treating both as no parent.
						updateDigest(digest, parentId != null && parentId != Long.MIN_VALUE ? Long.toString(parentId) : "");
						Long domainId = row.getDomainId();
						updateDigest(digest, domainId == null ? "" : Long.toString(domainId));
						updateDigest(digest, nullToEmpty(row.getTransformationEnvironmentUuid()));
					});
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must provide SHA-256, so this only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}

	/**
	 * The zero byte after each value keeps field borders apart: ("ab","") feeds ab,0,0 while
	 * ("a","b") feeds a,0,b,0, so the two give different hashes.
	 */
	private static void updateDigest(MessageDigest digest, String value) {
		digest.update(value.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
	}

	private static String nullToEmpty(String value) {
		return value != null ? value : "";
	}

	/**
	 * @param connectionToTest transient connection; does not need to be in {@link TransDbModel}.
	 * @param onServerUuid     optional callback with the instance / environment uuid from Auth-Server,
	 *                         called on the FX thread after a successful REST uuid read.
	 */
	private Button createTestDBButton(TransDbConnection connectionToTest, Consumer<String> onServerUuid) {
		// Runs the JDBC test first. With Auth Server use, it then reads the server uuid over REST,
		// hands it to the callback and builds the message by comparing the uuid stored before the
		// test with the server's. Any exception ends in an error dialog instead of the info
		// dialog.
		return this.generateButton("Test", null, null, (event) -> {
			boolean dbConnectionOk = false;
			try {
				dbConnectionOk = this.transDbModel.testConnection(connectionToTest);
				String message = "Connection successful!";
				if (ConfigModel.getInstance().useAuthServer()) {
					String storedUuid = connectionToTest.getTransformationEnvironmentUuid();
					Optional<String> serverUuidOpt = this.tdbTableModel.fetchInstanceUuid(connectionToTest);
					String serverUuid = serverUuidOpt.orElse(null);
					if (serverUuid != null && !serverUuid.isBlank()) {
						if (onServerUuid != null) {
							onServerUuid.accept(serverUuid);
						}
						// Read after the callback, which may have replaced the connection's uuid,
						// to tell whether the server uuid was applied.
						String afterUuid = connectionToTest.getTransformationEnvironmentUuid();
						if (storedUuid != null && !storedUuid.isBlank()) {
							if (!storedUuid.equals(serverUuid)) {
								message += "\n\nThe underlying server has changed.\n\nStored UUID:\n" + storedUuid + "\n\nServer UUID:\n" + serverUuid;
								if (serverUuid.equals(afterUuid) && this.inEditMode.get()) {
									message += "\n\nStored UUID updated — save the edit session to persist on Auth Server.";
								}
							}
						} else {
							message += "\n\nServer instance UUID:\n" + serverUuid;
							if (serverUuid.equals(afterUuid) && this.inEditMode.get()) {
								message += "\n\nUUID stored on this transformation database — save the edit session to persist.";
							} else {
								message += "\n\nNo UUID stored yet for this transformation database.";
							}
						}
					} else {
						message += "\n\nCould not read instance UUID from the server (REST).";
					}
				}
				DialogDefault.infoDialog(message);
			} catch (Exception e) {
				// Holds testConnection's result. If that call throws, it stays false and the JDBC
				// URL is reported; if a later step throws after a true result, the REST base URI
				// is reported.
				String url = dbConnectionOk ? connectionToTest.getRestBaseUri() : connectionToTest.getUrl();
				LOGGER.log(Level.SEVERE, "Test connection failed: " + url, e);
				DialogDefault.errorDialog("Test connection", url, e);
			}
		});
	}

	/**
	 * Without a right the button is always enabled, as for Test. With a granted right it is
	 * enabled only in edit mode. With a missing right it stays disabled for good.
	 */
	private Button generateButton(String text, Icon icon, Right right, EventHandler<ActionEvent> action) {
		Button button = new Button(text);
		if (icon != null) {
			button.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, icon));
		}
		button.setOnAction(action);
		if (right != null && this.auth.isAuthorized(this.authorization.dummyForAdminRights, right)) {
			button.disableProperty().bind(inEditMode.not());
		} else if (right != null) {
			button.setDisable(true);
		}
		HBox.setMargin(button, new Insets(0, 2, 0, 3));
		return button;
	}
	
	/**
	 * Edit button is only accessible when user has edit permission to TDB Connection table
	 * 
	 * @param action handler of the button
	 * @return the edit button
	 */
	private Button generateEditButton(EventHandler<ActionEvent> action) {
		// Unlike generateButton, the state is fixed at creation and does not depend on edit mode.
		Button button = new Button("Edit");
		button.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
		button.setOnAction(action);
		boolean authorized = this.auth.isAuthorized(this.authorization.dummyForAdminRights, Right.ADMIN_TRANSFORMATION_DB_UPDATE);
		button.setDisable(!authorized);
		HBox.setMargin(button, new Insets(0, 2, 0, 3));
		return button;
	}

	/**
	 * contains uses equals, so a connection already listed is not added twice.
	 */
	public void addToTableView(TransDbConnection tdb) {
		if (!this.transDbsTable.getItems().contains(tdb)) {
			this.transDbsTable.getItems().add(tdb);
		}
	}

	private void removeFromTableView(TransDbConnection tdb) {
		this.transDbsTable.getItems().remove(tdb);
	}

	/**
	 * Registers for main workbench-app events on hotkey-manager
	 */
	void registerHotKeys() {
		// These three are registered on the app-wide manager and removed again by
		// unregisterHotKeys during cleanUp.
		this.hotKeyMngr.registerOnApp(HotKey.EDIT, this::onEditAction);
		this.hotKeyMngr.registerOnApp(HotKey.CANCEL_RELOAD, this::onCancelReload);
		this.hotKeyMngr.registerOnApp(HotKey.SAVE, this::onSaveAction);
		this.registerEnterKey();
	}

	/**
	 * Unregisters the main app controller specific events from hotkey-manager
	 */
	void unregisterHotKeys() {
		this.hotKeyMngr.unregisterOnApp(HotKey.EDIT);
		this.hotKeyMngr.unregisterOnApp(HotKey.CANCEL_RELOAD);
		this.hotKeyMngr.unregisterOnApp(HotKey.SAVE);
	}

	@Override
	public void cleanUp() {
		// An open session is rolled back on close. The finally block sets view mode even when the
		// rollback fails, so the shared state does not stay in edit mode for a closed tab.
		if (this.inEditMode.get()) {
			try {
				this.tdbTableModel.transactionRollback();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Could not release TransDB edit lock on tab close", e);
			} finally {
				this.configDbConnectionEditState.setViewModeOnTransDbs();
			}
		}
		this.unregisterHotKeys();
		super.cleanUp();
	}

	private void registerEnterKey() {
		this.transDbsTable.addEventFilter(KeyEvent.KEY_PRESSED, (keyEvent) -> {
			// The filter runs before the table's own key handling, and consuming Enter keeps the
			// table from also acting on it; without a selection nothing happens.
			if (keyEvent.getCode() == KeyCode.ENTER && !this.transDbsTable.getSelectionModel().isEmpty()) {
				this.editTransDb(this.transDbsTable.getSelectionModel().getSelectedItem());
				keyEvent.consume();
			}
		});
	}
}
