/*
 * Copies one sheet's content into another sheet, whose database connection may differ from the
 * source's. It copies actions with their attributes and layouts, data objects with their layouts,
 * the object-to-action and action-to-object links, the action triggers and the documentation text.
 * copy runs these steps in a fixed order, because the link and trigger steps look up new ids in
 * the old-to-new id maps that the action and object steps fill. New actions and objects are
 * appended to the target sheet's own lists, which serve as the GUI model. Any exception from a
 * step stops the rest of the copy.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTrigger;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.VWorkflowBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheetCopyManager {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SheetCopyManager() {
    }

    /**
     * Actions and objects must be copied before the links and triggers, since those steps only
     * find new ids once the maps are filled. Action nodes are built at the start of
     * copyActionSources, and object nodes at the start of copyActionTargets.
     */
    public static void copy(Sheet sheetSource, Sheet sheetTarget, VWorkflowBuilder vWorkflowBuilder,
            TransDbModel transDbModel) throws Exception {
        
        // The bean is only used in copyActions, to load each source action's attributes and to
        // write them for the copy.
        ActionDialogModel actionDialogModel = BeanProvider.getBean(ActionDialogModel.class);
        // Keys are source primary-key ids and values are the ids of their copies. For example, if
        // source action 17 was copied as 42, then a source link from action 17 is recreated on
        // action 42.
        Map<Long, Long> old2NewActionId = new HashMap<>();
        Map<Long, Long> old2NewObjectId = new HashMap<>();

        // copy actions with attributes
        List<Action> newActions = copyActions(sheetSource, sheetTarget, transDbModel, actionDialogModel, 
                old2NewActionId);

        // copy objects
        List<DsObject> newDsObjects = copyObjects(sheetSource, sheetTarget, transDbModel, old2NewObjectId);

        // copy links from objects to actions
        copyActionSources(sheetSource, sheetTarget, vWorkflowBuilder, old2NewActionId, old2NewObjectId, newActions,
                newDsObjects, transDbModel);

        // copy links from actions to objects
        copyActionTargets(sheetSource, sheetTarget, vWorkflowBuilder, old2NewActionId, old2NewObjectId, newActions,
                newDsObjects, transDbModel);
        
        // copy action triggers
        copyActionTrigger(sheetSource, sheetTarget, old2NewActionId, transDbModel);

        // copy documentation
        sheetTarget.setDocumentation(sheetSource.getDocumentation());
    }

    /**
     * Builds the workflow nodes for the target's objects first. Then it recreates each source
     * action-to-object link on the copied pair, looking up the new Action and DsObject by id in
     * the lists returned by the copy steps.
     */
    private static void copyActionTargets(Sheet sheetSource, Sheet sheetTarget, VWorkflowBuilder vWorkflowBuilder,
            Map<Long, Long> old2NewActionId, Map<Long, Long> old2NewObjectId, List<Action> newActions,
            List<DsObject> newDsObjects, TransDbModel transDbModel) throws Exception {
        
        // create vWorkflow nodes for objects
        vWorkflowBuilder.buildVWorkflow2Objects(sheetTarget);

        List<ActionTarget> oldActionTargets = sheetSource.getActionTargets();
        for (ActionTarget oldActionTarget : oldActionTargets) {
            long oldActionId = oldActionTarget.getActionId();
            long oldObjectId = oldActionTarget.getObjectId();
            // A link is only recreated when both of its ends have an entry in the id maps; other
            // links are skipped.
            if (old2NewActionId.keySet().contains(oldActionId) && old2NewObjectId.keySet().contains(oldObjectId)) {
                Long newActionId = old2NewActionId.get(oldActionId);
                Long newObjectId = old2NewObjectId.get(oldObjectId);
                // get() throws if no entry in the list has the mapped id, so the list must be the
                // one the copy step appended to.
                Action newAction = newActions.stream()
                        .filter(a -> a.getMappedPK().getId() == newActionId).findFirst().get();
                DsObject newDsObject = newDsObjects.stream()
                        .filter(o -> o.getMappedPK().getId() == newObjectId).findFirst().get();
                transDbModel.createLineFromActionToObject(newAction, newDsObject);
            }
        }
    }

    /**
     * Mirrors copyActionTargets for links that run from an object to an action, and builds the
     * action nodes before creating any line.
     */
    private static void copyActionSources(Sheet sheetSource, Sheet sheetTarget, VWorkflowBuilder vWorkflowBuilder,
            Map<Long, Long> old2NewActionId, Map<Long, Long> old2NewObjectId, List<Action> newActions,
            List<DsObject> newDsObjects, TransDbModel transDbModel) throws Exception {
        
        // create vWorkflow nodes for actions
        vWorkflowBuilder.buildVWorkflow1Actions(sheetTarget);

        List<ActionSource> oldActionSources = sheetSource.getActionSources();
        for (ActionSource oldActionSource : oldActionSources) {
            long oldActionId = oldActionSource.getActionId();
            long oldObjectId = oldActionSource.getObjectId();
            // A link is skipped unless both its action and its object were copied.
            if (old2NewActionId.keySet().contains(oldActionId) && old2NewObjectId.keySet().contains(oldObjectId)) {
                Long newActionId = old2NewActionId.get(oldActionId);
                Long newObjectId = old2NewObjectId.get(oldObjectId);
                Action newAction = newActions.stream()
                        .filter(a -> a.getMappedPK().getId() == newActionId).findFirst().get();
                DsObject newDsObject = newDsObjects.stream()
                        .filter(o -> o.getMappedPK().getId() == newObjectId).findFirst().get();
                transDbModel.createLineFromObjectToAction(newDsObject, newAction, "");
            }
        }
    }

    /**
     * Creates one object on the target connection for each source object. It copies its fields and
     * layout, points both at the target sheet, and saves the object and then its layout.
     */
    private static List<DsObject> copyObjects(Sheet sheetSource, Sheet sheetTarget, TransDbModel transDbModel, 
            Map<Long, Long> old2NewObjectId) throws Exception {
        
        // This is the target sheet's live list, so objects it already holds are part of the
        // returned list and are searched when links are resolved.
        List<DsObject> newDsObjects = sheetTarget.getObjects();
        DbConnection targetConnection = sheetTarget.getDbConnection();
        
        List<DsObject> oldDsObjects = sheetSource.getObjects();
        for (DsObject oldDsObject : oldDsObjects) {
            DsObject newDsObject = transDbModel.createNewObject(targetConnection, sheetTarget);
            newDsObject.copyFields(oldDsObject);
            long newSheetId = sheetTarget.getMappedPK().getId();
            // The sheet id and the sheet reference are set after copyFields, so the copy belongs
            // to the target sheet.
            newDsObject.setSheetId(newSheetId);
            newDsObject.setSheet(sheetTarget);
            newDsObject.getLayout().copyFrom(oldDsObject.getLayout());
            newDsObject.getLayout().setSheetId(newSheetId);
            transDbModel.saveObject(targetConnection, newDsObject);
            Layout newLayout = newDsObject.getLayout();
            transDbModel.saveLayout(targetConnection, newLayout);
            
            // The mapping is recorded only after both saves, using the copy's primary-key id.
            old2NewObjectId.put(oldDsObject.getMappedPK().getId(), newDsObject.getMappedPK().getId());
            newDsObjects.add(newDsObject);   // add to gui model
        }
        return newDsObjects;
    }

    /**
     * Does the same as copyObjects for actions. In addition, it reads each source action's
     * attributes over the source connection and writes them under the new action id and target
     * sheet id over the target connection.
     */
    private static List<Action> copyActions(Sheet sheetSource, Sheet sheetTarget, TransDbModel transDbModel,
            ActionDialogModel actionDialogModel, Map<Long, Long> old2NewActionId) throws Exception {
        
        List<Action> newActions = sheetTarget.getActions();
        TransDbConnection sourceConnection = sheetSource.getDbConnection();
        DbConnection targetConnection = sheetTarget.getDbConnection();

        List<Action> oldActions = sheetSource.getActions();
        for (Action oldAction : oldActions) {
            Action newAction = transDbModel.createNewAction(targetConnection, sheetTarget);
            newAction.copyFields(oldAction);
            long newSheetId = sheetTarget.getMappedPK().getId();
            newAction.setSheetId(newSheetId);
            newAction.setSheet(sheetTarget);
            newAction.getLayout().copyFrom(oldAction.getLayout());
            newAction.getLayout().setSheetId(newSheetId);
            transDbModel.saveAction(targetConnection, newAction);
            Layout newLayout = newAction.getLayout();
            transDbModel.saveLayout(targetConnection, newLayout);
            
            long oldId = oldAction.getMappedPK().getId();
            long newId = newAction.getMappedPK().getId();
            // Attributes are loaded with the old action and the source connection, because they
            // still live in the source database.
            List<Attribute> attributes = actionDialogModel.loadActionAttributes(sourceConnection, oldAction);
            actionDialogModel.copyAttributes(attributes, targetConnection, newId, newSheetId);
            old2NewActionId.put(oldId, newId);
            newActions.add(newAction);  // add to gui model
        }
        return newActions;
    }

    /**
     * For each source action found in the id map, loads its triggers from the source connection.
     * It then saves a new trigger with the same trigger name and statement set name, the new
     * action id and the target sheet id, over the target connection.
     */
    private static void copyActionTrigger(Sheet sheetSource, Sheet sheetTarget, Map<Long, Long> old2NewActionId,
            TransDbModel transDbModel) throws Exception {
        
        List<Action> sourceActions = sheetSource.getActions();
        
        for (Action sourceAction : sourceActions) {
            long sourceActionId = sourceAction.getId();
            
            if (old2NewActionId.containsKey(sourceActionId)) {
                Long newActionId = old2NewActionId.get(sourceActionId);
                List<ActionTrigger> actionTriggers = transDbModel.loadActionTriggers(sheetSource.getDbConnection(), 
                        sourceActionId);
                
                for (ActionTrigger actionTrigger : actionTriggers) {
                    ActionTrigger newActionTrigger = new ActionTrigger(newActionId, 
                            actionTrigger.getMappedPK().getTriggerName(), actionTrigger.getStatementSetName(), 
                            sheetTarget.getId());
                    transDbModel.saveActionTriggers(sheetTarget.getDbConnection(), newActionTrigger);
                }
            }
        }
    }
}
