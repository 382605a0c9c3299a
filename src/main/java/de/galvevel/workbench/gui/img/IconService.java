package de.galvevel.workbench.gui.img;

import de.datasqill.entity.tree.ElementIcon;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

/**
 * Loads bundled icons from the classpath and library icons over REST. Library icons are cached per
 * library key.
 */
public class IconService {

    static final Logger LOGGER = java.util.logging.Logger.getLogger(IconService.class.getName());

    static final String ICON_BASE_PATH = "/de/galvevel/workbench/gui/img/oxygen/";

    /**
     * Cache für Icons aus der Icon-Bibliothek.
     * Key: iconLibraryCacheKey(dbConnection) → Map(iconId → Image)
     */
    private static final Map<String, Map<Long, Image>> iconImageMaps = new ConcurrentHashMap<>();

    public static Image getIconAsImage(IconSize size, Icon icon) {

        // Absolute classpath path. A missing resource is logged only at FINE and yields null.
        InputStream is = IconService.class.getResourceAsStream(getPath(size, icon));

        if (is == null) {
            LOGGER.fine("Icon not found: " + getPath(size, icon));
            return null;
        }

        Image img = new Image(is);

        return img;
    }

    public static ImageView getIconAsImageView(IconSize size, Icon icon) {
        Image img = getIconAsImage(size, icon);
        // A missing icon gives an empty view instead of an exception.
        return new ImageView(img);
    }

    public static String getPath(IconSize size, Icon icon) {

        // Relies on both enums' toString returning their paths. For example, PIX16 and RUN give
        // "/de/galvevel/workbench/gui/img/oxygen/16x16/actions/arrow-right.png".
        String path = ICON_BASE_PATH + size + icon;

        return path;

    }

    /**
     * Lädt ein Icon aus der Icon-Bibliothek über REST.
     *
     * Die Daten werden über TreeMetadataServiceClient#loadElementIcons geholt
     * und lokal gecacht.
     *
     * @param iconId       ID des Icons (= elementIcon.id)
     * @param dbConnection Verbindung, aus der die Icon-Bibliothek ermittelt wird
     * @return JavaFX-Image oder null wenn nicht gefunden
     */
    public static Image getIcon(Long iconId, DbConnection dbConnection) {

        // A null id returns before any library lookup or REST call.
        if (iconId == null) {
            return null;
        }

        DbConnection iconLibrary = resolveIconLibraryConnection(dbConnection);
        if (iconLibrary == null) {
            return null;
        }

        String cacheKey = iconLibraryCacheKey(iconLibrary);
        // computeIfAbsent creates at most one inner map per library key.
        Map<Long, Image> images = iconImageMaps.computeIfAbsent(cacheKey, k -> new HashMap<>());

        // Ids absent from the library are never put, so every later request for them reloads the
        // whole library.
        if (!images.containsKey(iconId)) {
            try {
                // Icons der Bibliothek laden und das gesuchte cachen
                Map<Long, ElementIcon> elementIconMap = loadIconLibraryMap(iconLibrary);
                if (elementIconMap != null) {
                    ElementIcon elementIcon = elementIconMap.get(iconId);
                    if (elementIcon != null) {
                        // Invalid Base64 throws IllegalArgumentException, which is caught below.
                        InputStream inputStream = new ByteArrayInputStream(
                                Base64.getDecoder().decode(elementIcon.iconBase64()));
                        images.put(iconId, new Image(inputStream));
                    }
                }
            } catch (Exception e) {
                // Any failure leaves the id uncached, so the next call tries again.
                LOGGER.log(Level.WARNING, "Failed to load icon id=" + iconId + " via REST from ProjectDB library", e);
            }
        }

        return images.get(iconId);
    }

    /**
     * Erzeugt einen ImageView für ein Icon aus der Icon-Bibliothek.
     *
     * Kann das Icon nicht geladen werden, wird ein lokales Fallback-Icon verwendet
     * (siehe {@link #bundledIconForLibraryId(Long)}).
     *
     * @param iconId       ID des Icons (= elementIcon.id)
     * @param dbConnection ProjectDB-Verbindung
     * @param size         Größe in Pixel (Breite und Höhe)
     * @return ImageView, niemals null (Fallback-Icon wenn Lookup scheitert)
     */
    public static ImageView getIconAsImageView(Long iconId, DbConnection dbConnection, int size) {

        Image image = getIcon(iconId, dbConnection);

        // The fallback takes the bundled size folder at or below the requested pixels and scales
        // it to size.
        if (image == null) {
            // Fallback auf ein lokales Icon
            ImageView imageView = getIconAsImageView(iconSizeForPixels(size), bundledIconForLibraryId(iconId));
            // Fitting both sides with the ratio preserved keeps a non-square image inside a
            // size-by-size box.
            imageView.setFitHeight(size);
            imageView.setFitWidth(size);
            imageView.setPreserveRatio(true);
            return imageView;
        }

        ImageView imageView = new ImageView(image);
        imageView.setFitHeight(size);
        imageView.setFitWidth(size);
        imageView.setPreserveRatio(true);

        return imageView;
    }

    /**
     * Mappt bekannte Icon-IDs der Bibliothek auf lokale Icon-Ressourcen der Workbench:
     * {@link Icon#PROJECT_ID} → {@link Icon#PROJECT}, {@link Icon#ARTIFACT_ID} → {@link Icon#ARTIFACT},
     * {@link Icon#ARTIFACT_FOLDER_ID} → {@link Icon#ARTIFACT_FOLDER}.
     * Unbekannte IDs werden auf {@link Icon#DEFAULT_ICON} gemappt.
     */
    private static Icon bundledIconForLibraryId(Long iconId) {

        // equals on the constant also handles a null iconId, which falls through to DEFAULT_ICON.
        if (Icon.PROJECT_ID.equals(iconId)) {
            return Icon.PROJECT;
        }
        if (Icon.ARTIFACT_ID.equals(iconId)) {
            return Icon.ARTIFACT;
        }
        if (Icon.ARTIFACT_FOLDER_ID.equals(iconId)) {
            return Icon.ARTIFACT_FOLDER;
        }

        return Icon.DEFAULT_ICON;
    }

    private static IconSize iconSizeForPixels(int size) {
        // Only 16, 22 and 32 are chosen. For example, 40 gives PIX32, 24 gives PIX22, and 10 gives
        // PIX16.
        if (size >= 32) {
            return IconSize.PIX32;
        }
        if (size >= 22) {
            return IconSize.PIX22;
        }
        return IconSize.PIX16;
    }

    /**
     * Holt die Icons über REST von der ProjectDB-Library.
     */
    private static Map<Long, ElementIcon> loadIconLibraryMap(DbConnection iconLibrary) throws Exception {
        // The client bean is looked up again on every call.
        TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        return treeMetadataServiceClient.loadElementIcons(iconLibrary);
    }

    /**
     * Ermittelt die ProjectDB-Verbindung für den Icon-Lookup.
     *
     * Wird ein {@link TransDbConnection} mit gesetzter {@code domainId} übergeben,
     * wird die Root-Verbindung dieser Domäne aufgelöst
     * (über {@link TransDbModel#getRootDbConnection(Long)}).
     *
     * Ohne {@code domainId} wird die übergebene Verbindung unverändert zurückgegeben;
     * ist kein Root-Projekt auflösbar, wird {@code null} geliefert.
     */
    static DbConnection resolveIconLibraryConnection(DbConnection dbConnection) {

        // Other connection types, and null, are returned unchanged. A null result makes getIcon
        // return null.
        if (!(dbConnection instanceof TransDbConnection transDb)) {
            return dbConnection;
        }

        Long domainId = transDb.getDomainId();
        if (domainId == null) {
            // Verbindung ohne Domäne wird selbst als Icon-Bibliothek verwendet
            return transDb;
        }

        try {
            TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
            TransDbConnection libraryDb = transDbModel.getRootDbConnection(domainId);
            if (libraryDb != null) {
                return libraryDb;
            }
            // Reached when the domain has no root connection. The null returned below leaves the
            // cache untouched.
            LOGGER.warning("No ProjectDB for Domain " + domainId + " \u2014 domain icons unavailable");
        } catch (Exception e) {
            // Lookup exceptions are logged and also yield null rather than propagating.
            LOGGER.log(Level.WARNING, "Could not resolve ProjectDB for icon library", e);
        }

        return null;
    }

    /**
     * Leert den Icon-Cache für eine bestimmte ProjectDB-Verbindung,
     * damit veränderte Icons neu geladen werden.
     *
     * @param dbConnection ProjectDB-Verbindung deren Cache ausgelöscht werden soll
     */
    public static void invalidateIconLibrary(DbConnection dbConnection) {
        // The key comes from the given connection without resolving it. Pass the library
        // connection getIcon resolved to, not a domain connection.
        iconImageMaps.remove(iconLibraryCacheKey(dbConnection));
    }

    /**
     * Erzeugt einen stabilen Schlüssel für den Icon-Library-Cache.
     *
     * TransDbConnection mit gesetzter ID wird über ihre ID identifiziert.
     * Andere Verbindungen werden über ihre REST-URLs, sonst über ihren Namen identifiziert.
     *
     * @param dbConnection die Datenbankverbindung
     * @return Cache-Schlüssel als String
     */
    static String iconLibraryCacheKey(DbConnection dbConnection) {

        if (dbConnection == null) {
            return "null";
        }

        // Prefixes keep the key kinds apart. For example, id 5 gives "tdb:5" and URLs a and b give
        // "url:a|b", where URL order matters.
        if (dbConnection instanceof TransDbConnection transDb && transDb.getId() != null) {
            return "tdb:" + transDb.getId();
        }

        // Fallback: REST-URLs als eindeutiger Schlüssel
        List<String> restUrls = dbConnection.getRestUrls();
        if (restUrls != null && !restUrls.isEmpty()) {
            return "url:" + String.join("|", restUrls);
        }

        String name = dbConnection.getName();
        // Connections with no id, URLs or name all share the key "unknown".
        return name != null ? "name:" + name : "unknown";
    }

    public static void writeImageView(ImageView imageView, String pathname) {

        Image image = imageView.getImage();
        // Nothing is written when the view has no image.
        if (image != null) {
            try {
                File outputFile = new File(pathname); // Zieldatei
                // A null second argument makes SwingFXUtils allocate a new BufferedImage.
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null); // JavaFX Image zu BufferedImage
                ImageIO.write(bufferedImage, "png", outputFile); // Speichern als PNG
                System.out.println("Image saved to: " + outputFile.getAbsolutePath());
            } catch (IOException e) {
                // Only the message is logged, and the target file may not exist afterwards.
                LOGGER.warning(e.getMessage());
            }
        }
    }
}
