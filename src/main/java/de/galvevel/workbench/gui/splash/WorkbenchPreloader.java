package de.galvevel.workbench.gui.splash;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.JwtClient;
import de.galvevel.workbench.datasource.config.AuthConfigCatalog;
import de.galvevel.workbench.datasource.config.ClassicConfigCatalog;
import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.Launcher;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.ConfigDialog;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.ConfigFieldsCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.ConfigFieldsView;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.img.ImageApp;
import de.galvevel.workbench.gui.img.ImageService;
import de.galvevel.workbench.gui.util.TeeOutputStream;
import de.galvevel.workbench.log.LogUtilities;

import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * JavaFX preloader that shows an undecorated splash window and validates the configuration before
 * the application is loaded. It boots Spring before JavaFX calls init() on the application and
 * hides the splash before start(). Configuration failures end the process through System.exit.
 */
public class WorkbenchPreloader extends Preloader
{
	/** The width of the splash screen. */
	private static final int SPLASH_WIDTH = 620;

	/** The height of the splash screen. */
	private static final int SPLASH_HEIGHT = 300;

	/** The splash screen stage. */
	private Window preloaderStage;

	/** The SpringBoot application context. */
	private ConfigurableApplicationContext applicationContext;

	/** Tracks whether stdout/stderr have already been redirected into the log. */
	private boolean stdStreamsRedirected;

	/**
	 * The stage is kept in a field so the BEFORE_START notification can hide it.
	 */
	@Override
	public void start( final Stage pPreloaderStage ) throws Exception
	{
		this.preloaderStage = pPreloaderStage;
		pPreloaderStage.initStyle( StageStyle.UNDECORATED );
		pPreloaderStage.getIcons().add( ImageService.getImageAsFxImage( ImageApp.DATASQILL_LOGO_256 ) );
		pPreloaderStage.setScene( createSplashScene() );
		pPreloaderStage.setTitle( App.getAppTitle() +" - " +App.getAppVersion() );
		pPreloaderStage.show();
	}

	@Override
	public void handleStateChangeNotification( final StateChangeNotification pInfo )
	{
		// validateConfiguration only returns once a config catalog is bound; on every other path
		// it exits the process, so this call blocks the launch until then.
		if( pInfo.getType().equals( StateChangeNotification.Type.BEFORE_LOAD ) ) {
			validateConfiguration();
		} else if( pInfo.getType().equals( StateChangeNotification.Type.BEFORE_INIT ) ) {
			try {
				// This guards against launching without a bound catalog; such a start ends in the
				// error dialog and exit status 1 instead of booting Spring.
				if( ConfigModel.getConfigCatalog() == null ) {
					throw new DatasqillException( DatasqillErrorID.ERR_GUI_CONFIG_CATALOG_MISSING, "gui", "Start application", "WorkbenchPreloader.handleStateChangeNotification" );
				}
				// hand the Application instance created by JavaFX over to Spring
				final App app = ( App )pInfo.getApplication();
				// BEFORE_INIT arrives before JavaFX calls init() on the application, so the Spring
				// context exists by then.
				this.initSpringboot( app );
			} catch( final Exception ex ) {
				final Logger logger = Logger.getLogger( WorkbenchPreloader.class.getName() );
				logger.log( Level.SEVERE, "Application start failed", ex );
				DialogDefault.errorDialog( "Start application", ex );
				Platform.exit();
				// System.exit follows Platform.exit so the process ends with status 1 even if
				// other threads are still alive.
				System.exit( 1 );
			}
		} else if( pInfo.getType().equals( StateChangeNotification.Type.BEFORE_START ) ) {
			// hide the splash screen before the application starts
			this.preloaderStage.hide();
		}
	}

	@Override
	public boolean handleErrorNotification( final ErrorNotification pInfo )
	{
		final Throwable error = pInfo.getCause();
		DialogDefault.errorDialog( "Start application", error );
		// Returning true tells JavaFX the error was processed here, so its default error handling
		// is skipped.
		return true;
	}

	/**
	 * Create the splash screen.
	 *
	 * @return A scene which shows a progress indicator and some basic information about the app.
	 */
	private Scene createSplashScene()
	{
		final AnchorPane loaderPane = new AnchorPane();

		loaderPane.prefHeight( Double.valueOf( SPLASH_HEIGHT ) );
		loaderPane.prefWidth( Double.valueOf( SPLASH_WIDTH ) );

		// image comes from classpath
		final ClassPathResource classPathResource = new ClassPathResource( "splash.png" );

		ImageView backgroundImage;
		try {
			// getURL throws IOException when splash.png is not on the classpath; the splash then
			// shows only the indicator and the label.
			backgroundImage = new ImageView( new Image( classPathResource.getURL().toExternalForm() ) );

			backgroundImage.fitHeightProperty().set( Double.valueOf( SPLASH_HEIGHT ) );
			backgroundImage.fitWidthProperty().set( Double.valueOf( SPLASH_WIDTH ) );
			backgroundImage.pickOnBoundsProperty().set( Boolean.valueOf( true ) );
			// With both fit sizes set and the ratio preserved, the image is scaled to fit inside
			// 620 x 300 without distortion.
			backgroundImage.preserveRatioProperty().set( Boolean.valueOf( true ) );
		} catch( final IOException ex ) {
			//no image will be shown
			backgroundImage = null;
		}

		final ProgressIndicator progress = new ProgressIndicator();

		progress.layoutXProperty().set( Double.valueOf( 480 ) );
		progress.setStyle( "-fx-accent: #c01d31;" );
		progress.layoutYProperty().set( Double.valueOf( 150 ) );
		progress.setPrefSize( Double.valueOf( 255 ), Double.valueOf( 255 ) );
		progress.progressProperty().set( Double.valueOf( 0 ) );
		// A negative progress makes the indicator indeterminate, so the 0 set just above is
		// overridden.
		progress.setProgress( -1 );

		final Label status = new Label( "Starting " + App.getAppTitle() + " - " + App.getAppVersion() );

		status.layoutXProperty().set( Double.valueOf( 50 ) );
		status.layoutYProperty().set( Double.valueOf( 271 ) );
		status.prefHeight( Double.valueOf( 17 ) );
		status.prefWidth( Double.valueOf( 580 ) );
		status.textFillProperty().set( Color.BLACK );

		if( backgroundImage != null ) {
			// Child order is paint order, so the image goes first and stays behind the indicator
			// and label.
			loaderPane.getChildren().addAll( backgroundImage, progress, status );
		} else {
			loaderPane.getChildren().addAll( progress, status );
		}

		loaderPane.setEffect( new DropShadow() );

		// The scene size fixes the window size because the stage has no decorations.
		return new Scene( loaderPane, SPLASH_WIDTH, SPLASH_HEIGHT );
	}

	/**
	 * Validate the configuration by opening the config DB/Auth Server.
	 * If the connection fails, show the config dialog until it is correct or the user closes the dialog.
	 */
	private void validateConfiguration()
	{
		// Each pass reloads the settings, so values saved in the config dialog are used by the
		// next attempt.
		boolean success = false;
		do {
			try {
				final ConfigModel configModel = ConfigModel.getInstance();
				configModel.loadConfig();
				// Runs before any connection attempt so the failures below reach the log.
				ensureLogging();
				if( configModel.useAuthServer() ) {
					final JwtClient primaryJwtClient = JwtClient.getInstance();
					primaryJwtClient.openAuth( configModel.getAuthTokenUrl() );
					// Requesting a token makes an unreachable or rejecting Auth Server fail inside
					// this loop rather than later.
					primaryJwtClient.getTokenString( false );
					configModel.setConfigCatalog( new AuthConfigCatalog() );
				} else {
					configModel.setConfigCatalog( new ClassicConfigCatalog() );
				}
				Logger.getLogger( WorkbenchPreloader.class.getName() ).info( "ConfigCatalog bound: " +ConfigModel.getConfigCatalog().getClass().getName() );
				success = true;
			} catch( final Exception e ) {
				// the workbench-config file is missing or incorrect, or Auth Server not reachable, or config DB not reachable or incorrect;
				// user will define the correct settings in either way
				final Logger logger = Logger.getLogger( WorkbenchPreloader.class.getName() );
				logger.log( Level.SEVERE, "Configuration validation failed", e );
				// Without any loaded settings the config dialog is not offered; the process exits
				// with status -1.
				if( ConfigModel.getInstance().getConfig() == null ) {
					this.showConfigurationError( e );
					logger.severe( "GUI settings could not be loaded; application exits" );
					Platform.exit();
					System.exit( -1 );
				}
				// if an exception occurs when opening the dialog, then keep trying
				boolean shutdownRequest = true;
				try {
					// show an error based on the exception before opening the dialog
					this.showConfigurationError( e );

					final ConfigDialog configDialog = new ConfigDialog();
					configDialog.setConfigFieldsView( new ConfigFieldsView( new ConfigFieldsCTL() ) );
					// true is treated as the user closing the dialog and ends the process; false
					// leads to another validation pass.
					shutdownRequest = configDialog.buildAndShowDialog();
				} catch( final Exception exDialog ) {
					logger.log( Level.SEVERE, "Configuration dialog could not be shown", exDialog );
					shutdownRequest = false;
					try {
						// When the dialog itself fails, the loop retries about once per second
						// instead of spinning; an interrupt is restored, not swallowed.
						Thread.sleep( 1000 );
					} catch( final InterruptedException ex ) {
						Thread.currentThread().interrupt();
					}
				}
				if( shutdownRequest ) {
					logger.severe( "Configuration dialog closed; application exits" );
					Platform.exit();
					// Exit status 0 because the user chose to quit.
					System.exit( 0 );
				}
			}
		} while( !success );
	}

	/**
	 * Initialize logging and redirect {@code System.err}/{@code System.out} into the log.
	 * Safe to call on every retry; the streams are redirected only once.
	 */
	private void ensureLogging()
	{
		// Called again on every retry, after the settings were reloaded.
		LogUtilities.initLogging();
		if( stdStreamsRedirected ) {
			return;
		}
		final Logger logger = Logger.getLogger( WorkbenchPreloader.class.getName() );
		// The flag keeps a later retry from wrapping the already wrapped streams a second time.
		System.setErr( new PrintStream( new TeeOutputStream( System.err, "stderr", logger, Level.SEVERE ) ) );
		System.setOut( new PrintStream( new TeeOutputStream( System.out, "stdout", logger, Level.SEVERE ) ) );
		// keep Spring Boot from reconfiguring the logging system
		System.setProperty( "org.springframework.boot.logging.LoggingSystem", "none" );
		this.stdStreamsRedirected = true;
	}

	/**
	 * Show an error dialog based on the exception.
	 * Differentiates between the configuration file, the Auth Server, and the config DB.
	 */
	private void showConfigurationError( final Exception pException )
	{
		final ConfigModel configModel = ConfigModel.getInstance();
		// Order matters: missing settings are reported first, and the Auth Server case wins over a
		// DatasqillException from the config DB.
		if( configModel.getConfig() == null ) {
			DialogDefault.errorDialog( "Load GUI settings file", null, pException );
		} else if( configModel.useAuthServer() ) {
			DialogDefault.errorDialog( "Connect to Auth Server", "Auth Server", pException );
		} else if( pException instanceof DatasqillException ) {
			// The cast selects the DatasqillException overload of errorDialog.
			DialogDefault.errorDialog( "Connect to Config Database", null, ( DatasqillException )pException );
		} else {
			DialogDefault.errorDialog( "Connect to Config Database", null, pException );
		}
	}

	/**
	 * Initialize the SpringBoot application context and register JavaFX beans.
	 *
	 * @param pApp the App instance already created by JavaFX; registered as {@link Application} bean
	 */
	private void initSpringboot( final App pApp )
	{
		// These objects come from JavaFX, not Spring, so they are handed in before the context
		// refreshes and can then be injected elsewhere.
		final ApplicationContextInitializer<GenericApplicationContext> initializer = context -> {
			context.registerBean( Application.class, () -> pApp );
			context.registerBean( Application.Parameters.class, () -> this.getParameters() );
			context.registerBean( Connections.class, Connections::new );
			context.registerBean( BeanProvider.class );
			context.registerBean( HostServices.class, () -> this.getHostServices() );
		};
		// headless(false) keeps AWT usable, since Spring Boot otherwise sets java.awt.headless to
		// true. The raw JavaFX arguments are passed on as Spring command-line arguments.
		this.applicationContext = new SpringApplicationBuilder().sources( Launcher.class ).initializers( initializer ).headless( false ).run( getParameters().getRaw().toArray( new String[ 0 ] ) );
	}
}
