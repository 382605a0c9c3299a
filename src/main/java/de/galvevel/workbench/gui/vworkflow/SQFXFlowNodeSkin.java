package de.galvevel.workbench.gui.vworkflow;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.ConnectorShape;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;

/** Extends the default JavaFX node skin, mainly to guard VRL's connector drag handler. */
public class SQFXFlowNodeSkin
extends FXFlowNodeSkin
{
	/** The exception message thrown from VRL */
	private static final String	NULL_EVENT_MESSAGE = "Event must not be null!";

	/** Constructor */
	public SQFXFlowNodeSkin(FXSkinFactory skinFactory, Parent parent, VNode model, VFlow controller)
	{
		super(skinFactory, parent, model, controller);
	}

	/**
	 * Wraps the drag handler that the superclass put on the connector so that one specific VRL
	 * exception is suppressed.
	 */
	@Override
	protected void addConnector(Connector connector)
	{
		super.addConnector(connector);
		ConnectorShape shape = getConnectorShape(connector);
		if (shape == null)
			return;
		// Set up our own drag handler to catch null-exceptions from VRL's original one
		//////////////////////////////////////////////////////////////////////////////////////
		Node connectorNode = shape.getNode();
		// Captures the handler present right now. If none is set, there is nothing to wrap.
		EventHandler<? super MouseEvent> vrlDragged = connectorNode.getOnMouseDragged();
		if (vrlDragged == null)
			return;
		connectorNode.setOnMouseDragged(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent event)
			{
				// Only a NullPointerException whose message contains NULL_EVENT_MESSAGE is
				// swallowed. One with a null message, or any other exception, propagates.
				try {
					vrlDragged.handle(event);
				} catch (NullPointerException e) {
					// Ignore VRL's null-event exception, rethrow all others
					if (e.getMessage() == null)
						throw e;
					if (e.getMessage().indexOf(NULL_EVENT_MESSAGE) == -1)
						throw e;
				}
			}
		});
	}
}
