/*
 * Provides the editor tab for the connection settings of one TransDbConnection. The tab's editing
 * state, color and name come from that connection's properties and are passed to EditorTab. The
 * title and closability are bound to the tab's dirty, editable and owned-dialog state. load builds
 * the connections view and its presenter once, and only outside edit mode. onClosed releases that
 * presenter, so the next load builds it again.
 */
package de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionsTabCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionsTabView;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ConnectionsTab extends EditorTab<ExtDatabase> 
{
	private static final Logger LOGGER = Logger.getLogger(ConnectionsTab.class.getName());

	private final TransDbConnection transDb;
	private ConnectionsTabCTL connectionsTabCTL;
	  
	/**
	 * Constructor
	 * 
	 * @param transDb
	 */
	public ConnectionsTab(TransDbConnection transDb) 
	{
		super
		(
			transDb,
			IconService.getIconAsImageView(IconSize.PIX16, Icon.DBNETWORK),
			transDb.editSettingsConnectionsProperty(),
			transDb.colorProperty(),
			transDb.nameProperty()
		);
		
		this.transDb = transDb;
	}
	  
	  /* (non-Javadoc)
	   * @see de.galvevel.workbench.gui.editor.tabs.EditorTab#getDocDialog()
	   */
	  @Override
	  public DocDialog getDocDialog() 
	  {
			// This tab offers no documentation dialog, so callers always get null here.
			return null;
		}

	  /* (non-Javadoc)
	   * @see de.galvevel.workbench.gui.editor.tabs.EditorTab#setTitleBinding()
	   */
	  @Override
	  protected void setTitleBinding() 
	  {
		  // The binding switches the title whenever isDirty changes: a clean tab shows
		  // "Connections" and a dirty one shows "*Connections".
		  StringProperty tabName =  new SimpleStringProperty("Connections");
			textProperty().bind(Bindings.when(isDirty.not()).then(tabName).otherwise
			(
				new SimpleStringProperty("*").concat(tabName)
			));
	  }

	  /* (non-Javadoc)
	   * @see de.galvevel.workbench.gui.editor.tabs.EditorTab#setClosableBinding()
	   */
	  @Override
	  protected void setClosableBinding()
	  {
	    // The tab can be closed only while it is not editable and no dialog it owns is open.
	    closableProperty().bind(editableBinding.not().and(hasOwnedDialogProperty().not()));
	  }

	  /* (non-Javadoc)
	   * @see de.galvevel.workbench.gui.editor.tabs.EditorTab#onClosed()
	   */
	  @Override
	  protected void onClosed() 
	  {
			super.onClosed();
			// The presenter exists only if an earlier load built it; it stays null if the tab was
			// only loaded in edit mode or the load failed early.
			if (connectionsTabCTL != null)
			{
				connectionsTabCTL.cleanUp();
			}
			// Clearing the reference makes the lazy check in load build fresh content if the tab
			// is loaded again.
			connectionsTabCTL = null;
		}

	  @Override
	  public void load() 
		{
	    // While the connection settings are in edit mode, load leaves the tab content untouched.
	    boolean inEditMode = transDb.editSettingsConnections();

	    if (!inEditMode)
	    {
		  try
	      {
	        // Once built, later load calls reuse the same presenter and content instead of
	        // rebuilding them.
	        if (connectionsTabCTL == null) //lazy load
	        {
						ConnectionsTabView connectionsTabView = new ConnectionsTabView(transDb);
						this.connectionsTabCTL = connectionsTabView.getPresenter();
						// The presenter is given this tab before the content is shown, which lets
						// it refer back to its owner.
						connectionsTabCTL.setOwnerTab(this);
						VBox content = new VBox(connectionsTabCTL.getToolbar(), connectionsTabView.getView());
						VBox.setVgrow(content, Priority.ALWAYS);
						setContent(content);
	        }
	      }
	      catch (Exception e)
	      {
	        // Failures are logged and shown in a dialog rather than thrown, so the tab stays open.
	        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connections", e);
	      }
	    }
		}

	  /* (non-Javadoc)
	   * @see de.galvevel.workbench.gui.editor.tabs.Tab#getTransDbOfTab()
	   */
	  @Override
	  public TransDbConnection getTransDbOfTab() 
	  {
			return transDb;
		}
	}
