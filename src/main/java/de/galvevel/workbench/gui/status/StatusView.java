package de.galvevel.workbench.gui.status;

import de.datasqill.ui.status.StatusItemEntity;
import de.datasqill.ui.status.StatusMenuAction;
import de.datasqill.ui.status.StatusPosition;
import de.datasqill.ui.status.StatusState;
import de.datasqill.ui.status.StatusStore;
import de.datasqill.ui.status.StatusType;
import de.galvevel.workbench.gui.controls.indicator.LedIndicator;
import de.galvevel.workbench.gui.util.UserInputUtil;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * JavaFX status bar view driven by the shared {@link StatusStore}. The view listens for state
 * changes, groups items into three horizontal bands according to {@link StatusPosition}, rebuilds
 * the visible UI, and forwards item actions back to the store.
 *
 * <p>Menu actions are forwarded as {@code menu:<actionId>} so providers can handle them
 * through the same callback as regular clicks. Once the view is disposed, it stops accepting
 * further state updates.</p>
 */
public final class StatusView extends HBox
{
	private final StatusStore store;
	private final HBox leftBox = bandBox();
	private final HBox centerBox = bandBox();
	private final HBox rightBox = bandBox();

	/**
	 * The store may call this from any thread; the UI is only touched on the FX thread, directly
	 * when already on it.
	 */
	private final Consumer<StatusState> listener = state -> {
		if( Platform.isFxApplicationThread() ) {
			applyState( state );
		} else {
			Platform.runLater( () -> applyState( state ) );
		}
	};

	/** Open status-item context menu, or {@code null} if no menu is showing. */
	private ContextMenu openMenu;

	/** State captured while a context menu is open; applied once the menu is hidden. */
	private StatusState deferredState;

	private boolean disposed;

	/**
	 * Creates a status view bound to the supplied store.
	 *
	 * @param pStore target status store
	 */
	public StatusView( final StatusStore pStore )
	{
		this.store = Objects.requireNonNull( pStore, "store" );
		this.setAlignment( Pos.CENTER_LEFT );
		this.setSpacing( 0 );
		this.setPadding( new Insets( 3, 8, 3, 8 ) );
		this.setStyle( "-fx-background-color: #f0f0f0; -fx-border-color: #c0c0c0 transparent transparent transparent;" );

		final Region leftSpring = spring();
		final Region rightSpring = spring();
		// Both springs grow with Priority.ALWAYS and split the free space, so the center band sits
		// midway between the left and right bands.
		this.getChildren().setAll( leftBox, leftSpring, centerBox, rightSpring, rightBox );

		pStore.addListener( listener );
	}

	/**
	 * Detaches the view from the store and prevents further UI updates.
	 */
	public void dispose()
	{
		if( this.disposed ) {
			return;
		}
		this.disposed = true;
		// Updates already queued with runLater still run after this; the disposed flag makes them
		// no-ops.
		this.store.removeListener( listener );
	}

	/**
	 * Rebuilds the view contents for the supplied state.
	 *
	 * <p>Group separators are inserted automatically when the group id changes within a band.</p>
	 *
	 * @param pState current status state; may be {@code null} to clear the view
	 */
	private void applyState( final StatusState pState )
	{
		if( this.disposed ) {
			return;
		}
		// Only the latest state is kept while the menu shows; earlier deferred states are
		// overwritten.
		if( this.openMenu != null && this.openMenu.isShowing() ) {
			// defer the rebuild until the menu is hidden (see showContextMenu)
			this.deferredState = pState;
			return;
		}
		// The state being applied is newer than any deferred one.
		this.deferredState = null;
		this.leftBox.getChildren().clear();
		this.centerBox.getChildren().clear();
		this.rightBox.getChildren().clear();
		if( pState == null || pState.items().isEmpty() ) {
			return;
		}
		String lastLeftGroup = null;
		String lastCenterGroup = null;
		String lastRightGroup = null;
		for( final StatusItemEntity item : pState.items() ) {
			// Items without a position go to the left band.
			final StatusPosition position = item.position() != null ? item.position() : StatusPosition.LEFT;
			HBox band;
			String lastGroup;
			if( position == StatusPosition.CENTER ) {
				band = this.centerBox;
				lastGroup = lastCenterGroup;
			} else if( position == StatusPosition.RIGHT ) {
				band = this.rightBox;
				lastGroup = lastRightGroup;
			} else {
				band = this.leftBox;
				lastGroup = lastLeftGroup;
			}
			final String groupId = item.group() != null ? item.group().id() : null;
			// Each band tracks its own last group. An item without a group never adds a separator
			// and resets the tracker, so the next grouped item counts as a change.
			final boolean groupChanged = groupId != null && !groupId.equals( lastGroup );
			// No separator is placed at the start of a band.
			if( groupChanged && item.group().separatorBefore() && !band.getChildren().isEmpty() ) {
				band.getChildren().add( createVerticalSeparator() );
			}
			band.getChildren().add( createCell( item ) );
			if( position == StatusPosition.CENTER ) {
				lastCenterGroup = groupId;
			} else if( position == StatusPosition.RIGHT ) {
				lastRightGroup = groupId;
			} else {
				lastLeftGroup = groupId;
			}
		}
	}

	/**
	 * Creates the clickable item cell including optional traffic-light rendering, tooltip handling,
	 * primary-click routing, and context-menu opening by right-click.
	 *
	 * <p>The context menu is opened explicitly from a filter on {@code MOUSE_PRESSED}
	 * so it appears at the click location.</p>
	 *
	 * @param pItem item entity to render
	 * @return visual cell node
	 */
	private Node createCell( final StatusItemEntity pItem )
	{
		final Label name = new Label( pItem.text() != null ? pItem.text() : "" );
		final HBox box;
		if( pItem.type() == StatusType.TRAFFIC_LIGHT ) {
			final LedIndicator led = new LedIndicator( 5 );
			led.setLedColor( pItem.color() );
			led.setMouseTransparent( true );
			box = new HBox( 6, name, led );
		} else {
			box = new HBox( name );
		}
		box.setAlignment( Pos.CENTER_LEFT );
		box.setPadding( new Insets( 2, 4, 2, 4 ) );
		// ensure right-clicks anywhere in the cell (also over padding) are delivered to the box
		box.setPickOnBounds( true );
		box.setCursor( Cursor.HAND );
		final String hover = pItem.hoverText();
		if( hover != null && !hover.isBlank() ) {
			Tooltip.install( box, new Tooltip( hover ) );
		}
		final List<StatusMenuAction> menuActions = pItem.menuActions();
		// A filter sees the press before child nodes, and consuming it stops parents from handling
		// the right-click.
		box.addEventFilter( MouseEvent.MOUSE_PRESSED, event -> {
			if( event.getButton() != MouseButton.SECONDARY ) {
				return;
			}
			event.consume();
			showContextMenu( box, pItem, menuActions, event.getScreenX(), event.getScreenY() );
		} );
		box.setOnMouseClicked( event -> {
			if( event.getButton() != MouseButton.PRIMARY ) {
				return;
			}
			event.consume();
			// JavaFX also delivers the first click of a double-click as its own event, so the
			// store may see "primary" before "primaryDouble".
			if( UserInputUtil.isPrimaryDoubleClick( event ) ) {
				this.store.dispatchAction( pItem.itemId(), "primaryDouble" );
			} else {
				this.store.dispatchAction( pItem.itemId(), "primary" );
			}
		} );
		return box;
	}

	/**
	 * Shows the context menu for a status item at the given screen position.
	 *
	 * <p>The menu is built with disabled items where necessary and registered as the currently open
	 * menu so the view can defer state rebuilds until it closes. Menu actions are dispatched as
	 * {@code menu:<actionId>}.</p>
	 *
	 * @param pOwner source node used as anchor
	 * @param pItem source item supplying the routing id
	 * @param pMenuActions menu contributions
	 * @param pX screen x-position
	 * @param pY screen y-position
	 */
	private void showContextMenu( final HBox pOwner, final StatusItemEntity pItem, final List<StatusMenuAction> pMenuActions, final double pX, final double pY )
	{
		// Without actions no menu opens, but the right-click was already consumed.
		if( pMenuActions == null || pMenuActions.isEmpty() ) {
			return;
		}
		final ContextMenu menu = new ContextMenu();
		for( final StatusMenuAction action : pMenuActions ) {
			final MenuItem menuItem = new MenuItem( action.label() );
			menuItem.setDisable( !action.enabled() );
			menuItem.setOnAction( e -> this.store.dispatchAction( pItem.itemId(), "menu:" +action.actionId() ) );
			menu.getItems().add( menuItem );
		}
		// Set before show so a state arriving while the menu appears is already deferred.
		this.openMenu = menu;
		menu.setOnHidden( event -> {
			// Only cleared if no newer menu has replaced this one meanwhile.
			if( this.openMenu == menu ) {
				this.openMenu = null;
			}
			// apply any state that arrived while the menu was open, now that it is closed
			final StatusState deferred = this.deferredState;
			this.deferredState = null;
			if( deferred != null ) {
				// applyState re-checks disposed and whether a menu is showing.
				applyState( deferred );
			}
		} );
		menu.show( pOwner, pX, pY );
	}

	/**
	 * Creates one horizontal band used for left, center, or right status-bar content.
	 *
	 * @return configured band box
	 */
	private static HBox bandBox()
	{
		final HBox box = new HBox( 10 );
		box.setAlignment( Pos.CENTER_LEFT );
		return box;
	}

	/**
	 * Creates a horizontal spring used to separate the three status bands.
	 *
	 * @return spring region
	 */
	private static Region spring()
	{
		final Region spring = new Region();
		HBox.setHgrow( spring, Priority.ALWAYS );
		return spring;
	}

	/**
	 * Creates a visual separator inserted between different status groups.
	 *
	 * @return separator region
	 */
	private static Region createVerticalSeparator()
	{
		final Region separator = new Region();
		separator.setMinWidth( 1 );
		separator.setPrefWidth( 1 );
		separator.setMaxWidth( 1 );
		separator.setPrefHeight( 16 );
		separator.setMaxHeight( 18 );
		separator.setStyle( "-fx-background-color: #6a6a6a;" );
		// The margin adds 4 px on each side on top of the band spacing of 10.
		HBox.setMargin( separator, new Insets( 0, 4, 0, 4 ) );
		return separator;
	}
}
