/*
 * Shows the actions of a run in a table with one column per mapped property. setRunActions builds
 * the columns from the first action's properties through ActionTableColumnFactory and orders them
 * by the index in each column's ColumnConfig. It then loads the rows and installs a TableFilter.
 * refreshItems later swaps the rows through that filter while keeping the current sort order.
 */
package de.galvevel.workbench.gui.editor.tabs.run;

import de.galvevel.workbench.db.orm.property.MappedDoubleProperty;
import de.galvevel.workbench.db.orm.property.MappedLocalDateTimeProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ActionTableView extends TableView<RunAction> {

	private final RunTab runTab;
	private TableFilter<RunAction> tableFilter;

	public ActionTableView(RunTab runTab) {
		this.runTab = runTab;
		setEditable(true);
		setTableMenuButtonVisible(true);
		VBox.setVgrow(this, Priority.ALWAYS);
	}

	public void setRunActions(List<RunAction> runActions) {
		if (runActions.isEmpty()) {
			setPlaceholder(new Text("No Actions in Run :/"));
		} else {
			// The column layout comes only from the first action. Each column reads a row's
			// property by position, so every action is expected to list its mapped properties in
			// the same order.
			RunAction firstRunActionForTableMetaData = runActions.get(0);
			List<MappedProperty<?, ?, ? extends Property<?>>> mappedProperties = firstRunActionForTableMetaData.getMappedProperties();

			ActionTableColumnFactory columnFactory = new ActionTableColumnFactory(runTab);

			for (int index = 0; index < mappedProperties.size(); index++) {
				MappedProperty<?, ?, ? extends Property<?>> mp = mappedProperties.get(index);
				// Properties whose names start with CONF_ are skipped unless they start with
				// CONF_COLOR. For example, CONF_USER gets no column, while CONF_COLOR becomes the
				// hidden color column that the status cells read.
				if (!mp.getColumnName().toUpperCase().startsWith("CONF_") || mp.getColumnName().toUpperCase().startsWith("CONF_COLOR")) {
					// Type checks come before the name checks, so a numeric or date property named
					// STATUS gets a plain typed column.
					if (mp instanceof MappedLongProperty) {
						getColumns().add(columnFactory.longColumn((MappedLongProperty) mp, index));
					} else if (mp instanceof MappedDoubleProperty) {
						getColumns().add(columnFactory.doubleColumn((MappedDoubleProperty) mp, index));
					} else if (mp instanceof MappedLocalDateTimeProperty) {
						getColumns().add(columnFactory.dateTimeColumn((MappedLocalDateTimeProperty) mp, index));
					} else if (mp.getColumnName().equalsIgnoreCase("ACTION_NAME")) {
						getColumns().add(columnFactory.stringColumn((MappedStringProperty) mp, index));
					} else if (mp.getColumnName().equalsIgnoreCase("STATUS")) {
						getColumns().add(columnFactory.statusColumn((MappedStringProperty) mp, index, this));
					} else if (mp.getColumnName().toUpperCase().startsWith("CONF_COLOR")) {
						getColumns().add(columnFactory.confColorColumn((MappedStringProperty) mp, index));
					} else {
						getColumns().add(columnFactory.clobColumn((MappedStringProperty) mp, index));
					}
				}
			}
			// The cast to ColumnConfig holds because every factory method passes its column
			// through bindColumn, which sets the user data.
			getColumns().sort((c1, c2) -> {
				int indexC1 = ((ColumnConfig)c1.getUserData()).getIndex();
				int indexC2 = ((ColumnConfig)c2.getUserData()).getIndex();
				return Integer.compare(indexC1, indexC2);
			});
			if(runTab.getShowHistory()) {
				setItems(FXCollections.observableArrayList(runActions));
			} else {
				// Without history, only actions that report isCurrent are shown.
				List<RunAction> filteredRunActions = runActions.stream().filter(RunAction::isCurrent).collect(Collectors.toList());
				setItems(FXCollections.observableArrayList(filteredRunActions));
			}
			renewTableFilter();
		}
	}

	private void renewTableFilter() {
		tableFilter = TableFilter.forTableView(this).lazy(true).apply();
		// The match is a case-insensitive substring test, so "err" matches "Runtime Error". A null
		// input or null cell text never matches.
		tableFilter.setSearchStrategy((input, target) -> target != null && input != null
				&& target.toLowerCase().contains(input.toLowerCase()));
	}


	public void refreshItems(ObservableList<RunAction> runActions) {
		if(tableFilter != null) {
			// The sort order is copied before the backing list is replaced and restored
			// afterwards, so the user's column sort survives a refresh.
			ObservableList<TableColumn<RunAction, ?>> sortOrder = FXCollections.observableArrayList(getSortOrder());
			tableFilter.getBackingList().setAll(runActions);
			tableFilter.ensureTableItemsBound();
			getSortOrder().setAll(sortOrder);
		} else {
			setItems(runActions);
			renewTableFilter();
		}
	}

}
