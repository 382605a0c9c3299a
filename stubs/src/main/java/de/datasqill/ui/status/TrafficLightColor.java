/* Stand-in for the maker's library class de.datasqill.ui.status.TrafficLightColor (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

/**
 * The colours of a status light.
 */
public enum TrafficLightColor {
    GREEN("#2ecc40"),
    RED("#e0301e");

    private final String rgb;

    TrafficLightColor(String rgb) {
        this.rgb = rgb;
    }

    /**
     * @return the colour as CSS colour text
     */
    public String rgb() {
        return rgb;
    }
}
