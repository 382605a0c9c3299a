package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Class to relocate objects, actions and text boxes onto the 10px grid.
 *
 */
public class LayoutToGrid {
    /**
     * Size of the editor grid in pixel
     */
    private static final int GRID_SIZE = 10;
    /**
     * Font size of title
     */
    private static final double TITLEBAR_FONT_SIZE = 14.0;

    /**
     * Calculates the new width of the layout based on the title text and the font size so that the title text fits
     * completely and even.
     *
     * @param layout to correct
     */
    static void calculateNewWidth(Layout layout) {
        // Fixed number of pixels added to the measured title width before the minimum and the grid
        // rounding are applied.
        double margin = 73.9;
        String name = "";
        if (layout.getvNode().titleProperty().get() != null) {
            name = layout.getvNode().titleProperty().get();
        }

        //create object to measure the rendered width of layout 
        Text textMeasure = new Text(name);
        textMeasure.setFont(Font.font(TITLEBAR_FONT_SIZE));
        // Example: a title 100px wide gives 173.9, which is above the minimum, so the result is
        // 174 rounded to 170 and then widened to 180.
        double layoutWidth = textMeasure.getLayoutBounds().getWidth() + margin;

        // The minimum never stays at 150, because 150 is 15 grid steps, which is odd, so the node
        // becomes 160 wide.
        if (layoutWidth <= 150.0) {
            //width less than the minimum width => use the minimum width
            layout.getvNode().setWidth(roundUpNodeWidthToGrid(150.0));
        } else {
            //title is too long for the minimum width => fit layout to the title
            layout.getvNode().setWidth(roundUpNodeWidthToGrid(layoutWidth));
        }
    }

    /**
     * Rounds the pixel width of a node or pane to the grid, so that it covers an even number of grid steps
     *
     * @param width value in pixel
     * @return corrected value in pixel
     */
    private static double roundUpNodeWidthToGrid(final double width) {
        //an odd number of grid steps gets one more grid step
        int roundUp = (int) LayoutToGrid.roundToGrid((int) Math.ceil(width));
        // roundUp is always a multiple of GRID_SIZE, so this counts whole grid steps. Because
        // roundToGrid snaps to the nearest step, the result can be narrower than the input: 164
        // becomes 160 and stays there.
        if ((roundUp / LayoutToGrid.GRID_SIZE) % 2 != 0) {
            roundUp += 10;
        }
        return roundUp;
    }

    /**
     * Rounds a coordinate or move resulting in a coordinate to the limiting grid
     *
     * @param d coordinate or move-coordinate in pixel
     * @return rounded value in pixel
     */
    private static double roundToGrid(double d) {
        // The cast drops the fraction first, so 14.9 becomes 14 and then 10. An exact half rounds
        // down (25 becomes 20) and 26 becomes 30. For negative input the remainder is negative, so
        // the value moves toward zero: -17 becomes -10.
        int d_rounded = (int) d;
        int miss = d_rounded % GRID_SIZE;
        if (miss > GRID_SIZE / 2) {
            d_rounded += GRID_SIZE - miss;
        } else {
            d_rounded -= miss;
        }
        return d_rounded;
    }

    /**
     * Rounds the position of a node or pane to the grid, see roundToGrid(double d)
     *
     * @param layout is to be corrected
     */
    public static void roundLayout(Layout layout) {
        // This also snaps values that shiftLayout left off the grid after a pixel move.
        layout.setX(roundToGrid(layout.getX()));
        layout.setY(roundToGrid(layout.getY()));
    }

    /**
     * Snap the Node (keep the cursor pressed) while dragging to a 10px grid.
     * 
     * 1) Get the original position of the node
     * 2) Get the original position of the cursor relative to the node
     * 3) Calculate the relative position of the cursor on the node with every mouse drag event
     * 4) Add the difference between the current cursor position and the original cursor position to the node 
     *    position
     * 5) Round the new node position to the grid (10px)
     *
     * @param layout MouseEvent-Layout
     * @param mouseDraggedEvent that occurs
     * @param window node to edit
     * @param vFlow flow of all nodes
     */
    static void snapToGrid(Layout layout
            , final MouseEvent mouseDraggedEvent
            , final Node window
            , final VFlow vFlow) {
        // Nodes move only while the sheet is in edit mode. Otherwise nothing is changed and the
        // event is left unconsumed.
        if (((TransDbConnection) layout.getDbConnection()).editThisSheetProperty(layout.getActionOrObject()
                .getSheet()).get()) {
            roundLayoutWhileDragging(layout, mouseDraggedEvent, window);

            // Each selected node is moved by the same drag event against its own saved start data,
            // so a multi-selection keeps its relative arrangement on the grid.
            vFlow.getNodes().forEach(otherSelectedvNode -> {
                if (otherSelectedvNode.isSelected()) {
                    vFlow.getNodeSkinsById(otherSelectedvNode.getId()).stream()
                            .filter(s -> s instanceof FXFlowNodeSkin)
                            .map(s -> ((FXFlowNodeSkin) s).getNode())
                            .forEach(otherWindow -> {
                                Layout layoutOtherSelected = ((VNodeCreator) otherSelectedvNode
                                        .getValueObject()
                                        .getValue()).getLayout();
                                roundLayoutWhileDragging(layoutOtherSelected, mouseDraggedEvent, otherWindow);
                            }
                            );
                }
            }
            );
            // Consumed so that later handlers do not move the node again with unsnapped
            // coordinates.
            mouseDraggedEvent.consume();
        }
    }

    /**
     * Reset the snapping by erasing the saved cursor position and node position
     * 
     * @param layout MouseEvent-Layout
     * @param vFlow flow of all nodes
     */
    static void snapToGridReset(Layout layout, final VFlow vFlow) {
        // Must run when a drag ends. Otherwise the next drag would compute its deltas from the old
        // grab point and start position.
        layout.savedCursorPositionRelativeToNode = null;
        layout.savedNodePosition = null;

        // Clears the same data on every selected node, matching the nodes that snapToGrid moved.
        vFlow.getNodes().forEach(otherSelectedvNode -> {
            if (otherSelectedvNode.isSelected()) {
                vFlow.getNodeSkinsById(otherSelectedvNode.getId()).stream()
                        .filter(s -> s instanceof FXFlowNodeSkin)
                        .map(s -> ((FXFlowNodeSkin) s).getNode())
                        .forEach(otherWindow -> {
                            Layout layoutOtherSelected = ((VNodeCreator) otherSelectedvNode.getValueObject().getValue())
                            .getLayout();
                            
                            layoutOtherSelected.savedCursorPositionRelativeToNode = null;
                            layoutOtherSelected.savedNodePosition = null;
                        }
                        );
            }
        }
        );
    }

    /**
     * Calculates and sets the node position while cursor is pressed at node
     *
     * @param layout layout of the dragged node
     * @param mouseDraggedEvent that occurs
     * @param window node to edit
     */
    private static void roundLayoutWhileDragging(Layout layout, final MouseEvent mouseDraggedEvent, final Node window) {

        //save cursor position relative to the node
        //save node position
        if (layout.savedCursorPositionRelativeToNode == null) {
            // Captured only on the first drag event of a gesture and kept until snapToGridReset.
            layout.savedCursorPositionRelativeToNode = getCursorPositionRelativeToNode(mouseDraggedEvent, window);
        }
        if (layout.savedNodePosition == null) {
            layout.savedNodePosition = new Point2D(layout.getX(), layout.getY());
        }

        //Move the node by the change of the cursor position relative to the node
        //Round node position to grid (10px)
        Point2D newCursorPosition = getCursorPositionRelativeToNode(mouseDraggedEvent, window);
        // The delta is how far the cursor now sits from its original grab point on the node. It is
        // added to the node's current position, so each event only closes the remaining gap.
        // Example: grabbed at x=30, cursor now at 37 relative, node at 100, giving 107, which
        // snaps to 110.
        Point2D deltaCursorPosition = new Point2D(newCursorPosition.getX() - layout.savedCursorPositionRelativeToNode.getX(),
        newCursorPosition.getY() - layout.savedCursorPositionRelativeToNode.getY());
        double newX = LayoutToGrid.roundToGrid(window.getLayoutX() + deltaCursorPosition.getX());
        double newY = LayoutToGrid.roundToGrid(window.getLayoutY() + deltaCursorPosition.getY());
        // With Shift held, the axis with the smaller distance from the drag start is pinned to its
        // start value. Equal distances count as a horizontal move.
        if (mouseDraggedEvent.isShiftDown()) {
            final double oldX = layout.savedNodePosition.getX();
            final double oldY = layout.savedNodePosition.getY();
            final double deltaX = Math.abs(newX - oldX);
            final double deltaY = Math.abs(newY - oldY);
            if (deltaX < deltaY) {
                //mostly vertical move => keep X
                window.setLayoutX(oldX);
                window.setLayoutY(newY);
            } else {
                //mostly horizontal move => keep Y
                window.setLayoutX(newX);
                window.setLayoutY(oldY);
            }
        } else {
            //free direction move
            window.setLayoutX(newX);
            window.setLayoutY(newY);
        }
    }

    /**
     * Returns the position of mouse cursor relative to the node Seems "Scene Coordinates" <=> "MouseEvent", And 
     * "Local Coordinates" <=> "Node"
     *
     * @param event A MouseEvent for a mouse in transformation designer window
     * @param node part of app or window containing the cursor
     * @return cursor position relative to the node
     */
    private static Point2D getCursorPositionRelativeToNode(final MouseEvent event, final Node node) {
        double sceneX = event.getSceneX();
        double sceneY = event.getSceneY();
        // The scene position of the node's local origin, including any transforms of its parents.
        double containerSceneX = node.localToScene(0.0, 0.0).getX();
        double containerSceneY = node.localToScene(0.0, 0.0).getY();
        //position of mouse cursor relative to the element
        double relativeX = sceneX - containerSceneX;
        double relativeY = sceneY - containerSceneY;
        return new Point2D(relativeX, relativeY);
    }

    /**
     * Move single node diagonal
     *
     * @param gridCount number of grid moves
     */
    public static void shiftLayoutDiagonalInGrid(Layout layout, int gridCount) {
        // The same number of grid steps is added to x and y. For example, 2 moves the node by
        // (+20, +20), and a negative count moves it up and left.
        shiftLayout(layout, gridCount, 0.0, 0.0);
    }

    /**
     * Move single node by pixel
     *
     * @param moveX relative -horizontal move in pixel
     * @param moveY relative -vertical move in pixel
     */
    public static void shiftLayout(Layout layout, double moveX, double moveY) {
        shiftLayout(layout, 0, moveX, moveY);
    }

    private static void shiftLayout(Layout layout, int gridCount, double moveX, double moveY) {
        // The result is not snapped, so pixel moves can leave the layout off the grid until
        // roundLayout runs.
        layout.setX(layout.getX() + (gridCount * GRID_SIZE) + moveX);
        layout.setY(layout.getY() + (gridCount * GRID_SIZE) + moveY);
    }

}
