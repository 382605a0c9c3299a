/*
 * Loads a sheet by ID from a given database connection; may throw any checked exception.
 */
package de.galvevel.workbench.gui.restclient;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

public interface SheetService {
    Sheet loadSheet(Long id, DbConnection dbConnection) throws Exception;
}
