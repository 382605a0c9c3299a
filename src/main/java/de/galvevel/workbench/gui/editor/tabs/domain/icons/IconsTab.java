/*
 * Hosts the icon library controller in an editor tab. The tab creates one editing property and
 * hands it to both the base tab and the controller, so both see the same mode. The controller is
 * built lazily in load and reused while the tab lives. It is cleaned up and dropped when the tab
 * closes.
 */
package de.galvevel.workbench.gui.editor.tabs.domain.icons;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.settings.IconsEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Domain-wide icon management tab. The {@link IconsEntity} carries the
 * {@link TransDbConnection}; reads/writes go through
 * {@code DomainInstance.master()} (see {@link IconsEditorCTL}).
 */
public class IconsTab extends EditorTab<IconsEntity> {

    private static final Logger LOGGER = Logger.getLogger(IconsTab.class.getName());

    private final TransDbConnection transDb;
    private final SimpleBooleanProperty editing;

    private IconsEditorCTL iconsEditorCTL;

    public IconsTab(final IconsEntity iconsEntity) {
        this(iconsEntity, new SimpleBooleanProperty(false));
    }

    /**
     * The private constructor lets the public one create the editing property once, so the same
     * instance goes to super and to this field. The cast fails with a ClassCastException if the
     * entity carries a different connection type.
     */
    private IconsTab(final IconsEntity iconsEntity, final SimpleBooleanProperty editing) {
        super(iconsEntity,
            IconService.getIconAsImageView(IconSize.PIX16, Icon.IMAGE_UPLOAD),
            editing,
            ((TransDbConnection) iconsEntity.getDbConnection()).colorProperty(),
            ((TransDbConnection) iconsEntity.getDbConnection()).nameProperty());
        this.transDb = (TransDbConnection) iconsEntity.getDbConnection();
        this.editing = editing;
    }

    @Override
    protected void setTitleBinding() {
        final StringProperty titleString = new SimpleStringProperty("Icon Editor");
        // When dirty the title reads "*Icon Editor", otherwise "Icon Editor".
        textProperty().bind(Bindings.when(isDirty.not()).
            then(titleString).
            otherwise(new SimpleStringProperty("*").concat(titleString)));
    }

    @Override
    protected void setClosableBinding() {
        // The tab cannot be closed while editableBinding is true or while one of its own dialogs
        // is open.
        closableProperty().bind(editableBinding.not().and(hasOwnedDialogProperty().not()));
    }

    @Override
    protected void onClosed() {
        if (iconsEditorCTL != null) {
            // This releases any held lock and unregisters the hotkeys. Clearing the field makes a
            // later load build a new controller.
            iconsEditorCTL.cleanUp();
        }
        iconsEditorCTL = null;
        super.onClosed();
    }

    @Override
    public DocDialog getDocDialog() {
        return null;
    }

    @Override
    public void load() {
        if (iconsEditorCTL != null) {
            // Hotkeys are registered again on every load of an existing controller, even while
            // editing, so they point at this controller again.
            iconsEditorCTL.registerHotKeys();
        }
        // Skipped while editing. The CTL is only constructed once and reused afterwards.
        if (this.editing.get()) {
            return;
        }

        try {
            if (iconsEditorCTL == null) {
                // Creating the controller also loads the icons and registers the hotkeys.
                iconsEditorCTL = new IconsEditorCTL(transDb, getModelData().getDomainInstance(), editing);
                iconsEditorCTL.setOwnerTab(this);

                final VBox content = new VBox(iconsEditorCTL.getRoot());
                VBox.setVgrow(content, Priority.ALWAYS);
                VBox.setVgrow(iconsEditorCTL.getRoot(), Priority.ALWAYS);
                this.setContent(content);
            }
        } catch (final Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load Icon Editor", e);
        }
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return transDb;
    }
}
