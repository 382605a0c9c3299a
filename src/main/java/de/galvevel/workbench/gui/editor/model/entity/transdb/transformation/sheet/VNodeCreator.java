package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.VisualizationRequest;

import java.util.Objects;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * The interface "VNodeCreator" is implemented by all classes which are "visual nodes" (eu.mihosoft.vrl.workflow.VNode)
 * valid classes are for example Action.java or DsObject.java.
 * 
 * The interface "VNodeCreator" contains the method "createVNode" which creates the visual node for an instance of
 * the specific class in the VFlow.
 * 
 * The implementation takes place in the specific classes.
 * 
 */
public interface VNodeCreator {

    /**
     * Method to create a "VNode" object for a "VFlow" (eu.mihosoft.vrl.workflow.VNode & eu.mihosoft.vrl.workflow.VFlow).
     * 
     * @param vFlow -we are working in
     * @param eventHandler called for method "setOnMousePressed" of returned node
     * @param eventHandler0 called for method "setOnMouseDragged" of returned node
     * @param eventHandler1 called for method "setOnMouseReleased" of returned node
     * @param contextMenu tied to the returned node
     * @return -the object as VNode
     */
    VNode createVNode(VFlow vFlow, EventHandler<MouseEvent> eventHandler, EventHandler<MouseEvent> eventHandler0,
            EventHandler<MouseEvent> eventHandler1, ContextMenu contextMenu);

    /**
     * Method to receive the "Layout" object of the objects (DsObject, Action) of the specific sheet
     * 
     * @return -returns the "Layout" object which contains the dimensions (x,y,width,height) of the visual nodes
     */
    Layout getLayout();

    /**
     * Method to receive the DbConnection to which the VNode is linked to
     * 
     * @return The DbConnection
     */
    DbConnection getDbConnection();

    /**
     * Method to receive the Sheet to which the VNode is linked to
     * 
     * @return The Sheet
     */
    Sheet getSheet();

    /**
     * Locks or unlocks the given VNode for editing and removal, unless it already has the requested state
     * 
     * @param vNode VNode to lock or unlock, ignored when null
     * @param lock true to lock, false to unlock
     */
    default void lockVNode(final VNode vNode, final boolean lock) {
        if (vNode == null) {
            return;
        }

        VisualizationRequest visualizationRequest = vNode.getVisualizationRequest();

        // Only the disable-editing key is checked. When it already equals lock, node-not-removable
        // is left as it is, so the two keys are expected to move together.
        Optional<Object> current = visualizationRequest.get("visualization-request:skin:disable-editing");
        // lock is boxed to Boolean, so a stored value of any other type never counts as equal and
        // is overwritten.
        if (current.isPresent() && Objects.equals(current.get(), lock)) {
            return;
        }

        visualizationRequest.set("visualization-request:skin:disable-editing", lock);
        visualizationRequest.set("visualization-request:skin:node-not-removable", lock);
    }

    /**
     * Sets the edit and removal lock of the given VNode unconditionally
     * 
     * @param vNode VNode to lock or unlock, ignored when null
     * @param lock true to lock, false to unlock
     */
    default void applyEditLockBeforeSkin(final VNode vNode, final boolean lock) {
        if (vNode == null) {
            return;
        }
        
        // Unlike lockVNode, both keys are written even when they already hold the requested value.
        vNode.getVisualizationRequest().set("visualization-request:skin:disable-editing", lock);
        vNode.getVisualizationRequest().set("visualization-request:skin:node-not-removable", lock);
    }
}
