package de.galvevel.workbench.gui.img;

/**
 * Images of the application in {@code /de/galvevel/workbench/gui/img/images/} (see {@link ImageService}).
 */
public enum ImageApp {

    DATASQILL_LOGO_256("datasqill-logo-256.png"),
    EDITOR_BACKGROUND_3("editor-background-3.png");

    private final String fileName;

    ImageApp(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
