/*
 * Callback for presenters whose data can be reloaded on request.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

public interface HasRefreshableData {
    void refresh();
}
