package de.galvevel.workbench.gui.vworkflow;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;

import eu.mihosoft.vrl.workflow.Connection;
import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.DefaultFXConnectionSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;
import eu.mihosoft.vrl.workflow.fx.NodeUtil;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.transform.Rotate;

/** Extends the default JavaFX connection skin with an arrow head, a transparent hit path and a hover tooltip. */
public class SQFXConnectionSkin
extends DefaultFXConnectionSkin
{
	/** Field for the Context Menu */
	private ContextMenu					contextMenu;

	/** The arrow head; see {@link #createArrowHead(ObjectBinding)}. */
	private Polygon						arrowHead;
	/** Transparent, clickable stroke for {@link #connectionPath}. See {@link #initConnnectionPath()}. */
	private Path						connectionHitPath;
	/** Hover tooltip showing {@code "SourceNodeTitle -> TargetNodeTitle"} over the connection line. */
	private BeautyToolTip				connectionTooltip;

	/** Editing enabled (i.e. NOT {@code visualization-request:skin:disable-editing}). Drives the mouse transparency of the endpoints. */
	private final BooleanProperty		editing = new SimpleBooleanProperty(false);

	/** Style class for line-style connections. */
	private static final String			LINE_STYLE_CONNECTION_STYLE = "sq-connection";
	/** Style class toggled while the mouse hovers the connection. Used to switch the arrow into a green hover state together with the line. */
	private static final String			HOT_STYLE = "sq-conn-hot";
	/** The arrow's regular fill and its green hover state. */
	private static final Color			ARROW_FILL = Color.rgb(0, 0, 0);
	private static final Color			ARROW_FILL_HOT = Color.rgb(0, 255, 0);

	/** Applies or removes the line-style CSS class when the line-style arrows setting is toggled. */
	private final ChangeListener<Boolean>	lineStyleListener = (_, _, newVal) -> applyLineStyleConnectionStyle(Boolean.TRUE.equals(newVal));

	/** Constructor, only calling the super constructor for now. */
	public SQFXConnectionSkin(final FXSkinFactory skinFactory, final Parent parent, final Connection connection, final VFlow flow, final String type)
	{
		super(skinFactory, parent, connection, flow, type);
	}

	/**
	 * Right clicks open the context menu only while editing is enabled. The handler listens on the
	 * hit stroke, or on the visible path if no hit stroke exists, and also on the receiver
	 * connector.
	 */
	@Override
	protected void initMouseEventHandler()
	{
		// On right clicking connection lines, the context menu is expanded
		/////////////////////////////////////////////////////////////////////
		final EventHandler<MouseEvent> contextMenuHandler = (MouseEvent event) ->
		{
			// Only secondary clicks are handled; other buttons do nothing here.
			if (event.getButton() != MouseButton.SECONDARY)
				return;
			// Editing is disabled
			if (editing.get() == false)
				return;
			// The menu is built on the first right click and then reused for every later one.
			if (contextMenu == null)
				contextMenu = createContextMenu();
			// The menu is always anchored to the visible path, even when the click arrived on the
			// hit stroke or the receiver connector.
			contextMenu.show(connectionPath, event.getScreenX(), event.getScreenY());
		};

		// Receive mouse events on the (transparent) hit stroke, if present
		/////////////////////////////////////////////////////////////////
		final Node menuTarget = connectionHitPath != null ? connectionHitPath : connectionPath;
		menuTarget.addEventHandler(MouseEvent.MOUSE_CLICKED, contextMenuHandler);
		getReceiverUI().addEventHandler(MouseEvent.MOUSE_CLICKED, contextMenuHandler);
	}

	/**
	 * Here b means "disable editing", not "editable". The connection model's request wins, then
	 * the sender node's request, then the given value.
	 */
	@Override
	public void configureEditCapability(boolean b)
	{
		// b = optional<boolean> from skin model, or from sender node model, or the given value
		////////////////////////////////////////////////////////////////////////////////////////
		final Optional<Boolean> disableEditing = getModel().getVisualizationRequest().get("visualization-request:skin:disable-editing");
		if (disableEditing.isPresent() == true)
			b = disableEditing.get();
		else if (getSender() != null && getSender().getNode() != null)
		{
			final Optional<Boolean> fromNode = getSender().getNode().getVisualizationRequest().get("visualization-request:skin:disable-editing");
			if (fromNode.isPresent() == true)
				b = fromNode.get();
		}
		// When editing is disabled, both endpoints stop receiving mouse events, so they cannot be
		// dragged.
		senderShape.getNode().setMouseTransparent(b);
		getReceiverUI().setMouseTransparent(b);

		// The visible path is mouse-transparent; only the dedicated hit stroke listens
		// for mouse interaction.
		connectionPath.setMouseTransparent(true);
		if (connectionHitPath != null)
			connectionHitPath.setMouseTransparent(false);

		// The inverse of b. Changing it invalidates the shared geometry, so the path and arrow are
		// recomputed.
		editing.set(!b);
	}

	/** Resolves the current edit state from {@code visualization-request:skin:disable-editing}. */
	private boolean resolveEditing()
	{
		// This only consults the sender node. It is true only if the node explicitly sets
		// disable-editing to false; a missing sender, node or entry gives false.
		// configureEditCapability later overwrites this value.
		if (getSender() == null || getSender().getNode() == null)
			return false;
		final Optional<Boolean> fromNode = getSender().getNode().getVisualizationRequest().get("visualization-request:skin:disable-editing");
		if (fromNode.isPresent() == true)
			return !fromNode.get();
		return false;
	}

	@Override
	protected void initStyle()
	{
		super.initStyle();
		if (arrowHead != null)
			arrowHead.getStyleClass().add(LINE_STYLE_CONNECTION_STYLE + "-arrow");
		// The listener is attached to the global config singleton. remove() detaches it; otherwise
		// this skin would stay reachable after removal.
		final BooleanProperty useLineStyleArrows = ConfigModel.getInstance().useLineStyleArrowsProperty();
		applyLineStyleConnectionStyle(useLineStyleArrows.get());
		useLineStyleArrows.addListener(lineStyleListener);
	}

	/** Applies ({@code true}) or removes ({@code false}) the line-style CSS class. */
	private void applyLineStyleConnectionStyle(final boolean useLineStyle)
	{
		// Does nothing until initConnnectionPath has created the path, so it is called again
		// there.
		if (connectionPath == null)
			return;
		final var classes = connectionPath.getStyleClass();
		if (useLineStyle == true)
		{
			// Style class lists allow duplicates, and remove() drops only one entry, so a second
			// copy would keep the style active.
			if (classes.contains(LINE_STYLE_CONNECTION_STYLE) == false)
				classes.add(LINE_STYLE_CONNECTION_STYLE);
		}
		else
			classes.remove(LINE_STYLE_CONNECTION_STYLE);
	}

	/**
	 * Ordering matters. The hit stroke is sent behind all siblings in the parent. The arrow is
	 * added afterwards, and the receiver connector is then raised above it.
	 */
	@Override
	public void add()
	{
		super.add();
		if (connectionHitPath != null)
		{
			NodeUtil.addToParent(getParent(), connectionHitPath);
			// Keep the transparent stroke below the visible connection path
			connectionHitPath.toBack();
		}
		if (arrowHead == null)
			return;
		NodeUtil.addToParent(getParent(), arrowHead);
		// Keep the visible receiver connector above the arrow head.
		getReceiverUI().toFront();
	}

	@Override
	public void remove()
	{
		ConfigModel.getInstance().useLineStyleArrowsProperty().removeListener(lineStyleListener);
		// De-register the dynamic hover tooltip before the visuals are removed
		if (connectionTooltip != null && connectionHitPath != null)
		{
			// Unbinding first releases the title properties of both nodes before the tooltip is
			// dropped.
			connectionTooltip.textProperty().unbind();
			Tooltip.uninstall(connectionHitPath, connectionTooltip);
			connectionTooltip = null;
		}
		// Only detached if it is still attached to a parent.
		if (connectionHitPath != null && connectionHitPath.getParent() != null)
			NodeUtil.removeFromParent(connectionHitPath);
		if (arrowHead != null)
		{
			// Break the geometry bindings before the visuals are removed
			arrowHead.layoutXProperty().unbind();
			arrowHead.layoutYProperty().unbind();
			arrowHead.visibleProperty().unbind();
			if (arrowHead.getParent() != null)
				NodeUtil.removeFromParent(arrowHead);
		}
		super.remove();
	}

	/**
	 * Start point = sender layout + translate + radius. For example, layoutX 100, translateX 0,
	 * radius 5 gives startX 105. The end point uses the receiver's layout + translate with no
	 * radius added.
	 */
	@Override
	protected void initConnnectionPath()
	{
		final Node senderNode = senderShape.getNode();
		final DoubleBinding startXBinding = new DoubleBinding()
		{
			{ super.bind(senderNode.layoutXProperty(), senderNode.translateXProperty(), senderShape.radiusProperty()); }

			@Override
			protected double computeValue() { return senderNode.getLayoutX() + senderNode.getTranslateX() + senderShape.getRadius(); }
		};

		final DoubleBinding startYBinding = new DoubleBinding()
		{
			{ super.bind(senderNode.layoutYProperty(), senderNode.translateYProperty(), senderShape.radiusProperty()); }

			@Override
			protected double computeValue() { return senderNode.getLayoutY() + senderNode.getTranslateY() + senderShape.getRadius(); }
		};

		final DoubleBinding endXBinding = new DoubleBinding()
		{
			{ super.bind(receiverConnectorUI.layoutXProperty(), receiverConnectorUI.translateXProperty()); }

			@Override
			protected double computeValue() { return receiverConnectorUI.getLayoutX() + receiverConnectorUI.getTranslateX(); }
		};

		final DoubleBinding endYBinding = new DoubleBinding()
		{
			{ super.bind(receiverConnectorUI.layoutYProperty(), receiverConnectorUI.translateYProperty()); }

			@Override
			protected double computeValue() { return receiverConnectorUI.getLayoutY() + receiverConnectorUI.getTranslateY(); }
		};

		// Shared geometry for the visible path, the hit path and the arrow head, computed from the
		// sender/receiver positions, the edit state and the line-style arrows setting.
		editing.set(resolveEditing());
		final BooleanProperty useLineStyleArrows = ConfigModel.getInstance().useLineStyleArrowsProperty();
		// One binding over six inputs. Any change in position, edit state or the line-style
		// setting recomputes the whole geometry, and every bound coordinate below reads from it.
		final ObjectBinding<ConnectionArrowGeometry> geom = new ObjectBinding<ConnectionArrowGeometry>()
		{
			{ bind(startXBinding, startYBinding, endXBinding, endYBinding, editing, useLineStyleArrows); }

			@Override
			protected ConnectionArrowGeometry computeValue()
			{
				return ConnectionArrowGeometry.of(startXBinding.get(), startYBinding.get(), endXBinding.get(), endYBinding.get(), editing.get(), useLineStyleArrows.get());
			}
		};

		// Build the visible cubic curve; it is made mouse-transparent in createHitPath(), so only
		// the dedicated, wide, transparent hit stroke receives mouse events.
		final MoveTo moveTo = new MoveTo();
		final CubicCurveTo curveTo = new CubicCurveTo();
		connectionPath = new Path(moveTo, curveTo);
		// No fill, so only the curve's stroke is drawn.
		connectionPath.setFill(null);
		moveTo.xProperty().bind(Bindings.createDoubleBinding(() -> geom.get().lineStartX, geom));
		moveTo.yProperty().bind(Bindings.createDoubleBinding(() -> geom.get().lineStartY, geom));
		curveTo.controlX1Property().bind(Bindings.createDoubleBinding(() -> geom.get().controlX1, geom));
		curveTo.controlY1Property().bind(Bindings.createDoubleBinding(() -> geom.get().controlY1, geom));
		curveTo.controlX2Property().bind(Bindings.createDoubleBinding(() -> geom.get().controlX2, geom));
		curveTo.controlY2Property().bind(Bindings.createDoubleBinding(() -> geom.get().controlY2, geom));
		curveTo.xProperty().bind(Bindings.createDoubleBinding(() -> geom.get().lineEndX, geom));
		curveTo.yProperty().bind(Bindings.createDoubleBinding(() -> geom.get().lineEndY, geom));

		// Build the directional arrow and the hit stroke from the same geometry
		createArrowHead(geom);
		// Must follow the assignment of connectionPath, which it makes mouse-transparent. It must
		// also precede installHoverTooltip, which installs on connectionHitPath.
		createHitPath(geom);
		// Re-applied here because an earlier call from initStyle returns early while
		// connectionPath is still null.
		applyLineStyleConnectionStyle(useLineStyleArrows.get());
		// Dynamic hover tooltip: "SourceNodeTitle -> TargetNodeTitle"
		installHoverTooltip();
	}

	/**
	 * Creates the clickable, transparent stroke that follows the curve of {@link #connectionPath},
	 * but ends at the arrow tip.
	 */
	private void createHitPath(final ObjectBinding<ConnectionArrowGeometry> g)
	{
		final MoveTo moveTo = new MoveTo();
		final CubicCurveTo curveTo = new CubicCurveTo();
		// Same curve as the visible path, but it ends at tipX/tipY instead of lineEnd. This lets
		// the stroke extend under the mouse-transparent arrow head, so the arrow is clickable too.
		connectionHitPath = new Path(moveTo, curveTo);
		connectionHitPath.setFill(null);
		// Unmanaged, so parent layout neither moves nor resizes it; its position comes only from
		// the bound coordinates.
		connectionHitPath.setManaged(false);
		connectionHitPath.setMouseTransparent(false);
		connectionHitPath.setStroke(Color.rgb(0, 0, 0, 0.01));
		// A 12 px stroke with round caps catches the pointer within 6 px on either side of the
		// curve and 6 px beyond its ends.
		connectionHitPath.setStrokeWidth(12);
		connectionHitPath.setStrokeLineCap(StrokeLineCap.ROUND);
		moveTo.xProperty().bind(Bindings.createDoubleBinding(() -> g.get().lineStartX, g));
		moveTo.yProperty().bind(Bindings.createDoubleBinding(() -> g.get().lineStartY, g));
		curveTo.controlX1Property().bind(Bindings.createDoubleBinding(() -> g.get().controlX1, g));
		curveTo.controlY1Property().bind(Bindings.createDoubleBinding(() -> g.get().controlY1, g));
		curveTo.controlX2Property().bind(Bindings.createDoubleBinding(() -> g.get().controlX2, g));
		curveTo.controlY2Property().bind(Bindings.createDoubleBinding(() -> g.get().controlY2, g));
		curveTo.xProperty().bind(Bindings.createDoubleBinding(() -> g.get().tipX, g));
		curveTo.yProperty().bind(Bindings.createDoubleBinding(() -> g.get().tipY, g));
		// Only the hit path receives mouse events, the visible path lets them pass through
		connectionPath.setMouseTransparent(true);
		// Show the visible connection AND its arrow head green while the pointer hovers the click target
		connectionHitPath.addEventHandler(MouseEvent.MOUSE_ENTERED, _ -> setHot(true));
		connectionHitPath.addEventHandler(MouseEvent.MOUSE_EXITED, _ -> setHot(false));
	}

	/** Adds/removes the hover style class on a connection part, activating the CSS hover color. */
	private void setHotClass(final Node node, final boolean hot)
	{
		// arrowHead may be null, so callers can pass it unchecked.
		if (node == null)
			return;
		final var classes = node.getStyleClass();
		if (hot == true)
		{
			if (classes.contains(HOT_STYLE) == false)
				classes.add(HOT_STYLE);
		}
		else
			classes.remove(HOT_STYLE);
	}

	/**
	 * Creates the hover tooltip showing {@code "Source Node Title -> Target Node Title"}, bound to the
	 * live node-title properties so it always reflects the current node names.
	 */
	private void installHoverTooltip()
	{
		// No tooltip is installed if either connector or its node is missing. In that case
		// remove() has nothing to uninstall.
		final Connector sender = getSender();
		final Connector receiver = getReceiver();
		if (sender == null || receiver == null)
			return;
		final VNode sourceNode = sender.getNode();
		final VNode targetNode = receiver.getNode();
		if (sourceNode == null || targetNode == null)
			return;
		connectionTooltip = new BeautyToolTip();
		connectionTooltip.setMaxWidth(400);
		// Bound to both title properties, so renaming either node updates the text. remove()
		// unbinds it again.
		connectionTooltip.textProperty().bind(Bindings.createStringBinding(() -> ConnectionHoverLabel.format(sourceNode.getTitle(), targetNode.getTitle()),
				sourceNode.titleProperty(), targetNode.titleProperty()));
		Tooltip.install(connectionHitPath, connectionTooltip);
	}

	/** Activates/deactivates the green hover color on the connection path and the arrow head. */
	private void setHot(final boolean hot)
	{
		setHotClass(connectionPath, hot);
		setHotClass(arrowHead, hot);
		if (arrowHead == null)
			return;
		arrowHead.setFill(hot ? ARROW_FILL_HOT : ARROW_FILL);
		if (hot == true)
		{
			// Bring the arrow head and the receiver connector to the front while hovered
			arrowHead.toFront();
			if (getReceiverUI() != null)
				getReceiverUI().toFront();
		}
	}

	/** Creates the receiver-side arrow as a mouse-transparent, absolutely positioned polygon. */
	private void createArrowHead(final ObjectBinding<ConnectionArrowGeometry> g)
	{
		// The triangle's tip is at the local origin, with its base 10 units back along -y and 8
		// units wide. Rotating about (0, 0) keeps the tip on (tipX, tipY) at any angle; angle 0
		// points along +y.
		final double defaultHalfWidth = 4.0;
		final double defaultLength = 10.0;
		// Local tip at zero: positioned at the computed tip and rotated about it to follow the
		// connection direction.
		arrowHead = new Polygon(0, 0, -defaultHalfWidth, -defaultLength, defaultHalfWidth, -defaultLength);
		arrowHead.setManaged(false);
		// Mouse-transparent so hovering and clicking reach the hit stroke beneath it, which runs
		// to the tip.
		arrowHead.setMouseTransparent(true);
		arrowHead.setFill(ARROW_FILL);
		arrowHead.setStrokeWidth(0);
		final Rotate rotate = new Rotate(0, 0, 0);
		arrowHead.getTransforms().add(rotate);
		arrowHead.layoutXProperty().bind(Bindings.createDoubleBinding(() -> g.get().tipX, g));
		arrowHead.layoutYProperty().bind(Bindings.createDoubleBinding(() -> g.get().tipY, g));
		rotate.angleProperty().bind(Bindings.createDoubleBinding(() -> g.get().rotateDegrees, g));
		// Visible only while line-style arrows are enabled; follows the setting immediately.
		arrowHead.visibleProperty().bind(ConfigModel.getInstance().useLineStyleArrowsProperty());
	}
}
