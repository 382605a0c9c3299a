package de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections;

/**
 * A single false from any participant blocks the action.
 */
public interface Vetoable
{
	/**
	 * Returns true if any action can proceed.
	 * If one reference veto, the answer is false.
	 * @return true if could be proceed.
	 */
	boolean veto();
}
