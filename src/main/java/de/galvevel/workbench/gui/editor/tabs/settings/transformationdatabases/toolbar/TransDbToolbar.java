package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.toolbar;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.TransDbTableCTL;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/**
 * The toolbar that is shown above the Transformation databases table in the table tab and contains table operation
 * buttons like Edit, Commit/Rollback etc.
 */
public class TransDbToolbar extends ToolBar {

   /**
    * Creates the content for the toolbar in the Transformation database table tab.
    *
    * @param ctl
    *           the table controller the buttons act on
    */
   public TransDbToolbar(TransDbTableCTL ctl) {
      super();

      // buttons with icons and functions

      // Edit mode on
      ToolbarIconButton btnEdit = new ToolbarIconButton(event -> ctl.onEditAction(),
                                                        Icon.EDIT,
                                                        HotKey.EDIT.getLabel());
      // Save
      ToolbarIconButton btnSave = new ToolbarIconButton(event -> ctl.onSaveAction(),
                                                        Icon.EDITORCOMMIT,
                                                        HotKey.SAVE.getLabel());

      // Reload (when nothing to save) or rollback (when there are unsaved changes in edit mode)
      ToolbarIconButton btnCancelReload = new ToolbarIconButton(event -> ctl.onCancelReload(),
                                                                Icon.EDITORRELOAD,
                                                                HotKey.CANCEL_RELOAD.getLabel());

      // Add database to table as a new record and unsaved change
      ToolbarIconButton btnAddTdb = new ToolbarIconButton(event -> ctl.addTransDb(),
                                                          Icon.ADD,
                                                          "Add Environment");

      // Button disable / enable depending on edit mode and user rights

      Authorization authorization = BeanProvider.getBean(Authorization.class);
      ConfigDbConnectionEditState configDbEditState = BeanProvider.getBean(ConfigDbConnectionEditState.class);
      BooleanBinding editInConfigDbConnectionProperty = configDbEditState.editInConfigDbConnectionProperty();
      // Without the update right, Edit stays disabled for good; with it, Edit is disabled while
      // the bound edit property is true.
      if (authorization.isAuthorized(authorization.dummyForAdminRights,
                                     Right.ADMIN_TRANSFORMATION_DB_UPDATE)) {
         btnEdit.disableProperty()
                .bind(editInConfigDbConnectionProperty);
      } else {
         btnEdit.setDisable(true);
      }
      // Save is enabled only in edit mode with unsaved changes.
      btnSave.disableProperty()
             .bind(Bindings.createBooleanBinding(() -> !ctl.inEditModeProperty()
                                                           .get()
                   || !ctl.isDirty()
                          .get(),
                                                 ctl.inEditModeProperty(),
                                                 ctl.isDirty()));
      // The listener does not run at start, so the initial reload icon must match the starting
      // state, where Save is disabled. Once Save is enabled, the button turns into rollback.
      btnSave.disableProperty()
             .addListener(e -> {
                if (btnSave.disableProperty()
                           .get()) {
                   btnCancelReload.setIcon(Icon.EDITORRELOAD);
                } else {
                   btnCancelReload.setIcon(Icon.EDITORROLLBACK);
                }
             });
      // Without the create right, Add stays disabled; with it, Add is enabled only in edit mode.
      if (authorization.isAuthorized(authorization.dummyForAdminRights,
                                     Right.ADMIN_TRANSFORMATION_DB_CREATE)) {
         btnAddTdb.disableProperty()
                  .bind(ctl.inEditModeProperty()
                           .not());
      } else {
         btnAddTdb.setDisable(true);
      }

      getItems().addAll(btnEdit,
                        new Separator(Orientation.VERTICAL),
                        btnSave,
                        btnCancelReload,
                        new Separator(Orientation.VERTICAL),
                        btnAddTdb,
                        new Separator(Orientation.VERTICAL),
                        new HGrowSpace());
   }

}
