package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.ColorRGBStringConverter;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.toolbar.TransDbToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.settings.EnvironmentsEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A Tab in the Editor similar to the model tab, but showing Transformation databases for a single Domain.
 *
 * @see EditorTab
 */
public class TransformationDatabasesTab extends EditorTab<EnvironmentsEntity> {

   /**
    * The controller for the Transformation database table.
    */
   private TransDbTableCTL transDbTableCTL;
   private final Long domainId;
   private final String domainName;
   private final BooleanProperty tabEditable;

   /**
    * Constructs an instance containing the content for the tab.
    *
    * @param entity
    *           The environments entity providing the domain of the tab.
    * @param configDbConnectionEditState
    *           The application global edit state.
    */
   public TransformationDatabasesTab(ConfigDbConnectionEditState configDbConnectionEditState,
                                     EnvironmentsEntity entity) {
      // A fresh property is created here so that the same instance reaches the superclass as the
      // editable flag and is kept in the field; load() later binds it to the controller's edit
      // mode.
      this(new SimpleBooleanProperty(false), entity);
   }

   private TransformationDatabasesTab(BooleanProperty tabEditable,
                                      EnvironmentsEntity entity) {
      super(entity,
            IconService.getIconAsImageView(IconSize.PIX16,
                                           Icon.DB),
            tabEditable,
            new SimpleStringProperty(ColorRGBStringConverter.toRgbString(Color.DARKGOLDENROD)),
            new SimpleStringProperty(formatDomainLabel(entity.getDomainId(),
                                                      entity.getDomainName())));
      this.tabEditable = tabEditable;
      domainId = entity.getDomainId();
      // Holds the formatted label, never the raw name, so the controller always gets a non-blank
      // scope name, e.g. a blank name with id 7 gives "Domain 7".
      domainName = formatDomainLabel(entity.getDomainId(), entity.getDomainName());
   }

   public Long getDomainId() {
      return domainId;
   }

   /**
    * The name wins when it is not blank; otherwise the id is used, and "Domain" alone when both
    * are missing.
    */
   private static String formatDomainLabel(Long domainId,
                                           String domainName) {
      if (domainName != null && !domainName.isBlank()) {
         return domainName;
      }
      if (domainId != null) {
         return "Domain " + domainId;
      }
      return "Domain";
   }

   /**
    * Sets the tab title. If the tab data has unsaved modifications an asterisk is prepended.
    */
   @Override
   protected void setTitleBinding() {
      // The title is the fixed text "Environments", not the domain label; an asterisk is prepended
      // while there are unsaved changes.
      StringProperty tabName = new SimpleStringProperty("Environments");
      textProperty().bind(Bindings.when(isDirty.not())
                                  .then(tabName)
                                  .otherwise(new SimpleStringProperty("*").concat(tabName)));
   }

   /**
    * Sets the closable binding.
    */
   @Override
   protected void setClosableBinding() {
      // The tab can be closed only while it is not in edit mode and has no open owned dialog.
      closableProperty().bind(editableBinding.not()
                                             .and(hasOwnedDialogProperty().not()));
   }

   /**
    * Unregisters global hotkeys and performs resource cleanup when the tab is closed.
    */
   @Override
   protected void onClosed() {
      // The controller is still null when the tab is closed before load() ever ran.
      if (transDbTableCTL != null) {
         transDbTableCTL.unregisterHotKeys();

         // Ensure controller resources are cleaned up
         transDbTableCTL.cleanUp();
      }
      super.onClosed();
   }

   @Override
   public DocDialog getDocDialog() {
      return null;
   }

   /**
    * On first load creates the toolbar and the table as content, otherwise re-registers the hotkeys.
    */
   @Override
   public void load() {
      // The controller, bindings and content are built only once; later loads keep them and only
      // register the hot keys again, which onClosed() unregisters.
      if (transDbTableCTL == null) {
         TransDbTableView transDbTableView = new TransDbTableView();
         transDbTableCTL = transDbTableView.getPresenter();
         transDbTableCTL.setOwnerTab(this);
         // The domain scope is set before the toolbar is built, because the toolbar binds to this
         // controller's properties right away.
         transDbTableCTL.setDomainScope(domainId, domainName);
         tabEditable.bind(transDbTableCTL.inEditModeProperty());
         isDirty.bind(transDbTableCTL.isDirty());

         TransDbToolbar toolbar = new TransDbToolbar(transDbTableCTL);

         VBox content = new VBox(toolbar, transDbTableView.getView());
         setContent(content);
      } else {
         transDbTableCTL.registerHotKeys();
      }

      EditorCTL editorCTL = BeanProvider.getBean(EditorCTL.class);
      // Runs on every load, the first one included.
      editorCTL.hideAndDisableDocumentation();
   }

   @Override
   public TransDbConnection getTransDbOfTab() {
      return null;
   }

}
