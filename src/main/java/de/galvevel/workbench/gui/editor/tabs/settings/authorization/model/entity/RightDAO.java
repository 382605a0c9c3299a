package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import java.util.List;

/**
 * Right DAO class.
 *
 */
public class RightDAO {

	/**
	 * Loads all rights.
	 * @return List of all rights.
	 */
	public List<Right> loadAllRightsJava () {
		// The rights come from Right itself, not from a database query.
		return Right.getAllRights();
	}
}
