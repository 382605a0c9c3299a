package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.datasqill.deployment.DeploymentEvent;

/**
 * Interface for listeners that want to be notified when deployment events occur.
 *
 */
public interface DeploymentEventListener {
    
    /**
     * Called when an event occurs.
     *
     * @param event the event that occurred
     */
    void eventOccurred(DeploymentEvent event);
}
