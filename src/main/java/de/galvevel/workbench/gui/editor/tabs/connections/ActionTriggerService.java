/*
 * Spring component that keeps the sorted, duplicate-free trigger names of one trans DB, so callers
 * can read them again without a new query.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.ModuleTriggerDAO;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Service for action {@link de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTrigger} to load trigger names
 * and hold the loaded ones to prevent unnecessary reloads.
 *
 *
 */
@Component
public class ActionTriggerService
{
	@Inject
	private ModuleTriggerDAO moduleTriggerDAO;

	private List<String> moduleTriggers;

	public void setTransDb(TransDbConnection transDb) throws Exception
	{
		// Names are sorted, then deduplicated, e.g. b, a, b becomes a, b. If the DAO throws, the
		// exception propagates before the assignment and the previous list stays in place.
		this.moduleTriggers = this.moduleTriggerDAO.loadAll(transDb).stream() //
				.map(t -> t.getMappedPK().getTriggerName().getValue()).sorted().distinct().collect(Collectors.toList()); //
	}

	/**
	 * Returns null until setTransDb has succeeded once.
	 */
	public List<String> getAvailableTriggers()
	{
		return this.moduleTriggers;
	}
}
