package de.galvevel.workbench.businessarea.dao;

import de.datasqill.entity.businessarea.BusinessArea;
import de.galvevel.workbench.businessarea.entity.BusinessAreaEntity;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * DAO for {@link BusinessArea}
 */
@Component
public class BusinessAreaDAO extends MappedEntityDAO<BusinessAreaEntity> {

    private static final Logger LOGGER = Logger.getLogger(BusinessAreaDAO.class.getName());

    @Override
    protected BusinessAreaEntity newEntity() {
        return new BusinessAreaEntity();
    }

    /**
     * Loads all business areas from the database
     *
     * @param db connection to the configuration database
     * @return list of all business areas
     */
    public List<BusinessArea> readBusinessAreas(DbConnection db) throws Exception {
        LOGGER.config("Reading business areas from database");

        List<BusinessAreaEntity> entities = loadAll(db);

        return entities.stream()
                .map(BusinessAreaEntity::toBusinessArea)
                .collect(Collectors.toList());
    }
}
