/*
 * Drives the notification dialog: init ties the dialog's editable state to the caller's edit mode,
 * builds a filterable event combo box, and binds the mailing-list text field both ways to the
 * caller's mailing-list property. The combo box lists the configured notification event codes in
 * sorted order and shows each code by its configured name. It greys out and disables the codes the
 * batch already has a notification for. Every non-null selection is written into the caller's
 * event property. On open, the current event is kept only if it is configured and not already
 * used; otherwise the first free code is selected.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.notificationdialog;

import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchConfig;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the notification dialog view
 * 
 */
@Component
@Scope("prototype")
public class NotificationCTL extends BaseCTL
{
	/** Log object **/
	private static final Logger LOGGER = Logger.getLogger(NotificationCTL.class.getName());

	/* Here are all the GUI fields */

	@FXML
	TextField mailingListField;
	@FXML
	GridPane grid;

	/**
	 * Created in initEventBox rather than injected from FXML, and added to the grid at column 1,
	 * row 0.
	 */
	private FilterComboBox<String> eventBox;

	/**
	 * The caller's event property; the combo box listener writes every non-null selection into it.
	 */
	private StringProperty event;

	/**
	 * Init and bind notification dialog fields
	 * 
	 * @param editMode
	 * @param batch
	 * @param event
	 * @param mailingList
	 */
	public void init(final BooleanBinding editMode, final Batch batch, final StringProperty event, final StringProperty mailingList)
	{
		this.event = event;
		// Binds the auth property to a constant true value, which leaves editMode as the only
		// changing input.
		authProperty().bind(new SimpleBooleanProperty(true));

		editableProperty().bind(editMode);

		// Must run before the registerInput calls below, because eventBox stays null until
		// initEventBox creates it.
		initEventBox(batch);

		mailingListField.textProperty().bindBidirectional(mailingList);
		registerInput(mailingListField);
		registerInput(eventBox);
	}

	private void initEventBox(final Batch batch)
	{
		// Preparing the disabling logic
		final List<String> dbValuesToDisable = batch
				.getBatchNotifications()
				.stream()
				.map(bn -> bn.getMappedPK().getEvent())
				.collect(Collectors.toList());

		// The codes are the keys of the configured event map, sorted as strings, and the map's
		// values are their display names. This order is also what the fallback selection below
		// walks through.
		final List<String> eventCodes = BatchConfig
				.getNotificationEvents()
				.keySet()
				.stream()
				.sorted()
				.toList();

		eventBox = new FilterComboBox<String>();
		eventBox.getItems().setAll(eventCodes);

		// A code with no configured name is displayed as the raw code itself.
		eventBox.setConverter(new StringConverter<>()
		{
			/**
			 * Converts the displayed event string to the event code
			 * 
			 * @see javafx.util.StringConverter#fromString(java.lang.String)
			 */
			@Override
			public String fromString(final String string)
			{
				return null;
			}

			/**
			 * Converts the event code to the proper name
			 * 
			 * @see javafx.util.StringConverter#toString(java.lang.Object)
			 */
			@Override
			public String toString(final String dbValue)
			{
				if (dbValue == null)
					return null;

				return BatchConfig.getNotificationEvents().getOrDefault(dbValue, dbValue);
			}
		});

		eventBox.setCellFactory(listView -> new ListCell<String>()
		{
			@Override
			protected void updateItem(final String dbValue, final boolean emptyItem)
			{
				super.updateItem(dbValue, emptyItem);

				// Cells are reused, so the empty branch must also reset the disabled state and the
				// colour. Without this, a recycled cell could stay greyed out after it is given a
				// free code.
				if ((emptyItem) || (dbValue == null))
				{
					setText(null);
					setDisable(false);
					setTextFill(Color.BLACK);
				}
				else
				{
					setText(BatchConfig.getNotificationEvents().getOrDefault(dbValue, dbValue));
					// Codes the batch already uses are greyed and cannot be picked from the list,
					// so the same event is not offered twice for one batch.
					if (dbValuesToDisable.contains(dbValue))
					{
						setDisable(true);
						setTextFill(Color.SILVER);
					}
					else
					{
						setDisable(false);
						setTextFill(Color.BLACK);
					}
				}
			}
		});

		// The button cell shows the selected code by its name, without the disabled styling.
		eventBox.setButtonCell(new ListCell<String>()
		{
			@Override
			protected void updateItem(final String dbValue, final boolean emptyItem)
			{
				super.updateItem(dbValue, emptyItem);
				setText((emptyItem) || (dbValue == null) ? null : BatchConfig.getNotificationEvents().getOrDefault(dbValue, dbValue));
			}
		});

		// Null selections are ignored, so clearing the box never clears the caller's event value.
		eventBox.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			if (newValue != null)
			{
				LOGGER.config("set value to " + newValue);
				event.setValue(newValue);
			}
		});

		// Read before any selection below, because selecting fires the listener and overwrites the
		// property.
		final String current = event.getValue();

		// Pick something available if the current value is empty, unknown, or disabled.
		if ((current == null) || !BatchConfig.getNotificationEvents().containsKey(current) || dbValuesToDisable.contains(current))
		{
			// Takes the first free code in sorted order. If every code is already used, nothing is
			// selected and event keeps its value.
			for (final String code : eventCodes)
			{
				if (!dbValuesToDisable.contains(code))
				{
					eventBox.getSelectionModel().select(code);
					break;
				}
			}
		}
		else
		{
			eventBox.getSelectionModel().select(current);
		}

		eventBox.getStyleClass().add("config-data-combo-box");
		grid.add(eventBox, 1, 0);
	}
}
