/*
 * Builds and hosts the graph editor for one sheet. It shows a toolbar above a scrolling VCanvas on
 * which a VWorkflowBuilder draws the nodes. build must run before the other methods. It creates
 * the canvas, skin factory and builder, pins the canvas scale to the editor toolbar's zoom, and
 * attaches listeners that switch CSS style classes for edit mode and arrow line style. The
 * buildVWorkflow methods only forward to the builder. clearReferences removes those listeners,
 * bindings and filters and nulls the fields, so the view must be built again before further use.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.SheetDocDialog;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.VWorkflowBuilder;
import de.galvevel.workbench.gui.editor.toolbar.EditorToolBar;
import de.galvevel.workbench.gui.img.ImageApp;
import de.galvevel.workbench.gui.img.ImageService;
import de.galvevel.workbench.gui.vworkflow.SQFXSkinFactory;

import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;
import eu.mihosoft.vrl.workflow.fx.VCanvas;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The view adds the toolbar and the graph area as children only when a SheetTab is given to build.
 * Without a tab the VBox stays empty, although the canvas is still created and wired.
 */
public class SheetContentView extends VBox {
    private static final Logger LOGGER = Logger.getLogger(SheetContentView.class.getName());
    private static final String SHEET_EDITING_STYLE = "sheet-editing";
    private static final String SHEET_LINE_STYLE_ARROWS_STYLE = "sheet-line-style-arrows";


    /**
     * Canvas whose content pane receives the node skins and the background image. It is null
     * before build and after clearReferences, which the null checks below rely on.
     */
    private VCanvas sheetGraphPane;
    private VWorkflowBuilder vWorkflowBuilder;
    private Sheet sheet;
    private SheetTab sheetTab;
    private ScrollPane scrollPane;
    private SheetToolbar sheetToolbar;
    private StackPane graphContentPane;
    private SheetDocDialog sheetDocDialog;
    /**
     * The same filter instance is kept so clearReferences can remove exactly what build added.
     */
    private EventHandler<MouseEvent> focusClickFilter;
    /**
     * The binding and the two listeners are kept as fields so that clearReferences can detach them
     * later.
     */
    private BooleanBinding sheetEditingBinding;
    private ChangeListener<Boolean> sheetEditingListener;
    private ChangeListener<Boolean> lineStyleArrowsListener;
    private EditorToolBar editorToolBar;
    private SheetContentBuilder sheetContentBuilder;

    public SheetContentView() {
        LOGGER.config("Constructor called");
    }

    /**
     * Builds without a tab, so no toolbar or doc dialog is created and no children are added.
     */
    public void build(final Sheet sheet) {
        build(sheet, null);
    }

    public void build(final Sheet sheet, final SheetTab sheetTab) {
        LOGGER.config("build called");

        // Both beans are looked up again on every call to build.
        editorToolBar = BeanProvider.getBean(EditorToolBar.class);
        sheetContentBuilder = BeanProvider.getBean(SheetContentBuilder.class);


        this.sheet = sheet;
        this.sheetTab = sheetTab;

        sheetGraphPane = new VCanvas();
        // Neither setting is left to the canvas, because the scale is pinned by the zoom bindings
        // further down.
        sheetGraphPane.setTranslateToMinNodePos(false);
        sheetGraphPane.setAutoRescale(false);
        // Because this is a filter, it runs in the capture phase, so the canvas takes keyboard
        // focus even when a child node consumes the click.
        focusClickFilter = mouseEvent -> sheetGraphPane.requestFocus();
        sheetGraphPane.addEventFilter(MouseEvent.MOUSE_CLICKED,
                focusClickFilter);

        // The skin factory draws into the canvas's content pane, and the cast requires that
        // content to be a Pane.
        FXSkinFactory fXSkinFactory = new SQFXSkinFactory((Pane) sheetGraphPane.getContent());

        vWorkflowBuilder = new VWorkflowBuilder(fXSkinFactory, this, sheet);

        if (sheetTab != null) {
            sheetToolbar = new SheetToolbar(sheet, sheetTab, sheetGraphPane, vWorkflowBuilder, this);
            sheetDocDialog = new SheetDocDialog(sheet, sheetTab, this);
        }

        graphContentPane = new StackPane();
        graphContentPane.getStyleClass().add("editor");
        scrollPane = new ScrollPane(sheetGraphPane);
        // Fitting to the viewport makes the canvas fill at least the visible area even when the
        // graph is small.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        graphContentPane.getChildren().add(scrollPane);
        // The graph area takes all vertical space in the VBox that the toolbar leaves over.
        VBox.setVgrow(graphContentPane, Priority.ALWAYS);
        if (sheetToolbar != null) {
            getChildren().addAll(sheetToolbar, graphContentPane);
        }
        bindConnectorEditVisibility();
        bindLineStyleArrows();
        // Min and max scale on both axes are bound to one value, so the canvas has a single
        // allowed scale, the toolbar zoom.
        DoubleProperty editorZoomProperty = editorToolBar.editorZoomProperty();
        sheetGraphPane.minScaleYProperty().bind(editorZoomProperty);
        sheetGraphPane.minScaleXProperty().bind(editorZoomProperty);
        sheetGraphPane.maxScaleYProperty().bind(editorZoomProperty);
        sheetGraphPane.maxScaleXProperty().bind(editorZoomProperty);
        // This runs after the canvas is configured because the background size reads its content
        // scale.
        setBackground();

    }

    public void buildVWorkflow1Actions(final Sheet sheet) {
        vWorkflowBuilder.buildVWorkflow1Actions(sheet);
    }

    /**
     * Forwards the staleness check and completion callback unchanged to the builder.
     */
    public void buildVWorkflow1Actions(final Sheet sheet,
                                       final BooleanSupplier isStale,
                                       final Runnable onDone) {
        vWorkflowBuilder.buildVWorkflow1Actions(sheet, isStale, onDone);
    }

    public void buildVWorkflow2Objects(final Sheet sheet) {
        vWorkflowBuilder.buildVWorkflow2Objects(sheet);
    }

    public void buildVWorkflow3ActionSourcesTargets(final Sheet sheet) {
        vWorkflowBuilder.buildVWorkflow3ActionSourcesTargets(sheet);
    }

    public void buildVWorkflow4ListenVFlowModel() {
        vWorkflowBuilder.buildVWorkflow4ListenVFlowModel();
    }
    private void bindConnectorEditVisibility() {
        // Only sheets on a TransDbConnection get the edit-mode style. Otherwise the binding stays
        // null, which clearReferences checks before removing the listener.
        if (sheet == null || !(sheet.getDbConnection() instanceof TransDbConnection)) {
            return;
        }
        sheetEditingBinding = sheet.getDbConnection().editThisSheetProperty(sheet);
        // Boolean.TRUE.equals treats a null value as not editing.
        sheetEditingListener = (obs, was, editing) -> setSheetEditingStyle(Boolean.TRUE.equals(editing));
        sheetEditingBinding.addListener(sheetEditingListener);
        // A change listener fires only on later changes, so the current state is applied once
        // here.
        setSheetEditingStyle(sheetEditingBinding.get());
    }

    private void bindLineStyleArrows() {
        // The property belongs to the ConfigModel singleton, which would keep this view reachable
        // through the listener until clearReferences removes it.
        final var lineStyleArrows = ConfigModel.getInstance().useLineStyleArrowsProperty();
        lineStyleArrowsListener = (obs, was, value) -> setLineStyleArrows(Boolean.TRUE.equals(value));
        lineStyleArrows.addListener(lineStyleArrowsListener);
        setLineStyleArrows(lineStyleArrows.get());
    }

    private void setSheetEditingStyle(final boolean editing) {
        // The class goes on both the canvas and the surrounding pane so that style sheets can
        // target either one.
        applyStyleClass(sheetGraphPane, SHEET_EDITING_STYLE, editing);
        applyStyleClass(graphContentPane, SHEET_EDITING_STYLE, editing);
    }

    private void setLineStyleArrows(final boolean useLineStyleArrows) {
        applyStyleClass(sheetGraphPane, SHEET_LINE_STYLE_ARROWS_STYLE, useLineStyleArrows);
        applyStyleClass(graphContentPane, SHEET_LINE_STYLE_ARROWS_STYLE, useLineStyleArrows);
    }

    /**
     * The method is idempotent. A class is added only if absent, so repeated calls never stack
     * duplicates, and a null node is ignored.
     */
    private static void applyStyleClass(final Node node, final String styleClass, final boolean present) {
        if (node == null) {
            return;
        }
        final ObservableList<String> classes = node.getStyleClass();
        if (present) {
            if (!classes.contains(styleClass)) {
                classes.add(styleClass);
            }
        } else {
            classes.remove(styleClass);
        }
    }

    /**
     * Resets the scale of the canvas to the bound editor zoom and requests a new layout.
     */
    public void applyCanvasScale() {
        if (sheetGraphPane == null) {
            return;
        }
        sheetGraphPane.resetScale();
        sheetGraphPane.requestLayout();
    }

    private void setBackground() {
        // Color.toString gives "0x" plus RRGGBBAA. substring(2, 8) drops the prefix and the alpha,
        // so 0x336699ff becomes #336699.
        String imageCSS = ImageService.getPath(ImageApp.EDITOR_BACKGROUND_3);
        LOGGER.config("css background-image: " + imageCSS);
        String colorCSS = "#" +
                editorToolBar.getEditorColor().toString().substring(2, 8);
        LOGGER.config("css background-color: " + colorCSS);
        // The content pane gets the colour and image without a size. The canvas itself gets them
        // again below with a computed size.
        sheetGraphPane.getContent().setStyle("-fx-background-color: " + colorCSS +
                ";-fx-background-image: url('" + imageCSS + "');");
        double backgroundHeight = ImageService
                .getImageAsFxImage(ImageApp.EDITOR_BACKGROUND_3)
                .getHeight();
        // The tile size is the image height times the content scale. For example, 40 px at scale
        // 1.5 gives 60.00, formatted with Locale.US so the decimal separator is always a point.
        double size = backgroundHeight *
                sheetGraphPane.getContentScaleTransform().getX();
        String sizeCSS = String.format(Locale.US, "%.2f", size);
        // When the height or the scale is NaN, %.2f prints "NaN", and a fixed 40 px is used
        // instead.
        if (sizeCSS.equals("NaN")) {
            sizeCSS = "40.0";
        }
        LOGGER.config("css background-size: " + sizeCSS);
        sheetGraphPane.setStyle("-fx-background-color: #" +
                editorToolBar.getEditorColor().toString().substring(2, 8) +
                ";-fx-background-image: url('" + imageCSS + "');" +
                "-fx-background-size: " + sizeCSS + "px auto;"
        );
    }

    /**
     * The zoom is read now, while the bounds and scroll values are read and set later on the FX
     * thread through runLater.
     */
    public void scrollToVNode(final VNode vnode) {
        double zoom = editorToolBar.editorZoomProperty().get();
        Platform.runLater(() -> {
            //transform the layout bounds to the real bounds
            double xMax = sheetGraphPane.getLayoutBounds().getWidth() / zoom;
            double yMax = sheetGraphPane.getLayoutBounds().getHeight() / zoom;
            scrollPane.setHvalue(
                    calculateScrollValue(
                            vnode.getX(),
                            xMax,
                            vnode.getWidth(),
                            zoom
                    ));
            scrollPane.setVvalue(
                    calculateScrollValue(
                            vnode.getY(),
                            yMax,
                            vnode.getHeight(),
                            zoom
                    ));
        });
    }

    /**
     * Computes one scroll value for one axis. Below 1/1.3 of the extent (about 77%) it returns the
     * node position as a fraction: x 300 with xMax 1000 gives 0.3. At or beyond that point, for
     * example x 900, width 200 and zoom 2, it returns 900 + 200/2/2 = 950.
     */
    private double calculateScrollValue(final double xyVNode,
                                        final double xyMax,
                                        final double widthHeightVNode,
                                        final double zoom) {
        if (xyVNode >= xyMax / 1.3) {
            //transform the real position to the bounds position
            return xyVNode + widthHeightVNode / 2 / zoom;
        } else {
            //causing: xyMax * x = locationX;
            return xyVNode / xyMax;
        }
    }
    /**
     * Tears down in dependency order. Listeners and bindings are removed while their targets still
     * exist, then the canvas content and the children are cleared, then the fields are nulled.
     * Afterwards applyCanvasScale and applyEnvBorder return early.
     */
    public void clearReferences() {
        if (sheetEditingBinding != null && sheetEditingListener != null) {
            sheetEditingBinding.removeListener(sheetEditingListener);
            sheetEditingBinding = null;
            sheetEditingListener = null;
        }
        if (lineStyleArrowsListener != null) {
            ConfigModel.getInstance().useLineStyleArrowsProperty().removeListener(lineStyleArrowsListener);
            lineStyleArrowsListener = null;
        }
        if (sheetGraphPane != null) {
            sheetGraphPane.minScaleYProperty().unbind();
            sheetGraphPane.minScaleXProperty().unbind();
            sheetGraphPane.maxScaleYProperty().unbind();
            sheetGraphPane.maxScaleXProperty().unbind();
            if (focusClickFilter != null) {
                sheetGraphPane.removeEventFilter(MouseEvent.MOUSE_CLICKED, focusClickFilter);
                focusClickFilter = null;
            }
            // Handlers that other code may have set on the canvas are cleared too, so they no
            // longer reference it.
            sheetGraphPane.setOnContextMenuRequested(null);
            sheetGraphPane.setOnMouseClicked(null);
            // This removes the node skins drawn by the skin factory. The instanceof check guards
            // the cast used in build.
            if (sheetGraphPane.getContent() instanceof Pane) {
                ((Pane) sheetGraphPane.getContent()).getChildren().clear();
            }
        }
        getChildren().clear();
        sheetGraphPane = null;
        vWorkflowBuilder = null;
        sheetToolbar = null;
        sheetDocDialog = null;
        sheet = null;
        sheetTab = null;
        scrollPane = null;
        graphContentPane = null;
        sheetContentBuilder = null;
    }

    /**
     * colorInRGB is hex without the leading '#', for example "ff0000" for a red 2 px border.
     * setStyle replaces any earlier inline style of the pane.
     */
    public void applyEnvBorder(final String colorInRGB) {
        if (graphContentPane == null) {
            return;
        }
        graphContentPane.setStyle(
                "-fx-border-color: #" + colorInRGB + "; -fx-border-width: 2.0;"
        );
    }

    public VCanvas getSheetGraphPane() {
        return sheetGraphPane;
    }

    /**
     * The toolbar is null when the view was built without a tab.
     */
    public SheetToolbar getSheetToolbar() {
        return sheetToolbar;
    }

    public Sheet getSheet() {
        return sheet;
    }
    public VWorkflowBuilder getVWorkflowBuilder() {
        return vWorkflowBuilder;
    }

    public SheetContentBuilder getSheetContentBuilder() {
        return sheetContentBuilder;
    }

    public SheetTab getSheetTab() {
        return sheetTab;
    }

    /**
     * The doc dialog is null under the same condition as the toolbar.
     */
    public SheetDocDialog getSheetDocDialog() {
        return sheetDocDialog;
    }
}
