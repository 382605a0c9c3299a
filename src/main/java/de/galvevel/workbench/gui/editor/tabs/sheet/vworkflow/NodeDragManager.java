/*
 * Draws green guide lines while a node on the sheet canvas is dragged. When the mouse is released,
 * it removes them, snaps positions to the grid and stores the layouts. The drag handler creates
 * five lines bound to the node's layout coordinates, so they follow the node as it moves. The
 * release handler needs those lines: it unbinds and removes them, nulls the fields, then rounds
 * and saves the dragged node and every selected node. Both handlers act only when the node's
 * connection allows editing its sheet. As a default-scoped Spring component, one instance and one
 * set of line fields serve all callers.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow;

import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Layout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.VNodeCreator;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.log.LogUtilities;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.fx.VCanvas;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.springframework.stereotype.Component;

@Component
public class NodeDragManager {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(NodeDragManager.class.getName());

    /**
     * Used only by saveLayout to store a node's rounded position.
     */
    @Inject
    TransDbModel transDbModel;

    /* Guide lines shown while dragging */
    private Line leftLine;
    private Line centerLine;
    private Line rightLine;
    private Line topLine;
    private Line bottomLine;

    /**
     * Each call creates five new lines and overwrites the fields. The event is consumed whether or
     * not editing is allowed.
     */
    void handleMouseDragNode(SheetContentView sheetContentView, final MouseEvent event, VNodeCreator actionOrObject) {
        final Layout layout = actionOrObject.getLayout();

        // If the sheet cannot be edited, no lines are drawn, and the release handler later exits
        // at its null check.
        if (((TransDbConnection) layout.getDbConnection()).editThisSheetProperty(layout.getActionOrObject().getSheet()).get()) {
            final VCanvas sheetGraphVCanvas = sheetContentView.getSheetGraphPane();
            // The canvas content must be a Pane, or this cast throws ClassCastException.
            final Pane sheetGraphPane = (Pane) sheetGraphVCanvas.getContent();

            // Vertical line at the node's left edge, running from y = 0 down to the pane's current
            // height; the bindings keep it in step as the node or pane changes.
            leftLine = createGreenLine();
            final DoubleProperty xPropertyLeft = layout.xProperty();
            leftLine.startXProperty().bind(xPropertyLeft);
            leftLine.setStartY(0);
            leftLine.endXProperty().bind(xPropertyLeft);
            leftLine.endYProperty().bind(sheetGraphPane.heightProperty());

            centerLine = createGreenLine();
            centerLine.getStrokeDashArray().addAll(15.0, 10.0);
            // The center x is x plus half the node width: x = 100 and width = 80 give 140. The
            // dash pattern draws 15 pixels and skips 10.
            final DoubleBinding xPropertyCenter = layout.xProperty().add(layout.getvNode().widthProperty().multiply(0.5));
            centerLine.startXProperty().bind(xPropertyCenter);
            centerLine.setStartY(0);
            centerLine.endXProperty().bind(xPropertyCenter);
            centerLine.endYProperty().bind(sheetGraphPane.heightProperty());

            rightLine = createGreenLine();
            // The right edge is x plus the full width: 100 + 80 gives 180.
            final DoubleBinding xPropertyRight = layout.xProperty().add(layout.getvNode().widthProperty());
            rightLine.startXProperty().bind(xPropertyRight);
            rightLine.setStartY(0);
            rightLine.endXProperty().bind(xPropertyRight);
            rightLine.endYProperty().bind(sheetGraphPane.heightProperty());

            topLine = createGreenLine();
            // Horizontal line at the node's top y, spanning from x = 0 to the pane's width.
            final DoubleProperty yPropertyTop = layout.yProperty();
            topLine.setStartX(0);
            topLine.startYProperty().bind(yPropertyTop);
            topLine.endXProperty().bind(sheetGraphPane.widthProperty());
            topLine.endYProperty().bind(yPropertyTop);

            bottomLine = createGreenLine();
            // The bottom line sits a fixed 30 pixels below the top and is not bound to the node's
            // height: y = 60 draws it at 90.
            final DoubleBinding yPropertyBottom = layout.yProperty().add(30.0);
            bottomLine.setStartX(0);
            bottomLine.startYProperty().bind(yPropertyBottom);
            bottomLine.endXProperty().bind(sheetGraphPane.widthProperty());
            bottomLine.endYProperty().bind(yPropertyBottom);

            // The lines are added last, so they paint above the pane's existing children.
            sheetGraphPane.getChildren().addAll(leftLine, centerLine, rightLine, topLine, bottomLine);
        }
        // Consuming the event stops it from reaching parent nodes.
        event.consume();
    }


    private Line createGreenLine() {
        final Line line = new Line();
        // Color.web accepts a hex string without "#"; this one is pure green.
        final Color color = Color.web("00FF00");
        line.setStroke(color);
        return line;
    }

    /**
     * The lines are removed and the layouts saved only when editing is allowed. The dragged node
     * is rounded and saved first, then every selected node.
     */
    void handleMouseReleaseOnNode(VFlow sheetGraph, SheetContentView sheetContentView, final MouseEvent event, VNodeCreator actionOrObject) {
        final Layout layout = actionOrObject.getLayout();
        final TransDbConnection transDbConnection = (TransDbConnection) layout.getDbConnection();
        final Sheet sheet = layout.getActionOrObject().getSheet();

        if (transDbConnection.editThisSheetProperty(sheet).get()) {
            LOGGER.config("moved and released node: " + actionOrObject);

            // A release with no preceding drag that drew lines returns here, which also skips
            // event.consume() below.
            if (leftLine == null || centerLine == null || rightLine == null || topLine == null || bottomLine == null) {
                return;
            }
            // Unbinding detaches the lines from the layout and pane properties before they are
            // discarded, so those properties stop updating them.
            leftLine.startXProperty().unbind();
            leftLine.endXProperty().unbind();
            leftLine.endYProperty().unbind();
            centerLine.startXProperty().unbind();
            centerLine.endXProperty().unbind();
            centerLine.endYProperty().unbind();
            rightLine.startXProperty().unbind();
            rightLine.endXProperty().unbind();
            rightLine.endYProperty().unbind();

            topLine.startYProperty().unbind();
            topLine.endXProperty().unbind();
            topLine.endYProperty().unbind();

            bottomLine.startYProperty().unbind();
            bottomLine.endXProperty().unbind();
            bottomLine.endYProperty().unbind();

            final VCanvas sheetGraphVCanvas = sheetContentView.getSheetGraphPane();
            final Pane sheetGraphPane = (Pane) sheetGraphVCanvas.getContent();
            // The lines are removed from the same canvas content pane that handleMouseDragNode
            // added them to.
            sheetGraphPane.getChildren().removeAll(leftLine, centerLine, rightLine, topLine, bottomLine);

            // Clearing the fields makes a later release without a new drag stop at the null check
            // above.
            leftLine = null;
            centerLine = null;
            rightLine = null;
            topLine = null;
            bottomLine = null;

            // If the dragged node is also selected, the loop below rounds and saves it a second
            // time.
            layout.roundLayoutToGrid();

            saveLayout(actionOrObject);

            /* Round and save the positions of all selected nodes */
            sheetGraph.getNodes().forEach(vNode -> {
                if (vNode.isSelected()) {
                    // Every node's value object must be a VNodeCreator, or this cast throws
                    // ClassCastException.
                    VNodeCreator actionOrObjectOtherSelected = ((VNodeCreator) vNode.getValueObject().getValue());
                    actionOrObjectOtherSelected.getLayout().roundLayoutToGrid();
                    saveLayout(actionOrObjectOtherSelected);
                }
            });
        }
        event.consume();
    }

    /**
     * The edit permission is checked again against the node's own connection and sheet. Any
     * exception is logged and shown as a dialog, so one failed save does not stop the loop over
     * selected nodes.
     */
    private void saveLayout(VNodeCreator actionOrObject) {
        try {
            TransDbConnection transDb = (TransDbConnection) actionOrObject.getDbConnection();
            if (transDb.editThisSheet(actionOrObject.getSheet())) {
                transDbModel.saveLayout(transDb, actionOrObject.getLayout());
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save layout", e);
        }
    }

}
