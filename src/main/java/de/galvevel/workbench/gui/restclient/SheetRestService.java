/*
 * Loads a sheet through the client-side SheetDAO from a given database connection, keyed by the
 * sheet ID, and logs each load request first.
 */
package de.galvevel.workbench.gui.restclient;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.SheetDAO;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class SheetRestService implements SheetService {
    private static final Logger LOGGER = Logger.getLogger(SheetRestService.class.getName());

    @Inject
    private SheetDAO sheetDAO;

    /**
     * Uses the given connection to load
     *
     * @param sheetId ID
     * @param dbConnection connection to load from
     * @return Sheet
     */
    @Override
    public Sheet loadSheet(Long sheetId, DbConnection dbConnection) throws Exception {
        // dbConnection is dereferenced here for the log, so a null connection fails before any
        // load; a null sheetId is formatted as "null".
        LOGGER.info("Loading sheet by client DAO with ID '%d' on connection '%s'".formatted(sheetId, dbConnection.getName()));

        // The ID reaches the DAO wrapped in a named MappedLongProperty rather than as a bare Long.
        MappedLongProperty mappedLongProperty = new MappedLongProperty("SQTS_DIAGRAM_GROUP_ID");
        mappedLongProperty.setValue(sheetId);

        return sheetDAO.load(dbConnection, mappedLongProperty);
    }
}
