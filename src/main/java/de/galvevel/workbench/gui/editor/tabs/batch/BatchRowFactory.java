package de.galvevel.workbench.gui.editor.tabs.batch;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

/**
 * Abstract row factory for batch and batch element contents tables.
 * Declares add and delete callbacks.
 * Implements the right click context menu for addition, deletion and navigation.
 * Implements row coloring based on search expression.
 */
public abstract class BatchRowFactory<T extends MappedEntity<? extends MappedPrimaryKey>> implements Callback<TableView<T>, TableRow<T>> {

	private static final Logger LOGGER = Logger.getLogger(BatchRowFactory.class.getName());

	private static final String SEARCH_QUERY_FOUND = "search-query-found";

	private final BooleanBinding disableBinding;
	private final boolean withNavigation;
	private final ObjectProperty<SearchQuery> searchQueryProperty;

	/**
	 * Constructor.
	 *
	 * @param disableBinding A BooleanBinding of the table's binding.
	 * @param withNavigation If true, the open element function is offered besides add and delete. If false only add and delete are offered.
	 */
	public BatchRowFactory(BooleanBinding disableBinding, boolean withNavigation, ObjectProperty<SearchQuery> searchQueryProperty) {
		this.disableBinding = disableBinding;
		this.withNavigation = withNavigation;
		this.searchQueryProperty = searchQueryProperty;
	}

	/**
	 * Constructor with navigation.
	 *
	 * @param disableBinding A BooleanBinding of the table's binding.
	 */
	public BatchRowFactory(BooleanBinding disableBinding, ObjectProperty<SearchQuery> searchQueryProperty) {
		this(disableBinding, true, searchQueryProperty);
	}

	/**
	 * Implements the row context menu.
	 */
	@Override
	public TableRow<T> call(TableView<T> tableView) {
		// One row and one context menu are created per call. The row is reused for different items
		// as the table scrolls.
		final TableRow<T> row = new TableRow<>() {

			@Override
			protected void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);
				// Removed on every update, because the row may have been highlighted for a
				// previous item. Only BatchElement rows are ever highlighted.
				getStyleClass().remove(SEARCH_QUERY_FOUND);
				if (!empty && (item != null) && (item instanceof BatchElement)) {
					BatchElement batchElement = (BatchElement) item;
					// A null property or null query means no highlighting.
					if ((searchQueryProperty != null) && (searchQueryProperty.get() != null)) {
						if (searchQueryProperty.get().isIn(batchElement.getName())) {
							getStyleClass().add(SEARCH_QUERY_FOUND);
						}
					}
				}
			}
		};

		// The context menu
		ContextMenu rowMenu = new ContextMenu();

		final MenuItem addItem = new MenuItem("Add", IconService.getIconAsImageView(IconSize.PIX16, Icon.ADD));
		// Add and Delete follow the disable binding. Open Element is not bound, so it remains
		// usable when editing is off.
		addItem.disableProperty().bind(disableBinding);
		addItem.setOnAction(actionEvent -> {
			// The menu is hidden before the callback runs.
			rowMenu.hide();
			addCallBack();
		});
		
		final MenuItem removeItem = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		removeItem.disableProperty().bind(disableBinding);
		removeItem.setOnAction(actionEvent -> {
			rowMenu.hide();
			removeCallBack();
		});
		
		if (withNavigation) {
			final MenuItem goToActionItem = new MenuItem("Open Element",
					IconService.getIconAsImageView(IconSize.PIX16, Icon.GO_TO_ACTION));
			goToActionItem.setOnAction(actionEvent -> goToElement(tableView));
			// Double-click opens the table's selected item, not necessarily the clicked row. The
			// event is consumed so it is handled only here.
			row.setOnMouseClicked(event -> {
				if (UserInputUtil.isPrimaryDoubleClick(event)) {
					goToElement(tableView);
					event.consume();
				}
			});

			// call runs once per row, so the handler is installed only once per table. A key
			// handler set elsewhere is kept, and then Enter does not navigate.
			if (tableView.getOnKeyPressed() == null) {
				tableView.setOnKeyPressed(event -> {
					if (event.getCode() == KeyCode.ENTER) {
						goToElement(tableView);
					}
				});
			}
			rowMenu.getItems().addAll(addItem, removeItem, goToActionItem);
		} else {
			rowMenu.getItems().addAll(addItem, removeItem);
		}
		row.setContextMenu(rowMenu);
		return row;
	}

	/**
	 * The add row callback.
	 */
	public abstract void addCallBack();

	/**
	 * The remove row callback.
	 */
	public abstract void removeCallBack();

	/**
	 * The row selection call back.
	 * @param element Selected element.
	 * @throws Exception Database error on reading.
	 */
	public abstract void goToElementCallBack(T element) throws Exception;

	/**
	 * Does nothing without a selection. Callback exceptions are logged and shown instead of being
	 * propagated.
	 */
	private void goToElement(TableView<T> tableView) {
		try {
			T selectedItem = tableView.getSelectionModel().getSelectedItem();
			if (selectedItem != null) {
				goToElementCallBack(selectedItem);
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to element", e);
		}
	}

}
