/*
 * Stacks a SqlArea in a scroll pane with a hidden search bar pinned top right, and forwards most
 * editor calls to that area. Typing in the search field highlights all matches with the "search"
 * style and jumps to the next one; Enter and Shift+Enter, or the chevron icons, move forward and
 * backward and mark the current hit with "searchFocus". searchFocusLastIndex, shared by both
 * directions, holds the end of the current hit. The FIND hot key toggles the bar and is registered
 * through runLater, since the area has no scene while the constructor runs.
 */
package de.galvevel.workbench.gui.controls.sqlarea;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.textfield.CustomTextField;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;

public class SqlPane extends StackPane
{
	private final SqlArea sqlArea;

	private final HBox searchPane;

	private final CustomTextField searchTextField;

	/**
	 * -1 means no current hit; searchDown increments first, so from -1 it searches from index 0.
	 * After a hit it holds the index of the hit's last character.
	 */
	int searchFocusLastIndex = -1;

	public SqlPane( ObservableList<String> parentStylesheets, String sql )
	{
		// The pane's stylesheet is added to the caller's list, so its styles apply wherever that
		// list belongs.
		parentStylesheets.add( SqlArea.class.getResource( "sqlpane.css" ).toExternalForm() );

		sqlArea = new SqlArea( parentStylesheets, sql );

		searchTextField = new CustomTextField();
		searchTextField.setPromptText( "Search" );
		FontAwesomeIconView searchIcon = new FontAwesomeIconView();
		searchIcon.setStyleClass( "search-icon" );
		searchTextField.setLeft( searchIcon );
		searchTextField.setOnKeyReleased( ( KeyEvent e ) ->
		{
			// Shift+Enter must be tested before plain Enter because both report ENTER as the key
			// code.
			if( e.isShiftDown() && e.getCode().equals( KeyCode.ENTER ) )
			{
				searchUp();
				return;
			}
			if( e.getCode().equals( KeyCode.ENTER ) )
			{
				searchDown();
				return;
			}
			// Releasing Shift alone, for example after Shift+Enter, would otherwise reset the
			// search and jump forward.
			if( e.getCode().equals( KeyCode.SHIFT ) )
			{
				return;
			}

			// Any other key counts as an edit of the search text, so old highlights are cleared
			// and the search restarts from the top.
			searchFocusLastIndex = -1;
			sqlArea.removeStyle( "searchFocus" );
			sqlArea.removeStyle( "search" );

			// The match test ignores case, and Pattern.quote makes regex characters in the search
			// text match literally. An empty field also passes, because every text contains the
			// empty string.
			if( sqlArea.getText().toLowerCase().contains( searchTextField.getText().toLowerCase() ) )
			{
				sqlArea.addStyleRegex( "search", Pattern.quote( searchTextField.getText() ), 1 );
				searchTextField.setStyle( "-fx-background-color: #FFFFFF" );
				searchDown();
			}
			else
			{
				// A red tint shows that the text has no match.
				searchTextField.setStyle( "-fx-background-color: rgba(255,1,0,0.22)" );
			}
			sqlArea.redraw();
		} );

		FontAwesomeIconView upIcon = new FontAwesomeIconView();
		upIcon.setStyleClass( "chevron-up" );
		upIcon.setOnMousePressed( ( MouseEvent e ) -> searchUp() );

		FontAwesomeIconView downIcon = new FontAwesomeIconView();
		downIcon.setStyleClass( "chevron-down" );
		downIcon.setOnMousePressed( ( MouseEvent e ) -> searchDown() );

		FontAwesomeIconView cancelIcon = new FontAwesomeIconView();
		cancelIcon.setStyleClass( "cancel-icon" );
		cancelIcon.setOnMouseClicked( ( MouseEvent e ) -> cancelSearch() );

		searchPane = new HBox( searchTextField, upIcon, downIcon, cancelIcon );
		searchPane.setVisible( false );
		searchPane.getStyleClass().add( "search-pane" );

		getChildren().add( new VirtualizedScrollPane( sqlArea ) );
		setAlignment( searchPane, Pos.TOP_RIGHT );
		setMargin( searchPane, new Insets( 0, 35, 0, 0 ) );
		HBox.setMargin( searchTextField, new Insets( 0.0, 0.0, 0.0, 10.0 ) );
		HBox.setMargin( cancelIcon, new Insets( 0.0, 10.0, 0.0, 0.0 ) );
		getChildren().add( searchPane );

		Platform.runLater( () ->
		{
			final HotKeyManager hotKeyManager = BeanProvider.getBean( HotKeyManager.class );
			// The same hot key opens the bar or, when it is visible, cancels the search.
			hotKeyManager.registerOnScene( sqlArea.getScene(), HotKey.FIND, () ->
			{
				if( searchPane.isVisible() )
				{
					cancelSearch();
				}
				else
				{
					openSearch();
				}
			} );
		} );
	}

	private void cancelSearch()
	{
		searchTextField.clear();
		searchTextField.setStyle( "-fx-background-color: #FFFFFF" );
		searchFocusLastIndex = -1;
		sqlArea.removeStyle( "searchFocus" );
		sqlArea.removeStyle( "search" );
		sqlArea.redraw();
		searchPane.setVisible( false );
	}

	private void openSearch()
	{
		searchPane.setVisible( true );
		searchTextField.requestFocus();
	}

	private void searchUp()
	{
		// Subtracting the length points just before the current hit: a hit "ab" ending at 6 gives
		// 4, so lastIndexOf finds the previous hit starting at or before 4. A negative value,
		// including the start state -1, wraps to the end of the text.
		int searchFocusLastIndex_reverse = searchFocusLastIndex - searchTextField.getText().length();
		if( searchFocusLastIndex_reverse < 0 )
		{
			searchFocusLastIndex_reverse = sqlArea.getText().length();
		}
		int startIndex = sqlArea.getText().toLowerCase().lastIndexOf( searchTextField.getText().toLowerCase(), searchFocusLastIndex_reverse );
		setSearchFocus( startIndex );
	}

	private void searchDown()
	{
		// Searching resumes one past the end of the current hit, so a hit at 5–6 continues from 7;
		// past the end of the text it wraps to 0.
		searchFocusLastIndex++;
		if( searchFocusLastIndex >= getText().length() )
		{
			searchFocusLastIndex = 0;
		}
		int startIndex = sqlArea.getText().toLowerCase().indexOf( searchTextField.getText().toLowerCase(), searchFocusLastIndex );
		setSearchFocus( startIndex );
	}

	private void setSearchFocus( int startIndex )
	{
		// With no match both ends stay -1, which resets searchFocusLastIndex so the next
		// searchDown starts from 0.
		int endIndex = startIndex;
		if( startIndex > -1 )
		{
			// The end is inclusive: "ab" found at 5 gives 5 + 2 - 1 = 6.
			endIndex = startIndex + searchTextField.getText().length() - 1;
		}
		searchFocusLastIndex = endIndex;

		sqlArea.removeStyle( "searchFocus" );
		sqlArea.addStylePos( "searchFocus", startIndex, endIndex, 2 );
		sqlArea.redraw();

		// The selection collapses to a caret at the start of the hit, and following the caret
		// scrolls the hit into view.
		sqlArea.selectRange( startIndex, startIndex );
		sqlArea.requestFollowCaret();
	}

	public void addRegexStyle( String cssClass, String... regex )
	{
		sqlArea.addStyleWord( cssClass, regex );
	}

	public void removeRegexStyle( String cssClass )
	{
		sqlArea.removeStyle( cssClass );
	}

	public void redraw()
	{
		sqlArea.redraw();
	}

	public void setText( String sql )
	{
		sqlArea.setText( sql );
	}

	public String getText()
	{
		return sqlArea.getText();
	}

	public void markError( int startIndex )
	{
		sqlArea.markError( startIndex );
	}

	public void markError( int startIndex, int endIndex )
	{
		sqlArea.markError( startIndex, endIndex );
	}

	public void clearErrors()
	{
		sqlArea.clearErrors();
	}

	public void positionToLastError()
	{
		sqlArea.positionToLastError();
	}

	public void setContextMenu( ContextMenu contextMenu )
	{
		sqlArea.setContextMenu( contextMenu );
	}

	public ObservableValue<String> textProperty()
	{
		return sqlArea.textProperty();
	}

	public BooleanProperty editableProperty()
	{
		return sqlArea.editableProperty();
	}

	public int getCaretPosition()
	{
		return sqlArea.getCaretPosition();
	}

	public void moveTo( int pos )
	{
		// Following the caret scrolls the new position into view.
		sqlArea.moveTo( pos );
		sqlArea.requestFollowCaret();
	}

	public void setEditable( boolean editable )
	{
		sqlArea.setEditable( editable );
	}

	public void replaceText( String text )
	{
		sqlArea.replaceText( text );
	}

	/**
	 * Exposes the inner SqlArea as a CodeArea for callers that need the full editor API.
	 */
	public CodeArea getCodeArea()
	{
		return sqlArea;
	}

	public void selectRange( int startIndex )
	{
		sqlArea.selectRange( startIndex );
	}

	public void selectRange( int startIndex, int endIndex )
	{
		sqlArea.selectRange( startIndex, endIndex );
	}

	@Override
	public void requestFocus()
	{
		// Focus goes to the text area instead of the surrounding stack pane.
		sqlArea.requestFocus();
	}

	public void requestFollowCaret()
	{
		sqlArea.requestFollowCaret();
	}

	public void clearReferences()
	{
		sqlArea.clearReferences();
	}
}
