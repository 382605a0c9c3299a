/*
 * A non-modal JavaFX window, kept as a single instance, sends a usage search to the server and
 * shows the returned groups as HTML in a WebView, built from a Freemarker template. getInstance
 * either creates the window or points the existing one at a new location, and both paths start an
 * asynchronous metadata fetch that fills the settings tree whose checkboxes filter the next
 * search. performSearch checks the connection and hands the request to AsyncLoadService. Back on
 * the FX thread it stores the shared state (data, responseMessage, lastSearchQuery,
 * totalMatchCount), renders the page and records a history entry. Links in the page call
 * onLinkClicked through a JavaScript bridge, and the arrow buttons move a highlight between match
 * elements by id.
 */
package de.galvevel.workbench.gui.usage;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.DsEntity;
import de.datasqill.entity.DsEntityType;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.entity.usage.UsageGroup;
import de.galvevel.datasqill.entity.usage.UsageMetadata;
import de.galvevel.datasqill.entity.usage.UsageMetadataRequestPayload;
import de.galvevel.datasqill.entity.usage.UsageRequestPayload;
import de.galvevel.datasqill.entity.usage.UsageResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.AsyncLoadService;
import de.galvevel.workbench.log.LogUtilities;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker.State;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

import org.controlsfx.control.PopOver;

/**
 * This class shows the results of a usage search.
 * It fetches the data from the server and renders it using Freemarker and JavaFX WebView.
 */
public class UsageResultDialog extends Stage {

   private static final Logger LOGGER = Logger.getLogger(UsageResultDialog.class.getName());

   private final TextField searchField;

   private final BorderPane root = new BorderPane();

   /**
    * Created lazily by initWebView on the first render, so it is null until renderResultsAsHtml
    * has run once; highlightCurrentMatch checks for that.
    */
   private WebView webView;

   /**
    * Usage groups of the result on screen; the template reads them under the key "data", and a
    * history entry stores a copy of this list.
    */
   private final ObservableList<UsageGroup> data = FXCollections.observableArrayList();

   /**
    * Server message passed to the template; it is "Loading ... " while a request runs and null
    * when there is no response or after updateSearch.
    */
   private String responseMessage;

   /**
    * May be null, in which case fetchMetadata does nothing and performSearch shows a warning
    * instead of searching.
    */
   private DbConnection dbConnection;

   private DomainInstance domainInstance;

   /**
    * performSearch changes this object in place (text and case flag), restoreHistoryEntry replaces
    * it with the entry's query, and navigateTo passes it to TreeNavigation.navigateToItem.
    */
   private SearchQuery lastSearchQuery = new SearchQuery("", false);

   /**
    * -1 means no match is selected, so the first "next" lands on 0; the index is formatted into
    * the element id match-N that highlightCurrentMatch looks up in the page.
    */
   private int currentMatchIndex = -1;
   private int totalMatchCount = 0;

   private final CheckBox caseSensitiveBox = new CheckBox("Case sensitive");
   private final TreeView<Object> metadataTreeView = new TreeView<>();
   /**
    * Checkboxes are created on demand by the tree cell factory or by a location toggle and are
    * never removed, so a ticked field stays ticked across tree rebuilds; initMetadata therefore
    * also checks availableMetadata.
    */
   private final Map<UsageMetadata, CheckBox> metadataCheckBoxes = new HashMap<>();
   /**
    * Location checkboxes keyed by location name, created on demand by the cell factory and kept
    * across tree rebuilds like the field boxes.
    */
   private final Map<String, CheckBox> locationCheckBoxes = new HashMap<>();
   /**
    * Latest metadata list from the server, replaced as a whole on each successful fetch and
    * regrouped by updateMetadataTree.
    */
   private final ObservableList<UsageMetadata> availableMetadata = FXCollections.observableArrayList();
   private final ComboBox<SearchResultHistoryEntry> historyComboBox = new ComboBox<>();
   /**
    * Newest entry first; addToHistory removes an equal entry before inserting at index 0, so a
    * repeated entry moves to the top instead of appearing twice.
    */
   private final ObservableList<SearchResultHistoryEntry> history = FXCollections.observableArrayList();

   /**
    * Built on the first click of the settings button and reused afterwards, so its listeners and
    * cell factory are registered once.
    */
   private PopOver settingsPopOver;
   private DsEntity currentSearchLocation;
   private String currentSearchLocationName;

   /**
    * The one open dialog; the close-request handler sets it back to null so the next getInstance
    * builds a fresh window.
    */
   private static UsageResultDialog instance;

   /**
    * Filters captured by the last search or taken from a restored history entry; null until either
    * has happened.
    */
   private List<UsageMetadata> selectedMetadata;
   private List<String> selectedLocations;

   /**
    * This method returns the single instance of this class.
    *
    * @param dbConnection      The database connection to use for fetching metadata and searching.
    * @param domainInstance    The domain instance.
    * @param searchLocation    The initial search location.
    * @param searchLocationName The name of the initial search location for the title.
    * @return The single instance of this class.
    */
   public static UsageResultDialog getInstance(final DbConnection dbConnection, final DomainInstance domainInstance, final DsEntity searchLocation, final String searchLocationName) {
      // The first call builds the window; later calls point the same window at the new location
      // instead of opening a second one.
      if (instance == null) {
         instance = new UsageResultDialog(dbConnection, domainInstance, searchLocation, searchLocationName);
         instance.setOnCloseRequest(event -> instance = null);
      } else {
         instance.updateSearch(dbConnection, domainInstance, searchLocation, searchLocationName);
      }
      return instance;
   }

   /**
    * Private constructor to initialize the dialog.
    *
    * @param dbConnection      The global database connection.
    * @param domainInstance    The domain instance.
    * @param searchLocation    The search location.
    * @param searchLocationName The name of the search location for the title.
    */
   private UsageResultDialog(final DbConnection dbConnection, final DomainInstance domainInstance, final DsEntity searchLocation, final String searchLocationName) {
      this.dbConnection = dbConnection;
      // domainInstance must not be null (requireNonNull throws), while dbConnection may be null;
      // searchLocation must not be null because its type is read two lines below.
      this.domainInstance = Objects.requireNonNull(domainInstance, "domainInstance");
      this.currentSearchLocation = searchLocation;
      this.currentSearchLocationName = searchLocationName;

      // Installs the optional JavaScript console logger before any WebView exists.
      switchJavascriptLogging();
      // Starts the metadata request; its result arrives later on the FX thread and only rebuilds
      // the field tree.
      fetchMetadata(searchLocation.getDsEntityType());

      updateTitle();
      final var iconAsImage = IconService.getIconAsImage(IconSize.PIX16, Icon.SEARCH);
      if (iconAsImage != null) {
         getIcons().add(iconAsImage);
      }
      // Modality.NONE keeps the main window usable while the results stay open.
      initModality(Modality.NONE);

      root.setPadding(new Insets(10));

      // Top bar with search
      final var topContainer = new VBox(5);
      topContainer.setPadding(new Insets(0, 0, 10, 0));

      final var searchBar = new HBox(10);
      searchField = new TextField();
      searchField.setPromptText("Search text...");
      HBox.setHgrow(searchField, Priority.ALWAYS);
      final var searchButton = new Button("Search");
      // Both the button and Enter in the field read currentSearchLocation when they fire, so
      // updateSearch and history restore change which location later searches use.
      searchButton.setOnAction(event -> performSearch(currentSearchLocation));
      searchField.setOnAction(event -> performSearch(currentSearchLocation));

      final var prevButton = new Button(" < ");
      prevButton.setTooltip(new BeautyToolTip("Previous match"));
      prevButton.setOnAction(event -> moveToPreviousMatch());

      final var nextButton = new Button(" > ");
      nextButton.setTooltip(new BeautyToolTip("Next match"));
      nextButton.setOnAction(event -> moveToNextMatch());

      final var settingsButton = new Button();
      settingsButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.SEARCH_ARROW));
      settingsButton.setTooltip(new BeautyToolTip("Search settings"));
      settingsButton.setOnAction(event -> settingsAction(settingsButton));

      searchBar.getChildren().addAll(new Label("Search:"), searchField, settingsButton, searchButton, prevButton, nextButton);
      topContainer.getChildren().add(searchBar);

      root.setTop(topContainer);

      // The owner is the window that is active during construction; updateSearch does not change
      // it.
      initOwner(DialogDefault.getActiveWindow());
      final var scene = new Scene(root, 800, 600);
      // A filter runs in the capturing phase, so Escape closes the window even when a focused
      // control would consume the key.
      scene.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
         if (evt.getCode().equals(KeyCode.ESCAPE)) {
            close();
         }
      });
      setScene(scene);
   }

   /**
    * Initialize the WebView for displaying results.
    */
   private void initWebView() {
      // Runs only once; the load-worker listener added by setupWebViewHandlers stays in place and
      // fires for every later loadContent call.
      if (webView == null) {
         webView = new WebView();
         final var stackPane = new StackPane();
         webView.setContextMenuEnabled(false);
         setupWebViewHandlers();
         stackPane.getChildren().add(webView);
         // Binding to the stack pane makes the page fill the center area as the window resizes.
         webView.prefWidthProperty().bind(stackPane.widthProperty());
         webView.prefHeightProperty().bind(stackPane.heightProperty());
         root.setCenter(stackPane);
      }
   }

   /**
    * Action for settings button.
    *
    * @param settingsButton The button that triggered the action.
    */
   private void settingsAction(final Button settingsButton) {
      // Content is built only the first time; later clicks just show the same popover again.
      if (settingsPopOver == null) {
         final var settingsContent = new VBox(5);
         settingsContent.setPadding(new Insets(10));

         historyComboBox.setItems(history);
         historyComboBox.setPromptText("Previous results...");
         historyComboBox.setMaxWidth(Double.MAX_VALUE);
         // addToHistory selects each new entry, so once this listener exists every finished search
         // also passes through restoreHistoryEntry with its own entry; a null selection, as after
         // clear, is ignored.
         historyComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
               restoreHistoryEntry(newVal);
            }
         });

         settingsContent.getChildren().add(new Label("History:"));
         settingsContent.getChildren().add(historyComboBox);
         final Button clear = new Button("clear");
         clear.setOnAction(event -> history.clear());
         settingsContent.getChildren().add(clear);

         settingsContent.getChildren().add(new Separator());
         settingsContent.getChildren().add(caseSensitiveBox);

         settingsContent.getChildren().add(new Separator());
         settingsContent.getChildren().add(new Label("Filter by field:"));

         metadataTreeView.setPrefHeight(200);
         metadataTreeView.setShowRoot(false);

         // The tree holds two kinds of items: location strings at the top level and UsageMetadata
         // leaves under them. Cells take their checkbox from the maps, so a box's state survives
         // cell reuse and scrolling.
         metadataTreeView.setCellFactory(treeView -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
               super.updateItem(item, empty);
               if (empty || item == null) {
                  setGraphic(null);
                  setText(null);
               } else if (item instanceof UsageMetadata metadata) {
                  // One checkbox per metadata object, created the first time its cell is shown and
                  // reused afterwards.
                  var cb = metadataCheckBoxes.computeIfAbsent(metadata, k -> new CheckBox(metadata.getFieldName()));
                  setText(null);
                  setGraphic(cb);
               } else if (item instanceof String location) {
                  // Toggling a location sets every field checkbox under it to the same state,
                  // creating missing boxes so that fields whose cells were never shown are
                  // included too.
                  var cb = locationCheckBoxes.computeIfAbsent(location, k -> {
                     final var locationCheckBox = new CheckBox(location);
                     locationCheckBox.setOnAction(event -> {
                        boolean locationSelected = locationCheckBox.isSelected();
                        // The checkbox only knows the location string, so its tree node is found
                        // by matching that value among the root's children.
                        var locationItem = metadataTreeView.getRoot().getChildren().stream()
                              .filter(child -> location.equals(child.getValue()))
                              .findFirst()
                              .orElse(null);
                        if (locationItem != null) {
                           for (TreeItem<Object> metadataItem : locationItem.getChildren()) {
                              UsageMetadata usageMetadata = (UsageMetadata) metadataItem.getValue();
                              CheckBox childCb = metadataCheckBoxes.get(usageMetadata);
                              if (childCb == null) {
                                 childCb = new CheckBox(usageMetadata.getField());
                                 metadataCheckBoxes.put(usageMetadata, childCb);
                              }
                              childCb.setSelected(locationSelected);
                           }
                        }
                     });
                     return locationCheckBox;
                  });
                  setText(null);
                  setGraphic(cb);
               }
            }
         });
         settingsContent.getChildren().add(metadataTreeView);

         settingsPopOver = new PopOver(settingsContent);
         settingsPopOver.setTitle("     Search Settings");
         settingsPopOver.setHeaderAlwaysVisible(true);
         settingsPopOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
         // Escape inside the popover only hides the popover, through close(KeyEvent); the scene's
         // Escape filter belongs to the main window.
         settingsContent.setOnKeyPressed(this::close);
         metadataTreeView.setOnKeyPressed(this::close);
      }
      settingsPopOver.show(settingsButton);
   }

   /**
    * Maps the JavaFX cursor to a CSS cursor keyword: WAIT becomes "wait" and any other value
    * becomes "default".
    */
   private void setWaitCursor(final Cursor cursorValue) {
      String cursor = "default";
      if (cursorValue == Cursor.WAIT) {
         cursor = "wait";
      }
      final var finalCursor = cursor;
      // We wait until the worker is succeeded before applying the cursor to the page
      webView.getEngine().getLoadWorker().stateProperty().addListener((obs, old, newValue) -> {
                if (newValue == State.SUCCEEDED) {
                   webView.getEngine().executeScript("document.documentElement.style.cursor = '" + finalCursor + "';document.body.style.cursor = '" + finalCursor + "';");
                }
             }
      );
      // The scene and search field get the cursor too, so it shows outside the page area.
      getScene().setCursor(cursorValue);
      searchField.setCursor(cursorValue);
   }

   private void close(final KeyEvent ke) {
      // Only Escape is handled; every other key is ignored.
      switch (ke.getCode()) {
         case ESCAPE -> {
            if (settingsPopOver != null) {
               settingsPopOver.hide();
            }
         }
      }
   }

   private void switchJavascriptLogging() {
      // Opt-in through the javascript.log system property; any value, including an empty one,
      // turns logging on.
      if (System.getProperty("javascript.log") == null) {
         return;
      }
      try {
         // WebConsoleListener is a JavaFX WebKit internal interface, so it is loaded by name and
         // implemented with a dynamic proxy instead of being referenced directly.
         var listenerClass = Class.forName("com.sun.javafx.webkit.WebConsoleListener");
         var listener = Proxy.newProxyInstance(
               listenerClass.getClassLoader(),
               new Class[]{listenerClass},
               (proxy, method, args) -> {
                  // For messageAdded, argument 1 is the message, 2 the line number and 3 the
                  // source id; calls to other methods and empty messages are ignored and return
                  // null.
                  if ("messageAdded".equals(method.getName()) && args != null && args.length >= 4) {
                     final var message = (String) args[1];
                     if (message != null && !message.isEmpty()) {
                        final int lineNumber = (Integer) args[2];
                        final var sourceId = (String) args[3];
                        LOGGER.log(Level.SEVERE, String.format("Console: [%s:%d] %s", sourceId, lineNumber, message));
                     }
                  }
                  return null;
               }
         );
         listenerClass.getMethod("setDefaultListener", listenerClass).invoke(null, listener);
      } catch (ReflectiveOperationException e) {
         // When the internal class or method cannot be reached, the failure is logged at FINE and
         // console logging stays off.
         LOGGER.log(Level.FINE, "WebConsoleListener not available (JavaFX WebKit internal API)", e);
      }
   }

   private void fetchMetadata(final DsEntityType dsEntityType) {
      // Without a connection the tree keeps whatever it showed before.
      if (dbConnection == null) {
         return;
      }
      var serverRequest = new ServerRequest(ServerCommand.READ_USAGE_METADATA, new UsageMetadataRequestPayload(dsEntityType));
      // The server call runs on the common fork-join pool, and Platform.runLater returns the
      // result to the FX thread because availableMetadata and the tree belong to the UI.
      CompletableFuture.runAsync(() -> {
         try {
            var serverResponse = dbConnection.callServer(serverRequest);
            if (serverResponse != null && serverResponse.getPayload() != null) {
               // The anonymous TypeReference keeps the List<UsageMetadata> element type for
               // Jackson; a null response or payload leaves the earlier metadata in place.
               var metadata = serverResponse.<List<UsageMetadata>>getPayload(new TypeReference<>() {
               });
               Platform.runLater(() -> {
                  availableMetadata.setAll(metadata);
                  updateMetadataTree();
               });
            }
         } catch (Exception e) {
            // Failures are only logged, and the dialog keeps working with the old metadata.
            LOGGER.log(Level.WARNING, "Error fetching usage metadata", e);
         }
      });
   }

   private void updateMetadataTree() {
      // The root only groups the locations; it is hidden because setShowRoot(false) is set in
      // settingsAction.
      var root = new TreeItem<Object>("Root");
      // Groups fields by location name, for example (B,x), (A,z), (A,y) become A:[y,z] and B:[x]
      // after sorting; groupingBy rejects a null location name with a NullPointerException.
      var grouped = availableMetadata.stream()
            .collect(Collectors.groupingBy(UsageMetadata::getLocationName));

      // to sort the outer nodes
      var sortedLocations = grouped.keySet().stream().sorted().toList();

      for (String location : sortedLocations) {
         var locationItem = new TreeItem<Object>(location);

         // Field nodes sorted by field; their checkboxes are created by the cell factory
         List<UsageMetadata> fields = grouped.get(location).stream()
               .sorted(Comparator.comparing(UsageMetadata::getField))
               .toList();

         for (UsageMetadata metadata : fields) {
            var cb = new TreeItem<Object>(metadata);
            locationItem.getChildren().add(cb);
         }
         root.getChildren().add(locationItem);
      }
      // Replacing the root discards the old items, but the checkbox maps keep their boxes and
      // selections.
      metadataTreeView.setRoot(root);
   }

   /**
    * Updates the dialog with a new search context.
    *
    * @param dbConnection      The database connection.
    * @param domainInstance    The domain instance.
    * @param searchLocation    The new search location.
    * @param searchLocationName The name of the search location.
    */
   public void updateSearch(final DbConnection dbConnection, final DomainInstance domainInstance, final DsEntity searchLocation, final String searchLocationName) {
      this.dbConnection = dbConnection;
      // Same rules as the constructor: domainInstance must not be null, and searchLocation is read
      // for its type.
      this.domainInstance = Objects.requireNonNull(domainInstance, "domainInstance");
      this.currentSearchLocation = searchLocation;
      this.currentSearchLocationName = searchLocationName;

      updateTitle();
      fetchMetadata(searchLocation.getDsEntityType());

      // Clears the shown results and the search text, but keeps lastSearchQuery, history and the
      // filter checkboxes.
      data.clear();
      responseMessage = null;
      searchField.setText("");
      renderResultsAsHtml();
   }

   /**
    * Updates the title of the dialog based on the current search location.
    */
   private void updateTitle() {
      // For example, the name "Orders" gives the title "Usage Search Orders"; a null or empty name
      // leaves just "Usage Search".
      var title = "Usage Search";
      if (currentSearchLocationName != null && !currentSearchLocationName.isEmpty()) {
         title += " " + currentSearchLocationName;
      }
      setTitle(title);
   }

   /**
    * Setup listeners for the WebView to handle link clicks.
    */
   private void setupWebViewHandlers() {
      // Every loadContent call ends in SUCCEEDED, so the bridge and click handlers are injected
      // again into each newly rendered page.
      ChangeListener<State> stateChangeListener = (observable, oldState, newState) -> {
         if (State.SUCCEEDED == newState) {
            JSObject window = (JSObject) webView.getEngine().executeScript("window");
            // Exposes this dialog to the page as javaBridge, so the script can call the public
            // onLinkClicked method.
            window.setMember("javaBridge", this);
            // Attaches a click handler to every a.nav-link that stops normal navigation and passes
            // the link's data-loc, data-key1..3 and data-type attributes to Java.
            String script = """
                  		try {
                  			document.querySelectorAll('a.nav-link').forEach(function(link) {
                  				link.addEventListener('click', function(event) {
                  					event.preventDefault();
                  					var key1 = link.getAttribute('data-key1');
                  					var key2 = link.getAttribute('data-key2');
                  					var key3 = link.getAttribute('data-key3');
                  					var loc = link.getAttribute('data-loc');
                  					var type = link.getAttribute('data-type');
                  					if (typeof javaBridge !== 'undefined' && javaBridge.onLinkClicked) {
                  						javaBridge.onLinkClicked(loc, key1, key2, key3, type);
                  					}
                  				}, { once: false });
                  			});
                  		} catch (e) { console.log('Error injecting listeners: ' + e); }
                  """;
            try {
               webView.getEngine().executeScript(script);
            } catch (Exception e) {
               LOGGER.log(Level.SEVERE, "Error injecting listeners", e);
            }
         }
      };
      webView.getEngine().getLoadWorker().stateProperty().addListener(stateChangeListener);
   }

   /**
    * Method called from JS when a link is clicked.
    */
   public void onLinkClicked(final String location, final String key1, final String key2, final String key3, final String typeStr) {
      // key1 and key3 are parsed as longs, with blank or null turning into null (for example "42"
      // and "" give 42 and null); key2 stays a string and location is not used. Any exception,
      // such as a number that fails to parse, is logged as a warning.
      try {
         DsEntity key = new DsEntity(
               DsEntityType.fromAbbreviation(typeStr),
               (key1 != null && !key1.isBlank()) ? Long.parseLong(key1) : null,
               key2,
               (key3 != null && !key3.isBlank()) ? Long.parseLong(key3) : null
         );
         navigateTo(key);
      } catch (Exception e) {
         LOGGER.warning("Invalid key for navigation: " + key1 + "/" + key2 + "/" + key3 + " Type: " + typeStr);
      }
   }

   private void navigateTo(final DsEntity key) {
      // Navigation needs a key with a first location key and an entity type; if either is missing
      // it silently does nothing.
      if (key == null) {
         return;
      }
      final var id = key.getLocationKey1();
      if (id == null) {
         return;
      }

      final var entityType = key.getDsEntityType();
      if (entityType == null) {
         return;
      }

      // The switch builds a tree element for the type. Sheets, folders, batch folders, artifacts
      // and project types get fresh objects whose id is set below, while batches, actions and
      // objects are loaded from the database.
      final var transDbModel = BeanProvider.getBean(TransDbModel.class);
      TreeElementEntity treeElement = null;
      try {
         treeElement = switch (entityType) {
            case SHEET -> new Sheet("");
            case FOLDER -> new Folder("");
            case BATCH -> transDbModel.loadBatchById(dbConnection, id);
            case BATCH_FOLDER -> new BatchFolder();
            case ARTIFACT -> new ArtifactEntity();
            case PROJECT, PROJECT_FOLDER, PROJECT_ELEMENT -> {
               final var projectEntity = new ProjectEntity(domainInstance);
               projectEntity.setId(id);
               projectEntity.setProjectId(id);
               yield projectEntity;
            }
            // The action's sheet is reloaded and then filled with actions, objects and
            // targets/sources before the action is returned, so navigation sees a complete sheet.
            case ACTION -> {
               final var action = transDbModel.loadAction(id, dbConnection);
               final var sheet = transDbModel.reloadSheet(action.getSheetId(), dbConnection);
               action.setSheet(sheet);
               transDbModel.loadSheet2Actions(sheet);
               transDbModel.loadSheet3Objects(sheet);
               transDbModel.loadSheet4ActionTargetsSources(sheet);
               yield action;
            }
            case OBJECT -> {
               // For objects, location key 3 is the sheet id and key 1 the object id searched
               // among that sheet's objects; if nothing matches, the result is null and no
               // navigation happens.
               final var sheet = transDbModel.loadSheet(key.getLocationKey3(), dbConnection);
               transDbModel.loadSheet3Objects(sheet);
               yield sheet.getObjects().stream().filter(o -> Objects.equals(o.getId(), key.getLocationKey1())).findFirst().orElse(null);
            }
            default -> {
               LOGGER.warning("Navigation for entity type " + entityType + " not implemented.");
               yield null;
            }
         };
      } catch (Exception e) {
         // A failure during loading shows an error dialog and leaves treeElement null, which skips
         // navigation.
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to object usage", e);
      }

      if (treeElement != null) {
         // The id is overwritten with location key 1 for every type, including the elements loaded
         // from the database.
         treeElement.setId(id);
         if (dbConnection instanceof TransDbConnection transDbConnection) {
            treeElement.setDbConnection(transDbConnection);
         }
         final var finalTreeElement = treeElement;
         Platform.runLater(() -> TreeNavigation.navigateToItem(finalTreeElement, key, lastSearchQuery));
      }
   }

   private void performSearch(final DsEntity searchLocation) {
      // The query is updated and the match counters are reset before the connection checks, so
      // even a search that is rejected changes lastSearchQuery.
      lastSearchQuery.setSearchText(searchField.getText());
      lastSearchQuery.setCaseSensitive(caseSensitiveBox.isSelected());
      currentMatchIndex = -1;
      totalMatchCount = 0;

      if (dbConnection == null) {
         var alert = new Alert(AlertType.WARNING, "No database connection available.");
         alert.showAndWait();
         return;
      }
      try {
         // Only a TransDbConnection can search, and a liveness call to its service client must
         // succeed first; otherwise a warning is shown and no request is sent.
         if (!(dbConnection instanceof TransDbConnection transDb)) {
            var alert = new Alert(AlertType.WARNING, "No transformation database connection available.");
            alert.showAndWait();
            return;
         }
         transDb.requireServiceClient().testServiceAlive(transDb.getToken());
      } catch (Exception e) {
         LOGGER.log(Level.FINE, "Server not available for " + dbConnection.getName(), e);
         var alert = new Alert(AlertType.WARNING, "The server is not running or not reachable.");
         alert.showAndWait();
         return;
      }

      final var asyncLoadService = BeanProvider.getBean(AsyncLoadService.class);

      // Shows a "Loading ... " page right away; this render also makes sure webView exists before
      // setWaitCursor uses it.
      data.clear();
      responseMessage = "Loading ... ";
      renderResultsAsHtml();
      setWaitCursor(Cursor.WAIT);

      // New lists for each search, so a history entry from an earlier search is not affected when
      // these are filled.
      selectedMetadata = new ArrayList<>();
      selectedLocations = new ArrayList<>();
      initMetadata();
      initLocations();

      asyncLoadService.runWithWaitCursor(() -> {
         var payload = new UsageRequestPayload(lastSearchQuery, searchLocation);
         // An empty field selection sends no metadata filter; selectedLocations is kept for
         // history but is not part of the payload.
         if (!selectedMetadata.isEmpty()) {
            payload.setMetadataFilters(selectedMetadata);
         }
         var serverRequest = new ServerRequest(ServerCommand.READ_DATASQILL_USAGE, payload);

         ServerResponse serverResponse;
         try {
            serverResponse = dbConnection.callServer(serverRequest);
         } catch (Exception e1) {
            // A failed request shows an error dialog and leaves the response null, which takes the
            // else branch below and clears the results.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e1);
            serverResponse = null;
         }

         final var finalResponse = serverResponse;
         Platform.runLater(() -> {
            try {
               if (finalResponse != null && finalResponse.getPayload() != null) {
                  var responsePayload = finalResponse.getPayload(UsageResponsePayload.class);
                  List<UsageGroup> results = responsePayload.getUsageGroups();
                  responseMessage = responsePayload.getMessage();
                  data.setAll(results);

                  // Count total matches
                  totalMatchCount = results.stream().mapToInt(g -> g.getMatchCount(lastSearchQuery)).sum();

                  renderResultsAsHtml();
                  // The results are copied into a new list, so a later setAll on data does not
                  // change this entry.
                  addToHistory(new SearchResultHistoryEntry(currentSearchLocation, currentSearchLocationName, lastSearchQuery, new ArrayList<>(data), responseMessage, totalMatchCount, selectedMetadata, selectedLocations));

               } else {
                  data.clear();
                  responseMessage = null;
                  renderResultsAsHtml();
               }
            } catch (Exception e) {
               var alert = new Alert(AlertType.ERROR, "Error searching usage: " + e.getMessage());
               alert.showAndWait();
            }
            // Runs after both success and error, so the wait cursor is always cleared once the
            // response is handled.
            setWaitCursor(Cursor.DEFAULT);
         });
      });
   }

   /**
    * Collects every ticked field checkbox whose metadata the server still offers; boxes left over
    * from earlier metadata are skipped. The order follows HashMap iteration, not the tree.
    */
   private void initMetadata() {
      metadataCheckBoxes.forEach((metadata, checkBox) -> {
         if (checkBox.isSelected() && availableMetadata.contains(metadata)) {
            selectedMetadata.add(metadata);
         } else {
            selectedMetadata.remove(metadata);
         }
      });
   }

   /**
    * Collects every ticked location checkbox, with no check against the current metadata.
    */
   private void initLocations() {
      locationCheckBoxes.forEach((location, checkBox) -> {
         if (checkBox.isSelected()) {
            selectedLocations.add(location);
         } else {
            selectedLocations.remove(location);
         }
      });
   }

   private void addToHistory(final SearchResultHistoryEntry entry) {
      // Removing first and then inserting at index 0 moves an equal entry to the top; selecting it
      // fires the combo listener if the popover has been built.
      history.remove(entry);
      history.add(0, entry);
      historyComboBox.getSelectionModel().select(entry);
   }

   private void restoreHistoryEntry(final SearchResultHistoryEntry entry) {
      this.currentSearchLocation = entry.location;
      this.currentSearchLocationName = entry.locationName;
      this.lastSearchQuery = entry.searchQuery;
      this.data.setAll(entry.results);
      this.responseMessage = entry.message;
      this.totalMatchCount = entry.totalMatchCount;
      this.currentMatchIndex = -1;
      this.selectedMetadata = new ArrayList<>(entry.selectedMetadata);
      this.selectedLocations = new ArrayList<>(entry.selectedLocations);

      // Every checkbox is cleared first, so only the entry's saved fields and locations end up
      // ticked.
      locationCheckBoxes.forEach((location, checkBox) -> checkBox.setSelected(false));
      metadataCheckBoxes.keySet().forEach(key -> metadataCheckBoxes.get(key).setSelected(false));
      selectedMetadata.forEach(usageMetadata -> metadataCheckBoxes.get(usageMetadata).setSelected(true));
      selectedLocations.forEach(location -> locationCheckBoxes.get(location).setSelected(true));

      searchField.setText(lastSearchQuery.getSearchText());
      caseSensitiveBox.setSelected(lastSearchQuery.isCaseSensitive());
      // The title and the page are updated in a later FX pulse, after the state above has been
      // set.
      Platform.runLater(() -> {
         updateTitle();
         renderResultsAsHtml();
      });
   }

   private void renderResultsAsHtml() {
      // Each call replaces the page, which fires SUCCEEDED again, so link handlers are re-injected
      // and any match highlight is lost.
      initWebView();
      var model = new HashMap<String, Object>();
      model.put("data", data);
      model.put("responseMessage", responseMessage);
      model.put("lastSearchQuery", lastSearchQuery);

      try {
         var template = FreemarkerConfig.getTemplate("usage-result.ftl");
         var writer = new StringWriter();
         template.process(model, writer);
         webView.getEngine().loadContent(writer.toString());
      } catch (Exception e) {
         LOGGER.log(Level.SEVERE, "Error rendering usage results template", e);
         // On a template failure the page shows the exception message in red instead of the
         // results.
         webView.getEngine().loadContent("<html><body><div style='color:red'>Error rendering results: " + e.getMessage() + "</div></body></html>");
      }
   }

   private void moveToNextMatch() {
      // Does nothing until a search has counted at least one match.
      if (totalMatchCount <= 0) {
         return;
      }
      // Wraps around, for example with 5 matches index 4 goes to 0, and from the initial -1 the
      // first step goes to 0.
      currentMatchIndex = (currentMatchIndex + 1) % totalMatchCount;
      highlightCurrentMatch();
   }

   private void moveToPreviousMatch() {
      if (totalMatchCount <= 0) {
         return;
      }
      // Adding totalMatchCount keeps the value non-negative before the modulo; with 5 matches,
      // index 0 becomes (0 - 1 + 5) % 5 = 4.
      currentMatchIndex = (currentMatchIndex - 1 + totalMatchCount) % totalMatchCount;
      highlightCurrentMatch();
   }

   private void highlightCurrentMatch() {
      // Before the first render there is no page to highlight in.
      if (webView == null) {
         return;
      }

      // getElementsByClassName returns a live list that shrinks as the class is removed, so the
      // loop keeps taking index 0. If no element has the id match-N, nothing is highlighted;
      // otherwise it is marked, scrolled to the center and its display is toggled.
      String script = String.format("""
            (function() {
            	try {
            		var matches = document.getElementsByClassName('current-match');
            		while (matches.length > 0) {
            			matches[0].classList.remove('current-match');
            		}
            		var el = document.getElementById('match-%d');
            		if (el) {
            			el.classList.add('current-match');
            			el.scrollIntoView({ behavior: 'smooth', block: 'center' });
            			// Force redraw for some WebView versions
            			el.style.display = 'none';
            			el.offsetHeight; // trigger reflow
            			el.style.display = 'inline-block';
            		}
            	} catch (e) { console.error('Error in highlightCurrentMatch: ' + e); }
            })();
            """, currentMatchIndex);
      webView.getEngine().executeScript(script);
   }
}
