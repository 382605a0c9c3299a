/*
 * Turns a deserialized RunQueue into RunAction rows without reading the database. fromPayload
 * checks the queue's shape, then builds one RunAction per entry, with one typed mapped property
 * for each entry in the queue's columnTypes map, filled through applyValue. Shape errors come from
 * illegalPayload and value conversion errors from applyValue, both as DatasqillException. The
 * class has only static members and a private constructor.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.batchinstance.RunQueue;
import de.galvevel.datasqill.entity.batchinstance.RunQueueEntry;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.property.MappedLocalDateTimeProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Convert datasqill queue payload into mapped run actions.
 */
public final class RunActionQueue {

	private RunActionQueue() {
	}

	/**
	 * Create mapped run actions from queue payload.
	 *
	 * @param dbConnection current database connection
	 * @param queue deserialized queue payload
	 * @return mapped run-action rows
	 * @throws DatasqillException if payload is missing or contradictory
	 */
	public static List<RunAction> fromPayload(final DbConnection dbConnection, final RunQueue queue)
			throws DatasqillException {
		if (queue == null) {
			// A null queue and null entries are rejected, but an empty entries list returns early,
			// so columnTypes may be absent when there are no rows.
			throw illegalPayload("queue is required for FULL", null);
		}
		final List<RunQueueEntry> entries = queue.getEntries();
		if (entries == null) {
			throw illegalPayload("queue entries are required for FULL", null);
		}
		if (entries.isEmpty()) {
			return new ArrayList<>();
		}
		final Map<String, String> columnTypes = queue.getColumnTypes();
		if (columnTypes == null || columnTypes.isEmpty()) {
			throw illegalPayload("queue columnTypes is required when queue has rows", null);
		}
		final List<RunAction> actions = new ArrayList<>(entries.size());
		for (final RunQueueEntry entry : entries) {
			if (entry == null || entry.getValues() == null) {
				throw illegalPayload("queue entry values must not be null", null);
			}
			final Map<String, String> row = entry.getValues();
			final RunAction action = new RunAction();
			action.setDbConnection(dbConnection);
			// Every row gets the same columns in columnTypes' iteration order, whatever keys the
			// row holds; a key the row lacks yields null and so a property set to null.
			for (final Map.Entry<String, String> column : columnTypes.entrySet()) {
				final MappedProperty<?, ?, ?> property;
				// Type names are matched case-sensitively: "LONG" gives a long property,
				// "TIMESTAMP" or "DATE" a LocalDateTime property, and any other or null type falls
				// back to a string property.
				if ("LONG".equals(column.getValue())) {
					property = new MappedLongProperty(column.getKey());
				} else if ("TIMESTAMP".equals(column.getValue()) || "DATE".equals(column.getValue())) {
					property = new MappedLocalDateTimeProperty(column.getKey());
				} else {
					property = new MappedStringProperty(column.getKey());
				}
				applyValue(property, row.get(column.getKey()));
				action.getMappedProperties().add(property);
			}
			actions.add(action);
		}
		return actions;
	}

	/**
	 * Apply one raw SQL-type value to a mapped property.
	 *
	 * @param property mapped target property
	 * @param value raw value from queue transfer
	 * @throws DatasqillException when type conversion fails
	 */
	private static void applyValue(final MappedProperty<?, ?, ?> property, final String value) throws DatasqillException {
		if (value == null) {
			property.setValueNull();
			return;
		}
		// Any parse failure is caught below and rethrown as a conversion DatasqillException that
		// keeps the original cause, for example "4.2" in a LONG column, where "42" would become
		// 42L.
		try {
			if (property instanceof MappedLongProperty) {
				((MappedLongProperty) property).setValue(Long.parseLong(value));
			} else if (property instanceof MappedLocalDateTimeProperty) {
				// A value without 'T' is parsed as an ISO date and moved to midnight, so
				// yyyy-MM-dd gives that day at 00:00; any other value must be a full ISO local
				// date-time.
				final LocalDateTime temporal = value.indexOf('T') < 0
						? LocalDate.parse(value).atStartOfDay()
						: LocalDateTime.parse(value);
				((MappedLocalDateTimeProperty) property).setValue(temporal);
			} else if (property instanceof MappedStringProperty) {
				((MappedStringProperty) property).setValue(value);
			}
		} catch (Exception ex) {
			throw new DatasqillException(DatasqillErrorID.ERR_JSON_OBJECT_CONVERSION, "gui", "Run action queue",
					"RunActionQueue.fromPayload", null, ex);
		}
	}

	private static DatasqillException illegalPayload(final String message, final Exception cause) {
		return new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, "gui", "Run action queue",
				"RunActionQueue.fromPayload", message, cause);
	}
}
