/*
 * Builds and drives the toolbar of a sheet editor: lock, commit and rollback of the sheet's edit
 * session, export, validation and run buttons, search, zoom, and three drag sources that create an
 * object, an action or an object-action-object chain on the sheet canvas. One binding is true
 * unless the sheet's connection is editing this very sheet. It enables the drag sources, picks the
 * rollback icon and gates commit and rollback. A drop on the canvas creates model entities, places
 * their graph nodes under the pointer, snaps their layouts and saves them. A failed commit sets a
 * flag that keeps commit disabled and forces a rollback with full reload, and leaving edit mode
 * clears it again.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.toolbar;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.export.sheet.SheetScriptExport;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Layout;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentBuilder;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.VWorkflowBuilder;
import de.galvevel.workbench.gui.editor.toolbar.EditableObjectToolBar;
import de.galvevel.workbench.gui.editor.toolbar.EditorToolBar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.log.LogUtilities;

import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.VCanvas;

import impl.org.controlsfx.skin.DecorationPane;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.decoration.GraphicDecoration;

/**
 * Services come from BeanProvider at construction, while the sheet, tab, canvas and node builder
 * are passed in and released again by clearReferences.
 */
public class SheetToolbar extends EditableObjectToolBar {
    private static final Logger LOGGER = Logger.getLogger(SheetToolbar.class.getName());
    /**
     * Horizontal offset handed to PopOver.show when a drag source is hovered.
     */
    private static final double OFFSET_X = 0.0;
    // y-Offset for automatically placed Action nodes
    private static final double OFFSET_Y = 50.0;

    // edit info text
    private final Text editInfo;

    // the containing graphical User Interface pane
    protected VCanvas sheetGraphPane;

    // the containing sheet
    private Sheet sheet;

    // the containing tab
    private SheetTab tab;

    // popover showing the type of the hovered add item
    private PopOver pop;

    /**
     * Search control created for this sheet and its content view; it can be focused or fetched
     * from outside and is nulled by clearReferences.
     */
    private SearchField searchField;

    // the binding for the not blocked sheet and this sheet property
    private BooleanBinding notBlockedSheetAndThisSheet;

    // avoid commit button enabled after commit exception
    private final BooleanProperty commitBlockedAfterFailure = new SimpleBooleanProperty(false);

    /**
     * Creates graph nodes for newly created entities, connects them, and clears the node selection
     * when edit mode ends.
     */
    private VWorkflowBuilder vWorkflowBuilder;

    // control the commit button disable new listener
    private InvalidationListener commitDisableListener;

    /**
     * Looked up once through BeanProvider in the constructor; clearReferences does not release
     * these service references.
     */
    private final TransDbModel transDbModel;
    private final Authorization auth;
    private final EditInfoLoader editInfoLoader;
    private final SheetScriptExport sheetScriptExport;
    private final RunElementService runElementService;
    private final SheetContentBuilder sheetContentBuilder;

    // drag type for a new object
    private static final String OBJECT_TYPE_1 = "New Object";

    // drag type for a new action
    private static final String ACTION_TYPE_1 = "New Action";

    // mixed - Object plus action plus object
    private static final String MIXED_TYPE_1 = "New Object/Action/Object";

    /**
     * Wires the toolbar in a fixed order: the edit-state binding first, then the controls that
     * bind to it, then the canvas drop handlers and the button state bindings. The lock and run
     * buttons follow the connection's edit flag only when the user holds the matching right;
     * otherwise they stay disabled for the toolbar's lifetime. Export and validation follow the
     * edit flag for every user.
     */
    public SheetToolbar(Sheet sheet, SheetTab tab, VCanvas sheetGraphPane, VWorkflowBuilder vWorkflowBuilder, SheetContentView sheetContentView) {
        this.sheet = sheet;
        this.tab = tab;
        this.sheetGraphPane = sheetGraphPane;
        this.vWorkflowBuilder = vWorkflowBuilder;

        this.transDbModel = BeanProvider.getBean(TransDbModel.class);
        this.auth = BeanProvider.getBean(Authorization.class);
        this.editInfoLoader = BeanProvider.getBean(EditInfoLoader.class);
        this.sheetScriptExport = BeanProvider.getBean(SheetScriptExport.class);
        this.runElementService = BeanProvider.getBean(RunElementService.class);
        this.sheetContentBuilder = BeanProvider.getBean(SheetContentBuilder.class);
        EditorToolBar editorToolBar = BeanProvider.getBean(EditorToolBar.class);

        LOGGER.config("create sheet toolbar menu...");

        // lock, commit, rollback
        TransDbConnection transDb = sheet.getDbConnection();
        // True unless the connection is editing a sheet whose id equals this sheet's id: no sheet
        // in edit gives true, another sheet in edit gives true, this sheet in edit gives false. It
        // must exist before the drag panes are built, because each of them binds its disable and
        // opacity state to it.
        notBlockedSheetAndThisSheet = transDb.editSheetProperty().and(transDb.editSheetIdProperty().isEqualTo(sheet.getMappedPK().getId())).not();
        btnCommit.setDisable(true);

        // edit
        editInfo = new Text();

        // search option
        searchField = new SearchField(sheet, sheetContentView, this);

        // buttons to add items
        Pane objects1 = createMenuImageViewDragNDrop(Icon.DB, OBJECT_TYPE_1);
        Pane actions1 = createMenuImageViewDragNDrop(Icon.ADMIN, ACTION_TYPE_1);

        // object action object button
        Pane objActionObj = createObjectActionObjectPane();

        // export button
        ToolbarIconButton btnExport = new ToolbarIconButton(e -> onExportSQLAction(), Icon.EDITOREXPORTDOWNLOAD, HotKey.EXPORT_SHEET.getLabel());
        // run sheet button
        ToolbarIconButton btnRunSheet = new ToolbarIconButton(e -> onSheetRunAction(), Icon.RUN, HotKey.RUN.getLabel());
        // sheet validation button
        ToolbarIconButton btnSheetValidation = new ToolbarIconButton(e -> sheetContentBuilder.onShowSheetValidation(), Icon.VALIDATE_SHEET, HotKey.VALIDATE_SHEET.getLabel(), IconSize.PIX32, 32, 32);

        // the menu structure
        getItems().addAll(btnLock,
                new Separator(Orientation.VERTICAL),
                btnCommit,
                btnRollback,
                new Separator(Orientation.VERTICAL),
                btnExport,
                btnSheetValidation,
                btnRunSheet,
                new Separator(Orientation.VERTICAL),
                objects1,
                actions1,
                objActionObj,
                new Separator(Orientation.VERTICAL),
                searchField,
                new Separator(Orientation.VERTICAL));
        // Zoom controls come from the shared editor toolbar bean and sit after the search field.
        getItems().addAll(editorToolBar.getZoom());
        getItems().addAll(new HGrowSpace(), new Separator(Orientation.VERTICAL), editInfo);

        setDragNDropActionsOnMenu();

        // lock button
        if (auth.isAuthorized(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT)) {
            // free mode
            btnLock.disableProperty().bind(transDb.editInTransDbConnectionProperty());
        } else {
            btnLock.setDisable(true);
        }

        // commit button
        btnCommit.disableProperty().bind(sheet.isDirty().not().or(commitBlockedAfterFailure));
        // switch rollback button icon between reload and rollback
        commitDisableListener = e -> {
                // Reload icon while this sheet is not in edit, rollback icon while it is.
                if (notBlockedSheetAndThisSheet.get()) {
                    btnRollback.setIcon(Icon.EDITORRELOAD);
                } else {
                    btnRollback.setIcon(Icon.EDITORROLLBACK);
                }
        };
        // The listener is registered on both the commit disable state and the edit binding, so the
        // icon is recomputed when either changes; it is not run here, so the icon only changes on
        // the first such change.
        btnCommit.disableProperty().addListener(commitDisableListener);
        notBlockedSheetAndThisSheet.addListener(commitDisableListener);

        // run sheet execution
        if (auth.isAuthorized(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE)) {
            // free mode
            btnRunSheet.disableProperty().bind(transDb.editInTransDbConnectionProperty());
        } else {
            btnRunSheet.setDisable(true);
        }

        // export button
        btnExport.disableProperty().bind(transDb.editInTransDbConnectionProperty());
        // sheet validation button
        btnSheetValidation.disableProperty().bind(transDb.editInTransDbConnectionProperty());
    }

    // object action object button
    private Pane createObjectActionObjectPane() {
        // object action object button
        DecorationPane decoPane = new DecorationPane();
        // Inner picture: a database icon with a small action icon overlapping its lower right.
        decoPane.getChildren().add(IconService.getIconAsImageView(IconSize.PIX22, Icon.DB));
        // add icons
        GraphicDecoration actionDecoration = new GraphicDecoration(IconService.getIconAsImageView(IconSize.PIX22, Icon.ADMIN), Pos.BOTTOM_RIGHT, -5.0, -3.0);
        actionDecoration.applyDecoration(decoPane);

        // decoration of the object
        DecorationPane decoPaneOuter = new DecorationPane();
        decoPaneOuter.getChildren().add(decoPane);
        // The outer pane wraps the inner one and adds a second database icon shifted the opposite
        // way, forming the object-action-object picture.
        GraphicDecoration decoOuter = new GraphicDecoration(IconService.getIconAsImageView(IconSize.PIX22, Icon.DB), Pos.BOTTOM_RIGHT, 5.0, 3.0);
        decoOuter.applyDecoration(decoPaneOuter);

        // The composed picture becomes a drag source that carries the mixed type string.
        return createMenuImageViewDragNDrop(decoPaneOuter, MIXED_TYPE_1);
    }

    /**
     * With reload true the edit info is fetched again and stored on the sheet; a null result keeps
     * the previous one. The text then shows the sheet's current edit info string. Any exception is
     * logged and shown in a dialog, and the text falls back to a fixed message, so callers never
     * receive it.
     */
    public void setEditInfoContent(boolean reload) {
        String editInfoString;
        try {
            // reload the sheet edit info
            if (reload) {
                EditInfo sheetEditInfo = editInfoLoader.loadEditInfo(sheet.getDbConnection(), sheet);
                if (sheetEditInfo != null) {
                    sheet.setSheetEditInfo(sheetEditInfo);
                }
            }

            editInfoString = sheet != null ? sheet.getSheetEditInfo().getEditInfoString() : "no edit information (sheet is null)";
            editInfo.setText(editInfoString);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit information", e);
            editInfo.setText("no edit information");
        }
    }

    /**
     * Runs the whole sheet as one run element of kind "S", built from the sheet id and title,
     * passing this toolbar's tab along to the run service.
     */
    public void onSheetRunAction() {
        runElementService.openDialogAndExecuteRunAndOpenTab(sheet.getDbConnection(), Collections.singletonList(new RunElement("S", sheet.getMappedPK().getId(), sheet.getTitle())), getSheetTab());
    }

    /**
     * Wraps a picture in a fixed 40 by 32 pane that starts a drag carrying the given type string,
     * which the canvas drop handler switches on. Hovering shows the type in a popover kept in the
     * shared pop field, so only the latest popover is referenced; leaving hides it. The pane is
     * disabled and drawn at half opacity whenever this sheet is not in edit.
     */
    private Pane createMenuImageViewDragNDrop(Node img, String type) {
        Pane imgPane = new Pane();
        double width = 40.0;
        double height = 32.0;
        imgPane.setMaxSize(width, height);
        imgPane.setMinSize(width, height);
        imgPane.getChildren().add(img);
        imgPane.setCursor(Cursor.OPEN_HAND);
        imgPane.setOnDragDetected(e -> {
            LOGGER.config("Item[" + type + "] drag detected.");
            // TransferMode.ANY lets the canvas accept the gesture as copy or move.
            Dragboard db = imgPane.startDragAndDrop(TransferMode.ANY);
            ClipboardContent content = new ClipboardContent();
            content.putString(type);
            db.setContent(content);
            e.consume();
        });
        imgPane.setOnDragOver(e -> {
            LOGGER.config("Item[" + type + "] drag over detected.");
            e.consume();
        });
        imgPane.setOnDragDone(e -> {
            LOGGER.config("Item[" + type + "] drag done detected.");
            e.consume();
        });
        imgPane.setOnMouseEntered(e -> {
            pop = new PopOver(new Label(" " + type + " "));
            pop.show(imgPane, OFFSET_X);
        });
        imgPane.setOnMouseExited(e -> {
            // pop was set by the matching enter event; clearing it drops the reference to the
            // hidden popover.
            pop.hide();
            pop = null;
        });
        // pane disable action
        imgPane.disableProperty().bind(notBlockedSheetAndThisSheet);
        // opacity when disabled is different than for icons
        imgPane.opacityProperty().bind(Bindings.when(notBlockedSheetAndThisSheet).then(0.5).otherwise(1.0));
        return imgPane;
    }

    /**
     * Icon variant: loads the 32 pixel image and delegates to the node variant.
     */
    private Pane createMenuImageViewDragNDrop(Icon icon, String type) {
        ImageView img = new ImageView();
        img.setImage(IconService.getIconAsImage(IconSize.PIX32, icon));
        return createMenuImageViewDragNDrop(img, type);
    }

    /**
     * Installs the canvas drag handlers. On drop, the dragged string selects what to create: the
     * model entities are created, their nodes placed at the drop point, each layout rounded to the
     * grid and saved. Unknown strings are only logged. A drop is reported complete for every known
     * type, including when creation threw and the error was logged and shown.
     */
    private void setDragNDropActionsOnMenu() {
        sheetGraphPane.setOnDragDropped(dragEvent -> {
            Dragboard db = dragEvent.getDragboard();
            LOGGER.config("Create new Item.");
            boolean success = false;
            if (db.hasString()) {
                // position in current canvas
                Point2D canvasCoord;
                // Scene position of the canvas origin; setCoordinates subtracts it from the drop's
                // scene position.
                canvasCoord = sheetGraphPane.localToScene(0.0, 0.0);
                TransDbConnection transDb = sheet.getDbConnection();
                switch (db.getString()) {
                    case ACTION_TYPE_1 -> {
                        try {
                            Action action = transDbModel.createNewAction(transDb, sheet);
                            VNode vNode = vWorkflowBuilder.createVNode(action);
                            setCoordinates(vNode, dragEvent, canvasCoord);
                            // set layout
                            Layout layout = action.getLayout();
                            // Rounding comes after the node is placed and before the layout is
                            // saved.
                            layout.roundLayoutToGrid();
                            transDbModel.saveLayout(transDb, layout);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create action", e);
                        }
                        success = true;
                    }

                    case OBJECT_TYPE_1 -> {
                        try {
                            DsObject dsObject = transDbModel.createNewObject(transDb, sheet);
                            VNode vNode = vWorkflowBuilder.createVNode(dsObject);
                            setCoordinates(vNode, dragEvent, canvasCoord);
                            // set layout
                            Layout layout = dsObject.getLayout();
                            layout.roundLayoutToGrid();
                            transDbModel.saveLayout(transDb, layout);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create object", e);
                        }
                        success = true;
                    }

                    case MIXED_TYPE_1 -> {
                        try {
                            // The three entities are created before any node; an exception at any
                            // step skips every later step of this case.
                            DsObject dsObject = transDbModel.createNewObject(transDb, sheet);
                            Action action = transDbModel.createNewAction(transDb, sheet);
                            DsObject dsObject2 = transDbModel.createNewObject(transDb, sheet);

                            VNode vNodeObject = vWorkflowBuilder.createVNode(dsObject);
                            VNode vNodeAction = vWorkflowBuilder.createVNode(action);
                            VNode vNodeObject2 = vWorkflowBuilder.createVNode(dsObject2);

                            setCoordinates(vNodeObject, dragEvent, canvasCoord);
                            // Subtracting OFFSET_Y from the canvas origin moves a node down.
                            // Example at scale 1 with canvas origin y 100 and a drop at scene y
                            // 400: the first object gets y 300, the action 350 and the second
                            // object 400.
                            setCoordinates(vNodeAction, dragEvent, canvasCoord.add(0, -OFFSET_Y));
                            setCoordinates(vNodeObject2, dragEvent, canvasCoord.add(0, -OFFSET_Y * 2));

                            // set layout
                            Layout layoutObject = dsObject.getLayout();
                            Layout layoutAction = action.getLayout();
                            Layout layoutObject2 = dsObject2.getLayout();

                            layoutObject.roundLayoutToGrid();
                            layoutAction.roundLayoutToGrid();
                            layoutObject2.roundLayoutToGrid();

                            transDbModel.saveLayout(transDb, layoutObject);
                            transDbModel.saveLayout(transDb, layoutAction);
                            transDbModel.saveLayout(transDb, layoutObject2);

                            // graphical connect
                            vWorkflowBuilder.connectWithActionSource(dsObject, action);
                            vWorkflowBuilder.connectWithActionTarget(action, dsObject2);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create action and objects", e);
                        }
                        success = true;
                    }

                    default -> LOGGER.config("Unknown drag type.");
                }
            }
            // Layout is requested after every drop, whether or not the type was known.
            sheetGraphPane.requestLayout();

            dragEvent.setDropCompleted(success);
            dragEvent.consume();
        });

        sheetGraphPane.setOnDragEntered(e -> {
            if (e.getGestureSource() != sheetGraphPane && e.getDragboard().hasString()) {
                e.consume();
            }
        });

        sheetGraphPane.setOnDragExited(DragEvent::consume);

        sheetGraphPane.setOnDragOver(e -> {
            // Only string drags that did not start on the canvas itself are accepted, as copy or
            // move.
            if (e.getGestureSource() != sheetGraphPane && e.getDragboard().hasString()) {
                e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            e.consume();
        });
    }

    /**
     * Calculates the coordinates for the vNode. Therefor the canvas coordinates and the drag event
     * coordinates will be needed.
     *
     * @param vNode      the node
     * @param dragEvent  the event generated by the dragging action
     * @param canvasCoord the coordinates of the canvas in the scene
     */
    private void setCoordinates(VNode vNode, DragEvent dragEvent, Point2D canvasCoord) {
        // Maps scene to canvas content coordinates: the offset from the canvas origin divided by
        // the content scale. Example: a drop at scene x 300, canvas origin x 100 and scale 2 gives
        // x 100.
        vNode.setX((dragEvent.getSceneX() - canvasCoord.getX()) / sheetGraphPane.getContentScaleTransform().getMxx());
        vNode.setY((dragEvent.getSceneY() - canvasCoord.getY()) / sheetGraphPane.getContentScaleTransform().getMyy());
    }

    @Override
    public void onLockAction() {
        onLockAction(null);
    }

    /**
     * Locks only when the connection is not already in edit mode and the user may edit sheet
     * content; otherwise nothing happens and the callback is never invoked.
     */
    public void onLockAction(Callback<Void, Void> callback) {
        final TransDbConnection db = sheet.getDbConnection();
        if (!db.isTransDBInEditMode()) {
            if (auth.isAuthorized(db, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT)) {
                tab.loadWithLock(callback);
            }
        }
    }

    @Override
    public void onCommitAction() {
        // Does nothing while an earlier failure blocks commits, or unless this sheet is the one in
        // edit and has changes. Edit info is reloaded before the save and again after the commit,
        // so the text reflects the committed state. A failure sets the block flag, which keeps the
        // commit button disabled through its binding until edit mode is left.
        final TransDbConnection db = sheet.getDbConnection();
        if (commitBlockedAfterFailure.get()) {
            return;
        }

        // verify state before save
        if (notBlockedSheetAndThisSheet != null && !notBlockedSheetAndThisSheet.get() && sheet.isDirty().get()) {
            try {
                setEditInfoContent(true);

                // save the sheet content and commit
                transDbModel.saveSheetContentCommit(sheet);

                // after commit refresh
                setEditInfoContent(true);

                // reinitalize main ui and derivatives
                setNonEditModeOnEditor(db);
            } catch (Exception e) {
                commitBlockedAfterFailure.set(true);
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save sheet", e);
            }
        }
    }

    /**
     * Clears the commit block on every exit from edit mode. It runs after a successful commit and
     * on both paths of exitEditMode.
     */
    private void setNonEditModeOnEditor(TransDbConnection db) {
        commitBlockedAfterFailure.set(false);
        // switch the connection back to view mode
        db.viewSheetMode();
        // unselect nodes
        vWorkflowBuilder.unselectAllNodes();
        // disable all nodes
        sheet.lockSheetNodes();
    }

    @Override
    public void onRollbackAction() {
        onRollbackAction(null);
    }

    /**
     * Nothing is released here; unbinding happens in clearReferences.
     */
    @Override
    public void cleanUp() {
        // nothing to do
    }

    @Override
    public BooleanProperty isDirty() {
        // After clearReferences the sheet is null, and a fresh false property is returned that is
        // bound to nothing.
        if (sheet != null) {
            return sheet.isDirty();
        } else {
            return new SimpleBooleanProperty(false);
        }
    }

    @Override
    public BooleanProperty editableProperty() {
        // Each call returns a new property, bound to be true while this sheet is the one in edit
        // on its connection.
        BooleanProperty editable = new SimpleBooleanProperty();
        editable.bind(notBlockedSheetAndThisSheet.not());
        return editable;
    }

    @Override
    protected List<EditInfo> getEditInfoList() {
        // Always empty; this toolbar shows edit info in its own text node instead.
        return List.of();
    }

    /**
     * Chooses by state. If this sheet is not in edit, or a batch is in edit, it only reloads the
     * tab. After a failed commit it rolls back with a forced reload without asking. With unsaved
     * changes it asks: discard rolls back, save commits, and cancel or closing the dialog does
     * nothing, leaving the callback uncalled. Otherwise edit mode is left with a normal reload.
     */
    public void onRollbackAction(Callback<Void, Void> callback) {
        TransDbConnection tdb = sheet.getDbConnection();
        // this sheet is not being edited (or a batch is edited): just reload
        if (notBlockedSheetAndThisSheet != null && (notBlockedSheetAndThisSheet.get() || tdb.editBatchProperty().get())) {
            tab.loadWithCallback(callback);
        } else if (commitBlockedAfterFailure.get()) {
            // after failure do roll back
            rollback(callback);
        } else if (sheet.isDirty().get()) {
            Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Sheet \"" + sheet.getTitle() + "\" changed", getSheetTab());
            if (buttonTypeResult.isPresent()) {
                ButtonType buttonType = buttonTypeResult.get();
                if (SaveDiscardCancelButtonType.DISCARD == buttonType) {
                    rollback(callback);
                } else if (buttonType == SaveDiscardCancelButtonType.SAVE) {
                    onCommitAction();
                }
            }
        } else {
            // no changes exit edit mode
            exitEditMode(callback, false);
        }
    }

    /**
     * Leaves edit mode and always forces a full reload.
     */
    public void rollback(Callback<Void, Void> callback) {
        exitEditMode(callback, true);
    }

    /**
     * The order matters: the database transaction is rolled back first, then the editor leaves
     * edit mode, then the tab reloads with the callback. If the rollback or the reload throws,
     * edit mode is still left, but the tab is not reloaded from here and the callback is not
     * passed on.
     */
    private void exitEditMode(Callback<Void, Void> callback, boolean forceReload) {
        TransDbConnection db = sheet.getDbConnection();

        try {
            transDbModel.transactionRollback(db);

            // rollback
            setNonEditModeOnEditor(db);
            if (forceReload) {
                tab.loadForceLoad(callback);
            } else {
                tab.loadWithCallback(callback);
            }
        } catch (Exception e) {
            setNonEditModeOnEditor(db);

            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction", e);
        }
    }

    public void onExportSQLAction() {
        sheetScriptExport.saveExportSheetScriptDialog(sheet);
    }

    public void focusSearchField() {
        searchField.requestFocus();
    }

    public SearchField getSearchField() {
        return searchField;
    }

    /**
     * Undoes what the constructor bound. It removes each toolbar item's disable binding and, for
     * panes, their opacity binding, then the lock and commit bindings and the icon listener on
     * both observables. After that it clears the items and nulls the held references. It iterates
     * over a snapshot of the items.
     */
    public void clearReferences() {
        for (var item : List.copyOf(getItems())) {
            item.disableProperty().unbind();

            if (item instanceof Pane pane) {
                pane.opacityProperty().unbind();
            }
        }

        btnLock.disableProperty().unbind();
        btnCommit.disableProperty().unbind();

        if (commitDisableListener != null) {
            btnCommit.disableProperty().removeListener(commitDisableListener);

            if (notBlockedSheetAndThisSheet != null) {
                notBlockedSheetAndThisSheet.removeListener(commitDisableListener);
            }

            commitDisableListener = null;
        }

        getItems().clear();

        sheetGraphPane = null;
        sheet = null;
        tab = null;
        pop = null;
        searchField = null;
        notBlockedSheetAndThisSheet = null;
        vWorkflowBuilder = null;
    }

    /**
     * Discards edits and forces a reload, with no callback.
     */
    public void refreshSheet() {
        rollback(null);
    }

    public Sheet getSheet() {
        return sheet;
    }

    public SheetTab getSheetTab() {
        return tab;
    }
}
