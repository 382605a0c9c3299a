/*
 * Routes skin creation for a VRL workflow view to the custom skins. Node models get
 * SQFXFlowNodeSkin and connection models get SQFXConnectionSkin, both hung under this factory's
 * JavaFX parent. Child and copied factories are built as this same subclass, so nested flows use
 * the custom skins too.
 */
package de.galvevel.workbench.gui.vworkflow;

import eu.mihosoft.vrl.workflow.Connection;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXConnectionSkin;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;
import eu.mihosoft.vrl.workflow.skin.ConnectionSkin;
import eu.mihosoft.vrl.workflow.skin.Skin;
import eu.mihosoft.vrl.workflow.skin.SkinFactory;
import eu.mihosoft.vrl.workflow.skin.VNodeSkin;

import javafx.scene.Parent;

public class SQFXSkinFactory
extends FXSkinFactory
{
	/**
	 * Contructor which uses a node as parent for the skins.
	 */
	public SQFXSkinFactory(Parent parent) { super(parent); }

	/** Constructor which uses a node and a parent skin factory. */
	public SQFXSkinFactory(Parent parent, FXSkinFactory parentFactory) { super(parent, parentFactory); }

	@Override
	public VNodeSkin<VNode>	createSkin(VNode node, VFlow flow)
	{
		return new SQFXFlowNodeSkin(this, getFxParent(), node, flow);
	}

	@Override
	public ConnectionSkin createSkin(Connection connection, VFlow flow, String type)
	{
		// The connection skin is initialized with init() before it is returned, while the node
		// skin above is returned as constructed.
		return new SQFXConnectionSkin(this, getFxParent(), connection, flow, type).init();
	}

	/**
	 * Nested flows get a factory of this subclass, parented to the parent skin's content node and
	 * chained to this factory.
	 */
	@Override
	public SkinFactory<FXConnectionSkin, FXFlowNodeSkin> createChild(Skin parent)
	{
		// type must be FXSkin, that's guaranteed
		return new SQFXSkinFactory(((FXSkin) parent).getContentNode(), this);
	}

	@Override
	public FXSkinFactory newInstance(Parent parent, FXSkinFactory parentFactory)
	{
		// Returning this subclass keeps new factory instances producing the custom skins.
		return new SQFXSkinFactory(parent, parentFactory);
	}
}
