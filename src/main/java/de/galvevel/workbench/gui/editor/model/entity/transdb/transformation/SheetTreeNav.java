package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSource;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTarget;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <h2>Sheet Tree Navigation</h2>
 * <p>
 * Offers static methods for navigation from an action to its parent or child objects and to its descendant actions.
 * <strong>Please note:</strong> This class requires the actions and objects of a sheet and its action sources and targets, but
 * NOT the layouts!
 *
 */
public class SheetTreeNav
{
   /**
    * Extracts the IDs of direct child objects of a given action.
    * @param action The parent action.
    * @return All object IDs that are downstream targets of this action.
    */
   private static List<Long> getChildIdsOf(Action action)
   {
      // Requires the sheet's target list to be non-null. An action with no targets gives an empty
      // list.
      return action.getSheet().getActionTargets().stream()
              .filter(actTarget -> actTarget.getActionId() == action.getMappedPK().getId())
              .map(actTarget -> actTarget.getObjectId())
              .collect(Collectors.toList());
   }
   
   /**
    * Finds all direct child objects of a given action.
    * @param action The parent action.
    * @return The direct child objects of this action.
    */
   public static List<DsObject> getChildrenOf(Action action)
   {
      List<Long> actTargetIdList = getChildIdsOf(action);

      // The result keeps the sheet's object order, and an id listed twice still yields the object
      // once.
      return action.getSheet().getObjects().stream()
              .filter(obj -> actTargetIdList.contains(obj.getMappedPK().getId()))
              .collect(Collectors.toList());
   }
   
   /**
    * Extracts the IDs of direct parent objects of a given action.
    * @param action The child action.
    * @return All object IDs that are upstream sources of this action.
    */
   private static List<Long> getParentIdsOf(Action action)
   {
      // Requires the sheet's source list to be non-null. An action with no sources gives an empty
      // list.
      return action.getSheet().getActionSources().stream()
              .filter(actSource -> actSource.getActionId() == action.getMappedPK().getId())
              .map(actSource -> actSource.getObjectId())
              .collect(Collectors.toList());
   }
   
   /**
    * Finds all direct parent objects of a given action.
    * @param action The child action.
    * @return The direct parent objects of this action.
    */
   public static List<DsObject> getParentsOf(Action action)
   {
      List<Long> actSourceList = getParentIdsOf(action);

      // The result keeps the sheet's object order, and an id listed twice still yields the object
      // once.
      return action.getSheet().getObjects().stream()
              .filter(obj -> actSourceList.contains(obj.getMappedPK().getId()))
              .collect(Collectors.toList());
   }

	/**
	 * Returns all actions which are descendants of the given action including itself.
	 * @param action The action to start from.
	 * @return the descendant actions.
	 */
	public static List<Action> getActionDescendantsOf(Action action)
	{
		// The result is depth-first and begins with the given action.
		List<Action> descendants = accumulateActionDescendantsOf(action, new LinkedList<>());
		return descendants;
	}

   /**
    * Recursively traverse the descendant actions of the input action.
    * @param action the action to start for lookup
    * @param descendants the currently known descendant actions
    * @return a list of descendant actions for the input action including itself as first element
    */
	private static List<Action> accumulateActionDescendantsOf(Action action, List<Action> descendants)
	{
		// Visiting each action once stops the recursion from looping on cyclic flows. The
		// recursion depth still grows with the length of the chain.
		if(!descendants.contains(action))
		{
			descendants.add(action);

         List<Long> childObjectIds = getChildIdsOf(action);
         // The next actions are those that read an object this action writes. Example: A targets
         // object 7 and B has 7 as a source, so B becomes a descendant of A.
         List<Long> nextActionIds = action.getSheet().getActionSources().stream()
              .filter(actSource -> childObjectIds.contains(actSource.getObjectId()))
              .map(actSource -> actSource.getActionId())
              .collect(Collectors.toList());

         action.getSheet().getActions().stream()
              .filter(act -> nextActionIds.contains(((MappedLongPrimaryKey) act.getMappedPK()).getId()))
              .forEach(nextAction -> accumulateActionDescendantsOf(nextAction, descendants));
		}
		// an action already contained in descendants is not visited again
		return descendants;
	}
}
