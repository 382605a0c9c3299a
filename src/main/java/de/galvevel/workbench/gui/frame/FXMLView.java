package de.galvevel.workbench.gui.frame;

import de.galvevel.workbench.BeanProvider;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.util.Callback;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Loads an FXML file that lies beside the concrete view class and keeps its root node and controller.
 * <p>
 * Controllers are taken from Spring through {@link BeanProvider} (type = {@code fx:controller} of the FXML);
 * before the Spring context exists they are instantiated reflectively.
 * </p>
 *
 * @param <P> type of the controller (presenter)
 */
public class FXMLView<P> {
    private static final Logger LOGGER = Logger.getLogger(FXMLView.class.getName());

    private final Parent view;
    private final P presenter;

    /**
     * Loads the FXML with controllers from the default factory.
     *
     * @param fxmlName FXML file name relative to the package of the concrete view class
     */
    public FXMLView(String fxmlName) {
        this(fxmlName, null, FXMLView::defaultFactory);
    }

    /**
     * Loads the FXML and uses the given presenter as its controller.
     *
     * @param fxmlName FXML file name relative to the package of the concrete view class
     * @param presenter controller instance for the {@code fx:controller} type of the FXML
     */
    public FXMLView(String fxmlName, P presenter) {
        this(fxmlName, presenter, type -> type.isInstance(presenter) ? presenter : defaultFactory(type));
    }

    /**
     * Loads the FXML with the given controller factory.
     *
     * @param fxmlName FXML file name relative to the package of the concrete view class
     * @param presenter controller instance (may be null: then the controller created by the loader)
     * @param controllerFactory factory for the controllers of the FXML and of its includes
     */
    @SuppressWarnings("unchecked")
    public FXMLView(String fxmlName, P presenter, Callback<Class<?>, Object> controllerFactory) {
        URL url = getClass().getResource(fxmlName);
        if (url == null) {
            LOGGER.severe("FXML not found: " + fxmlName + " (beside " + getClass().getName() + ")");
            throw new IllegalStateException("FXML not found: " + fxmlName + " beside " + getClass().getName());
        }
        FXMLLoader loader = new FXMLLoader(url);
        loader.setControllerFactory(controllerFactory);
        try {
            view = loader.load();
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load FXML " + url, e);
            throw new IllegalStateException("Cannot load FXML " + url, e);
        }
        this.presenter = presenter != null ? presenter : (P) loader.getController();
    }

    /**
     * Default controller factory: the Spring bean of the type, or a new instance when Spring is not ready
     * or has no bean of that type.
     *
     * @param type controller type
     * @return controller instance
     */
    private static Object defaultFactory(Class<?> type) {
        if (BeanProvider.isReady()) {
            try {
                return BeanProvider.getBean(type);
            } catch (NoSuchBeanDefinitionException e) {
                LOGGER.fine("No bean for " + type.getName() + ", creating it reflectively");
            }
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create controller " + type.getName(), e);
        }
    }

    /**
     * @return the root node of the loaded FXML (always the same instance)
     */
    public Parent getView() {
        return view;
    }

    /**
     * @return the controller of the loaded FXML
     */
    public P getPresenter() {
        return presenter;
    }
}
