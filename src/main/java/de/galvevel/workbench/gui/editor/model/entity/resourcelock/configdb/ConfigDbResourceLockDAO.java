package de.galvevel.workbench.gui.editor.model.entity.resourcelock.configdb;

import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.resourcelock.ResourceLock;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfigDbResourceLockDAO extends MappedEntityDAO<ResourceLock> {

	@Inject
	Connections conns;
	
	@Override
	protected ResourceLock newEntity() {
		return new ResourceLock();
	}
	
	/**
	 * Locks the {@link ConfigDbResource} with the given name.
	 * @param resource Resource to be locked.
	 * @throws Exception on database error.
	 */
	public void lockResource (final ConfigDbResource resource) throws Exception {
		final String resourceName = resource.getName();
		// Binds the resource name as the only key value, with no property name. The lock is always
		// taken through the config DB connection from conns, whatever connection the caller uses
		// elsewhere.
		loadWithLock(conns.getConfigDB(), new MappedStringProperty(null, resourceName));
	}
}
