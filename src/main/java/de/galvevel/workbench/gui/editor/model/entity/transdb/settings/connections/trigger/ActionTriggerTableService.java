/*
 * Backs the trigger editor of a sheet action. loadData lists the triggers available for an action
 * and module with their default statement sets, then overlays the sets stored for that action.
 * updateTrigger turns a user's choice into a saved or deleted ActionTrigger row through
 * saveTrigger and removeTrigger. The choices come from fetchAvailableStatementSetItems, which
 * builds them once from all StatementSet rows. Both lists are kept in fields, so every caller of
 * this instance shares them.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTrigger;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTriggerDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTriggerPK;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ActionTriggerTableService {
    
    private static final Logger LOGGER = Logger.getLogger(ActionTriggerTableService.class.getName());
    
    protected ExtDatabase extDatabase;
    
    @Inject
    private StatementSetDAO statementSetDAO;
    
    
    @Inject
    private ActionTriggerDAO actionTriggerDAO;
    
    /**
     * Built on the first fetchAvailableStatementSetItems call and never rebuilt, so later calls
     * get this list whatever connection they pass.
     */
    private List<StatementSetItem> availableTriggerStatements;
    
    private List<DatasqillTrigger> datasqillTriggers;
    
    
    /**
     * The checks run in order. A choice equal to the trigger's default deletes the action's own
     * row, so the default applies. StatementSet.INACTIVE issues a delete through saveTrigger with
     * a null name. Any other name is saved. With default "A", choosing "A" removes the row and
     * choosing "B" saves "B".
     */
    public void updateTrigger(DatasqillTrigger datasqillTrigger, StatementSetItem newValue, Action action) throws Exception {
        if (datasqillTrigger.getDefaultStatement().equals(newValue.getStatementSetName().getValue())) {
            removeTrigger(datasqillTrigger, action);
        } else if (StatementSet.INACTIVE.equals(newValue.getStatementSetName().getValue())) {
            saveTrigger(datasqillTrigger, null, action);
        } else {
            saveTrigger(datasqillTrigger, newValue.getStatementSetName().getValue(), action);
        }
    }
    
    /**
     * Returns a stateful filter that passes only the first element for each key, so keys a, b, a
     * give true, true, false. Make a new one for each stream, because it remembers every key it
     * has seen. A null key makes ConcurrentHashMap.putIfAbsent throw NullPointerException.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    public List<StatementSetItem> fetchAvailableStatementSetItems(DbConnection dbConnection) throws Exception {
        if (availableTriggerStatements == null) {
            List<StatementSet> allStatementSets = this.statementSetDAO.loadAll(dbConnection);
            this.availableTriggerStatements = allStatementSets.stream()
                    .map(statementSet -> new StatementSetItem(statementSet.getMappedPK().getStatementSetName().getValue(), statementSet.getDescription(), statementSet.getStatement()))
                    .collect(Collectors.toList());
            // Appended after the mapped sets, so the empty choice comes last in the list.
            availableTriggerStatements.add(StatementSetItem.EMPTY_STATEMENT);
        }
        return availableTriggerStatements;
    }
    
    public void setExtDatabase(ExtDatabase extDatabase) {
        this.extDatabase = extDatabase;
    }

    /**
     * The row is keyed by action id and trigger name and carries the sheet id. A null name deletes
     * that row instead of saving it.
     */
    public void saveTrigger(DatasqillTrigger datasqillTrigger, String statementSetName, Action action) throws Exception {
        LOGGER.fine("saveTrigger: saving " + statementSetName + " for trigger: " + datasqillTrigger);
        ActionTrigger actionTrigger = new ActionTrigger(action.getMappedPK().getId(),
                datasqillTrigger.getTriggerName().getValue(), statementSetName, action.getSheetId());
        if (statementSetName == null) {
            LOGGER.fine("remove trigger because statementSetName is null" + actionTrigger);
            this.actionTriggerDAO.delete(action.getDbConnection(), actionTrigger);
        } else {
            LOGGER.fine("saveTrigger: generated new ActionTrigger object: " + actionTrigger);
            this.actionTriggerDAO.save(action.getDbConnection(), actionTrigger);
        }
    }

    /**
     * Deletes only a row that the key lookup finds, so it does nothing when the action has no row
     * of its own.
     */
    public void removeTrigger(DatasqillTrigger datasqillTrigger, Action action) throws Exception {
        ActionTrigger
                currentTrigger =
                this.actionTriggerDAO.load(action.getDbConnection(),
                        new ActionTriggerPK(action.getMappedPK().getId(), datasqillTrigger.getTriggerName().getValue()));
        if (currentTrigger != null) {
            this.actionTriggerDAO.delete(action.getDbConnection(), currentTrigger);
        }
    }
    
    /**
     * Stored ActionTrigger rows replace the current statement set of the trigger with the same
     * name and keep its default. Trigger X with default "A" and a stored row X to "B" ends with
     * "B" and default "A". A stored row that names no available trigger changes nothing.
     */
    public List<DatasqillTrigger> loadData(Action action, String module) throws Exception {
        // Both resources close when this block ends, so every row must be read inside it.
        try (ResultSet resultSet = this.actionTriggerDAO.loadAvailableTriggers(action.getDbConnection(), action.getMappedPK().getId(), module);
             Statement statement = resultSet.getStatement()) {
        
        datasqillTriggers = new ArrayList<>();
        
        while (resultSet.next()) {
            String triggerName = resultSet.getString("TRIGGER_NAME");
            String statementSetName = resultSet.getString("STATEMENT_SET_NAME");
            // The two-argument constructor also makes the loaded statement set the trigger's
            // default.
            DatasqillTrigger datasqillTrigger = new DatasqillTrigger(triggerName, statementSetName);
            datasqillTriggers.add(datasqillTrigger);
        }
        }
        LOGGER.fine("loaded default triggers: " + datasqillTriggers);
        
        List<ActionTrigger> actionTriggers = this.actionTriggerDAO.loadActionTriggersByActionId(action.getDbConnection(), action.getMappedPK().getId());
        LOGGER.fine("loaded action trigger list: " + actionTriggers);
        
        actionTriggers.forEach(actionTrigger ->
                datasqillTriggers.stream().filter(datasqillTrigger -> datasqillTrigger.getTriggerName().getValue().equals(actionTrigger.getMappedPK().getTriggerName()))
                        .forEach(datasqillTrigger -> datasqillTrigger.setStatementSetName(actionTrigger.getStatementSetName()))
        );
        
        return datasqillTriggers;
    }
    
}
