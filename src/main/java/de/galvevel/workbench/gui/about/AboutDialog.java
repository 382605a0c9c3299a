/*
 * Builds a modal "About" window owned by the primary stage. An animated logo canvas sits on top,
 * with a three-column grid of build, user and settings facts below it and buttons that open child
 * dialogs. The constructor assembles everything and starts a chained animation right away; clicks
 * on the canvas replay the animation or toggle debug visibility. Each child dialog (dependencies,
 * license text, Java properties) loads an FXML layout, fills a grid or text area from its
 * controller, and blocks in showAndWait until closed. Saving licenses copies a zip bundled on the
 * classpath to a file the user picks. Escape closes each of these windows through a scene-level
 * key filter.
 */
package de.galvevel.workbench.gui.about;

import de.galvevel.datasqill.Version;
import de.galvevel.datasqill.licenses.Dependency;
import de.galvevel.datasqill.licenses.License;
import de.galvevel.datasqill.licenses.ThirdPartyLibraries;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.controls.textfield.CopyableLabel;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.util.ExternalLinkUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.springframework.core.io.ClassPathResource;

/**
 * Show the about dialog with links to license details.
 */
public class AboutDialog extends Stage {

    private static final Logger LOGGER = Logger.getLogger(AboutDialog.class.getName());

    /**
     * Used twice: as the absolute classpath resource name read by saveLicenses, and as the file
     * name suggested in the save dialog.
     */
    private static final String LICENSES_ZIP = "licenses.zip";

    /**
     * Gates only the Ctrl-click branch of the canvas handler; while it is true, Ctrl-click toggles
     * the grid's cell outlines.
     */
    private static final boolean DEBUG = true;

    /**
     * 6 * 360 = 2160 degrees, so a gear turns six full times during its 5000 ms travel.
     */
    private static final int ROTATE_ANGLE = 6 * 360;

    /**
     * Looked up when the dialog is constructed; the primary stage it supplies gives the window
     * icon and the owner for this dialog and, through it, for every child dialog.
     */
    private final App app = BeanProvider.getBean(App.class);

    /**
     * Create the dialog.
     */
    public AboutDialog() {
        super();
        // JavaFX accepts initModality and initOwner only before a stage is first shown, so all
        // window setup happens here in the constructor. The icon copy takes index 0 of the primary
        // stage's icons, so that stage must already have at least one icon.
        this.setTitle("About");

        // Set the icon
        getIcons().add(app.getPrimaryStage().getIcons().get(0));
        this.setResizable(false);

        // Modal
        this.initModality(Modality.APPLICATION_MODAL);

        // Owner
        this.initOwner(app.getPrimaryStage());

        GridPane root = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(30); // 30% width
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(20); // 20% width
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(50); // 50% width
        root.getColumnConstraints().addAll(col1, col2, col3);

        // The scene wraps the grid before any children are added; children added later still
        // appear because the scene shows the live node tree.
        Scene scene = new Scene(root);

        // Add canvas
        Pane group = new Pane();
        // Sprites are placed in a 480 by 320 coordinate space. The clip hides sprites while their
        // start positions lie off-canvas, for example 'data' at x -202 or 'sq' at y 453. The
        // 0.6667 scale shrinks the painted result to roughly 320 by 213.
        group.setPrefSize(450, 280);
        group.setClip(new Rectangle(480, 320));
        group.setScaleX(0.6667);
        group.setScaleY(0.6667);

        // Add background without rotation
        Rectangle background = new Rectangle(0, 0, 480, 320);
        // Added first to the canvas children so it paints beneath everything else; the white fill
        // is also what makes the white line further down invisible at first.
        background.setFill(Color.WHITE);

        // Create splash for debugging
        Image image = null;
        // Read through Spring's ClassPathResource from the classpath root, while the other images
        // resolve relative to this class's package. On IOException the image stays null, the
        // ImageView shows nothing, and the dialog still opens after logging.
        try (InputStream splash = new ClassPathResource("splash.png").getInputStream()) {
            image = new Image(splash);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Could not load splash image", ex);
        }
        ImageView imageView = new ImageView(image);
        imageView.setLayoutX(0);
        imageView.setLayoutY(52);
        // Hidden reference picture; Shift-click on the canvas toggles it, for comparing the
        // assembled animation against the splash.
        imageView.setVisible(false); // only in debug mode visible

        // Create 'data' text from the left
        image = new Image(AboutDialog.class.getResourceAsStream("data.png"));
        ImageView data = new ImageView(image);
        // Starts left of the visible area. The transition moves it by 379 over 2000 ms, so its
        // layout x of -202 ends at 177.
        data.setLayoutX(-202);
        data.setLayoutY(103);
        TranslateTransition dataTransition = new TranslateTransition(Duration.millis(2000), data);
        dataTransition.setByX(379);

        // Create 'sq' logo from bottom
        image = new Image(AboutDialog.class.getResourceAsStream("sq.png"));
        ImageView sq = new ImageView(image);
        // Starts below the canvas at y 453 and rises by 289, ending at y 164.
        sq.setLayoutX(171);
        sq.setLayoutY(453);
        TranslateTransition sqTransition = new TranslateTransition(Duration.millis(2000), sq);
        sqTransition.setByY(-289);

        // Create Sqill logo from bottom
        image = new Image(AboutDialog.class.getResourceAsStream("ill.png"));
        ImageView ill = new ImageView(image);
        // Starts at y 444 and rises by 335, ending at y 109.
        ill.setLayoutX(335);
        ill.setLayoutY(444);
        TranslateTransition illTransition = new TranslateTransition(Duration.millis(2000), ill);
        illTransition.setByY(-335);

        // Create black gear from upper left corner
        image = new Image(AboutDialog.class.getResourceAsStream("gear-black.png"));
        ImageView blackGear = new ImageView(image);
        // All three gears share the same curve from createGearMovePath. Their differing layout
        // offsets (-11/-4, 21/-32, -26/-51) make them trace copies of that curve shifted against
        // each other, and the -110 image offsets are the same for each.
        blackGear.setLayoutX(-11);
        blackGear.setLayoutY(-4);
        blackGear.setX(-110);
        blackGear.setY(-110);

        // Path for gear
        Path path = createGearMovePath();

        // Each gear gets its own Path instance from createGearMovePath; the path is followed over
        // 5000 ms.
        PathTransition blackGearMoveTransition = new PathTransition();
        blackGearMoveTransition.setDuration(Duration.millis(5000));
        blackGearMoveTransition.setPath(path);
        blackGearMoveTransition.setNode(blackGear);

        // No start angle is set, so rotation runs from the node's current rotate value (0 at
        // first) to 2160 degrees over the same 5000 ms as the path move.
        RotateTransition blackGearRotateTransition = new RotateTransition(Duration.millis(5000), blackGear);
        blackGearRotateTransition.setToAngle(ROTATE_ANGLE);
        blackGearRotateTransition.setCycleCount(1);

        // Running move and rotation together makes the gear spin while it travels along the curve.
        ParallelTransition blackGearTransition = new ParallelTransition();
        blackGearTransition.getChildren().addAll(blackGearMoveTransition, blackGearRotateTransition);

        // Create grey gear from upper left corner
        image = new Image(AboutDialog.class.getResourceAsStream("gear-grey.png"));
        ImageView greyGear = new ImageView(image);
        greyGear.setLayoutX(21);
        greyGear.setLayoutY(-32);
        // Same -110 image offset as the black gear; only the layout position differs, so this gear
        // follows its own shifted copy of the curve.
        greyGear.setX(-110);
        greyGear.setY(-110);

        // Path for gear
        path = createGearMovePath();

        PathTransition greyGearMoveTransition = new PathTransition();
        greyGearMoveTransition.setDuration(Duration.millis(5000));
        greyGearMoveTransition.setPath(path);
        greyGearMoveTransition.setNode(greyGear);

        // Turns in the same direction as the black gear, from 0 up to 2160 degrees.
        RotateTransition greyGearRotateTransition = new RotateTransition(Duration.millis(5000), greyGear);
        greyGearRotateTransition.setToAngle(ROTATE_ANGLE);
        greyGearRotateTransition.setCycleCount(1);

        ParallelTransition greyGearTransition = new ParallelTransition();
        greyGearTransition.getChildren().addAll(greyGearMoveTransition, greyGearRotateTransition);

        // Create red gear from upper left corner
        image = new Image(AboutDialog.class.getResourceAsStream("gear-red.png"));
        // Third gear, again with the shared -110 image offset and its own layout position.
        ImageView redGear = new ImageView(image);
        redGear.setLayoutX(-26);
        redGear.setLayoutY(-51);
        redGear.setX(-110);
        redGear.setY(-110);

        // Path for gear
        path = createGearMovePath();

        PathTransition redGearMoveTransition = new PathTransition();
        redGearMoveTransition.setDuration(Duration.millis(5000));
        redGearMoveTransition.setPath(path);
        redGearMoveTransition.setNode(redGear);

        RotateTransition redGearRotateTransition = new RotateTransition(Duration.millis(5000), redGear);
        // Runs from 2160 down to 0, so the red gear spins the opposite way to the black and grey
        // gears.
        redGearRotateTransition.setFromAngle(ROTATE_ANGLE);
        redGearRotateTransition.setToAngle(0);
        redGearRotateTransition.setCycleCount(1);

        ParallelTransition redGearTransition = new ParallelTransition();
        redGearTransition.getChildren().addAll(redGearMoveTransition, redGearRotateTransition);

        // Second phase of the sequence. The logo pieces finish after 2000 ms while the gears keep
        // going, so the phase lasts as long as its longest child, 5000 ms.
        ParallelTransition parallelTransition1 = new ParallelTransition();
        parallelTransition1.getChildren().addAll(dataTransition, sqTransition, illTransition, blackGearTransition,
                greyGearTransition, redGearTransition);

        // Left ribbon
        Rectangle lightGray1 = new Rectangle(0, 0, 38, 83);
        // The three ribbon bands stack at x 0, 38 wide: gray 0–83, dark red 83–169, gray 169–320.
        // The heights 83 + 86 + 151 = 320 cover the full canvas height.
        lightGray1.setFill(Color.rgb(209, 211, 212)); // #d1d3d4
        // Each ribbon piece starts fully transparent so it stays invisible until the fade phase
        // raises its opacity to 1.
        lightGray1.setOpacity(0);
        FadeTransition grayTransition1 = new FadeTransition(Duration.millis(5000), lightGray1);
        grayTransition1.setFromValue(0);
        grayTransition1.setToValue(1);

        // Middle band of the left ribbon, filling y 83 to 169 between the two gray bands.
        Rectangle darkRed = new Rectangle(0, 83, 38, 86);
        darkRed.setFill(Color.rgb(154, 14, 38)); // #9a0e26
        darkRed.setOpacity(0);
        FadeTransition darkTransition = new FadeTransition(Duration.millis(5000), darkRed);
        darkTransition.setFromValue(0);
        darkTransition.setToValue(1);

        // Lower gray band, covering the rest of the canvas height from y 169 down to 320.
        Rectangle lightGray2 = new Rectangle(0, 169, 38, 151);
        lightGray2.setFill(Color.rgb(209, 211, 212)); // #d1d3d4
        lightGray2.setOpacity(0);
        FadeTransition grayTransition2 = new FadeTransition(Duration.millis(5000), lightGray2);
        grayTransition2.setFromValue(0);
        grayTransition2.setToValue(1);

        // Sits directly right of the dark red band (x 38 to 98, same y range 83–169). It fades in
        // over 4000 ms instead of 5000, so it is fully visible a second earlier.
        Rectangle lightRed = new Rectangle(38, 83, 60, 86);
        lightRed.setFill(Color.rgb(189, 25, 51)); // #bd1933
        lightRed.setOpacity(0);
        FadeTransition lightTransition = new FadeTransition(Duration.millis(4000), lightRed);
        lightTransition.setFromValue(0);
        lightTransition.setToValue(1);

        // White line
        Line line = new Line(70, 319, 449, 319);
        // Drawn along the bottom edge at y 319, and white on the white background, so it is
        // invisible until the stroke transition darkens it to black over 4000 ms.
        line.setStroke(Color.WHITE);
        StrokeTransition blackTransition = new StrokeTransition(Duration.millis(4000), line, Color.WHITE, Color.BLACK);

        // Third phase: all fades plus the line colour change run together, lasting 5000 ms because
        // of the longest fades.
        ParallelTransition parallelTransition2 = new ParallelTransition();
        parallelTransition2.getChildren().addAll(grayTransition1, lightTransition, grayTransition2, darkTransition,
                blackTransition);

        // Delays the start by 700 ms after construction, before any sprite moves.
        PauseTransition pauseTransition = new PauseTransition(Duration.millis(700));

        // Runs pause, motion phase and fade phase one after another: 700 + 5000 + 5000 = 10700 ms
        // in total. Playback starts at construction, not when the window appears.
        SequentialTransition sequentialTransition = new SequentialTransition();
        sequentialTransition.getChildren().addAll(pauseTransition, parallelTransition1, parallelTransition2);
        sequentialTransition.setCycleCount(1);
        sequentialTransition.setAutoReverse(true);
        sequentialTransition.play();

        // The list order is the paint order; later nodes are drawn on top, so the ribbons and line
        // cover gears passing beneath them.
        group.getChildren().addAll(background, imageView, data, sq, ill, blackGear, greyGear, redGear,
                lightRed, darkRed, lightGray1, lightGray2, line // order of appearance
        );
        // Row cursor for the main grid; each section places its nodes in row 'count' and then
        // advances it by one.
        int count = 0;
        root.add(group, 0, count);
        GridPane.setMargin(group, new Insets(0.0d));
        GridPane.setHalignment(group, HPos.LEFT);
        GridPane.setColumnSpan(group, 3);
        count++;

        // Title
        Label application = new Label(App.getAppTitle());
        // Title in the bold "System" font at 24 points, centred across all three columns.
        Font applicationFont = Font.font("System", FontWeight.BOLD, 24);
        application.setFont(applicationFont);
        root.add(application, 0, count);
        GridPane.setMargin(application, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        GridPane.setHalignment(application, HPos.CENTER);
        GridPane.setColumnSpan(application, 3);
        count++;

        // Copyright
        String buildYear = Version.getCommitYear();
        Label copyright = new Label("Copyright © 2015 - " + buildYear + " Example Corp");
        Font copyrightFont = Font.font("System", FontWeight.BOLD, 14);
        copyright.setFont(copyrightFont);
        root.add(copyright, 0, count);
        GridPane.setMargin(copyright, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        GridPane.setHalignment(copyright, HPos.CENTER);
        GridPane.setColumnSpan(copyright, 3);
        count++;

        // Version
        Label versionLabel = new Label("Version:");
        root.add(versionLabel, 0, count);
        GridPane.setMargin(versionLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(versionLabel, HPos.RIGHT);
        // Value column: starts at column 1 and spans two columns, left aligned; the same pattern
        // repeats for date, commit, user, settings and mode.
        CopyableLabel version = new CopyableLabel(App.getAppVersion());
        root.add(version, 1, count);
        GridPane.setMargin(version, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(version, HPos.LEFT);
        GridPane.setColumnSpan(version, 2);
        count++;

        // Build date
        Label buildDateLabel = new Label("Date:");
        root.add(buildDateLabel, 0, count);
        GridPane.setMargin(buildDateLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(buildDateLabel, HPos.RIGHT);
        CopyableLabel buildDate = new CopyableLabel(Version.getCommitDateTime());
        root.add(buildDate, 1, count);
        GridPane.setMargin(buildDate, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(buildDate, HPos.LEFT);
        GridPane.setColumnSpan(buildDate, 2);
        count++;

        // Build hash
        Label buildHashLabel = new Label("Commit:");
        root.add(buildHashLabel, 0, count);
        GridPane.setMargin(buildHashLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(buildHashLabel, HPos.RIGHT);
        CopyableLabel buildHash = new CopyableLabel(Version.getCommitHash());
        root.add(buildHash, 1, count);
        GridPane.setMargin(buildHash, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(buildHash, HPos.LEFT);
        GridPane.setColumnSpan(buildHash, 2);
        count++;

        // User
        Authorization authorization = BeanProvider.getBean(Authorization.class);
        // Falls back to "not known" when no user is set; otherwise first and last name joined by a
        // space.
        String userFirstLastName = authorization.getUser() != null
                ? authorization.getUser().getFirstName() + " " + authorization.getUser().getLastName()
                : "not known";
        Label userLabel = new Label("User:");
        root.add(userLabel, 0, count);
        GridPane.setMargin(userLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(userLabel, HPos.RIGHT);
        // The system/user name in parentheses is appended in both cases, even when the user itself
        // is unknown.
        CopyableLabel user = new CopyableLabel(userFirstLastName + " (" + authorization.getSystemSlashUserName() + ")");
        root.add(user, 1, count);
        GridPane.setMargin(user, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(user, HPos.LEFT);
        GridPane.setColumnSpan(user, 2);
        count++;

        // Local Settings
        String localSettingsText = "Local Settings:";
        // The caption label is created from the initial text before the same variable is reused
        // below for the value.
        Label localSettingsLabel = new Label(localSettingsText);
        root.add(localSettingsLabel, 0, count);
        GridPane.setMargin(localSettingsLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(localSettingsLabel, HPos.RIGHT);
        // Shows the local settings file path when one is set; otherwise a hint that the settings
        // come from preferences.
        if (App.getLocalSettingsFile() != null) {
            localSettingsText = App.getLocalSettingsFile().toString();
        } else {
            localSettingsText = "from Preferences (Settings > Local Settings)";
        }
        CopyableLabel localSettings = new CopyableLabel(localSettingsText);
        root.add(localSettings, 1, count);
        GridPane.setMargin(localSettings, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(localSettings, HPos.LEFT);
        GridPane.setColumnSpan(localSettings, 2);
        count++;

        // Mode
        Label modeLabel = new Label("useAuthServer:");
        root.add(modeLabel, 0, count);
        GridPane.setMargin(modeLabel, new Insets(0.0d, 20.0d, 0.0d, 20.0d));
        GridPane.setHalignment(modeLabel, HPos.RIGHT);
        // The boolean from the ConfigModel singleton is printed as "true" or "false".
        String modeText = Boolean.toString(ConfigModel.getInstance().useAuthServer());
        CopyableLabel modeValue = new CopyableLabel(modeText);
        root.add(modeValue, 1, count);
        GridPane.setMargin(modeValue, new Insets(0.0d, 20.0d, 0.0d, 10.0d));
        GridPane.setHalignment(modeValue, HPos.LEFT);
        GridPane.setColumnSpan(modeValue, 2);
        count++;

        // Java details
        Label java1 = new Label("Java:");
        root.add(java1, 0, count);
        GridPane.setMargin(java1, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        GridPane.setHalignment(java1, HPos.RIGHT);
        Button javaDetails = new Button("Details");
        GridPane.setMargin(javaDetails, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        root.add(javaDetails, 1, count);
        GridPane.setHalignment(javaDetails, HPos.LEFT);
        // Any exception from building or showing the Java dialog is logged and shown to the user
        // instead of escaping the event handler.
        javaDetails.setOnAction((event) -> {
            try {
                showJavaDetails();
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show Java details", e);
            }
        });
        GridPane.setColumnSpan(javaDetails, 2);
        count++;

        // Based-on Details
        Label based = new Label("3rd party libs:");
        root.add(based, 0, count);
        GridPane.setMargin(based, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        GridPane.setHalignment(based, HPos.CENTER);
        Button details = new Button("Details");
        GridPane.setMargin(details, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        root.add(details, 1, count);

        // Save Licenses
        Button licenses = new Button("Save Licenses");
        GridPane.setMargin(licenses, new Insets(10.0d, 20.0d, 10.0d, 20.0d));
        root.add(licenses, 2, count);
        count++;

        // Dependencies are read once while the dialog is built, even if Details is never pressed,
        // and the same list is reused on every Details click.
        ThirdPartyLibraries thirdPartyLibraries = new ThirdPartyLibraries();
        List<Dependency> dependencyList = thirdPartyLibraries.readDependencies();

        // Ok button
        Button ok = new Button("Ok");
        ok.setDefaultButton(true); // does not work :(
        // work-around to set focus otherwise one of the above buttons will have focus.
        Platform.runLater(ok::requestFocus);
        // Placed in the last row and spanning all three columns, so it sits centred below the
        // other rows.
        root.add(ok, 0, count);
        GridPane.setMargin(ok, new Insets(20.0d));
        GridPane.setHalignment(ok, HPos.CENTER);
        GridPane.setColumnSpan(ok, 3);
        count++;

        // Set the scene
        this.setScene(scene);
        // Sizes the window to the grid's preferred size; the window is not resizable, so this size
        // stays.
        this.sizeToScene();

        // Mouse click on the animation: toggle debug views or replay the animation
        group.setOnMouseClicked((event) -> {
            MouseEvent mouseEvent = (MouseEvent) event;
            // Modifiers are checked in a fixed order: Shift, then Alt, then Ctrl (only while DEBUG
            // is true), else replay. Shift+Alt therefore acts as Shift alone.
            if (mouseEvent.isShiftDown()) {
                imageView.setVisible(!imageView.isVisible());
            } else if (mouseEvent.isAltDown()) {
                // Alt-click flips visibility of each animated sprite and each ribbon piece;
                // background, splash and bottom line stay as they are.
                data.setVisible(!data.isVisible());
                sq.setVisible(!sq.isVisible());
                ill.setVisible(!ill.isVisible());
                blackGear.setVisible(!blackGear.isVisible());
                greyGear.setVisible(!greyGear.isVisible());
                redGear.setVisible(!redGear.isVisible());
                lightGray1.setVisible(!lightGray1.isVisible());
                lightRed.setVisible(!lightRed.isVisible());
                darkRed.setVisible(!darkRed.isVisible());
                lightGray2.setVisible(!lightGray2.isVisible());
            } else if (mouseEvent.isControlDown() && DEBUG) {
                root.setGridLinesVisible(!root.isGridLinesVisible());
            } else {
                // A plain click calls play on the whole sequence again.
                sequentialTransition.play();
            }
        });

        // Set action for license details button
        details.setOnAction((event) -> {
            try {
                // Passes the list read during construction; nothing is re-read from disk here.
                showDependencies(dependencyList);
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show dependencies", e);
            }
        });

        // Set action for Save Licenses button
        licenses.setOnAction((event) -> {
            try {
                // A missing zip resource or a write failure arrives here as IOException and is
                // reported through the log dialog.
                saveLicenses();
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save licenses", e);
            }
        });

        // Set action for button "Ok"
        ok.setOnAction((event) -> {
            // Closes only this window; the animation object is left as it is.
            this.close();
        });

        // Set Escape key
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            // A filter on the scene sees the key before the focused button does, so Escape closes
            // the dialog whichever control has focus.
            if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
                this.close();
            }
        });
    }

    /**
     * Coordinates are in the 480 by 320 canvas space. The path starts above the top edge at (0,
     * -120), and three cubic segments end at (40, 0), (60, 320) near the bottom-left, and finally
     * (362, 148) on the right.
     */
    private Path createGearMovePath() {
        Path path = new Path();
        path.getElements().add(new MoveTo(0, -120));
        path.getElements().add(new CubicCurveTo(-40, -80, -40, -60, 40, 0));
        path.getElements().add(new CubicCurveTo(40, 190, 50, 240, 60, 320));
        path.getElements().add(new CubicCurveTo(120, 10, 240, -40, 362, 148));
        return path;
    }

    /**
     * Opens a modal window owned by this dialog that lists one row per dependency: name or link,
     * Maven-style coordinates, and license links. Rows start at grid row 1, leaving row 0 of the
     * controller's grid alone. The call blocks until the window closes.
     */
    private void showDependencies(List<Dependency> dependencyList) throws IOException {
        Stage licenseStage = new Stage();
        licenseStage.setTitle("Datasqill Licenses");
        // Set the icon
        licenseStage.getIcons().add(app.getPrimaryStage().getIcons().get(0));
        // Modal
        licenseStage.initModality(Modality.APPLICATION_MODAL);
        // Owner
        licenseStage.initOwner(this);
        // Runs once the window is shown and its size is known. With exactly one screen, the size
        // is capped at 75% of the visible width and 60% of the height; on a 1920 by 1080 visual
        // area that is at most 1440 by 648. With several screens no cap applies; either way the
        // window is re-centred.
        licenseStage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            ObservableList<Screen> screens = Screen.getScreens();
            if (screens.size() == 1) {
                Screen screen = screens.get(0);
                licenseStage.setWidth(Math.min(licenseStage.getWidth(), screen.getVisualBounds().getWidth() * 0.75));
                licenseStage.setHeight(Math.min(licenseStage.getHeight(), screen.getVisualBounds().getHeight() * 0.6));
            }
            licenseStage.centerOnScreen();
        });
        URL resource = AboutDialog.class.getResource("dependencyPanel.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        // load must run before getController, which returns the controller that loading created
        // from the FXML.
        Parent root = loader.load();
        DependencyController controller = loader.getController();
        controller.setStage(licenseStage);
        GridPane licenseGrid = controller.getLicenseGrid();

        for (int i = 0; i < dependencyList.size(); i++) {
            Dependency dependency = dependencyList.get(i);

            // Name
            String name = dependency.getName();
            String url = dependency.getUrl();
            // A missing URL, an empty one, or the literal "no url defined" yields a plain label;
            // any other value becomes a link that opens the URL externally and shows it as a
            // tooltip.
            if (url == null || url.isEmpty() || "no url defined".equals(url)) {
                // Just label
                Label label = new Label(name);
                GridPane.setMargin(label, new Insets(3.0d, 20.0d, 3.0d, 5.0d));
                licenseGrid.add(label, 0, i + 1);
            } else {
                // Hyperlink
                Hyperlink hyperlink = new Hyperlink(name);
                licenseGrid.add(hyperlink, 0, i + 1);
                // Links are kept out of keyboard focus traversal.
                hyperlink.setFocusTraversable(false);
                hyperlink.setTooltip(new BeautyToolTip(url));

                // Set action for this hyperlink
                hyperlink.setOnAction((event) -> {
                    ExternalLinkUtil.handleLink(url);
                });
            }

            // Artifact coordinates
            String artifactId = dependency.getArtifactId();
            String groupId = dependency.getGroupId();
            String version = dependency.getVersion();
            // Joined as group:artifact:version, for example "a.b:c:1.0"; a null part appears as
            // the text "null".
            Label artifact = new Label(groupId + ":" + artifactId + ":" + version);
            licenseGrid.add(artifact, 1, i + 1);
            GridPane.setMargin(artifact, new Insets(3.0d, 20.0d, 3.0d, 5.0d));

            // Licenses
            List<License> licenses = dependency.getLicenses().getLicense();
            // The box in column 2 holds one hyperlink per license of this dependency; a dependency
            // with an empty license list leaves it empty.
            HBox hbox = new HBox();
            licenseGrid.add(hbox, 2, i + 1);
            for (int j = 0; j < licenses.size(); j++) {
                License license = licenses.get(j);
                String licenseName = license.getName();
                String licenseUrl = license.getUrl();
                String comments = license.getComments();

                // Single hyperlink
                Hyperlink licenseHyperlink = new Hyperlink(licenseName);
                licenseHyperlink.setFocusTraversable(false);
                // Tooltip prefers the license comments and falls back to the license URL when no
                // comments exist.
                if (comments != null) {
                    licenseHyperlink.setTooltip(new BeautyToolTip(comments));
                } else {
                    licenseHyperlink.setTooltip(new BeautyToolTip(licenseUrl));
                }

                // Set action for this hyperlink
                licenseHyperlink.setOnAction((event) -> {
                    try {

                        // A value starting with "http" is opened as an external link; anything
                        // else is treated as a classpath path to bundled license text and shown in
                        // its own window.
                        if (licenseUrl.startsWith("http")) {
                            ExternalLinkUtil.handleLink(licenseUrl);
                        } else {
                            showLicenseContent(licenseName, licenseUrl);
                        }
                        // Resetting the visited flag keeps the link in its normal style after it
                        // has been used.
                        licenseHyperlink.setVisited(false);
                    } catch (Exception ex) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show license content", ex);
                    }
                });
                hbox.getChildren().add(licenseHyperlink);
            }
        }

        Scene scene = new Scene(root);

        // Set Escape key
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                licenseStage.close();
            }
        });

        licenseStage.setScene(scene);
        licenseStage.centerOnScreen();
        licenseStage.setResizable(true);
        // showAndWait starts a nested event loop, so the Details handler does not return until
        // this window is closed.
        licenseStage.showAndWait(); // here we wait until dialog is left!
    }

    /**
     * Opens a modal window titled with the license name and fills its text area from a classpath
     * text file; it blocks until closed.
     */
    private void showLicenseContent(String licenseName, String licenseUrl) throws IOException {
        Stage licenseStage = new Stage();
        licenseStage.setTitle(licenseName);
        // Set the icon
        licenseStage.getIcons().add(app.getPrimaryStage().getIcons().get(0));
        // Modal
        licenseStage.initModality(Modality.APPLICATION_MODAL);
        // Owner
        licenseStage.initOwner(this);
        URL resource = AboutDialog.class.getResource("licenseContentPanel.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent root = loader.load();
        LicenseContentController controller = loader.getController();
        controller.setStage(licenseStage);

        InputStream stream;
        // The leading "/" makes the lookup absolute from the classpath root, so a value "a/b.txt"
        // resolves to /a/b.txt rather than relative to this package.
        stream = AboutDialog.class.getResourceAsStream("/" + licenseUrl);
        // A missing resource shows a "not found" message in the text area instead of throwing.
        if (stream == null) {
            controller.getLicenseArea().setText("License file " + licenseUrl + " not found.");
        } else {
            // Closing the reader also closes the wrapped resource stream; the text is decoded as
            // UTF-8.
            try (
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so re-adding "\n" after each line turns CRLF
                // files into LF and always ends the text with a newline.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                controller.getLicenseArea().setText(sb.toString());
            }
        }
        Scene scene = new Scene(root);

        // Set Escape key
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                licenseStage.close();
            }
        });

        licenseStage.setScene(scene);
        licenseStage.centerOnScreen();
        licenseStage.setResizable(true);
        licenseStage.showAndWait(); // here we wait until dialog is left!
    }

    /**
     * Opens a modal window listing five rows from the JVM's system properties (runtime name and
     * vendor, versions, home, VM name and vendor, VM version), and blocks until it is closed.
     */
    private void showJavaDetails() throws IOException {
        Stage licenseStage = new Stage();
        licenseStage.setTitle("Java Details");
        // Set the icon
        licenseStage.getIcons().add(app.getPrimaryStage().getIcons().get(0));
        licenseStage.setResizable(false);
        // Modal
        licenseStage.initModality(Modality.APPLICATION_MODAL);
        // Owner
        licenseStage.initOwner(this);
        URL resource = AboutDialog.class.getResource("javaDetailsPanel.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent root = loader.load();
        JavaDetailsController controller = loader.getController();
        controller.setStage(licenseStage);
        GridPane detailsGrid = controller.getDetailsGrid();

        int count = 0;

        // Get the system properties
        Properties properties = System.getProperties();

        // Java Name
        String javaNameString = properties.getProperty("java.runtime.name");
        // getProperty returns null for an absent key, which then appears as "null" in the joined
        // text.
        String javaVendorString = properties.getProperty("java.vendor");
        Label javaNameLabel = new Label("Java:");
        detailsGrid.add(javaNameLabel, 0, count);
        GridPane.setMargin(javaNameLabel, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaNameLabel, HPos.RIGHT);
        // Runtime name and vendor share one value cell, separated by a comma.
        CopyableLabel javaNameValue = new CopyableLabel(javaNameString + ", " + javaVendorString);
        detailsGrid.add(javaNameValue, 1, count);
        GridPane.setMargin(javaNameValue, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaNameValue, HPos.LEFT);
        count++;

        // Java version
        String javaVersion = properties.getProperty("java.version");
        String javaRuntimeVersion = properties.getProperty("java.runtime.version");
        Label javaVersionLabel = new Label("Java version: ");
        detailsGrid.add(javaVersionLabel, 0, count);
        GridPane.setMargin(javaVersionLabel, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVersionLabel, HPos.RIGHT);
        // Shows the short version followed by the full runtime version in parentheses.
        CopyableLabel javaVersionValue = new CopyableLabel(javaVersion + " (" + javaRuntimeVersion + ")");
        detailsGrid.add(javaVersionValue, 1, count);
        GridPane.setMargin(javaVersionValue, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVersionValue, HPos.LEFT);
        count++;

        // Java home
        String javaHome = properties.getProperty("java.home");
        Label javaHomeLabel = new Label("Java home:");
        detailsGrid.add(javaHomeLabel, 0, count);
        GridPane.setMargin(javaHomeLabel, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaHomeLabel, HPos.RIGHT);
        CopyableLabel javaHomeValue = new CopyableLabel(javaHome);
        detailsGrid.add(javaHomeValue, 1, count);
        GridPane.setMargin(javaHomeValue, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaHomeValue, HPos.LEFT);
        count++;

        // VM
        String javaVMName = properties.getProperty("java.vm.name");
        String javaVMVendor = properties.getProperty("java.vm.vendor");
        Label javaVMLabel = new Label("Java VM:");
        detailsGrid.add(javaVMLabel, 0, count);
        GridPane.setMargin(javaVMLabel, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVMLabel, HPos.RIGHT);
        // VM name and vendor are joined the same way as the runtime name and vendor.
        CopyableLabel javaVMValue = new CopyableLabel(javaVMName + ", " + javaVMVendor);
        detailsGrid.add(javaVMValue, 1, count);
        GridPane.setMargin(javaVMValue, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVMValue, HPos.LEFT);
        count++;

        // VM version
        String javaVMVersion = properties.getProperty("java.vm.version");
        Label javaVMVersionLabel = new Label("Java VM version:");
        detailsGrid.add(javaVMVersionLabel, 0, count);
        GridPane.setMargin(javaVMVersionLabel, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVMVersionLabel, HPos.RIGHT);
        // Final row, row 4; no row counter update follows because nothing is added after it.
        CopyableLabel javaVMVersionValue = new CopyableLabel(javaVMVersion);
        detailsGrid.add(javaVMVersionValue, 1, count);
        GridPane.setMargin(javaVMVersionValue, new Insets(3.0d, 10.0d, 3.0d, 5.0d));
        GridPane.setHalignment(javaVMVersionValue, HPos.LEFT);

        Scene scene = new Scene(root);

        // Set Escape key
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Filter at scene level so Escape closes the window even while a value label has
            // focus.
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                licenseStage.close();
            }
        });

        licenseStage.setScene(scene);
        licenseStage.centerOnScreen();
        licenseStage.setResizable(true);
        licenseStage.showAndWait(); // here we wait until dialog is left!
    }

    /**
     * Asks for a target file, suggesting licenses.zip, and copies the zip bundled at the classpath
     * root byte for byte to it. Cancelling the chooser does nothing.
     */
    private void saveLicenses() throws IOException {

        // Create a file chooser
        PersistentFileChooser persistentFileChooser = new PersistentFileChooser(
                "Save Licenses to disk", AboutDialog.class);
        // The chooser comes from PersistentFileChooser, created with this class as its argument,
        // and the initial file name is set on it before showing.
        FileChooser fileChooser = persistentFileChooser.getFileChooser();
        fileChooser.setInitialFileName(LICENSES_ZIP);

        File file = persistentFileChooser.showSaveDialog(this);
        // showSaveDialog returns null when the user cancels, and then no resource is opened.
        if (null != file) {
            // Determine desired licenses file from resources
            try (InputStream is = this.getClass().getResourceAsStream("/"  +LICENSES_ZIP)) {
                if (is == null) {
                    // A missing bundled zip becomes an IOException that the Save Licenses button
                    // handler logs and shows.
                    throw new IOException("Can't find %s file".formatted(LICENSES_ZIP));
                }

                // FileOutputStream replaces an existing file. Resources close in reverse order, so
                // the buffered stream is flushed before the file stream closes.
                try (BufferedInputStream bis = new BufferedInputStream(is);
                     FileOutputStream fos = new FileOutputStream(file);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    byte[] ba = new byte[2048];
                    int count;
                    // Copies in 2048-byte chunks until read returns -1 at end of stream; each
                    // write passes only the count actually read.
                    while ((count = bis.read(ba)) > 0) {
                        bos.write(ba, 0, count);
                    }
                }
            }
        }
    }
}
