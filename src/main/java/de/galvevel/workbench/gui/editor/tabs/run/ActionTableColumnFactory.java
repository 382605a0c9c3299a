package de.galvevel.workbench.gui.editor.tabs.run;

import de.datasqill.util.TimeUtil;
import de.galvevel.workbench.db.orm.property.MappedDoubleProperty;
import de.galvevel.workbench.db.orm.property.MappedLocalDateTimeProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;

import java.time.LocalDateTime;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.util.Callback;

/**
 * This class creates {@link TableColumn}s for the {@link RunTab} based on the
 * {@link MappedProperty}s  of
 * {@link RunAction}.
 *
 */
public class ActionTableColumnFactory {

	/**
	 * Id that marks the color column. Status cells find that column through this id, comparing
	 * without regard to case.
	 */
	private static final String COL_ID_COLOR = "COL_CONF_COLOR";

	/**
	 * Preferred width of string columns. It is also the basis of the wrap width before a cell has
	 * been laid out.
	 */
	private static final double STRING_COLUMN_PREF_WIDTH = 280.0;

	private final RunTab runTab;
	private final ActionTableConfig actionTableConfig;

	/**
	 * A value of Long.MIN_VALUE is shown as an empty cell, the same as null.
	 */
	private Callback<TableColumn<RunAction, Number>, TableCell<RunAction, Number>> longCellFactory = tableColumn -> new TableCell<RunAction, Number>() {

		@Override
		protected void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			setText(empty || item == null || item.equals(Long.MIN_VALUE) ? "" : getItem().toString());
			setGraphic(null);
			setStyle("-fx-alignment: top-right");//right text alignment
		}

	};

	/**
	 * NaN is shown as an empty cell. Double.equals treats NaN as equal to NaN, so this test
	 * matches where == would not.
	 */
	private Callback<TableColumn<RunAction, Number>, TableCell<RunAction, Number>> doubleCellFactory = tableColumn -> new TableCell<RunAction, Number>() {

		@Override
		protected void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			setText(empty || item == null || item.equals(Double.NaN) ? "" : getItem().toString());
			setGraphic(null);
			setStyle("-fx-alignment: top-right");//right text alignment
		}

	};

	private Callback<TableColumn<RunAction, LocalDateTime>, TableCell<RunAction, LocalDateTime>> dateTimeCellFactory = tableColumn -> new TableCell<RunAction, LocalDateTime>() {

		@Override
		protected void updateItem(LocalDateTime item, boolean empty) {
			super.updateItem(item, empty);
			setText(empty || item == null ? "" : TimeUtil.format(item));
			setGraphic(null);
		}
	};

	/**
	 * Values that checkIsLargeString flags are not shown inline. They get a "..." button that
	 * opens the full text in a read-only dialog.
	 */
	private Callback<TableColumn<RunAction, String>, TableCell<RunAction, String>> clobCellFactory = tableColumn -> new TableCell<RunAction, String>() {

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setText(null);
				setGraphic(null);
			} else {
				String value = getItem().toString();
				if (checkIsLargeString(value)) {
					// Clearing the text leaves only the button in the cell.
					value = null;
					Button clobExtendButton = new Button("...");
					clobExtendButton.setPrefHeight(5);
					clobExtendButton.setMaxHeight(5);
					clobExtendButton.setPadding(new Insets(0, 10, 0, 10));
					clobExtendButton.setOnAction(event -> {
						// Uses item, the full text, not the cleared value.
						TextArea textArea = new TextArea(item);
						textArea.setPrefHeight(579);
						textArea.setPrefWidth(888);
						textArea.setEditable(false);
						textArea.setWrapText(true);
						showDialog(getTableColumn().getText(), textArea);
					});
					setGraphic(clobExtendButton);
					setStyle("-fx-alignment: top-center");
				} else {
					setGraphic(null);
					setStyle("-fx-alignment: top-left");
				}
				setText(value);
			}
		}
	};

	/**
	 * Shows the text as a Text graphic so it wraps at the cell width minus 12 px of padding.
	 */
	private Callback<TableColumn<RunAction, String>, TableCell<RunAction, String>> stringCellFactory = tableColumn -> new TableCell<RunAction, String>() {

		private final Text wrappingText = new Text();

		{
			this.wrappingText.wrappingWidthProperty().bind(Bindings.createDoubleBinding(() -> {
				double wrapWidth = this.getWidth() - 12;
				// Before layout the width is 0, so wrapping falls back to 280 - 12 = 268 px.
				if (wrapWidth <= 0) {
					return STRING_COLUMN_PREF_WIDTH - 12;
				} else {
					return wrapWidth;
				}
			}, this.widthProperty()));

			this.setStyle("-fx-alignment: top-left");
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				this.wrappingText.setText(item);
				// The text is cleared so the value is not drawn twice beside the graphic.
				this.setText(null);
				this.setGraphic(this.wrappingText);
			} else {
				this.wrappingText.setText("");
				this.setGraphic(null);
			}
		}
	};

	/**
	 * Constructor.
	 *
	 * @param runTab the {@link RunTab} to create the
	 *               {@link TableColumn}s for. Must not be {@code null}.
	 */
	public ActionTableColumnFactory(RunTab runTab) {
		this.runTab = runTab;
		this.actionTableConfig = runTab.getActionTableConfig();
	}

	/**
	 * @param mp    the {@link MappedLongProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, Number> longColumn(MappedLongProperty mp, int index) {
		TableColumn<RunAction, Number> column = new TableColumn<>();
		// Reads property number index of each row. That index must hold a MappedLongProperty in
		// every RunAction, or the cast fails.
		column.setCellValueFactory(cellData -> ((MappedLongProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		column.setCellFactory(this.longCellFactory);
		column.setSortable(true);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		// bindColumn runs afterwards and sets visibility from the stored column config, so its
		// value is the one that stays.
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	/**
	 * @param mp    the {@link MappedDoubleProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, Number> doubleColumn(MappedDoubleProperty mp, int index) {
		TableColumn<RunAction, Number> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedDoubleProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		column.setCellFactory(this.doubleCellFactory);
		column.setSortable(true);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	/**
	 * @param mp    the {@link MappedLocalDateTimeProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, LocalDateTime> dateTimeColumn(MappedLocalDateTimeProperty mp, int index) {
		TableColumn<RunAction, LocalDateTime> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedLocalDateTimeProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		column.setCellFactory(this.dateTimeCellFactory);
		column.setSortable(true);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	// a value is large if it has four or more lines or a line longer than 60 characters
	private boolean checkIsLargeString(String value) {
		String[] sections = null;
		int maxlen = 0;
		if (value != null) {
			// The limit of 4 stops splitting early, so 4 sections means four or more lines. The
			// last section then holds the rest of the text. \r\n is tried first so a CRLF counts
			// as one break.
			sections = value.split("(\r\n)|(\r)|(\n)", 4);
			for (int i = 0; i < sections.length; i++) {
				maxlen = Math.max(maxlen, sections[i].length());
			}
		}
		// A null value is never large.
		return value != null && (sections.length == 4 || maxlen > 60);
	}

	/**
	 * With a tab present, the dialog is non-modal, owned by the tab's window and tracked by the
	 * tab.
	 */
	private void showDialog(String title, Node content) {
		Dialog<Void> dialog = DialogDefault.emptyDialog(title);
		dialog.setHeaderText(null);
		dialog.getDialogPane().setContent(content);
		dialog.setResizable(true);
		if (runTab != null) {
			dialog.initModality(Modality.NONE);
			dialog.initOwner(ToolBarDialog.ownerWindowForTab(runTab));
			runTab.trackDialog(dialog);
		}
		dialog.show();
	}

	/**
	 * @param mp    the {@link MappedStringProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, String> clobColumn(MappedStringProperty mp, int index) {
		TableColumn<RunAction, String> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedStringProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		column.setCellFactory(this.clobCellFactory);
		column.setSortable(true);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	/**
	 * @param mp    the {@link MappedStringProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, String> stringColumn(MappedStringProperty mp, int index) {
		TableColumn<RunAction, String> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedStringProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		column.setCellFactory(this.stringCellFactory);
		column.setSortable(true);

		column.setPrefWidth(STRING_COLUMN_PREF_WIDTH);
		column.setMinWidth(80);

		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	/**
	 * @param mp          the {@link MappedStringProperty}
	 * @param index       the index of the mapped property
	 * @param actionTable the {@link TableView} that contains the status column
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, String> statusColumn(MappedStringProperty mp, int index, TableView<RunAction> actionTable) {

		TableColumn<RunAction, String> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedStringProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		Callback<TableColumn<RunAction, String>, TableCell<RunAction, String>> statusCellFactory = tableColumn -> new TableCell<RunAction, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item);
				setGraphic(null);
				// Needs the color column in the same table; if none has the id, get() throws
				// NoSuchElementException. The color comes from the same row index and is used as a
				// hex value without its leading '#'.
				String confColor = (String) actionTable.getColumns().stream().filter(col -> col.getId() != null && col.getId().equalsIgnoreCase(COL_ID_COLOR)).findFirst().get().getCellData(getIndex());
				String align = ";-fx-alignment: top-center;";
				if (confColor != null) {
					setStyle("-fx-background-color: #" + confColor + align);
				} else {
					setStyle("-fx-background-color: transparent" + align);
				}
			}
		};
		column.setCellFactory(statusCellFactory);
		column.setSortable(true);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		hideColumnIfInSettings(column);
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	/**
	 * @param mp    the {@link MappedStringProperty}
	 * @param index the index of the mapped property
	 * @return the {@link TableColumn}
	 */
	public TableColumn<RunAction, String> confColorColumn(MappedStringProperty mp, int index) {
		TableColumn<RunAction, String> column = new TableColumn<>();
		column.setCellValueFactory(cellData -> ((MappedStringProperty) cellData.getValue().getMappedProperties().get(index)).valueProperty());
		// This column only supplies the background of status cells and uses the default cell
		// rendering.
		column.setVisible(false);
		column.setId(COL_ID_COLOR);
		// use uppercase to display in table
		column.setText(mp.getColumnName().toUpperCase());
		actionTableConfig.bindColumn(mp.getColumnName().toUpperCase(), column);
		return column;
	}

	private void hideColumnIfInSettings(TableColumn<RunAction, ?> column) {
		// Compares against the uppercase header text, so names in the hidden list must be
		// uppercase to match.
		if (runTab.getHiddenColumns().contains(column.getText())) {
			column.setVisible(false);
		}
	}

}
