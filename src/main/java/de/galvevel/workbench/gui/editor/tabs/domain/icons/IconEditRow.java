package de.galvevel.workbench.gui.editor.tabs.domain.icons;

import de.datasqill.entity.tree.ElementIcon;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

/**
 * Editable row of the icons table: the mutable, JavaFX-bindable counterpart to the
 * immutable {@link ElementIcon}.
 */
public class IconEditRow {
    /**
     * Null for rows built from name and Base64.
     */
    private Long iconId;
    private final StringProperty name = new SimpleStringProperty();
    /**
     * Changed only through setIconBase64, which keeps preview in step with it.
     */
    private String iconBase64;

    /**
     * The preview image decoded from the current Base64; refreshed whenever the Base64 changes.
     */
    private Image preview;

    public IconEditRow(ElementIcon elementIcon) {
        this.iconId = elementIcon.iconId();
        // A null name becomes "". Only setName can store null later.
        this.name.set(elementIcon.iconName() != null ? elementIcon.iconName() : "");
        setIconBase64(elementIcon.iconBase64());
    }

    /** New row without an icon id. */
    public IconEditRow(String name, String iconBase64) {
        this.iconId = null;
        this.name.set(name != null ? name : "");
        setIconBase64(iconBase64);
    }

    public Long getIconId() {
        return iconId;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
        this.preview = decodePreview(iconBase64);
    }

    public Image getPreview() {
        return preview;
    }

    public ElementIcon toElementIcon() {
        return new ElementIcon(iconId, getName(), iconBase64);
    }

    /**
     * Null or blank Base64 gives a null preview, and the edit dialog then shows its load hint.
     */
    private static Image decodePreview(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        try {
            // Invalid Base64 makes the decoder throw IllegalArgumentException. That yields a null
            // preview instead of failing.
            return new Image(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        }
        catch (IllegalArgumentException e) {
            // Corrupt or unexpected content: no preview, but do not break the dialog.
            return null;
        }
    }
}
