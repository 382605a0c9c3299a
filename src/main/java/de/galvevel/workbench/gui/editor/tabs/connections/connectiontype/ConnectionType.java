/*
 * Mutable holder for one connection type: an id, a type and class string, three metadata statement
 * ids and a set of triggers. equals and hashCode use only id, type and clazz, so instances that
 * differ only in statement ids or triggers count as the same key.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype;

import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTrigger;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A connection (database) type with its metadata statements and triggers. Equality is given by id, type and
 * class, not by the triggers (it is used as map key).
 */
public class ConnectionType
{
	private Long id;
	private String type;
	private String clazz;
	private Long tableMetadataStatementId;
	private Long columnMetadataStatementId;
	private Long dependencyMetadataStatementId;
	/**
	 * Starts as an empty HashSet; the setter stores the given set reference itself, so a null
	 * argument makes the getter return null.
	 */
	private Set<ConnectionTypeTrigger> connectionTypeTriggers = new HashSet<>();

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getClazz()
	{
		return clazz;
	}

	public void setClazz(String clazz)
	{
		this.clazz = clazz;
	}

	public Long getTableMetadataStatementId()
	{
		return tableMetadataStatementId;
	}

	public void setTableMetadataStatementId(Long tableMetadataStatementId)
	{
		this.tableMetadataStatementId = tableMetadataStatementId;
	}

	public Long getColumnMetadataStatementId()
	{
		return columnMetadataStatementId;
	}

	public void setColumnMetadataStatementId(Long columnMetadataStatementId)
	{
		this.columnMetadataStatementId = columnMetadataStatementId;
	}

	public Long getDependencyMetadataStatementId()
	{
		return dependencyMetadataStatementId;
	}

	public void setDependencyMetadataStatementId(Long dependencyMetadataStatementId)
	{
		this.dependencyMetadataStatementId = dependencyMetadataStatementId;
	}

	public Set<ConnectionTypeTrigger> getConnectionTypeTriggers()
	{
		return connectionTypeTriggers;
	}

	public void setConnectionTypeTriggers(Set<ConnectionTypeTrigger> connectionTypeTriggers)
	{
		this.connectionTypeTriggers = connectionTypeTriggers;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ConnectionType other))
		{
			return false;
		}
		// Objects.equals treats two nulls as equal, so two fresh instances with nothing set
		// compare equal.
		return Objects.equals(id, other.id) && Objects.equals(type, other.type) && Objects.equals(clazz, other.clazz);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields equals compares; changing any of them while the object is a
		// key in a HashMap or HashSet leaves it in the wrong bucket.
		return Objects.hash(id, type, clazz);
	}
}
