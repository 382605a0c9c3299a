/*
 * Creates the editor for connection-type attributes: a filterable combo box of external databases
 * whose selection writes the chosen database id into the attribute's string value. The list starts
 * with a placeholder entry representing "no connection". If loading the list or reading the stored
 * id fails, the error is shown and a plain text field bound to the same value is returned instead.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;

import org.springframework.stereotype.Component;

@Component
public class ConnectionControlFactory {

	private static final Logger LOGGER = Logger.getLogger(ConnectionControlFactory.class.getName());

	@Inject
	private ObjectDialogModel objectDialogModel;

	/**
	 * Exceptions from listOfConnections or from parsing the stored value in selectDatabase end in
	 * the text-field fallback.
	 */
	public Control generateConnectionCombobox(final TransDbConnection transDb, final StringProperty valueProperty, final String displayOnNull) {
		Control ctrl;
		try {
			final FilterComboBox<ExtDatabase> extDatabaseComboBox = new FilterComboBox<>(
					FXCollections.observableArrayList(listOfConnections(objectDialogModel, transDb, displayOnNull)));
			extDatabaseComboBox.setPrefWidth(120);
			selectDatabase(valueProperty, extDatabaseComboBox);

			// Registered after selectDatabase, so the initial selection is not written back to the
			// value. Later picks store the id as text, and the placeholder stores "-1".
			extDatabaseComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				final long newSelectedDatabaseId = newValue.getMappedPK().getId();
				valueProperty.setValue(Long.toString(newSelectedDatabaseId));
			});
			ctrl = extDatabaseComboBox;
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create connection combobox", e);
			// fall back to a plain text field
			final TextField textField = new TextField();
			textField.textProperty().bindBidirectional(valueProperty);
			ctrl = textField;
		}
		return ctrl;
	}

	/**
	 * Selects the placeholder first, then replaces it with the database whose id equals the stored
	 * value. Example: "7" selects the entry with id 7 if present, otherwise the placeholder stays
	 * selected. An empty or null value keeps the placeholder, and a non-numeric value throws
	 * NumberFormatException.
	 */
	private void selectDatabase(final StringProperty valueProperty, final FilterComboBox<ExtDatabase> extDatabaseComboBox) {
		extDatabaseComboBox.getSelectionModel().select(0);
		final String value = valueProperty.get();

		if (value != null && !value.isEmpty()) {
			int databaseId = Integer.parseInt(value);
			extDatabaseComboBox.getItems().stream().filter(db -> db.getMappedPK().getId() == databaseId).findFirst()
					.ifPresent(db -> extDatabaseComboBox.getSelectionModel().select(db));
		}
	}

	private List<ExtDatabase> listOfConnections(final ObjectDialogModel objectDialogModel, final TransDbConnection transDb, final String displayOnNull)
			throws Exception {
		final List<ExtDatabase> extDatabases = new ArrayList<>();
		// Placeholder entry with id -1, labelled with displayOnNull and always placed first.
		final ExtDatabase nullExtDatabase = new ExtDatabase();
		nullExtDatabase.setName(displayOnNull);
		nullExtDatabase.getMappedPK().setId(-1L);

		extDatabases.add(nullExtDatabase);
		extDatabases.addAll(objectDialogModel.getExtDatabases(transDb));
		return extDatabases;
	}

}
