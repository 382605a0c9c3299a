package de.galvevel.workbench.gui.controls;

import java.util.regex.Pattern;

import javafx.scene.paint.Color;

/**
 * Converts between colors and their RGB string as stored in the database: six hex digits without '#', e.g. "808080".
 */
public final class ColorRGBStringConverter {

    private static final Pattern RGB = Pattern.compile("[0-9a-fA-F]{6}");

    private ColorRGBStringConverter() {
    }

    /**
     * @param rgb the RGB string
     * @return true if the string consists of exactly six hex digits
     */
    public static boolean isValidRgb(String rgb) {
        return rgb != null && RGB.matcher(rgb).matches();
    }

    /**
     * @param rgb six hex digits without '#'
     * @return the color
     */
    public static Color toColor(String rgb) {
        return Color.web("#" + rgb);
    }

    /**
     * @param color the color
     * @return six upper case hex digits without '#'
     */
    public static String toRgbString(Color color) {
        return String.format("%02X%02X%02X",
                Math.round(color.getRed() * 255),
                Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }
}
