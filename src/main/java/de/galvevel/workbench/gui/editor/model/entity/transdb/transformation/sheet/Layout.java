package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedDoubleProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.NodeClickManager;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;
import eu.mihosoft.vrl.workflow.fx.FlowNodeWindow;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import jfxtras.scene.control.window.Window;
import jfxtras.scene.control.window.WindowIcon;

/**
 * Persisted position and size of one sheet node, stored in VV_SQTS_LAYOUT. While bound, it is
 * linked in both directions to a VNode and its FX window. The primary key is not generated; it is
 * the node id.
 */
public class Layout extends MappedEntity<MappedLongPrimaryKey> {

    /**
     * The default width of a layout node.
     */
    public static final double DEFAULT_WIDTH = 150;

    /**
     * The maximum with of a layout node.
     */
    public static final double  MAX_WIDTH = 250;

    /**
     * The default height of a layout node.
     */
    public static final double DEFAULT_HEIGHT = 30;

    private VNode vNode;
    private VNodeCreator actionOrObject;
    private FlowNodeWindow window;

    private MappedLongProperty layoutType;
    private MappedLongProperty sheetId;
    private MappedDoubleProperty x;
    private MappedDoubleProperty y;
    private MappedDoubleProperty height;
    private MappedDoubleProperty width;

    /**
     * Only the three-argument constructor can set this to false.
     */
    private boolean closeable = true;

    // Offset mouse position to node
    Point2D savedCursorPositionRelativeToNode;

    // Old node position
    Point2D savedNodePosition;

    private EventHandler<MouseEvent> mouseDoubleClickHandler;
    private EventHandler<MouseEvent> mouseDragHandler;
    private EventHandler<MouseEvent> mouseReleaseHandler;
    private EventHandler<MouseEvent> secondaryReleaseFilter;
    private EventHandler<MouseEvent> pressedFilter;
    private EventHandler<MouseEvent> draggedFilter;
    private EventHandler<MouseEvent> snapReleaseFilter;
    private EventHandler<MouseEvent> hoverOnceHandler;
    private ChangeListener<Boolean> selectionListener;
    private ChangeListener<String> titleWidthListener;

    /**
     * Constructor to create a new empty layout for the specified nodeId.
     * 
     * @param nodeId           The id of the node to layout for.
     * @param actionOrObject   VNodeCreator.ACTION or VNodeCreator.OBJECT
     */
    public Layout(long nodeId, VNodeCreator actionOrObject) {
        setNodeIdInit(nodeId, actionOrObject);
    }

    /**
     * Set the node id and action or data source object for an empty layout.
     * 
     * @param nodeId           The id of the node to layout for.
     * @param actionOrObject   VNodeCreator.ACTION or VNodeCreator.OBJECT
     */
    public void setNodeIdInit(long nodeId, VNodeCreator actionOrObject) {
        this.actionOrObject = actionOrObject;
        MappedLongProperty idMappedProperty = getMappedPK().idMappedProperty();
        // The key is set by hand and not generated, so the layout shares the node's id.
        // LayoutDAO.loadByNodeId relies on this.
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(idMappedProperty, nodeId);
    }

    /**
     * Constructor to create a layout for the specified nodeId and the closeable attribute.
     * 
     * @param nodeId           The id of the node to layout for.
     * @param actionOrObject   VNodeCreator.ACTION or VNodeCreator.OBJECT
     * @param closeable        The layout is closeable (true) or a fixed layout (false).
     */
    public Layout(long nodeId, VNodeCreator actionOrObject, boolean closeable) {
        this(nodeId, actionOrObject);
        this.closeable = closeable;
    }

    /**
     * Copy the values of the other layout into this one.
     * 
     * @param otherLayout  The other layout to copy the values from into this one.
     */
    public void copyFrom(Layout otherLayout) {
        // Copies the mapped columns only. The key, the closeable flag and any GUI bindings stay as
        // they are. If this layout is bound, the new x, y and width also move the VNode through
        // the two-way bindings.
        layoutType.setValue(otherLayout.getLayoutType());
        sheetId.setValue(otherLayout.getSheetId());
        x.setValue(otherLayout.getX());
        y.setValue(otherLayout.getY());
        height.setValue(otherLayout.getHeight());
        width.setValue(otherLayout.getWidth());
    }

    /**
     * Bind a layout to the vNode.
     * 
     * @param vNode                     The vNode of this layout
     * @param vFlow                     The current sheet / vFlow instance.
     * @param mouseDoubleClickEvent     The double click event during the open of a sheet in the gui.
     * @param mouseDragEvent            The drag detected event during the open of a sheet in the gui.
     * @param mouseReleaseEvent         The mouse release event during the open of a sheet in the gui.
     * @param contextMenu               The context menu to use on the layout or null.
     */
    public void bindVNode(VNode vNode, VFlow vFlow, EventHandler<MouseEvent> mouseDoubleClickEvent,
            EventHandler<MouseEvent> mouseDragEvent, EventHandler<MouseEvent> mouseReleaseEvent,
            ContextMenu contextMenu) {
        // This must run first. styleWindow reads the vNode field set here.
        bindVNode(vNode);
        if (isObjectLayout()) {
            styleWindow(vFlow, "object-node-window-titlebar", "icon-object", mouseDoubleClickEvent, mouseDragEvent,
                    mouseReleaseEvent, contextMenu);
        } else if (isActionLayout()) {
            styleWindow(vFlow, "action-node-window-titlebar", "icon-action", mouseDoubleClickEvent, mouseDragEvent,
                    mouseReleaseEvent, contextMenu);
        } else if (isFolderLayout()) {
            styleWindow(vFlow, "folder-node-window-titlebar", "icon-folder", mouseDoubleClickEvent, mouseDragEvent,
                    mouseReleaseEvent, contextMenu);
        } else if (isSheetLayout()) {
            styleWindow(vFlow, "sheet-node-window-titlebar", "icon-sheet", mouseDoubleClickEvent, mouseDragEvent,
                    mouseReleaseEvent, contextMenu);
        } else {
            throw new IllegalStateException("Not implemented layout type.");

        }
    }

    /**
     * Style a window with title / icon / type.
     * 
     * @param vFlow                     The current sheet to paint in.
     * @param titleBarStyleClass        The css style name to use for the title bar of the window.
     * @param iconStyleClass            The css style name to use for the symbol in the title bar.
     * @param mouseDoubleClickEvent     The double click event during the open of a sheet in the gui.
     * @param mouseDragEvent            The drag detected event during the open of a sheet in the gui.
     * @param mouseReleaseEvent         The mouse release event during the open of a sheet in the gui.
     * @param contextMenu               The context menu to use on the layout or null.
     */
    private void styleWindow(VFlow vFlow, String titleBarStyleClass, String iconStyleClass,
            EventHandler<MouseEvent> mouseDoubleClickEvent, EventHandler<MouseEvent> mouseDragEvent,
            EventHandler<MouseEvent> mouseReleaseEvent, ContextMenu contextMenu) {
        // To allow a node being resizable but a small port after zooming it. 10px is
        // used for a virtual port radius.
        vNode.getVisualizationRequest().set("visualization-request:connector:max-size", 10d);

        // The handlers are kept in fields so clearReferences can detach them later.
        mouseDoubleClickHandler = mouseDoubleClickEvent;
        // On drag detected.
        mouseDragHandler = mouseDragEvent;
        // On mouse release.
        mouseReleaseHandler = mouseReleaseEvent;

        // Only FX skins are styled. If there is none, the window is left untouched. With several,
        // each pass overwrites window and the filter fields, so they end up pointing at the last
        // skin.
        vFlow.getNodeSkinsById(vNode.getId()).stream().filter(s -> s instanceof FXFlowNodeSkin)
                .map(s -> ((FXFlowNodeSkin) s).getNode()).forEach(win -> {
                    window = (FlowNodeWindow) win;
                    // Drops the default left icons so that only the type icon is shown.
                    window.getLeftIcons().clear();
                    WindowIcon icon = new WindowIcon();
                    icon.getStyleClass().addAll("window-custom-icon", iconStyleClass);
                    window.getLeftIcons().add(icon);

                    if (isActionLayout()) {
                        // Action layouts expect an Action as the node's value object. Any other
                        // value fails at this cast.
                        Action action = (Action) vNode.getValueObject().getValue();
                        StringProperty docuProperty = action.documentationProperty();
                        installDocuTooltipOnFirstHover(docuProperty);
                    }

                    // Install the context menu on the windows title bar if specified.
                    if (contextMenu != null) {
                        window.setContextMenu(contextMenu);
                    }

                    // Fixed layouts (closeable false) keep the window's own callbacks for the
                    // close and minimize icons.
                    if (closeable) {
                        window.setShowCloseIconCallback(w -> {
                            return null;
                        });
                        window.setHideCloseIconCallback(w -> {
                            return null;
                        });
                        window.setShowMinimizeIconCallback(w -> {
                            return null;
                        });
                        window.setHideMinimizeIconCallback(w -> {
                            return null;
                        });
                    }
                    // Every window starts minimized.
                    window.setMinimized(true);
                    window.setTitleBarStyleClass(titleBarStyleClass);

                    setSelectionEffect(window);

                    // 1. Consume secondary click on windows and keep the event for the scene.
                    secondaryReleaseFilter = mouseClickEvent -> {
                        if (mouseClickEvent.getButton() == MouseButton.SECONDARY) {
                            mouseClickEvent.consume();
                        }
                    };
                    // Filters run before handlers. A consumed secondary release therefore never
                    // reaches the caller's release handler set below.
                    window.addEventFilter(MouseEvent.MOUSE_RELEASED, secondaryReleaseFilter);

                    // 2. Manage VFlow selection here, because of overwritten reactions in the
                    // superclasses.
                    pressedFilter = mouseClickEvent -> {
                        // Pressing an already selected node does not change the selection in this
                        // filter.
                        if (!vNode.isSelected()) {
                            BeanProvider.getBean(NodeClickManager.class).onClickWithControlDown(mouseClickEvent, this,
                                    vFlow);
                        }
                        // Focus is requested on every press, whether or not the node was selected.
                        window.requestFocus();
                    };
                    window.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedFilter);

                    // Double click and drag detection handlers from the caller.
                    window.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseDoubleClickHandler);
                    // The setter replaces any earlier drag detection handler. clearReferences
                    // resets it to null.
                    window.setOnDragDetected(mouseDragHandler);

                    // 3. Layout snapping
                    draggedFilter = mouseDraggedEvent -> {
                        LayoutToGrid.snapToGrid(this, mouseDraggedEvent, window, vFlow);
                    };
                    // Snaps the layout to the grid on every drag event, before any handler on the
                    // window runs.
                    window.addEventFilter(MouseEvent.MOUSE_DRAGGED, draggedFilter);

                    snapReleaseFilter = e -> {
                        LayoutToGrid.snapToGridReset(this, vFlow);
                    };
                    // A second release filter. The snap state is reset on every release, even a
                    // consumed secondary one.
                    window.addEventFilter(MouseEvent.MOUSE_RELEASED, snapReleaseFilter);

                    // Runs after both release filters, and only if the event was not consumed.
                    window.setOnMouseReleased(mouseReleaseHandler);
                });
    }

    /**
     * Install the handler for showing the documentation tooltip on first hover.
     * 
     * @param docuProperty The documentation property to display.
     */
    private void installDocuTooltipOnFirstHover(StringProperty docuProperty) {
        // An anonymous class rather than a lambda, so that "this" is the handler and it can remove
        // itself.
        hoverOnceHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Removing itself on first entry means the tooltip is built only once. Clearing
                // the field stops clearReferences from removing it again.
                window.removeEventHandler(MouseEvent.MOUSE_ENTERED, this);
                hoverOnceHandler = null;

                // The type of tooltip is chosen once, from the documentation at first hover. If it
                // is empty then, the placeholder stays.
                if (!docuProperty.isEmpty().getValue()) {
                    window.setTooltip(new WebviewTooltip(docuProperty));
                } else {
                    window.setTooltip(new BeautyToolTip("[No Documentation]"));
                }
            }
        };
        window.addEventHandler(MouseEvent.MOUSE_ENTERED, hoverOnceHandler);
    }

    /**
     * Set the window effect when the vNode, hosting the window, is selected.
     *
     * @param window The window to set the selection effect into.
     */
    private void setSelectionEffect(Window window) {
        // Disable default selection effect
        window.selectionEffectEnabledProperty().setValue(false);
        // Replaces the default effect turned off above. Deselecting sets the effect to null, which
        // also drops any other effect set on the window.
        selectionListener = (observable, oldValue, newValue) -> {
            if (newValue) {
                DropShadow dropShadow = new DropShadow();
                dropShadow.setRadius(5.0);
                // Set the shadow green.
                dropShadow.setColor(Color.web("00FF00"));
                dropShadow.setSpread(1.0);

                window.setEffect(dropShadow);
            } else {
                window.setEffect(null);
            }
        };
        // Kept in a field so clearReferences can remove it.
        window.selectedProperty().addListener(selectionListener);
    }

    /**
     * Round the position of this layout to the grid.
     */
    public void roundLayoutToGrid() {
        LayoutToGrid.roundLayout(this);
    }

    /**
     * Bind the vnodes x/y/width properties to the layouts own model.
     *
     * @param vNode The node to bind the layouts zoom / width properties.
     */
    private void bindVNode(VNode vNode) {
        this.vNode = vNode;
        // Moving the node writes the stored POSX and POSY, and changing the layout moves the node.
        vNode.xProperty().bindBidirectional(x.valueProperty());
        vNode.yProperty().bindBidirectional(y.valueProperty());
        // HEIGHT is always a constant!
        vNode.setHeight(DEFAULT_HEIGHT);
        // The stored HEIGHT is not bound; only width and position are.
        vNode.widthProperty().bindBidirectional(width.valueProperty());

        // Update width when the title of the window changes.
        LayoutToGrid.calculateNewWidth(this);
        // Width is recalculated on every title change. The listener is kept so clearReferences can
        // remove it.
        titleWidthListener = (observable, oldValue, newValue) -> {
            LayoutToGrid.calculateNewWidth(this);
        };
        vNode.titleProperty().addListener(titleWidthListener);

        // Rounds after the bindings exist, so the rounded values reach both the node and the
        // stored columns.
        roundLayoutToGrid();
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // New rows get height 30 and width 150 unless set. No default is given for POSX, POSY or
        // the type.
        return mapTable("VV_SQTS_LAYOUT", new MappedLongPrimaryKey("SQTS_LAYOUT_ID"))
                .mapColumn(layoutType = new MappedLongProperty("LAYOUT_TYPE"))
                .mapColumn(x = new MappedDoubleProperty("POSX")).mapColumn(y = new MappedDoubleProperty("POSY"))
                .mapColumn(height = new MappedDoubleProperty("HEIGHT", DEFAULT_HEIGHT))
                .mapColumn(width = new MappedDoubleProperty("WIDTH", DEFAULT_WIDTH))
                .mapColumn(sheetId = new MappedLongProperty("SQTS_DIAGRAM_GROUP_ID"));
    }

    /**
     * Clear the links to the gui objects (scene objects).
     */
    public void clearReferences() {
        // Every step checks for null. Calling this twice, or on a layout that was never bound,
        // does nothing further. Drag and release handlers set through setOn properties are reset
        // to null rather than removed.
        if (window != null) {
            if (mouseDoubleClickHandler != null) {
                window.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseDoubleClickHandler);
            }
            if (secondaryReleaseFilter != null) {
                window.removeEventFilter(MouseEvent.MOUSE_RELEASED, secondaryReleaseFilter);
            }
            if (pressedFilter != null) {
                window.removeEventFilter(MouseEvent.MOUSE_PRESSED, pressedFilter);
            }
            if (draggedFilter != null) {
                window.removeEventFilter(MouseEvent.MOUSE_DRAGGED, draggedFilter);
            }
            if (snapReleaseFilter != null) {
                window.removeEventFilter(MouseEvent.MOUSE_RELEASED, snapReleaseFilter);
            }
            if (hoverOnceHandler != null) {
                window.removeEventHandler(MouseEvent.MOUSE_ENTERED, hoverOnceHandler);
            }
            if (selectionListener != null) {
                window.selectedProperty().removeListener(selectionListener);
            }

            window.setOnDragDetected(null);
            window.setOnMouseReleased(null);
            window.setTooltip(null);
            window.setContextMenu(null);

            window = null;
        }
        if (vNode != null) {
            if (titleWidthListener != null) {
                vNode.titleProperty().removeListener(titleWidthListener);
                titleWidthListener = null;
            }
            // Also drops any one-way binding on the title.
            vNode.titleProperty().unbind();

            // Must name the same property pairs used in bindVNode, or the two-way bindings stay in
            // place.
            vNode.xProperty().unbindBidirectional(x.valueProperty());
            vNode.yProperty().unbindBidirectional(y.valueProperty());
            vNode.widthProperty().unbindBidirectional(width.valueProperty());

            vNode = null;
        }
        mouseDoubleClickHandler = null;
        mouseDragHandler = null;
        mouseReleaseHandler = null;
        secondaryReleaseFilter = null;
        pressedFilter = null;
        draggedFilter = null;
        snapReleaseFilter = null;
        hoverOnceHandler = null;
        selectionListener = null;
        // After this, getActionOrObject returns null until it is set again.
        actionOrObject = null;
    }

    public long getLayoutType() {
        return layoutType.getValue().longValue();
    }

    public void setLayoutType(long layoutType) {
        this.layoutType.setValue(layoutType);
    }

    private boolean isSheetLayout() {
        return layoutType.getValue().longValue() == 3L;
    }

    private boolean isFolderLayout() {
        return layoutType.getValue().longValue() == 2L;
    }

    private boolean isActionLayout() {
        return layoutType.getValue().longValue() == 0L;
    }

    private boolean isObjectLayout() {
        return layoutType.getValue().longValue() == 1L;
    }

    public LongProperty layoutTypeProperty() {
        return layoutType.valueProperty();
    }

    public String getLayoutTypeColumnName() {
        return layoutType.getColumnName();
    }

    /**
     * Package-private accessors expose the mapped columns only to code in this package.
     */
    MappedLongProperty getLayoutTypeMappedProperty() {
        return layoutType;
    }

    public long getSheetId() {
        return sheetId.getValue().longValue();
    }

    public void setSheetId(long sheetId) {
        this.sheetId.setValue(sheetId);
    }

    public LongProperty sheetIdProperty() {
        return sheetId.valueProperty();
    }

    public String getSheetIdColumnName() {
        return sheetId.getColumnName();
    }

    MappedLongProperty getSheetIdMappedProperty() {
        return sheetId;
    }

    public double getX() {
        return x.getValue().doubleValue();
    }

    public void setX(double x) {
        this.x.setValue(x);
    }

    public DoubleProperty xProperty() {
        return x.valueProperty();
    }

    public String getXColumnName() {
        return x.getColumnName();
    }

    MappedDoubleProperty getXMappedProperty() {
        return x;
    }

    public double getY() {
        return y.getValue().doubleValue();
    }

    public void setY(double y) {
        this.y.setValue(y);
    }

    public DoubleProperty yProperty() {
        return y.valueProperty();
    }

    public String getYColumnName() {
        return y.getColumnName();
    }

    MappedDoubleProperty getYMappedProperty() {
        return y;
    }

    public double getHeight() {
        return height.getValue().doubleValue();
    }

    public void setHeight(double height) {
        this.height.setValue(height);
    }

    public DoubleProperty heightProperty() {
        return height.valueProperty();
    }

    public String getHeightColumnName() {
        return height.getColumnName();
    }

    MappedDoubleProperty getHeightMappedProperty() {
        return height;
    }

    public double getWidth() {
        return width.getValue().doubleValue();
    }

    public void setWidth(double width) {
        this.width.setValue(width);
    }

    public DoubleProperty widthProperty() {
        return width.valueProperty();
    }

    public String getWidthColumnName() {
        return width.getColumnName();
    }

    MappedDoubleProperty getWidthMappedProperty() {
        return width;
    }

    public VNode getvNode() {
        return vNode;
    }

    public VNodeCreator getActionOrObject() {
        return actionOrObject;
    }

    public void setActionOrObject(VNodeCreator actionOrObject) {
        this.actionOrObject = actionOrObject;
    }

}
