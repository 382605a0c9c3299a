/*
 * Builds the artifact editor's toolbar (lock, commit, rollback, import and export buttons, a
 * deleted marker and a version picker) and forwards its button and hotkey actions to an
 * ArtifactContentCTL. The controller must be linked through setArtifactContentCtl before export,
 * import, commit or lock run, because those dereference it without a null check. Until then, the
 * edit-info, dirty and editable overrides fall back to an empty list or false properties. The
 * constructor registers app-wide hotkeys, and cleanUp unregisters the same five.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.editor.toolbar.EditableObjectToolBar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Toolbar to hold all the buttons and the documentation picker for the artifact view
 */
public class ArtifactContentToolbar extends EditableObjectToolBar {

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(ArtifactContentToolbar.class.getName());

    /**
     * Label for deleted artifacts
     */
    private final Label deletedLabel;

    /**
     * Button to import (upload) the artifact content
     */
    private final ToolbarIconButton btnImport = new ToolbarIconButton(e -> onImport(), Icon.EDITOREXPORTUPLOAD, HotKey.ARTIFACT_IMPORT.getLabel());

    /**
     * The controller to talk with the buttons
     */
    ArtifactContentCTL artifactContentCtl;

    /**
     * Builds a new toolbar and registers notifications
     */
    public ArtifactContentToolbar() {
        final ToolbarIconButton btnExport = new ToolbarIconButton(e -> onExport(), Icon.EDITOREXPORTDOWNLOAD, HotKey.ARTIFACT_EXPORT.getLabel());
        // Picking an entry reloads the artifact: passing null loads the current version, and any
        // older entry loads the state at its edit timestamp. A null selection is ignored, and
        // failures are logged and shown in a dialog rather than thrown out of the listener.
        editInfoComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                final EditInfo newEditInfo = (EditInfo) newValue;
                if (newEditInfo != null) {
                    if (newEditInfo.isCurrentVersion()) {
                        artifactContentCtl.loadArtifactEntity(null);
                    } else {
                        artifactContentCtl.loadArtifactEntity(newEditInfo.getEditTimeStamp());
                    }
                }
            } catch (final Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact version", e);
            }
        });
        deletedLabel = new Label("Deleted");
        deletedLabel.setVisible(false);

        deletedLabel.setFont(Font.font("Sans Serif", FontWeight.BOLD, FontPosture.ITALIC, 24));
        // deriveColor keeps hue, saturation and brightness (offset 0.0, factors 1.0) and scales
        // opacity by 0.6, giving a translucent dark red.
        deletedLabel.setTextFill(Color.RED.darker().deriveColor(0.0, 1.0, 1.0, 0.6));

        // The two spacers both grow with Priority.ALWAYS and share the leftover width, which
        // pushes the last separator and the version picker to the right end.
        final Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        spacer1.setMaxWidth(Double.MAX_VALUE);

        final Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        spacer2.setMaxWidth(Double.MAX_VALUE);

        getItems().addAll(btnLock,
                new Separator(Orientation.VERTICAL),
                btnCommit,
                btnRollback,
                new Separator(Orientation.VERTICAL),
                btnImport,
                btnExport,
                new Separator(Orientation.VERTICAL),
                deletedLabel,
                spacer1,
                spacer2,
                new Separator(Orientation.VERTICAL),
                editInfoComboBox);

        // The hotkeys stay registered on the application until cleanUp is called.
        registerHotKeys();
    }

    /**
     * Calls {@code onExport} of the {@code artifactContentCtl}.
     */
    private void onExport() {
        artifactContentCtl.onExport();
    }

    /**
     * Links an {@code ArtifactContentCTL} to be able to communicate with the buttons
     *
     * @param artifactContentCtl the CTL which is associated with the button actions
     */
    void setArtifactContentCtl(final ArtifactContentCTL artifactContentCtl) {
        refreshCommonListener();
        this.artifactContentCtl = artifactContentCtl;
        // This runs after the field is assigned, so getEditInfoList returns the controller's
        // versions instead of the empty fallback list.
        refreshEditInfos();
        refreshButtonListener();

        // This is read once and not bound, so the label only reflects the deleted state at the
        // time of linking.
        deletedLabel.setVisible(artifactContentCtl.deletedProperty().get());

        // The picker is disabled while the artifact is editable, so the version cannot change
        // during an edit.
        editInfoComboBox.disableProperty().bind(artifactContentCtl.editableProperty());
        // Selecting the first entry fires the selection listener, which reloads the artifact for
        // that entry.
        editInfoComboBox.getSelectionModel().selectFirst();

        // Disable upload button when the artifactContentCtl is not editable
        btnImport.disableProperty().bind(artifactContentCtl.editableProperty().not());
    }

    @Override
    protected List<EditInfo> getEditInfoList() {
        if (artifactContentCtl != null) {
            return artifactContentCtl.getEditInfoList();
        }

        return List.of();
    }

    /**
     * Refreshes the listeners of the toolbar buttons
     */
    void refreshButtonListener() {
        refreshCommonListener();
    }

    @Override
    public BooleanBinding firstItemNotSelected() {
        final BooleanProperty deletedProperty;
        if (artifactContentCtl != null) {
            deletedProperty = artifactContentCtl.deletedProperty();
        } else {
            deletedProperty = new SimpleBooleanProperty(false);
        }

        // The base condition is widened so it also holds while the artifact is deleted. Without a
        // controller, a constant false property leaves the base binding unchanged.
        return super.firstItemNotSelected().or(deletedProperty);
    }

    /**
     * Locks the artifact and starts the upload of its content
     */
    private void onImport() {
        // Hotkeys call this directly, so the disabled state is checked here to stop the shortcut
        // from bypassing a disabled button.
        if (!btnImport.isDisable()) {
            // Make sure the user can upload changes afterward
            onLockAction();

            artifactContentCtl.onUpload();
        }
    }

    @Override
    public void onRollbackAction() {
        if (artifactContentCtl != null && !btnRollback.isDisable()) {
            artifactContentCtl.onCancelOrClose();
            // Cancelling may discard versions or change the list, so the picker's entries are
            // rebuilt afterwards.
            refreshEditInfos();
        }
    }


    // --------------===< Target specific content >===--------------

    /**
     * Registers all needed Hotkeys and their respective actions
     */
    private void registerHotKeys() {
        // Artifact
        hotKeyManager.registerOnApp(HotKey.ARTIFACT_EXPORT, this::onExport);
        hotKeyManager.registerOnApp(HotKey.ARTIFACT_IMPORT, this::onImport);

        // Default
        hotKeyManager.registerOnApp(HotKey.SAVE, this::onCommitAction);
        hotKeyManager.registerOnApp(HotKey.EDIT, this::onLockAction);
        hotKeyManager.registerOnApp(HotKey.CANCEL_RELOAD, this::onRollbackAction);
    }

    @Override
    public void cleanUp() {
        // Artifact
        hotKeyManager.unregisterOnApp(HotKey.ARTIFACT_EXPORT);
        hotKeyManager.unregisterOnApp(HotKey.ARTIFACT_IMPORT);

        // Default
        hotKeyManager.unregisterOnApp(HotKey.SAVE);
        hotKeyManager.unregisterOnApp(HotKey.EDIT);
        hotKeyManager.unregisterOnApp(HotKey.CANCEL_RELOAD);
    }

    @Override
    public BooleanProperty isDirty() {
        // Without a controller, each call returns a new false property, so listeners attached to
        // it never see a change.
        if (artifactContentCtl != null) {
            return artifactContentCtl.isDirty();
        } else {
            return new SimpleBooleanProperty(false);
        }
    }

    @Override
    public BooleanProperty editableProperty() {
        // Like isDirty, this returns a fresh, unlinked false property while no controller is set.
        if (artifactContentCtl != null) {
            return artifactContentCtl.editableProperty();
        } else {
            return new SimpleBooleanProperty(false);
        }
    }

    @Override
    public void onCommitAction() {
        // The SAVE hotkey reaches this method too, so the button's disabled state gates the save.
        if (!btnCommit.isDisable()) {
            artifactContentCtl.runOnSaveOrOK();
        }
    }

    @Override
    public void onLockAction() {
        // The EDIT hotkey and onImport both route here, and the lock button's disabled state
        // decides whether the controller is asked to lock.
        if (!btnLock.isDisable()) {
            artifactContentCtl.onLockAction();
        }
    }
}
