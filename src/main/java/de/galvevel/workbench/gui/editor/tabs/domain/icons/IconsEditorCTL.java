/*
 * Runs the icon library editor: a table of every icon loaded from the domain's master data source,
 * with a toolbar, hotkeys and an edit dialog. Editing is a locked session. onEdit takes the
 * library lock and registers a renew job with the shared scheduler. onSave, onCancelOrReload,
 * onLockLost and cleanUp end the session by clearing the lock id, dropping the renew job or
 * leaving edit mode. The editing property is shared with the owning tab. The dirty flag compares a
 * SHA-256 hash of the rows with the hash taken after the last load or save.
 */
package de.galvevel.workbench.gui.editor.tabs.domain.icons;

import de.datasqill.entity.tree.ElementIcon;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.MasterDataSource;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.lock.LockRenewScheduler;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.IconLibraryServiceClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * CTL for the icon management tab. The icons are domain-wide (the domain's
 * "icon library") and independent of any single tree, so the editor centres a
 * table of all icons (id, name, image) together with a toolbar and basic
 * editing support:
 * <ul>
 *   <li>View &mdash; table is readonly (not editable in place)</li>
 *   <li>Edit &mdash; acquire the icon-library lock, start the renew scheduler, switch to edit mode</li>
 *   <li>Add &mdash; opens the edit dialog with a default name and no image</li>
 *   <li>Double-click a row / Edit button &mdash; opens the edit dialog</li>
 *   <li>Save button state is bound in {@link IconsToolbar}</li>
 *   <li>Save &mdash; persist via the locked save call and stop lock renewal</li>
 *   <li>Cancel/Reload &mdash; rollback or reload, return to read-only</li>
 * </ul>
 */
public class IconsEditorCTL {

    private static final Logger LOGGER = Logger.getLogger(IconsEditorCTL.class.getName());

    /**
     * Used for the authorization checks on the update right and as the key for the lock renew
     * endpoint.
     */
    private final TransDbConnection transDb;
    private final DomainInstance domainInstance;

    /** Shared editing-state property owned by {@link de.galvevel.workbench.gui.editor.tabs.EditorTab}. */
    private final BooleanProperty editing;
    /** True when any cell has been modified compared to the baseline loaded on entry. */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);

    /**
     * Backing list of the table. Reload and save replace it wholesale, and only the add dialog
     * appends to it. It is the input of contentHash, so every change to it must be followed by
     * refreshDirty.
     */
    private final ObservableList<IconEditRow> rows = FXCollections.observableArrayList();
    private final TableView<IconEditRow> table = new TableView<>();

    private final BorderPane root;

    /** Identifier returned by {@code lockIcons}. Meaningful only while {@link #editing} is true. */
    private Long lockId;

    /** Endpoint key under which the scheduler is registered for this editing session. */
    private String renewEndpoint;

    /** Content hash of the baseline loaded into the table. */
    private String baselineHash = "";

    /** Owner {@link EditorTab} used to parent popup dialogs. {@code null} for standalone usage. */
    private EditorTab<?> ownerTab;

    public IconsEditorCTL(TransDbConnection transDb, DomainInstance domainInstance, BooleanProperty editing) {
        this.transDb = transDb;
        this.domainInstance = domainInstance;
        this.editing = editing;
        this.root = new BorderPane();

        // Order matters: the table must exist before reload fills rows and refreshes it. Reload
        // also sets the first baseline, so dirty starts out false.
        buildUi();
        reload();
        registerHotKeys();
    }

    /** Sets the owner {@link EditorTab} used to parent popup dialogs. */
    public void setOwnerTab(EditorTab<?> ownerTab) {
        this.ownerTab = ownerTab;
    }

    public BorderPane getRoot() {
        return root;
    }

    /**
     * Best-effort release of any held lock and stop of the renew scheduler.
     * Called by the owner {@link EditorTab} on close.
     */
    public void cleanUp() {
        // Hotkeys are removed first so that no edit, save or reload can reach a controller whose
        // tab is closing. The lock is released before the renew job is dropped, and unlock
        // failures are only logged, so closing always proceeds.
        unregisterHotKeys();
        if (editing.get()) {
            unlockQuietly();
            stopRenew();
            editing.set(false);
        }
        dirty.set(false);
    }

    /**
     * Registers edit, save and cancel/reload of the toolbar on the hotkey-manager.
     */
    void registerHotKeys() {
        // Each handler keeps its own guard, because a hotkey reaches it even while the matching
        // toolbar button is disabled.
        final HotKeyManager hotKeyMngr = BeanProvider.getBean(HotKeyManager.class);
        hotKeyMngr.registerOnApp(HotKey.EDIT, this::onEdit);
        hotKeyMngr.registerOnApp(HotKey.CANCEL_RELOAD, this::onCancelOrReload);
        hotKeyMngr.registerOnApp(HotKey.SAVE, this::onSave);
    }

    /**
     * Unregisters the hotkeys of {@link #registerHotKeys()}.
     */
    void unregisterHotKeys() {
        final HotKeyManager hotKeyMngr = BeanProvider.getBean(HotKeyManager.class);
        hotKeyMngr.unregisterOnApp(HotKey.EDIT);
        hotKeyMngr.unregisterOnApp(HotKey.CANCEL_RELOAD);
        hotKeyMngr.unregisterOnApp(HotKey.SAVE);
    }

    // -----------------------------------------------------------------------
    // UI construction
    // -----------------------------------------------------------------------

    private void buildUi() {
        // The toolbar gets the same editing and dirty properties, so its button states follow this
        // controller without further calls.
        IconsToolbar toolbar = new IconsToolbar(transDb, editing, dirty,
            e -> onEdit(), e -> onSave(), e -> onCancelOrReload(), e -> onAdd());

        TableColumn<IconEditRow, Number> idCol = new TableColumn<>("ID");
        idCol.setMinWidth(30);
        idCol.setPrefWidth(60);
        idCol.setMaxWidth(80);
        idCol.setStyle("-fx-alignment: CENTER-RIGHT;");
        // The id is read once into a fresh property, so a changed id shows only after the cell is
        // redrawn, for example by table.refresh.
        idCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getIconId()));

        TableColumn<IconEditRow, String> nameCol = new TableColumn<>("Name");
        nameCol.setMinWidth(100);
        nameCol.setPrefWidth(220);
        nameCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-weight: bold");
        nameCol.setCellValueFactory(cd -> cd.getValue().nameProperty());

        TableColumn<IconEditRow, IconEditRow> iconCol = new TableColumn<>("Icon");
        iconCol.setMinWidth(60);
        iconCol.setPrefWidth(80);
        // The whole row is the cell value so the cell can read its preview image. Because the row
        // object itself never changes, image edits become visible only through table.refresh.
        iconCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        iconCol.setCellFactory(col -> new TableCell<>() {
            private final ImageView imageView = new ImageView();

            {
                imageView.setFitWidth(24);
                imageView.setFitHeight(24);
                imageView.setPreserveRatio(true);
            }

            @Override
            protected void updateItem(IconEditRow row, boolean empty) {
                super.updateItem(row, empty);
                // Rows without a preview, such as a new icon with no image, clear the graphic so a
                // reused cell does not keep an old image.
                if (empty || row == null || row.getPreview() == null) {
                    setGraphic(null);
                } else {
                    imageView.setImage(row.getPreview());
                    setGraphic(imageView);
                }
            }
        });

        TableColumn<IconEditRow, IconEditRow> actionCol = new TableColumn<>();
        actionCol.setMinWidth(100);
        actionCol.setPrefWidth(120);
        actionCol.setSortable(false);
        actionCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        actionCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(IconEditRow row, boolean empty) {
                super.updateItem(row, empty);
                if (empty || row == null) {
                    setGraphic(null);
                } else {
                    // A new button box is built on every cell update, and authorization is checked
                    // again each time.
                    setGraphic(createEditButtonBox(row));
                }
            }
        });

        table.getColumns().setAll(List.of(idCol, nameCol, iconCol, actionCol));
        table.setItems(rows);
        // Nothing is edited in place; every change goes through the edit dialog, whose callback
        // runs refreshDirty.
        table.setEditable(false);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No icons."));

        // Double-click a row to open the edit dialog (same as the per-row Edit button).
        table.setRowFactory(tv -> {
            TableRow<IconEditRow> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty filler rows are ignored, and openEditDialog itself does nothing outside
                // edit mode.
                if (UserInputUtil.isPrimaryDoubleClick(event) && !row.isEmpty()) {
                    openEditDialog(row.getItem(), false);
                    event.consume();
                }
            });
            return row;
        });

        VBox.setVgrow(table, Priority.ALWAYS);
        VBox center = new VBox(table);
        VBox.setVgrow(center, Priority.ALWAYS);

        root.setTop(toolbar);
        root.setCenter(center);
    }

    private HBox createEditButtonBox(IconEditRow row) {
        Button editButton = new Button("Edit");
        editButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        editButton.setOnAction(e -> openEditDialog(row, false));

        final Authorization auth = BeanProvider.getBean(Authorization.class);
        // Without the update right the button stays disabled for good. With it, the binding
        // enables the button only while editing.
        final boolean canUpdate = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_ICONS_UPDATE);
        if (canUpdate) {
            editButton.disableProperty().bind(editing.not());
        } else {
            editButton.setDisable(true);
        }

        HBox.setMargin(editButton, new Insets(0, 2, 0, 3));
        HBox box = new HBox(editButton);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private void reload() {
        try {
            final MasterDataSource master = master();
            master.invalidateIconLibrary();           // force a fresh load
            final Map<Long, ElementIcon> map = master.loadIcons();
            // Sorted by icon id with null ids last, so the table order does not depend on the
            // map's iteration order.
            rows.setAll(map.values().stream()
                .sorted(Comparator.comparing(ElementIcon::iconId, Comparator.nullsLast(Long::compareTo)))
                .map(IconEditRow::new)
                .collect(Collectors.toList()));
            // Rebaselining makes dirty false, because the hash now equals itself. On any failure
            // the old rows and baseline stay, and the error is logged and shown.
            captureBaseline();
            table.refresh();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load icons", e);
        }
    }

    private MasterDataSource master() throws Exception {
        return domainInstance.master();
    }

    private void captureBaseline() {
        baselineHash = contentHash();
        refreshDirty();
    }

    private void refreshDirty() {
        // Example: renaming an icon sets dirty to true. Renaming it back yields the baseline hash
        // again, so dirty returns to false.
        dirty.set(!baselineHash.equals(contentHash()));
    }

    /** Rows sorted by icon id, then name; id, name and image data hashed with SHA-256. */
    private String contentHash() {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Sorting first makes the hash independent of table order, so reordering rows alone
            // never marks the table dirty.
            rows.stream()
                .sorted(Comparator.comparing(IconEditRow::getIconId, Comparator.nullsLast(Long::compareTo))
                    .thenComparing(r -> nullToEmpty(r.getName())))
                .forEach(r -> {
                    // A null id hashes as the empty string, the same as a null name or image.
                    updateDigest(digest, r.getIconId() == null ? "" : Long.toString(r.getIconId()));
                    updateDigest(digest, nullToEmpty(r.getName()));
                    updateDigest(digest, nullToEmpty(r.getIconBase64()));
                });
            // The 32-byte digest becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static void updateDigest(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // The zero byte ends each field, so name "ab" with image "c" hashes differently from name
        // "a" with image "bc".
        digest.update((byte) 0);
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    private void onEdit() {
        final Authorization auth = BeanProvider.getBean(Authorization.class);
        // The guard is checked here as well because the EDIT hotkey bypasses the toolbar's
        // disabled state.
        if (editing.get() || !auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_ICONS_UPDATE)) {
            return;
        }
        try {
            final MasterDataSource master = master();
            final Long id = master.lockIcons();
            // A null id means the lock was not granted; the tab stays read-only and no renew job
            // is started.
            if (id == null) {
                showInfo("Icon library is locked by another user.");
                return;
            }
            // lockId must be set before startRenew, which hands it to the scheduler.
            lockId = id;
            startRenew(master);
            editing.set(true);
            // Reloading after the lock is taken starts the session from the stored data rather
            // than from what was shown before locking, and it rebaselines dirty.
            reload();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock icon library", e);
        }
    }

    private void onSave() {
        // Only the toolbar button also requires dirty; the SAVE hotkey saves whenever a lock is
        // held in edit mode.
        if (!editing.get() || lockId == null) {
            return;
        }
        try {
            final MasterDataSource master = master();
            final List<ElementIcon> icons = rows.stream().map(IconEditRow::toElementIcon).toList();
            // The save is tied to the held lock id. The returned map then replaces the rows, so
            // the table shows what the source returned rather than the local edits.
            final Map<Long, ElementIcon> saved = master.saveIcons(lockId, icons);
            stopRenew();
            lockId = null;
            editing.set(false);
            rows.setAll(saved.values().stream()
                .sorted(Comparator.comparing(ElementIcon::iconId, Comparator.nullsLast(Long::compareTo)))
                .map(IconEditRow::new)
                .collect(Collectors.toList()));
            captureBaseline();
            table.refresh();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save icons", e);
            // On failure the session ends anyway and the table reloads, which discards the local
            // edits.
            stopRenew();
            lockId = null;
            editing.set(false);
            reload();
        }
    }

    private void onCancelOrReload() {
        if (editing.get()) {
            // Unlock must run while lockId is still set, since unlockQuietly returns early on
            // null.
            unlockQuietly();
            stopRenew();
            lockId = null;
            editing.set(false);
        }
        // Outside edit mode this is a plain refresh from the source.
        reload();
    }

    private void onAdd() {
        if (!editing.get()) {
            return;
        }
        // The draft is not in rows yet. It is added only if the dialog is confirmed, so cancelling
        // leaves nothing behind.
        final IconEditRow draft = new IconEditRow("New icon", null);
        openEditDialog(draft, true);
    }

    /**
     * Opens the edit dialog for {@code row}. On confirm the row is updated in-place
     * ({@code isNew=false}) or appended to the table ({@code isNew=true}).
     */
    private void openEditDialog(IconEditRow row, boolean isNew) {
        if (!editing.get()) {
            return;
        }
        // For an existing row the edited name and image are copied into the same row object, so
        // the row keeps its place in the list.
        IconEditDialog.show(ownerTab, row, isNew, edited -> {
            if (isNew) {
                rows.add(edited);
                table.getSelectionModel().select(edited);
                table.scrollTo(edited);
            } else {
                row.setName(edited.getName());
                row.setIconBase64(edited.getIconBase64());
                // A refresh is needed because the icon and id cells show values the columns do not
                // observe.
                table.refresh();
            }
            refreshDirty();
        });
    }

    // -----------------------------------------------------------------------
    // Lock / renew housekeeping
    // -----------------------------------------------------------------------

    private void startRenew(MasterDataSource master) {
        // The stored key is the one stopRenew later unregisters with.
        renewEndpoint = IconLibraryServiceClient.renewEndpointKey(transDb);
        LockRenewScheduler.getInstance().register(
            renewEndpoint,
            IconLibraryServiceClient.renewCommand(),
            lockId,
            (endpoint, command, id) -> Platform.runLater(this::onLockLost),
            id -> master.renewLockIcons(id));
    }

    private void stopRenew() {
        // The null check makes a second call a no-op, since save failure, cancel and cleanUp can
        // each reach it.
        if (renewEndpoint != null) {
            LockRenewScheduler.getInstance().unregister(
                renewEndpoint, IconLibraryServiceClient.renewCommand());
            renewEndpoint = null;
        }
    }

    private void onLockLost() {
        // The lock is already gone, so no unlock is attempted; the reload discards any unsaved
        // edits.
        lockId = null;
        editing.set(false);
        showInfo("Icon library lock was lost. Reloading.");
        reload();
    }

    private void unlockQuietly() {
        if (lockId == null) {
            return;
        }
        try {
            master().unlockIcons(lockId);
        } catch (Exception e) {
            // Only logged as a warning so that cancel and close carry on.
            LOGGER.warning("Unlock icons failed: " + e.getMessage());
        }
    }

    private void showInfo(String message) {
        // The dialog is parented to the owner tab, which is null when setOwnerTab was never
        // called.
        DialogDefault.infoDialog(message, null, ownerTab);
    }
}
