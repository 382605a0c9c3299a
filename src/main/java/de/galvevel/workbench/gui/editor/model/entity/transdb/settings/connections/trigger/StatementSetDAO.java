/*
 * DAO for StatementSet rows. loadMethods lists the distinct METHOD values across all sets.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class StatementSetDAO extends MappedEntityDAO<StatementSet> {
    
    @Override
    protected StatementSet newEntity() {
        return new StatementSet();
    }
    
    public List<String> loadMethods(TransDbConnection transDbConnection) throws Exception {
        List<StatementSet> statementSets = loadAll(transDbConnection);
        // distinct keeps the order of first occurrence, so methods A, B, A give [A, B]. The list
        // from toList is unmodifiable.
        return statementSets.stream().map(StatementSet::getMethod).distinct().toList();
    }
    
}
