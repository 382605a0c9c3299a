/*
 * DAO for ModuleTrigger rows that, besides the inherited operations, loads the trigger names
 * registered for one module.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.jdbc.SQLBuilder;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ModuleTriggerDAO extends MappedEntityDAO<ModuleTrigger> {
    
    @Override
    protected ModuleTrigger newEntity() {
        return new ModuleTrigger();
    }
    
    public List<ModuleTrigger> getAvailableTriggers(DbConnection dbConnection, String module) throws Exception {
        // The module is inlined as a quoted literal with each single quote doubled, so O'X becomes
        // 'O''X'. A null module fails at replace.
        String sql = new SQLBuilder("")
                .select("TRIGGER_NAME")
                .where("MODULE")
                .concat("=")
                .concat("'" + module.replace("'", "''") + "'")
                .get();
        return load(dbConnection, sql);
    }
    
}
