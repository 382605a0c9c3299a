/*
 * Runs the JavaFX desktop client: runApp resolves the settings file from the command-line
 * arguments into static state, picks a preloader and launches JavaFX, which then calls init, start
 * and, on exit, stop. start builds the main window from FrameView, restoring its position and size
 * from user preferences and falling back to 80 percent of the first screen, then shows the
 * authorization dialogs. Closing the window goes through an unsaved-changes check, and the window
 * geometry is written back to the preferences both in stop and in a JVM shutdown hook. The static
 * getters expose title, version, vendor and settings file.
 */
package de.galvevel.workbench.gui;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.ConfigJson;
import de.galvevel.workbench.gui.frame.FrameCTL;
import de.galvevel.workbench.gui.frame.FrameView;
import de.galvevel.workbench.gui.img.ImageApp;
import de.galvevel.workbench.gui.img.ImageService;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.gui.splash.WorkbenchPreloader;

import impl.org.controlsfx.i18n.Localization;

import jakarta.inject.Inject;

import java.net.URL;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Main JavaFX class for the program
 */
public class App extends Application {
	
	/** The logger for logging. */
	private static final Logger LOGGER = Logger.getLogger(App.class.getName());

	/** title taken from the package implementation title */
	private static final String TITLE = java.util.Objects.requireNonNullElse(App.class.getPackage().getImplementationTitle(), de.galvevel.datasqill.Version.getTitle());
	
	// ***** Main Version: *****
	/** version taken from the package implementation version */
	private static final String VERSION = java.util.Objects.requireNonNullElse(App.class.getPackage().getImplementationVersion(), de.galvevel.datasqill.Version.getVersion());
	
	/**
	 * Like TITLE and VERSION, the manifest value of the package is preferred, and the Version
	 * class supplies the value when the manifest has none.
	 */
	private static final String APP_VENDOR = java.util.Objects.requireNonNullElse(App.class.getPackage().getImplementationVendor(), de.galvevel.datasqill.Version.getVendor());
	
	/** css script for view */
	private static final String APP_CSS = "app.css";
		
	/**
	 * Fraction of the first screen's width and height used for the default window size; the
	 * remaining space is split evenly on both sides, which centres the default window.
	 */
	private static final double SCREEN_SCALE = 0.8;
	
	/**
	 * Preference keys under the node for App's package; written by persistWindowPositionAndSize
	 * and read back by showPersistedStage.
	 */
	private static final String PRIMARY_STAGE_PREF_X = "window_x";
	private static final String PRIMARY_STAGE_PREF_Y = "window_y";
	private static final String PRIMARY_STAGE_PREF_WIDTH = "window_width";
	private static final String PRIMARY_STAGE_PREF_HEIGHT = "window_height";
	
	/**
	 * Starts as the default file and is replaced by runApp before launch, so getLocalSettingsFile
	 * returns the resolved path only after runApp has run.
	 */
	private static Path settingsFilePath = ConfigJson.defaultSettingsFile();
	/**
	 * Set by resolveSettingsPath; true only when the path was taken from the arguments rather than
	 * from the default.
	 */
	private static boolean settingsFileFromArgument;
		
	private Stage primaryStage;

    /**
     * The injected collaborators are checked for null before use, so start and
     * ignoreUnsavedChanges still work when injection did not fill them.
     */
    @Inject 
    private TransDbModel transDbModel;
    @Inject 
    private ConfigDbConnectionEditState configDbConnectionEditState;
    @Inject 
    private Authorization authorization;
    @Inject 
    private HostServices hostServices;

	private final Preferences preferences = Preferences.userNodeForPackage(App.class);

	/**
	 * Created in showPersistedStage; getScene returns null before that.
	 */
	private Scene scene;
	
	/**
	 * Called before the application starts 
	 */
	@Override
	public void init() {
		// log uncaught exceptions and show them in a dialog when on the FX thread
		Thread.setDefaultUncaughtExceptionHandler((t,  e) -> {
			// Logging is wrapped so that a failure inside the logger cannot escape the handler
			// itself.
			try {
				LOGGER.log(Level.SEVERE, "Unhandled Exception in thread \"" + t.getName() + "\"", e);
			} catch (Throwable ignored) {}
			// For errors such as OutOfMemoryError the handler stops after logging and no dialog is
			// attempted.
			if (e instanceof VirtualMachineError) {
				return;
			}
			// The dialog is shown only on the FX application thread; exceptions in other threads
			// are only logged.
			if (Platform.isFxApplicationThread()) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Run application", e);
			}
		});
	}
	
	/**
	 * The starting point of the program
	 * @param primaryStage the stage shown when the program is started
	 */
	@Override
	public void start(final Stage primaryStage) {
		// The main window is built and shown before the authorization dialogs are opened.
		startGui(primaryStage);
		if (authorization != null) {
		    authorization.showNoRightsDialog();
		    authorization.showFirstUserDialog();
		}
	}
	
	/**
	 * Call this when exiting the application
	 */
	@Override
	public void stop() throws Exception {
		LOGGER.info(App.getAppTitle() + " stopping ...");

		// Saves the final geometry; the shutdown hook registered in startGui writes the same keys
		// again when the JVM exits.
		persistWindowPositionAndSize(primaryStage);

		super.stop();
	}
	
    /*
     * initialize the application
     */
	private void startGui(final Stage primaryStage) {
		this.primaryStage = primaryStage;
		
		LOGGER.info(App.getAppTitle() + " starting ...");
		// set the locale to English
		Locale en = new Locale("en", "EN");
		// Sets both the ControlsFX localization and the JVM default locale, so library dialogs and
		// locale-dependent formatting use English.
		Localization.setLocale(en);
		Locale.setDefault(en);
		
		primaryStage.getIcons().add(ImageService.getImageAsFxImage(ImageApp.DATASQILL_LOGO_256));
		
		primaryStage.setTitle(App.getAppTitle());
		// Every close request of the main window is routed through the unsaved-changes check.
		primaryStage.setOnCloseRequest(windowEvent -> checkForBlockedConnections(windowEvent));
		primaryStage.setTitle("datasqill");
		
		// add shutdown hook to persist the window position and size
        Runtime.getRuntime().addShutdownHook(new Thread(
              () -> {
                LOGGER.info("Shutdown Hook called");
                persistWindowPositionAndSize(primaryStage);
              }
        ));               

        startGUI();

	}
	
	/** 
	 * 
	 * @return returns the reference to the primary stage, held by JavaFX
	 */
	public Stage getPrimaryStage() {
			return primaryStage;
	}
	
	/**
	 * 
	 * @return the application name
	 */
	public static String getAppTitle() {
		if (TITLE == null) {
			return App.class.getSimpleName();
		}
		return TITLE;
	}

	/**
	 * 
	 * @return the application version
	 */
	public static String getAppVersion() {
		if (VERSION == null) {
			return "0.0";
		}
		return VERSION;
	}
	
	/**
	 * 
	 * @return the application vendor
	 */
	public static String getAppVendor() {
		if (APP_VENDOR == null) {
			return App.class.getPackage().getName();
		}
		return APP_VENDOR;
	}

	/**
	 * 
	 * @return true if, local settings files defined by command line
	 */
	public static boolean isLocalSettingsFileFromArgument() {
		return settingsFileFromArgument;
	}
	
	/**
	 * 
	 * @return true if, local settings files is set
	 */
	public static boolean isAnyLocalSettingsFile() {
		if (getLocalSettingsFile() == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @return the application local settings file
	 */
	public static Path getLocalSettingsFile() {
		return settingsFilePath;
	}
	
	/**
	 * Window event handler method
	 * @param windowEvent the close request event
	 */
	private void checkForBlockedConnections(WindowEvent windowEvent) {
		// The event is always consumed so JavaFX never closes the window on its own; the stage is
		// closed explicitly only when the user agreed or nothing is in edit mode.
		if (ignoreUnsavedChanges()) {
			primaryStage.close();
		}
		windowEvent.consume();
	}

	
	/**
	 * Asks the user for confirmation if there are unsaved changes
	 * @return true if possibly unsaved changes should be ignored
	 */
	public boolean ignoreUnsavedChanges() {
		boolean retval = true;
		// Without both injected models there is nothing to check, and true is returned.
		if (transDbModel != null && configDbConnectionEditState != null) {
		    if (transDbModel.isAnyTransDBInEditMode() || configDbConnectionEditState.editInConfigDbConnection()) {
				String message = "Are you sure that you want to exit without save?";
				String headMessage = "Warning: There are unsaved changes that will be lost on exit!";
				// A dismissed dialog yields an empty result and, like NO, makes the method return
				// false.
				Optional<ButtonType> result = DialogDefault.yesNoDialog(message, headMessage, ButtonType.NO);
				retval = (result.isPresent() && result.get() == ButtonType.YES);
			}
			return retval;
		}
		return retval;
	}
	
	
	/*
	 * start the main application frame.
	 */
	private void startGUI() {
		Stage primaryStage = this.getPrimaryStage();
		
		// Builds the scene and shows the stage; the F1 key filter is added only afterwards.
		showPersistedStage(primaryStage);

		LOGGER.config(App.getAppTitle() + " has started");

	    // add the keyboard event listener
	    primaryStage.addEventFilter(KeyEvent.KEY_PRESSED,
	            (KeyEvent event) -> {
                    // F1 opens the help
                    if (event.getCode() == KeyCode.F1) {
                    	// Consuming the event keeps F1 from also reaching the controls inside the
                    	// window.
                    	handleHelp();
                    	event.consume();
                    }
	            }
	    );		

	}
	
	private void showPersistedStage(final Stage stage) {
		final double minX;
		final double minY;
		final double width;
		final double height;

		// Defaults are derived from the first screen in the list only. Example: a 1920x1080 screen
		// at 0,0 gives defaultX 192, defaultY 108, defaultWidth 1536 and defaultHeight 864.
		Screen screenForRectangle = Screen.getScreens().get(0);
		final Rectangle2D bounds = screenForRectangle.getBounds();
		minX = bounds.getMinX();
		minY = bounds.getMinY();
		
		width = bounds.getWidth();
		height = bounds.getHeight();
		
		double defaultX = minX + (width * (1.0 - App.SCREEN_SCALE) / 2.0);
		double defaultY = minY + (height * (1.0 - App.SCREEN_SCALE) / 2.0);
		double defaultWidth = width * App.SCREEN_SCALE;
		double defaultHeight = height * App.SCREEN_SCALE;
		
		final double x = preferences.getDouble(App.PRIMARY_STAGE_PREF_X, defaultX);
		final double y = preferences.getDouble(App.PRIMARY_STAGE_PREF_Y, defaultY);
		// Stored sizes are capped at the default size, so a window saved larger than 80 percent of
		// the first screen reopens at that default size.
		final double primaryWidth = Math.min(preferences.getDouble(App.PRIMARY_STAGE_PREF_WIDTH, defaultWidth), defaultWidth);
		final double primaryHeight = Math.min(preferences.getDouble(App.PRIMARY_STAGE_PREF_HEIGHT, defaultHeight), defaultHeight);

		//Create a root pane for layout content sizing
		scene = new Scene(new AnchorPane(), primaryWidth, primaryHeight);
		
		stage.setScene(scene);

		FrameView rootView = new FrameView();

		// If FrameView yields no view, the stage is never shown and only the error is logged.
		if (rootView.getView() == null) {
			LOGGER.severe("FrameView could not be created!");
		} else {
			scene.setRoot(rootView.getView());

			URL resource = getClass().getResource(App.APP_CSS);
			if (resource != null) {
				scene.getStylesheets().add(resource.toExternalForm());
			}

			// The presenter receives the application and the stage before the window is shown.
			FrameCTL frameCTL = (FrameCTL) rootView.getPresenter();
			frameCTL.setApp(this);
			frameCTL.setStage(stage);			

			// A stored NaN position, or a rectangle that intersects no screen's visual bounds,
			// such as one saved on a monitor no longer attached, leads to centring instead of the
			// stored position.
			if (Double.isNaN(x) || Double.isNaN(y) || !isOnScreen(x, y, primaryWidth, primaryHeight)) {
				stage.centerOnScreen();
			} else {
				stage.setX(x);
				stage.setY(y);
			}
			stage.show();
		}
	}

	/**
	 * Called from stop and from the shutdown hook; stores the current stage values under the four
	 * preference keys.
	 */
	private void persistWindowPositionAndSize(Stage stage) {
		preferences.putDouble(App.PRIMARY_STAGE_PREF_X, stage.getX());
		preferences.putDouble(App.PRIMARY_STAGE_PREF_Y, stage.getY());
		preferences.putDouble(App.PRIMARY_STAGE_PREF_WIDTH, stage.getWidth());
		preferences.putDouble(App.PRIMARY_STAGE_PREF_HEIGHT, stage.getHeight());
	}

	/**
	 * True if the window rectangle overlaps at least one screen's usable area, so a partly visible
	 * window keeps its stored position.
	 */
	private boolean isOnScreen(final double x, final double y, final double width, final double height) {
		return Screen.getScreens().stream()
				.map(Screen::getVisualBounds)
				.anyMatch(bounds -> bounds.intersects(x, y, width, height));
	}
	
	private void handleHelp() {
		String uri = "https://help.example";
		try {
			// Any failure to open the help page is logged and shown to the user in a dialog.
			hostServices.showDocument(uri);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open Help", uri, e);
		}
	}


		
	/**
	 * launch the application
	 */
	public static void runApp(final String[] args) {
		// Must run before launch, because launch blocks until the application exits.
		settingsFilePath = resolveSettingsPath(args);
		// A preloader already given as a system property is kept; WorkbenchPreloader is used only
		// when none is set.
		if (System.getProperty("javafx.preloader") == null) System.setProperty("javafx.preloader", WorkbenchPreloader.class.getName());
		launch(args); 	
	}

	static Path resolveSettingsPath(final String[] args) {
		// Reset first so the flag reflects only the arguments of this call.
		settingsFileFromArgument = false;
		if (args == null || args.length == 0) {
			return ConfigJson.defaultSettingsFile();
		}
		// The first --settings=path or --settings path in argument order wins. Example: ["-x",
		// "--settings", "a.json"] returns a.json; an empty --settings= value is skipped and
		// scanning continues.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg == null) {
				continue;
			}
			if (arg.startsWith("--settings=")) {
				String path = arg.substring("--settings=".length()).trim();
				if (!path.isEmpty()) {
					settingsFileFromArgument = true;
					return Path.of(path);
				}
			}
			if ("--settings".equals(arg) && i + 1 < args.length && args[i + 1] != null && !args[i + 1].isBlank()) {
				settingsFileFromArgument = true;
				return Path.of(args[i + 1].trim());
			}
		}
		// Without a settings option, a first argument that is not an option is taken as the path,
		// e.g. ["cfg.json", "-v"] returns cfg.json; otherwise the default file is returned and the
		// flag stays false.
		String first = args[0];
		if (first != null && !first.isBlank() && !first.startsWith("-")) {
			settingsFileFromArgument = true;
			return Path.of(first.trim());
		}
		return ConfigJson.defaultSettingsFile();
	}

	public Scene getScene() {
		return scene;
	}
}
