/*
 * Describes one action as a sheet and sends it as a VALIDATE request over the action's own
 * database connection, returning the server's response unchanged. The sheet holds an action node
 * carrying the module, the SQL text and every attribute, plus one object node per parent and
 * child, each linked to the action by an edge. The private helper turns each neighbouring object
 * into a node. No state is kept between calls.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.model;

import de.galvevel.datasqill.entity.sheet.Sheet;
import de.galvevel.datasqill.entity.sheet.SheetEdge;
import de.galvevel.datasqill.entity.sheet.SheetNode;
import de.galvevel.datasqill.entity.validate.ValidateRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.SheetTreeNav;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;

import java.util.Map;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Model for the live validation dialog of an action object.
 * 
 * Requests the Validation from the server via the database connection of the action.
 *
 */
@Component
public class ActionValidationModel {

  private static final Logger LOGGER = Logger.getLogger(ActionValidationModel.class.getName());

  public ActionValidationModel() {
    LOGGER.config("Constructor called");
  }

  /**
   * Send validation request to the server.
   * 
   * @param action
   * @param actionSQL
   * @param moduleType
   * @param attributeMap
   * @throws Exception
   */
  public ServerResponse validateAction(Action action, String actionSQL, String moduleType, Map<AttributeDefinition, Attribute> attributeMap)
      throws Exception {

    // build a SheetDocument to submit data for validation
    // construct origin action node
    String actionName = action.getName();
    // The action's mapped id becomes the node id and one end of every edge built below, so parent
    // edges point into the action and child edges point out of it.
    long sqtsActionId = action.getMappedPK().getId();
    SheetNode actionNode = SheetNode.createActionNode(sqtsActionId, actionName).addAttribute("module", moduleType).addAttribute("action", actionSQL);
    // add all action attributes
    attributeMap.keySet().stream().forEach((attrDef) -> {
      String attributeName = attrDef.getName();
      Attribute attr = attributeMap.get(attrDef);
      // A null value falls back to the definition's default, so an attribute with value null and
      // default "10" is sent as "10".
      String attributeValue = attr.getValue() == null ? attrDef.getDefaultValue() : attr.getValue();
      actionNode.addAttribute(attributeName, attributeValue);
    });

    Sheet sheetPayload = Sheet.createSheet(null, null).addNode(actionNode);

    // parent/children dependencies
    SheetTreeNav.getParentsOf(action).forEach((obj) -> {
      // Each parent adds one node and one edge from the parent's id to the action's id.
      sheetPayload.addNode(createObjectNodeFromObject(obj));
      //add edge to parent
      sheetPayload.addEdge(SheetEdge.createEdge(obj.getMappedPK().getId(), sqtsActionId));
    });
    SheetTreeNav.getChildrenOf(action).forEach((obj) -> {
      // Each child adds one node and one edge from the action's id to the child's id.
      sheetPayload.addNode(createObjectNodeFromObject(obj));
      //add edge to child
      sheetPayload.addEdge(SheetEdge.createEdge(sqtsActionId, obj.getMappedPK().getId()));
    });

    // Any exception from the server call propagates to the caller.
    return action.getDbConnection().callServer(new ServerRequest(ServerCommand.VALIDATE, new ValidateRequestPayload(sheetPayload)));

  }

  private SheetNode createObjectNodeFromObject(DsObject obj) {
    // Owner and partition name travel as "field2" and "field3", and the numeric type and database
    // ids are turned into strings to serve as attribute values.
    return SheetNode.createObjectNode(obj.getMappedPK().getId(), obj.getTabName()).addAttribute("field2", obj.getTabOwner())
        .addAttribute("field3", obj.getParititionName()).addAttribute("objectTypeId", Long.toString(obj.getObjectTypeId()))
        .addAttribute("connectionId", Long.toString(obj.getDataBaseId()));
  }

}
