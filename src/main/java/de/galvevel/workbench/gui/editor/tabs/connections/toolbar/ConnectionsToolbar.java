/*
 * Toolbar for the connections editor, with edit, save, cancel/reload and export buttons and an
 * edit-info text at the far right. Button states bind to the connection's editSettingsConnections
 * flag: edit and export are off while editing, and save is on only then. Without any of the
 * update, create or delete rights, edit stays off for good. The cancel/reload button switches its
 * icon between reload and rollback as save is enabled or disabled, and after running its handler
 * it refreshes every component registered through addRefreshable.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.toolbar;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.connections.HasRefreshableData;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.text.Text;

public class ConnectionsToolbar extends ToolBar
{
    /**
     * Components refreshed after each cancel/reload, in the order they were added.
     */
    private final List<HasRefreshableData> listener = new ArrayList<>();
    public ConnectionsToolbar(TransDbConnection transDb, EditInfoLoader editInfoLoader, EventHandler<ActionEvent> onEditHandler, EventHandler<ActionEvent> onSaveHandler, EventHandler<ActionEvent> onCancelReloadHandler, EventHandler<ActionEvent> onExportConnections) throws Exception
    {
        // load EditInfo.
        EditInfo connectionsEditInfo = editInfoLoader.loadConnectionEditInfo(transDb);
        // When the loader returns null, the EditInfo already held by transDb is kept and shown
        // below, so transDb is expected to have one in that case.
        if (connectionsEditInfo != null)
        {
            transDb.setConnectionsEditInfo(connectionsEditInfo);
        }
        Text editInfo = new Text();
        editInfo.setText(transDb.getConnectionsEditInfo().getEditInfoString());

        // create buttons
        ToolbarIconButton btnEdit = new ToolbarIconButton(onEditHandler, Icon.EDIT, HotKey.EDIT.getLabel());
        ToolbarIconButton btnSave = new ToolbarIconButton(onSaveHandler, Icon.EDITORCOMMIT, HotKey.SAVE.getLabel());
        ToolbarIconButton btnCancelReload = new ToolbarIconButton(onCancelReloadHandler, Icon.EDITORRELOAD, HotKey.CANCEL_RELOAD.getLabel());
        ToolbarIconButton btnExport = new ToolbarIconButton(onExportConnections, Icon.EDITOREXPORTDOWNLOAD, HotKey.EXPORT_CONNECTIONS.getLabel());

        // add buttons and editInfo to toolbar
        this.getItems().addAll(btnEdit, new Separator(Orientation.VERTICAL), btnSave, btnCancelReload, new Separator(Orientation.VERTICAL),
                btnExport, new Separator(Orientation.VERTICAL), new HGrowSpace(), new Separator(Orientation.VERTICAL), editInfo );

        // any of the UPDATE, CREATE or DELETE rights allows editing
        Authorization auth = BeanProvider.getBean(Authorization.class);
        boolean updateRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE);
        boolean createRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_CREATE);
        boolean deleteRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_DELETE);
        boolean anyRight = updateRight | createRight | deleteRight;


        // binding the buttons to the write/readonly toggle of the transDbConnection bean.
        // if user has any of these rights, the edit button may be enabled allowing changes.
        if(anyRight) {
            // Bound rather than set once, so edit is disabled exactly while editing is switched
            // on.
            btnEdit.disableProperty().bind(transDb.editSettingsConnectionsProperty());
        } else {
            btnEdit.setDisable(true);
        }
        btnSave.disableProperty().bind(transDb.editSettingsConnectionsProperty().not());


        // switch the reload to rollback button display
        btnSave.disableProperty().addListener((e)->{
            if(btnSave.disableProperty().get()){
                btnCancelReload.setIcon(Icon.EDITORRELOAD);
            }else{
                btnCancelReload.setIcon(Icon.EDITORROLLBACK);
            }
        });
        btnExport.disableProperty().bind(transDb.editSettingsConnectionsProperty());

        // The action calls the given handler first and then refreshes the registered components,
        // so they show the reloaded or rolled-back data.
        btnCancelReload.setOnAction(event -> {
            onCancelReloadHandler.handle(event);
            listener.forEach(HasRefreshableData::refresh);
        });
    }

    /**
     * Removes the last toolbar item, which is the edit-info text added last in the constructor,
     * and appends the new text. For example, with the ten items built above, the text at index 9
     * is replaced and the count stays ten. Adding any item after the text would make this remove
     * the wrong one.
     */
    public void refresh(Text infoString)
    {
        // remove existing infoText
        this.getItems().remove(getItems().size()-1);
        // add new infoText
        this.getItems().addAll(infoString);
    }

    public void addRefreshable(HasRefreshableData hasRefreshableData)
    {
        listener.add(hasRefreshableData);
    }

}
