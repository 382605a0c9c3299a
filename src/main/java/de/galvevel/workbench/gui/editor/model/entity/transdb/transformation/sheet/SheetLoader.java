/*
 * Loads all entities of one type that belong to the sheet with the given id, over a connection.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;

import java.util.List;

public interface SheetLoader<E> {
    
    List<E> loadBySheetId(DbConnection dbConnection, long sheetId) throws Exception;
    
}
