/*
 * Names each bundled icon size by the folder that holds its files, ending in a slash so an Icon
 * path can be appended directly.
 */
package de.galvevel.workbench.gui.img;

public enum IconSize {

    PIX8("8x8/"),
    PIX10("10x10/"),
    PIX16("16x16/"),
    PIX22("22x22/"),
    PIX32("32x32/"),
    PIX64("64x64/"),
    PIX128("128x128/"),
    PIX256("256x256/");

    private String path;

    IconSize(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }

}
