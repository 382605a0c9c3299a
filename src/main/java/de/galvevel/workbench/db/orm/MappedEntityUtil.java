/*
 * Derives the next free long key for a list of entities by finding the largest generated or
 * fallback key value and adding one. The comparator and the final step both use the same fallback
 * rule for entities without a generated id.
 */
package de.galvevel.workbench.db.orm;

import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;

import java.util.List;
import java.util.Optional;

/**
 * Utility class for {@link MappedEntity} operations.
 */
public class MappedEntityUtil {
	
	public static long nextMappedLongPkIdinList(final List<? extends MappedEntity<MappedLongPrimaryKey>> list) {
		final Optional<? extends MappedEntity<MappedLongPrimaryKey>> max = list.stream().max((c1, c2) -> {
				long id1 = getIdOrValueOfNotGeneratedMappedPkProperty(c1);
				long id2 = getIdOrValueOfNotGeneratedMappedPkProperty(c2);
				return Long.compare(id1, id2);
			});
		final long nextIdInList;
		if (max.isPresent()) {
			final MappedEntity<MappedLongPrimaryKey> entityWithMaxId = max.get();
			// Both the generated id and the non-generated key value count. Example: entities with
			// ids 3 and 7 give 8; an empty list gives 1.
			nextIdInList = Long.max(entityWithMaxId.getMappedPK().getId(), entityWithMaxId.getMappedPK().getValueOfNotGeneratedMappedPkProperty() != null ? entityWithMaxId.getMappedPK().getValueOfNotGeneratedMappedPkProperty().longValue() : -1) + 1;
		} else {
			nextIdInList = 1;
		}
		return nextIdInList;
	}

	public static long getIdOrValueOfNotGeneratedMappedPkProperty(final MappedEntity<MappedLongPrimaryKey> entity) {
		// Long.MIN_VALUE is read as no generated id, so the non-generated key value is used, or -1
		// when that is null too.
		return entity.getMappedPK().getId() != Long.MIN_VALUE 
				? entity.getMappedPK().getId() 
				: entity.getMappedPK().getValueOfNotGeneratedMappedPkProperty() != null ? entity.getMappedPK().getValueOfNotGeneratedMappedPkProperty().longValue() : -1;
	}
	
}
