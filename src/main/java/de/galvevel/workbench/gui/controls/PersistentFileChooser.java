package de.galvevel.workbench.gui.controls;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.UserPreferences;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.util.FilenameUtils;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Wraps a JavaFX FileChooser and remembers the last used directory per caller class through
 * UserPreferences, so each dialog type reopens where it was last used.
 */
public class PersistentFileChooser {
    private final FileChooser fileChooser;
    private final UserPreferences userPreferences;
    private final Class<?> callerClass;

    // Konstruktor: Lädt das letzte Verzeichnis beim Erstellen des Dialogs
    public PersistentFileChooser(String title, Class<?> callerClass) {
        this.callerClass = callerClass;
        // Hole die UserPreferences als Bean
        this.userPreferences = BeanProvider.getBean(UserPreferences.class);
        this.fileChooser = new FileChooser();
        this.fileChooser.setTitle(title);

        // Letztes verwendetes Verzeichnis laden
        File lastDir = userPreferences.loadLastDirectory(callerClass);
        // A stored directory is used only if it still exists; otherwise the dialog opens in the
        // user's home directory.
        if (lastDir != null && lastDir.exists()) {
            fileChooser.setInitialDirectory(lastDir);
        } else{
            // alternative Fallback User Verzeichnis
            File homeDir = new File(System.getProperty("user.home"));
            fileChooser.setInitialDirectory(homeDir);
        }
    }

    /**
     * Setzt die Extension-Filter des Dialogs
     *
     * @param extensions Liste von Dateiendungen
     */
    public void setFileExtension(String... extensions) {
        // Each extension becomes its own filter, labelled with the bare extension. Calls append,
        // so calling twice lists filters twice.
        for (String extension : extensions) {
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(extension, "*." + extension)
            );
        }
    }

    /**
     * Zeigt den Dialog zum Öffnen *mehrere* Dateien
     *
     * @param primaryStage Stage, zu der der Dialog gehört
     * @return Liste von Dateien oder null, falls abgebrochen wurde
     */
    public List<File> showOpenMultipleDialog(Stage primaryStage) {
        List<File> files = fileChooser.showOpenMultipleDialog(primaryStage);
        // Speichere das neue Verzeichnis, wenn der Dialog nicht abgebrochen wurde
        //Das gewählte übergeordnete Verzeichnis der ersten gewählten Datei speichern
        if (files != null && !files.isEmpty()) {
            // Only the parent of the first file is remembered; a single multi-select dialog picks
            // all files from one directory.
            userPreferences.saveLastDirectory(files.get(0).getParentFile().getAbsolutePath(), callerClass);
        }
        return files;
    }

    /**
     *  Zeigt den Dialog zum Öffnen einer Datei
     * @param primaryStage Stage, zu der der Dialog gehört
     * @return Datei oder null, falls abgebrochen wurde
     */
    public File showOpenDialog(Stage primaryStage) {
        File file = fileChooser.showOpenDialog(primaryStage);
        // Speichere das neue Verzeichnis, wenn der Dialog nicht abgebrochen wurde
        if (file != null) {
            userPreferences.saveLastDirectory(file.getParentFile().getAbsolutePath(), callerClass);
        }
        return file;
    }

    /**
     * Zeigt den Dialog zum  Speichern einer Datei (ohne Übergabe eines Stages)
     *
     * @return Pfad oder null, wenn der Dialog abgebrochen wurde
     */
    public File showSaveDialog() {
        return showSaveDialog(DialogDefault.getActiveWindow());
    }

    /**
     * Zeigt den Dialog zum Speichern einer Datei
     * Anhand des gewählten Extension-Filters werden
     * doppelte Extensions (z.B. sql.sql) entfernt
     * @param primaryStage Application Stage für die der Dialog erstellt / Modale wird
     * @return Pfad oder null, wenn der Dialog abgebrochen wurde
     */
    public File showSaveDialog(Stage primaryStage) {
        File file = fileChooser.showSaveDialog(primaryStage);
        // Speichere das neue Verzeichnis, wenn der Dialog nicht abgebrochen wurde
        if (file != null) {
            // Normalising before saving means the remembered directory and the returned file both
            // use the corrected name.
            file = normalizeSavedFileName(file);
            userPreferences.saveLastDirectory(file.getParentFile().getAbsolutePath(), callerClass);
        }
        return file;
    }

    /**
     * Uses the selected filter, or the first registered one if none is selected, and passes the
     * first "*.ext" pattern's extension on. Example: with filter "*.sql", "a.sql.sql" is handed to
     * FilenameUtils with "sql". Without any filter the file comes back unchanged.
     */
    private File normalizeSavedFileName(File file) {
        FileChooser.ExtensionFilter filter = fileChooser.getSelectedExtensionFilter();
        if (filter == null && !fileChooser.getExtensionFilters().isEmpty()) {
            filter = fileChooser.getExtensionFilters().get(0);
        }
        if (filter == null) {
            return file;
        }

        for (String pattern : filter.getExtensions()) {
            if (pattern.startsWith("*.")) {
                String extension = pattern.substring(2);
                // "*.*" yields no usable extension and is skipped. The all-files pattern "*" fails
                // the "*." check, so under that filter the name is never changed.
                if (!extension.isEmpty() && !"*".equals(extension)) {
                    return FilenameUtils.fixDuplicateExtension(file, extension);
                }
            }
        }

        return file;
    }

    /**
     * Lesender Getter für den benutzten FileChooser, wenn man dort noch
     * tiefergehende Konfigurationen vornehmen will
     * @return nativer FileChooser von JavaFX
     */
    public FileChooser getFileChooser() {
        return fileChooser;
    }

    /**
     * Setzt einen Filter für alle Dateien sowie je einen Filter
     * pro unterstütztem Dateityp
     *
     * @param supportedTypes Liste von Dateiendungen
     * @param allFilesDescription Beschreibung des Filters für alle Dateien
     */
    public void setFileExtension(List<String> supportedTypes, String allFilesDescription) {
        // The all-files filter goes first, so it is the fallback in normalizeSavedFileName when no
        // filter is selected; the saved name then stays unchanged.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(allFilesDescription, "*"));
        for (String extension : supportedTypes) {
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(extension, "*." + extension));
        }
    }


}
