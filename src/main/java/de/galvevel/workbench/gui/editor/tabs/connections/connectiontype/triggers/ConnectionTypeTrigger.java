package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers;

import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTrigger;

/**
 * Trigger for {@link de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType}s
 */
public class ConnectionTypeTrigger extends ConnectionTrigger
{
}
