/*
 * Static helpers for JavaFX tables: size width and height to the current columns and items, keep
 * newly added rows in view, and block right-clicks on column headers. The sizing methods read the
 * data present when called.
 */
package de.galvevel.workbench.gui.util;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
* A class containing useful helper routines for TableViews
*/

public class TableUtil
{
	/**
	 * Padding added to each column's measured text width.
	 */
	private static final double ADDITIONAL_COLUMN_WIDTH=10d;
	private static final double SCROLLBAR_WIDTH=40d;
	/**
	 * Row height as a multiple of one text line's height.
	 */
	private static final double HEIGHT_FACTOR=2.0d;

	private TableUtil()
	{
	}

	/**
	 * Columns measuring 80 and 50 become 90 and 60; with SCROLLBAR_WIDTH the sum is 190, so a
	 * maxWidth of 170 gives a preferred width of 170.
	 */
	public static <T> void adjustWidth(TableView<T> tableView, double maxWidth)
	{
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		double sum=0;
		ObservableList<TableColumn<T,?>> columns=tableView.getColumns();
		double[] colWidth=new double[columns.size()];
		for(int col=0;col<columns.size();col++)
		{
			TableColumn<T,?> column=columns.get(col);
			Text t=new Text(column.getText());
			double maxValue=t.getLayoutBounds().getWidth();
			// Null cells are skipped; with no items only the header text is measured.
			for(int i=0;i<tableView.getItems().size();i++)
			{
				if(column.getCellData(i)!=null)
				{
					t=new Text(column.getCellData(i).toString());
					double calcwidth=t.getLayoutBounds().getWidth();
					maxValue=Math.max(maxValue,calcwidth);
				}
			}
			maxValue+=ADDITIONAL_COLUMN_WIDTH;
			sum+=maxValue;
			colWidth[col]=maxValue;
		}
		sum+=SCROLLBAR_WIDTH;
		double tableWidth=Math.min(sum,maxWidth);
		tableView.setPrefWidth(tableWidth);
		for(int col=0;col<columns.size();col++)
		{
			TableColumn<T,?> column=columns.get(col);
			column.setMaxWidth(Integer.MAX_VALUE*colWidth[col]);
		}
	}

	/**
	 * Text height 16 gives 32-pixel rows; five items plus one row give 192, capped at maxHeight.
	 */
	public static <T> void adjustHeight(TableView<T> tableView, double maxHeight)
	{
		Text t=new Text("Tgy");
		double height=t.getLayoutBounds().getHeight();
		tableView.setFixedCellSize(HEIGHT_FACTOR*height);
		double heightValue=Math.min(tableView.getFixedCellSize()*(tableView.getItems().size()+1.0d),maxHeight);
		tableView.setPrefHeight(heightValue);
	}

	public static <T> void autoScrollToEnd(TableView<T> tableView, ObservableList<T> items)
	{
		tableView.setItems(items);
		items.addListener((ListChangeListener<T>)(c)->
		{
			while(c.next())
			{
				if(c.wasAdded()&&!items.isEmpty())
				{
					// Captured at change time; the scroll runs later on the JavaFX application
					// thread.
					int lastIndex=items.size()-1;
					Platform.runLater(()->
					{
						// Only more than six items scroll: 10 items scroll to row 4 and select row
						// 9.
						if(lastIndex-5>0)
						{
							tableView.scrollTo(lastIndex-5);
							tableView.getSelectionModel().select(lastIndex);
						}
					});
				}
			}
		});
	}

	/**
	* Disables right-click context menus on the TableView column headers.
	* @param tableView The TableView to disable column header right-click for
	*/
	
	public static void disableColumnHeaderRightClick(TableView<?> tableView)
	{
		Consumer<MouseEvent> filter=e->
		{
			// check if this is a secondary (right-click) mouse button press, release, or click
			if(e.getButton()==MouseButton.SECONDARY&&isOnColumnHeader(e))
			{
				// consume the event to prevent it from propagating to the default handler
				e.consume();
			}
		};
		// All three mouse phases are filtered so no part of a header right-click reaches later
		// handlers.
		tableView.addEventFilter(MouseEvent.MOUSE_PRESSED,filter::accept);
		tableView.addEventFilter(MouseEvent.MOUSE_RELEASED,filter::accept);
		tableView.addEventFilter(MouseEvent.MOUSE_CLICKED,filter::accept);
	}

	private static boolean isOnColumnHeader(MouseEvent e)
	{
		// traverse up the hierarchy to see if we're on a column header
		Node n=e.getPickResult().getIntersectedNode();
		// Any ancestor whose style class contains column-header as a substring counts; reaching
		// the root returns false.
		while(n!=null)
		{
			if(n.getStyleClass()!=null&&n.getStyleClass().stream().anyMatch(sc->sc!=null&&sc.contains("column-header")))
			{
				return true;
			}
			n=n.getParent();
		}
		return false;
	}
}
