/*
 * Controls the main window. initialize puts the editor view in the centre and a status bar, fed by
 * its own StatusStore, at the bottom, and wires the memory status to garbage collection, heap dump
 * and used-objects actions. The menu handlers open editor tabs or the about dialog, and restart or
 * exit only when app.ignoreUnsavedChanges() returns true. setApp and setStage must be called
 * before those handlers run. setStage also ties dispose to the window being hidden, which releases
 * the memory status and status view.
 */
package de.galvevel.workbench.gui.frame;

import com.sun.management.HotSpotDiagnosticMXBean;

import de.datasqill.ui.status.StatusStore;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.Launcher;
import de.galvevel.workbench.gui.about.AboutDialog;
import de.galvevel.workbench.gui.editor.EditorView;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.restart.Restarter;
import de.galvevel.workbench.gui.status.MemoryStatusProvider;
import de.galvevel.workbench.gui.status.StatusView;
import de.galvevel.workbench.gui.status.UsedObjectsDialog;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.stereotype.Component;

/**
 * Controller of the main window: menu bar, editor in the centre and status bar at the bottom.
 */
@Component
public class FrameCTL {
    private static final Logger LOGGER = Logger.getLogger(FrameCTL.class.getName());

    @Inject
    private EditorTabs editorTabs;

    @Inject
    private HotKeyManager hotKeyManager;

    @FXML
    private BorderPane root;

    private App app;
    private Stage stage;
    private StatusView statusView;
    private MemoryStatusProvider memoryStatusProvider;

    /**
     * Runs after the FXML loader has set root. It relies on hotKeyManager already being injected.
     */
    @FXML
    private void initialize() {
        root.setCenter(new EditorView().getView());

        StatusStore statusStore = new StatusStore();
        statusView = new StatusView(statusStore);
        root.setBottom(statusView);
        // The used-objects lambda reads the stage field when it fires, so it uses the stage set
        // later by setStage.
        memoryStatusProvider = MemoryStatusProvider.install(statusStore, System::gc, this::saveHeapDump,
                () -> UsedObjectsDialog.open(stage));

        // The hot key and the memory status action both call System.gc.
        hotKeyManager.registerOnApp(HotKey.RUN_GC, System::gc);
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Every call adds another hide handler. dispose copes with running more than once.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> dispose());
    }

    @FXML
    private void onAuthorization() {
        editorTabs.addAuthorizationTab();
    }

    @FXML
    private void onLocalSettings() {
        editorTabs.addLocalSettingsTab(ConfigModel.getInstance().getConfig());
    }

    @FXML
    private void onAbout() {
        new AboutDialog().showAndWait();
    }

    @FXML
    private void onRestart() {
        // Restarter is fetched from Spring at click time and is passed Launcher.args.
        if (app.ignoreUnsavedChanges()) {
            BeanProvider.getBean(Restarter.class).restart(Launcher.args);
        }
    }

    @FXML
    private void onExit() {
        if (app.ignoreUnsavedChanges()) {
            stage.close();
        }
    }

    private void saveHeapDump() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save heap dump");
        // The timestamp has second precision, so two dumps in the same second get the same default
        // name.
        fileChooser.setInitialFileName("heapdump-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".hprof");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Heap dump", "*.hprof"));
        File file = fileChooser.showSaveDialog(stage);
        // A null file means the user cancelled the dialog.
        if (file == null) {
            return;
        }
        try {
            // dumpHeap refuses to overwrite; the file chooser has already asked the user
            Files.deleteIfExists(file.toPath());
            // Passing true limits the dump to reachable objects.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
            LOGGER.info("Heap dump saved to " + file);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save heap dump", file.getAbsolutePath(), e);
        }
    }

    /**
     * Each field is set to null after it is disposed, so a second call does nothing.
     */
    private void dispose() {
        if (memoryStatusProvider != null) {
            memoryStatusProvider.dispose();
            memoryStatusProvider = null;
        }
        if (statusView != null) {
            statusView.dispose();
            statusView = null;
        }
    }
}
