package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.Optional;
import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * Class for table cell that holds an action button (e.g. delete)
 *
 */

@SuppressWarnings("unchecked")
public class ActionTableCell extends TableCell<RevertibleItem<? extends Revertible>, HBox>
{
	/**
	 * When onDeleteAction is null, no delete button is shown. ownerTab may also be null; it is
	 * passed through to the confirmation dialogs.
	 */
	private final Function<RevertibleItem<? extends Revertible>, Void> onDeleteAction;
	private final BooleanExpression editable;
	private final EditorTab<?> ownerTab;

	/**
	 * Creates a default action table cell from a {@link BooleanExpression} without a delete column and {@link #ownerTab}
	 * that allows the cell to show the current correct dialog window after the row have to be selected
	 *
	 * @param editable {@link BooleanExpression}
	 * @param ownerTab the {@link EditorTab} from which the controller is for typical communication
	 */
	public ActionTableCell(BooleanExpression editable, EditorTab<?> ownerTab)
	{
		this(editable, null, ownerTab);
	}

	/**
	 * Creates a default action table cell from a {@link BooleanExpression} without a delete column
	 *
	 * @param editable {@link BooleanExpression}
	 */
	public ActionTableCell(BooleanExpression editable)
	{
		this(editable, null, null);
	}

	/**
	 * Creates an action table cell from a {@link BooleanExpression} and a onDeleteAction, without an owner tab
	 *
	 * @param editable       {@link BooleanExpression}
	 * @param onDeleteAction a function that is called when a row is deleted
	 */
	public ActionTableCell(BooleanExpression editable, Function<RevertibleItem<? extends Revertible>, Void> onDeleteAction)
	{
		this(editable, onDeleteAction, null);
	}

	/**
	 * Creates a default action table cell from a {@link BooleanExpression} and a onDeleteAction
	 *
	 * @param editable        {@link BooleanExpression}
	 * @param onDeleteAction  a function to add with specific work (used when T is an interface and onDeleteAction from base)
	 * @param ownerController the {@link EditorTab} from which the controller is for typical communication
	 */
	public ActionTableCell(BooleanExpression editable, Function<RevertibleItem<? extends Revertible>, Void> onDeleteAction, EditorTab<?> ownerController)
	{
		this.editable = editable;
		this.onDeleteAction = onDeleteAction;
		this.ownerTab = ownerController;
	}

	@Override
	protected void updateItem(HBox item, boolean empty)
	{
		// super.updateItem must run first so that the cell's empty state and item are current.
		super.updateItem(item, empty);
		if (empty)
		{
			setGraphic(null);
		}
		else
		{
			final TableRow<RevertibleItem<? extends Revertible>> tableRow = getTableRow();
			// Cells are reused, so the row or its item can be absent. The graphic is cleared in
			// that case so a box left over from an earlier row is not shown.
			if (tableRow != null && tableRow.getItem() != null)
			{
				// A new box and new buttons are built on every update. Their disable bindings
				// refer to the row item present at that moment.
				createBox();
			}
			else
			{
				setGraphic(null);
			}
		}
	}

	/*
	 * Create a button box with the buttons "revert" and "delete" if an onDeleteAction is set
	 */
	private void createBox()
	{
		final Button buttonRevert = createButtonRevert();
		HBox hbox = new HBox(buttonRevert);
		if (onDeleteAction != null)
		{
			final Button buttonDelete = createButtonDelete();
			hbox.getChildren().add(buttonDelete);
		}

		setGraphic(hbox);
	}

	/**
	 * Creates Button and set the graphics and the listeners.
	 */
	private Button createButtonRevert()
	{
		final Button buttonRevert = new Button();
		buttonRevert.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
		buttonRevert.setOnAction(event ->
		{
			// The row is selected before the dialog opens so the question visibly refers to that
			// row.
			final int rowIndex = getTableRow().getIndex();
			getTableView().getSelectionModel().select(rowIndex);
			final Optional<ButtonType> buttonType = DialogDefault.yesNoDialog("Revert changes for current row?", " Revert changes", ButtonType.YES, ownerTab);
			// The row item is read again after confirmation rather than captured when the button
			// was built.
			buttonType.filter(bt -> bt.equals(ButtonType.YES)).ifPresent(bt ->
			{
				((RevertibleItem<? extends Revertible>) getTableRow().getItem()).revert();
				// Refreshing redraws the reverted values in every visible cell.
				getTableView().refresh();
			});
		});
		buttonRevert.setTooltip(new BeautyToolTip("Revert changes for current row")); // $NON-NLS-1$
		// Revert is disabled while the row item is not dirty or the table is not editable. The
		// cast relies on the row item being present, which updateItem checks before calling
		// createBox.
		buttonRevert.disableProperty().bind(((RevertibleItem<? extends Revertible>) getTableRow().getItem()).dirtyProperty().not().or(editable.not()));
		return buttonRevert;
	}

	private Button createButtonDelete()
	{
		final TableView<RevertibleItem<? extends Revertible>> tableView = getTableView();

		Button buttonDelete = new Button();
		buttonDelete.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		buttonDelete.setOnAction((event) ->
		{
			// Clicks on an empty cell are ignored.
			if (!isEmpty())
			{
				final String deleteMessage = "Do you really want to delete the current row?";

				int index = getTableRow().getIndex();
				tableView.getSelectionModel().select(index);
				final Optional<ButtonType> buttonType = DialogDefault.yesNoDialog(deleteMessage, "Delete Action", ButtonType.YES, ownerTab);
				buttonType.filter(bt -> bt.equals(ButtonType.YES))
						.ifPresent(bt -> onDeleteAction.apply((RevertibleItem<? extends Revertible>) getTableRow().getItem()));
			}
		});
		buttonDelete.setTooltip(new BeautyToolTip("Delete row"));
		// Delete depends only on editable, not on the row's dirty state.
		buttonDelete.disableProperty().bind(editable.not());
		return buttonDelete;
	}
}
