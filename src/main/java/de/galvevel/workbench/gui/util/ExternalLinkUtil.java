package de.galvevel.workbench.gui.util;

import de.galvevel.workbench.BeanProvider;

import java.util.logging.Logger;

import javafx.application.HostServices;

/**
 * Opens links outside of the application (in the system browser) through the JavaFX {@link HostServices}.
 */
public final class ExternalLinkUtil {
    private static final Logger LOGGER = Logger.getLogger(ExternalLinkUtil.class.getName());

    private ExternalLinkUtil() {
    }

    /**
     * Opens the URL in the system browser; empty, in-page ({@code #anchor}) and {@code about:} links are ignored.
     *
     * @param url link target
     */
    public static void handleLink(String url) {
        if (url == null || url.isBlank() || url.startsWith("#") || url.startsWith("about:")) {
            return;
        }
        if (!BeanProvider.isReady()) {
            LOGGER.warning("Cannot open link (no host services yet): " + url);
            return;
        }
        LOGGER.fine("Opening external link " + url);
        BeanProvider.getBean(HostServices.class).showDocument(url);
    }
}
