package de.galvevel.workbench.gui.keyboard;

import de.galvevel.workbench.gui.App;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.logging.Logger;

import javafx.scene.Scene;
import javafx.scene.control.Dialog;

import org.springframework.stereotype.Component;

/**
 * HotKeyManager
 */
@Component
public class HotKeyManager {
    private static final Logger LOGGER = Logger.getLogger(HotKeyManager.class.getName());
    @Inject
    App app;

    /**
     * Constructor
     */
    public HotKeyManager() {
        LOGGER.config("Constructor called");
    }

    /**
     * Register a HotKey on the scene of the main app
     *
     * @param hotKey HotKey
     * @param action action to run
     */
    public void registerOnApp(HotKey hotKey, Runnable action) {
        // The main app's scene must already exist when this is called.
        register(app.getScene(), hotKey, action);
    }

    /**
     * Register a HotKey on a dialog
     *
     * @param dialog Dialog
     * @param hotKey HotKey
     * @param action action to run
     */
    public void registerOnDialog(Dialog<?> dialog, HotKey hotKey, Runnable action) {
        Scene scene = dialog.getDialogPane().getScene();
        register(scene, hotKey, action);
    }

    /**
     * Register a HotKey on a scene
     *
     * @param scene Scene
     * @param hotKey HotKey
     * @param action action to run
     */
    public void registerOnScene(Scene scene, HotKey hotKey, Runnable action) {
        register(scene, hotKey, action);
    }

    /**
     * Register on a scene
     *
     * @param scene Scene
     * @param hotKey HotKey
     * @param action action to run
     */
    private void register(Scene scene, HotKey hotKey, Runnable action) {
        // put replaces any action already bound to an equal combination on this scene, so HotKeys
        // sharing keys overwrite each other.
        scene.getAccelerators().put(hotKey.getKeyCodeCombination(), action);
    }

    /**
     * Unregister a HotKey on the scene of the main app
     *
     * @param hotKey HotKey
     */
    public void unregisterOnApp(HotKey hotKey) {
        unregister(app.getScene(), hotKey);
    }

    /**
     * Unregister on a scene
     *
     * @param scene Scene
     * @param hotKey HotKey
     */
    private void unregister(Scene scene, HotKey hotKey) {
        // Removal is by combination, so this also removes an action registered for another HotKey
        // with the same keys.
        scene.getAccelerators().remove(hotKey.getKeyCodeCombination());
    }

    /**
     * Runs on context shutdown. It clears every accelerator on the main scene, including ones not
     * added here, and leaves dialog scenes untouched.
     */
    @PreDestroy
    public void clearAllHotKeysOnApp() {
        LOGGER.info("clearing all HotKeys...");
        app.getScene().getAccelerators().clear();
    }
}
