/*
 * Loads bundled application images from the images resource folder as JavaFX images or views.
 */
package de.galvevel.workbench.gui.img;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageService {

    static final String IMG_BASE_PATH = "/de/galvevel/workbench/gui/img/images/";

    public static Image getImageAsFxImage(ImageApp img) {

        // There is no null check here: a missing resource gives a null stream, which the Image
        // constructor rejects with an exception.
        return new Image(ImageService.class.getResourceAsStream(getPath(img)));
    }

    public static ImageView getImageAsFxImageView(ImageApp img) {
        Image fxImage = getImageAsFxImage(img);
        return new ImageView(fxImage);

    }

    public static String getPath(ImageApp img) {

        String path = IMG_BASE_PATH + img;

        return path;

    }

}
