/*
 * Loads business areas from the configuration database through BusinessAreaDAO. When loading
 * throws, or succeeds with no rows, the result is a single default area. When transDbModel has no
 * connections at all, an empty list is returned without that default.
 */
package de.galvevel.workbench.businessarea;

import de.datasqill.entity.businessarea.BusinessArea;
import de.galvevel.workbench.businessarea.dao.BusinessAreaDAO;
import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Business logic for loading business areas
 */
@Component
public class BusinessAreaService {

    private static final Logger LOGGER = Logger.getLogger(BusinessAreaService.class.getName());

    @Inject
    private TransDbModel transDbModel;

    @Inject
    private BusinessAreaDAO areaDAO;

    @Inject
    private Connections connections;

    public List<BusinessArea> loadBusinessAreas() {
        List<BusinessArea> businessAreas = new ArrayList<>();
        try {
            if (transDbModel.getTransDbConnections().isEmpty()) {
                LOGGER.warning("No database connections available");
                // This early return bypasses the fallback below, so callers get an empty list
                // here.
                return businessAreas;
            }

            // The connection is taken from Connections, not from the transDbModel list checked
            // above.
            DbConnection dbConnection = connections.getConfigDB();
            businessAreas = areaDAO.readBusinessAreas(dbConnection);
            LOGGER.info("Loaded " + businessAreas.size() + " business areas from database");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error loading business areas", e);
        }

        // Also reached after an exception, because businessAreas then still holds the empty list
        // created above.
        if (businessAreas.isEmpty()) {
            // The single default area is built from id 1 and the string DWH.
            businessAreas.add(new BusinessArea(1L, "DWH", "DWH", null, "DWH"));
        }
        return businessAreas;
    }
}
