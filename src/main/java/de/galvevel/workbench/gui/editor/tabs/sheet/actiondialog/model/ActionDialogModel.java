/*
 * Gives the action dialog one Spring component for its database work, passing each load, save,
 * delete and copy request, with the caller's DbConnection unchanged, to one of five injected DAOs.
 * Attribute definitions are the one case with logic. Before each definition load it checks schema
 * metadata for a DISPLAY_ON_NULL column. If the column exists it uses the V2 DAO and turns its
 * rows back into plain AttributeDefinition objects, so callers always receive one type. The result
 * of that check is cached in two fields keyed by the last connection object, so the metadata query
 * runs again only when a different DbConnection instance is passed.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model;

import de.datasqill.dsproxy.DsProxyConnection;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinitionDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinitionDAOV2;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinitionV2;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.ModuleDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTrigger;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTriggerDAO;

import jakarta.inject.Inject;

import java.util.List;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class ActionDialogModel {
    private static final Logger LOGGER = Logger.getLogger(ActionDialogModel.class.getName());
    /**
     * The table and column named here must stay equal to those mapped in AttributeDefinition and
     * AttributeDefinitionV2. Otherwise the column check could pick the V2 DAO for a table that
     * lacks the column, or never pick it.
     */
    private static final String ATTR_DEFINITION_TABLE = "VV_SQTS_ACTION_ATTR_DEFINITION";
    private static final String DISPLAY_ON_NULL_COLUMN = "DISPLAY_ON_NULL";
    @Inject
    ModuleDAO moduleDAO;
    @Inject
    AttributeDefinitionDAO attributeDefinitionDAO;
    @Inject
    AttributeDefinitionDAOV2 attributeDefinitionDAOV2;
    @Inject
    AttributeDAO attributeDAO;
    @Inject
    ActionTriggerDAO actionTriggerDAO;
    /**
     * Cached answer of the column check; null means no check has run yet.
     */
    private Boolean displayOnNullColumn;
    /**
     * Connection the cached answer belongs to, compared by reference, not by content.
     */
    private DbConnection displayOnNullColumnDb;

    public ActionDialogModel() {
        LOGGER.info("Constructor called");
    }

    /**
     * The fully qualified entity type is needed because a plain Module here would resolve to
     * java.lang.Module.
     */
    public List<de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Module> getActionModules(
            DbConnection db) throws Exception {
        return moduleDAO.loadAll(db);
    }

    public List<Attribute> loadActionAttributes(DbConnection db, Action action) throws Exception {
        // Filters on the action's mapped primary key id, so the action must already carry its key.
        return attributeDAO.loadAttributesByActionId(db, action.getMappedPK().getId());
    }

    /**
     * The attribute's key type (ATTR_TYPE) is used as the definition's name filter, together with
     * the action's type.
     */
    public List<AttributeDefinition> loadAttributeDefinition(DbConnection db, Attribute attribute, Action action)
            throws Exception {
        if(hasDisplayOnNullColumn(db)) {
            List<AttributeDefinitionV2> attributeDefinitionV2s = attributeDefinitionDAOV2
                    .loadAttributeDefinition(db, attribute.getMappedPK().getType(), action.getType());
            // Stream.toList returns an unmodifiable list, so on this branch callers cannot add to
            // or remove from the result.
            return attributeDefinitionV2s.stream().map(AttributeDefinitionV2::toAttributeDefinition).toList();
        } else {
            return attributeDefinitionDAO.loadAttributeDefinition(db, attribute.getMappedPK().getType(),
                    action.getType());
        }
    }

    public List<AttributeDefinition> loadAttributeDefinitionByActionType(DbConnection db, String actionType)
            throws Exception {
        if(hasDisplayOnNullColumn(db)) {
            List<AttributeDefinitionV2> attributeDefinitionV2s = attributeDefinitionDAOV2
                    .loadAttributeDefinitionByActionType(db, actionType);
            return attributeDefinitionV2s.stream().map(AttributeDefinitionV2::toAttributeDefinition).toList();
        } else {
            return attributeDefinitionDAO.loadAttributeDefinitionByActionType(db, actionType);
        }
    }

    /**
     * Example: the first call with connection A queries the metadata and stores, say, true
     * together with A; the next call with A returns true without a query; a call with connection B
     * runs the query again and replaces both cached fields.
     */
    private boolean hasDisplayOnNullColumn(DbConnection db) throws Exception {
        if(displayOnNullColumn == null || displayOnNullColumnDb != db) {
            DsProxyConnection conn = db.getConnection();
            displayOnNullColumn = conn.getMetaData().columnExists(conn.getCurrentSchema(), ATTR_DEFINITION_TABLE,
                    DISPLAY_ON_NULL_COLUMN);
            displayOnNullColumnDb = db;
        }
        return displayOnNullColumn;
    }

    public void saveAttribute(DbConnection db, Attribute attribute) throws Exception {
        attributeDAO.save(db, attribute);
    }

    public void deleteAttribute(DbConnection db, Attribute attribute) throws Exception {
        attributeDAO.delete(db, attribute);
    }

    /**
     * Runs in list order and inserts one new row per attribute under toActionId and toSheetId on
     * targetConnection only; an empty list writes nothing.
     */
    public void copyAttributes(List<Attribute> attributes, DbConnection targetConnection,
            long toActionId, long toSheetId) throws Exception {
        for (Attribute attribute : attributes) {
            attributeDAO.copyAttribute(attribute, targetConnection, toActionId, toSheetId);
        }
    }

    public void deleteAttributesByActionId(DbConnection db, long actionId) throws Exception {
        attributeDAO.deleteAttributesByActionId(db, actionId);
    }

    public List<ActionTrigger> loadActionTriggersByActionId(DbConnection db, long actionId) throws Exception {
        return actionTriggerDAO.loadActionTriggersByActionId(db, actionId);
    }

    public void saveActionTrigger(DbConnection db, ActionTrigger actionTrigger) throws Exception {
        actionTriggerDAO.save(db, actionTrigger);
    }

    public void deleteActionTriggersByActionId(DbConnection db, long actionId) throws Exception {
        actionTriggerDAO.deleteActionTriggersByActionId(db, actionId);
    }
}
