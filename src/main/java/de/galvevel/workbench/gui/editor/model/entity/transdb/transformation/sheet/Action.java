package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * An action node on a sheet, stored in VV_SQTS_ACTION. It also implements VNodeCreator so the
 * editor can draw it as a flow node with one input and one output connector.
 */
public class Action extends TreeElementEntity implements VNodeCreator
{	
	private EditInfo		actionEditInfo	= new EditInfo();
	private Layout			layout;
	private Sheet			sheet;
	
	private Connector		input;
	private Connector		output;

	/**
	 * These mapped properties are assigned only inside mapTable(), and every getter and setter
	 * dereferences them. They have no initializer on purpose: an initializer would run after
	 * super() and would reset whatever mapTable() had set.
	 */
	private MappedStringProperty		name;
	private MappedStringProperty		type;
	private MappedStringProperty		action;
	private MappedStringProperty		description;
	private MappedStringProperty		documentation;
	private MappedLongProperty			sheetId;

	/**
	 * This is the default name of a new action. A VNode created from it shows this dash as its
	 * title until a name is set.
	 */
	public static final String EMPTY_NAME = "-";

	public Action( Sheet sheet )
	{
		super();
		setSheetInit( sheet );
	}
	
	/**
	 * This is package-private so that ActionJoinLayout and ActionSmall can set the sheet of the
	 * Action they hold after construction.
	 */
	void setSheetInit( Sheet sheet )
	{
		setSheet( sheet );
	}
	
	/**
	 * Preconditions are that layout must be set, because it is dereferenced unguarded, and
	 * mapTable() must have run so that name exists. A null sheet means the node is created without
	 * the edit lock. The edit lock is applied before layout.bindVNode.
	 */
	@Override
	public VNode createVNode( VFlow vFlow, EventHandler<MouseEvent> mouseDoubleClickEvent, EventHandler<MouseEvent> mouseDragEvent, EventHandler<MouseEvent> mouseReleaseEvent, ContextMenu contextMenu )
	{

		VNode vNode 	= vFlow.newNode();

		// The title follows every later change of the name. copyFrom() therefore has to unbind and
		// rebind it.
		vNode.titleProperty().bind( name.valueProperty() );

		// the recommended way of creating inputs is to use addInput()
		input = vNode.addInput( ActionSource.ACTION_SOURCE );
		// The connector type strings are the public constants of ActionSource and ActionTarget.
		vNode.setMainInput(input);
		
		// the recommended way of creating outputs is to use addOutput()
		output = vNode.addOutput( ActionTarget.ACTION_TARGET );
		vNode.setMainOutput(output);

		// We prefer a top-down orientation
		input.getVisualizationRequest().set("visualization-request:connector:prefer-top-down", true);
		output.getVisualizationRequest().set("visualization-request:connector:prefer-top-down", true);

		// We store the instance in the node.
		vNode.getValueObject().setValue( this );
		
		// Use the sheet value to enable or disable edit lock when the node is created.
		applyEditLockBeforeSkin( vNode, sheet != null ? sheet.isLockGraphNodesOnCreate() : false );
		
		// Bind the layout to the node.
		layout.bindVNode( vNode, vFlow, mouseDoubleClickEvent, mouseDragEvent, mouseReleaseEvent, contextMenu );
		
		// After this call, getInput() and getOutput() return the connectors of this node. Calling
		// it again for another VFlow replaces them.
		return vNode;
	}

	/**
	 * This function copies all fields from another entity instance to this instance. In contrary to the
	 * function {@link #copyFields(Action)}, this function unbinds the VNode title before changing the name and
	 * binds it again later.
	 * 
	 * @param otherAction The instance to copy from.
	 */
	public void copyFrom( Action otherAction )
	{
		// In JavaFX, setting a bound property throws. Any binding on name and documentation is
		// therefore dropped before copyFields() sets them, and it is not restored afterwards.
		// Callers that bound these properties must bind them again.
		name.valueProperty().unbind();
		documentation.valueProperty().unbind();
		// A null layout, or a layout that has no node yet, skips the title unbind and rebind.
		VNode vNode	= ( getLayout() != null ) ? getLayout().getvNode() : null;
		
		if( vNode != null )
			vNode.titleProperty().unbind();
		
		copyFields( otherAction );
		
		// The title is rebound to this action's own name property, so it now shows the copied
		// name.
		if( vNode != null )
			vNode.titleProperty().bind( name.valueProperty() );
	}
	
	/**
	 * Copies the mapped values of another action into this instance.
	 *
	 * @param otherAction The instance to copy from.
	 */
	public void copyFields( Action otherAction )
	{
		// Only the six mapped values are copied. The primary key, sheet, layout, connectors and
		// edit info of this instance stay as they were. This throws if name or documentation is
		// bound, which is the case copyFrom() handles.
		this.name.setValue( otherAction.getName() );
		this.type.setValue( otherAction.getType() );
		this.action.setValue( otherAction.getAction() );
		this.description.setValue( otherAction.getDescription() );
		this.documentation.setValue( otherAction.getDocumentation() );
		this.sheetId.setValue( otherAction.getSheetId() );
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntity#mapTable()
	 */
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		MappedEntity<MappedPrimaryKey> me;
	
		// This runs before any field of this class can be used, and it creates the property
		// objects as a side effect. The primary key is drawn from the SQ_SQTS_OBJ generator, which
		// ActionSource and ActionTarget use as well. The defaults are EMPTY_NAME for the name and
		// "Virtual" for the type.
		me	= MappedEntity.mapTable( "VV_SQTS_ACTION", new MappedLongPrimaryKey( "SQTS_ACTION_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ ) )
				.mapColumn( name = new MappedStringProperty( "ACTION_NAME", EMPTY_NAME ) )
				.mapColumn( type = new MappedStringProperty( "ACTION_TYPE", "Virtual" ) )
				.mapColumn( action = new MappedStringProperty( "ACTION", null, true ) )
				.mapColumn( description = new MappedStringProperty( "DESCRIPTION" ) )
				.mapColumn( documentation = new MappedStringProperty( "DOCUMENTATION", null, true ) )
				.mapColumn( sheetId = new MappedLongProperty( "SQTS_DIAGRAM_GROUP_ID" ) )
		;
		
		return me;
	}

	/**
	 * @return Content of property name from the set value or loaded from database
	 */
	@Override
	public String getName()
	{
		return name.getValue();
	}

	/**
	 * @param name Value to set into property name
	 */
	@Override
	public void setName( String name )
	{
		this.name.setValue( name );
	}

	/**
	 * @return Property name
	 */
	@Override
	public StringProperty nameProperty()
	{
		return name.valueProperty();
	}

	/**
	 * Returns the database column name of the property name.
	 * 
	 * @return The database column name.
	 */
	public String getNameColumnName()
	{
		return name.getColumnName();
	}

	/**
	 * This function is provided in order to give other objects access to the property object generated by this class.
	 * 
	 * @return The MappedStringProperty for property name.
	 */
	MappedStringProperty getNameMappedProperty()
	{
		return name;
	}

	/**
	 * @return Content of property type from the set value or loaded from database
	 */
	public String getType()
	{
		return type.getValue();
	}

	/**
	 * @param type Value to set into property type
	 */
	public void setType( String type )
	{
		this.type.setValue( type );
	}

	/**
	 * This function is provided in order to give other objects access to the property object generated by this class.
	 * 
	 * @return The MappedStringProperty for property type.
	 */
	MappedStringProperty getTypeMappedProperty()
	{
		return type;
	}

	/**
	 * @return Content of property action from the set value or loaded from database
	 */
	public String getAction()
	{
		return action.getValue();
	}

	/**
	 * @param action Value to set into property action
	 */
	public void setAction( String action )
	{
		this.action.setValue( action );
	}

	/**
	 * @return The property action.
	 */
	public StringProperty actionProperty()
	{
		return action.valueProperty();
	}

	/**
	 * This function is provided in order to give other objects access to the property object generated by this class.
	 * 
	 * @return The MappedStringProperty for property action.
	 */
	MappedStringProperty getActionMappedProperty()
	{
		return action;
	}

	/**
	 * @return Content of property description from the set value or loaded from database
	 */
	public String getDescription()
	{
		return description.getValue();
	}

	/**
	 * @param description Value to set into property description
	 */
	public void setDescription( String description )
	{
		this.description.setValue( description );
	}

	/**
	 * @return Content of property documentation from the set value or loaded from database
	 */
	public String getDocumentation()
	{
		return documentation.getValue();
	}

	/**
	 * @param documentation Value to set into property documentation
	 */
	public void setDocumentation( String documentation )
	{
		this.documentation.setValue( documentation );
	}

	/**
	 * @return The property documentation.
	 */
	public StringProperty documentationProperty()
	{
		return documentation.valueProperty();
	}

	/**
	 * This function is provided in order to give other objects access to the property object generated by this class.
	 * 
	 * @return The MappedStringProperty for property documentation.
	 */
	MappedStringProperty getDocumentationMappedProperty()
	{
		return documentation;
	}

	/**
	 * @return Content of property sheetId from the set value or loaded from database
	 */
	public long getSheetId()
	{
		// This returns a primitive long, so a sheet ID of zero and an unset sheet ID cannot be
		// told apart here.
		return sheetId.getValue();
	}

	/**
	 * @param sheetId Value to set into property sheetId
	 */
	public void setSheetId( long sheetId )
	{
		this.sheetId.setValue( sheetId );
	}

	/**
	 * Returns the database column name of the property sheetId.
	 * 
	 * @return The database column name.
	 */
	public String getSheetIdColumnName()
	{
		return sheetId.getColumnName();
	}

	/**
	 * This function is provided in order to give other objects access to the property object generated by this class.
	 * 
	 * @return The MappedLongProperty for property sheetId.
	 */
	MappedLongProperty getSheetIdMappedProperty()
	{
		return sheetId;
	}

	/**
	 * @return Content of layout
	 */
	@Override
	public Layout getLayout()
	{
		return layout;
	}

	/**
	 * @param layout Value to set into layout
	 */
	public void setLayout( Layout layout )
	{
		// Every layout attached to an action is forced to layout type 0, whatever type it had.
		// Passing null detaches the layout without touching it.
		if( layout != null )
			layout.setLayoutType( 0L );
		
		this.layout = layout;
	}

	/**
	 * @return the input
	 */
	public Connector getInput()
	{
		return input;
	}

	/**
	 * @param input the input to set
	 */
	public void setInput( Connector input )
	{
		this.input = input;
	}

	/**
	 * @return the output
	 */
	public Connector getOutput()
	{
		return output;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput( Connector output )
	{
		this.output = output;
	}


	/**
	 * @return Object from relation to table VV_SQTS_DIAGRAM_GROUP
	 */
	@Override
	public Sheet getSheet()
	{
		return sheet;
	}

	/**
	 * @param sheet Value to set into relation to table VV_SQTS_DIAGRAM_GROUP
	 */
	public void setSheet( Sheet sheet )
	{
		this.sheet = sheet;
	}

	public EditInfo getActionEditInfo()
	{
		return actionEditInfo;
	}

	public void setActionEditInfo( EditInfo actionEditInfo )
	{
		this.actionEditInfo = actionEditInfo;
	}

	/**
	 * @see de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity#visit(java.util.function.Consumer)
	 */
	@Override
	public void visit( Consumer<EditorTreeItem> visitor )
	{
		// The AtomicReference is needed because the lambda cannot assign a local variable. If the
		// sheet reports several items, the last one wins.
		final AtomicReference<EditorTreeItem> parent = new AtomicReference<>();
		
		// Without a sheet, parent stays null and the item is emitted with no parent.
		if( getSheet() != null )
			getSheet().visit( ( item ) -> parent.set( item ) );
		
		// The parent is passed to the constructor and also set again on the next line. Both places
		// receive the same value.
		EditorTreeItem item	= new EditorTreeItem( this, getIcon(), Icon.DEFAULT_ICON, false, parent.get() )
		{/* EMPTY CONTAINER */};

		// Use the sheet item as parent of this item.
		item.setParentItem( parent.get() );

		// Exactly one item is reported for each action, and its children are never visited.
		visitor.accept( item );
	}
}
