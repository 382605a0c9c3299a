package de.galvevel.workbench.gui;

import java.io.File;
import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * 
 * Persists the saving paths user settings over the program runs
 *
 */
@Component
public class UserPreferences {
    private static final String LAST_DIR_KEY = "lastDir";

    /**
     * Loads the last directory where a file has been saved or loaded 
     * @return directory to use
     */
    public File loadLastDirectory(Class<?> parentClass) {
        // The node depends on the caller's package. Classes in one package share a last directory,
        // while other packages keep their own.
        Preferences preferences = Preferences.userNodeForPackage(parentClass);
        String lastDirPath = preferences.get(LAST_DIR_KEY, null);
        // Null when nothing has been saved yet. The directory may no longer exist.
        return lastDirPath != null ? new File(lastDirPath) : null;
    }
    
    /**
     * Saves last used directory
     * @param absolutePath
     * @param parentClass
     */
    public void saveLastDirectory(String absolutePath, Class<?> parentClass) {
        Preferences preferences = Preferences.userNodeForPackage(parentClass);
        // A null path makes Preferences.put throw a NullPointerException.
        preferences.put(LAST_DIR_KEY, absolutePath);
    }    
}
