package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import org.springframework.stereotype.Component;

@Component
public class LayoutDAO extends MappedEntityDAO<Layout> {

    /**
     * Load the layout from the specified node id.
     * 
     * @param db          The db connection to load from.
     * @param nodeId      The id of the node to load the layout for.
     * @return            The Layout object.
     * @throws Exception  If there was an error reading the entity from the db.
     */
    public Layout loadByNodeId(DbConnection db, long nodeId) throws Exception {
        // A layout's primary key is the node id set in setNodeIdInit. So this is a lookup by key
        // and yields at most one layout per node.
        return load(db, new MappedLongProperty(defaultEntity.getMappedPK().getIdColumnName(), nodeId));
    }

    @Override
    protected Layout newEntity() {
        // Node id 0 and no action or object. Both are replaced when a row is loaded or
        // setNodeIdInit is called.
        return new Layout(0, null);
    }
}
