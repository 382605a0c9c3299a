/*
 * Shows the events of one deployment instance in a WebView as an HTML page, with each event
 * rendered to one line by a FreeMarker template. Events arrive either in bulk from a server
 * request in load() or one at a time through eventOccurred from the DeploymentManager listener.
 * Both paths keep allEvents sorted by event time. renderHtml rebuilds the whole page from the
 * events whose category is in activeCategories, highlighting the search string. The load-worker
 * listener then installs the javaBridge, link handlers and scroll restoration, and later live
 * events are appended by JavaScript. Line actions of the form goto/type/id/ select elements in the
 * project tab or open them on other connections.
 */
package de.galvevel.workbench.gui.editor.tabs.deployment;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.ObjectType;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentEvent.EventCategory;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.deployment.ReadDeploymentInstanceEventsRequestPayload;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.indicator.LedIndicator;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectContentCTL;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentEventListener;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.IconDecorationUtil;
import de.galvevel.workbench.log.LogUtilities;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;
import org.springframework.lang.NonNull;

/**
 * Tab component that displays the events generated during a deployment.
 *
 * <p>
 * The events are rendered as HTML into a web view, allowing users to filter them by category and to search through them.
 * </p>
 *
 * <h2>Filtering and Categories</h2>
 * <p>
 * Events of each category can be shown or hidden in the search and filter settings. By default the categories
 * LOG, END, DURATION, ELEMENT_LINK, COMMAND and EVENT_TIME are hidden.
 * </p>
 *
 * <h2>Search and Navigation</h2>
 * <p>
 * Search highlights matching text and allows navigation between the matches with the buttons next to the
 * "Search Log Output" search field.
 * <ul>
 * <li><b>Ctrl + Up or Ctrl + Down:</b> Jump to previous or next match within the log</li>
 * <li><b>Clear text button:</b> Disables search highlighting and navigation</li>
 * </ul>
 * </p>
 */

public class DeploymentEventsTab extends EditorTab<TreeElementEntity> implements DeploymentEventListener {

	/**
	 * CSS for the classes that the template output and highlight() emit, such as highlight and
	 * stacktrace. The trailing "Start Deployment" text is completed by renderHtml, so instance 42
	 * yields "Start Deployment" followed by " 42 ...".
	 */
	public static final String HTML_HEAD = """
			<html><head><style>
			     body {
			        font-family:monospace;margin:0;
			      }
			     .fail{color:#b00020;}
			     .stacktrace{color:#b00020;margin-left: 3em}
			     .name{color:#0366d6;}
			     .msg{color:#119;}
			     .startEndMsg{color:#6a6;}
			     .logMsg{color:#666;}
			     .highlight{color:black;background-color:yellow;font-weight:bold;}
			     .deleted{text-decoration:line-through;}
			     .line{border-bottom:0px solid #e0e0e0;padding:2px 0;}
			     .line:hover{background-color: #f5f5f5;}
			</style></head><body>
			Start Deployment
			""";

	/**
	 * Appended after the last rendered line; live events are inserted at the end of the body, so
	 * they land before these closing tags.
	 */
	public static final String BODY_HTML_END_TAG = "</body></html>";
	/**
	 * Filled only when the settings pop-over is built and replaced on each rebuild; until then it
	 * is empty and retrieveBoolean falls back to activeCategories.
	 */
	private final Map<DeploymentEvent.EventCategory, CheckBox> checkBoxMap = new HashMap<>();
	/**
	 * Per-category visibility used by setDefaultCategories and the Default button; computed once
	 * in the constructor.
	 */
	private final Map<DeploymentEvent.EventCategory, Boolean> defaultCategorySetting = new HashMap<>();
	/**
	 * Becomes true on the first successful page load and is not set back to false in this class.
	 * From then on eventOccurred appends lines by script instead of re-rendering.
	 */
	private final BooleanProperty loadWebviewSucceeded = new SimpleBooleanProperty(false);
	/**
	 * Drives the cancel button's visibility and makes load() reuse the in-memory events instead of
	 * asking the server.
	 */
	private final BooleanProperty deploymentIsRunning = new SimpleBooleanProperty(false);
	/**
	 * Reused across pop-over rebuilds; each rebuild unselects it again.
	 */
	private final CheckBox regexSearchCheckBox = new CheckBox("Regex");
	private final CheckBox caseSensitiveCheckBox = new CheckBox("Case sensitive");
	private final Authorization authorization;
	private final DeploymentManager deploymentManager;
	/**
	 * Recreated each time the search icon is clicked.
	 */
	private PopOver searchSettingPopOver;
	/**
	 * Trimmed text of the search field, never null after an edit; an empty value turns
	 * highlighting and match navigation off.
	 */
	private String searchString = "";

	private Template ftlTemplate;


	/**
	 * Template model shared by all lines of one render and by live appends; every key is rewritten
	 * for each event, so values from an earlier event do not carry over.
	 */
	private HashMap<String, Object> dataMap;
	private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
	private final EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
	private static final Logger LOGGER = Logger.getLogger(DeploymentEventsTab.class.getName());
	private final LedIndicator statusLed = new LedIndicator();
	private final TransDbConnection projectDbConnection;
	private final EditInfoLoader editInfoLoader;
	/**
	 * May be null for a deployment that has not started yet; eventOccurred then adopts the id of
	 * the first START event. It also defines equals and hashCode.
	 */
	private Long deploymentInstanceId;

	// data
	private final ObservableList<DeploymentEvent> allEvents = FXCollections.observableArrayList();
	/**
	 * Categories whose events are rendered; empty until load() adds the defaults on the FX thread.
	 */
	private final Set<EventCategory> activeCategories = EnumSet.noneOf(EventCategory.class);

	// UI
	private final WebView webView = new WebView();
	/**
	 * Enabled only while the search string is non-blank; the hot keys check this state before
	 * jumping.
	 */
	private javafx.scene.control.Button prevMatchButton;
	private javafx.scene.control.Button nextMatchButton;

	/**
	 * At most one menu of this tab is tracked; it is cleared again when the menu hides.
	 */
	private ContextMenu activeContextMenu;
	private BeautyToolTip beautyToolTip;
	/**
	 * Set by renderHtml and consumed by the load-worker listener once the new page has loaded.
	 */
	private boolean restoreScrollPending = false;
	/**
	 * -1 means no usable position, and the restore script then falls back to the ratio.
	 */
	private double desiredScrollTop = -1.0;
	private double desiredScrollRatio = -1.0; // relative position 0..1 of old view in new content

	/**
	 * Instantiates a tab to display deployment instance events
	 *
	 * @param entity the deployment instance
	 * @param projectDbConnection connection containing the deployment instance and project
	 */
	public DeploymentEventsTab(DeploymentInstanceEntity entity, TransDbConnection projectDbConnection) {
		// The tab icon, title styling and colour come from the project connection's properties.
		super(entity, IconService.getIconAsImageView(IconSize.PIX16, Icon.LOG_TABLE),
				projectDbConnection.editBatchViewProperty(), projectDbConnection.colorProperty(),
				projectDbConnection.nameProperty());
		this.projectDbConnection = projectDbConnection;
		this.deploymentInstanceId = entity.getId();
		this.authorization = BeanProvider.getBean(Authorization.class);
		this.editInfoLoader = BeanProvider.getBean(EditInfoLoader.class);
		// Only the RUNNING status counts as running; later START and END_DEPLOYMENT events update
		// this flag.
		this.deploymentIsRunning.set(entity.getDeploymentInstance().getStatus() == DeploymentInstance.Status.RUNNING);


		// build category selection
		for (DeploymentEvent.EventCategory category : DeploymentEvent.EventCategory.values()) {

			// The categories listed here start hidden, and every other category starts visible.
			List<DeploymentEvent.EventCategory> defaultDisabledCategories = Arrays.asList(
					DeploymentEvent.EventCategory.LOG, DeploymentEvent.EventCategory.END,
					DeploymentEvent.EventCategory.DURATION, DeploymentEvent.EventCategory.ELEMENT_LINK,
					DeploymentEvent.EventCategory.COMMAND, DeploymentEvent.EventCategory.EVENT_TIME
			);
			if (defaultDisabledCategories.contains(category)) {
				this.defaultCategorySetting.put(category, false);
			} else {
				this.defaultCategorySetting.put(category, true);
			}
		}
		// Decorates the tab icon with the status LED, and the listener re-applies the decoration
		// whenever the graphic is replaced.
		this.setGraphic(IconDecorationUtil.applyLedDecoration(this.getGraphic(), statusLed));
		this.graphicProperty().addListener((obs, old, neu) -> {
			this.setGraphic(IconDecorationUtil.applyLedDecoration(this.getGraphic(), statusLed));
		});

		BorderPane mainBorderPain = new BorderPane();
		mainBorderPain.setPadding(new Insets(8));

		// 1. Filter header
		HBox filterBar = createFilterBar();
		mainBorderPain.setTop(filterBar);


		// 2. Web view to render HTML
		TreeItem<RowData> root = new TreeItem<>(new RowData("root", null, true));
		root.setExpanded(false);

		// The WebView's built-in menu is turned off so that the menu from setupWebViewContextMenu
		// is the only one shown.
		webView.setContextMenuEnabled(false);
		StackPane stackPane = new StackPane();
		stackPane.getChildren().add(webView);
		// Bind sizes
		webView.prefWidthProperty().bind(stackPane.widthProperty());
		webView.prefHeightProperty().bind(stackPane.heightProperty());
		mainBorderPain.setCenter(stackPane);

		VBox.setVgrow(stackPane, javafx.scene.layout.Priority.ALWAYS);
		VBox.setVgrow(webView, javafx.scene.layout.Priority.ALWAYS);
		// setContent must happen before setupHotKeys, which attaches its key filter to
		// getContent().
		this.setContent(mainBorderPain);

		
		deploymentManager = BeanProvider.getBean(DeploymentManager.class);
		// The tab receives events of every deployment; eventOccurred filters them by instance id,
		// and onClosed unregisters the tab.
		deploymentManager.addDeploymentInstanceEventListener(this);

		// These handlers must be installed before the first renderHtml, so that its asynchronous
		// load reaches the SUCCEEDED listener.
		setupWebViewHandlers();
		setupWebViewContextMenu();
		installGlobalContextMenuDismissHandlers();
		setupHotKeys();
		try {
			// A missing template is reported in a dialog, but the tab is still built.
			configureFtl();
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Configure deployment events template", e);
		}

	}

	@Override
	protected void onClosed() {
		// Stops the manager from delivering events to a tab that is no longer shown.
		deploymentManager.removeDeploymentInstanceEventListener(this);
	}

	@Override
	protected void setTitleBinding() {
		// Set once from the model name rather than bound, so a later rename does not change the
		// tab title.
		this.textProperty().set(getModelData().getName());
	}

	@Override
	protected void setClosableBinding() {
		this.closableProperty().set(true);
	}

	/**
	 * Loads the events of the deployment instance from the server and renders them.
	 */
	@Override
	public void load() {
		try {
			List<DeploymentEvent> events;
			// While the deployment is running, or before an id is known, events already collected
			// from the listener are reused instead of querying the server. For example, 10 live
			// events of a running deployment are shown again without a request.
			if (!allEvents.isEmpty() && (deploymentInstanceId == null || deploymentIsRunning.get())) {
				// A copy is needed because setAll on the same list would clear it before adding
				// its elements back.
				events = List.copyOf(allEvents);
			} else {
				// 1. Read data
				ReadDeploymentInstanceEventsRequestPayload payload = new ReadDeploymentInstanceEventsRequestPayload(
						deploymentInstanceId);
				ServerRequest req = new ServerRequest(ServerCommand.READ_DEPLOYMENT_INSTANCE_EVENTS, payload);
				ServerResponse resp = projectDbConnection.callServer(req);
				// The response payload is read as a list of events through Jackson type
				// information.
				events = resp.getPayload(new TypeReference<List<DeploymentEvent>>() {
				});
			}
			// A null payload is treated as no events.
			allEvents.setAll(events == null ? List.of() : events);
			allEvents.sort(Comparator.comparing(DeploymentEvent::getEventTime));
			// the end deployment event determines success or not
			allEvents.stream().filter(e -> e.getEventCategory() == EventCategory.END_DEPLOYMENT).findFirst()
					.ifPresent(this::updateStatusIndicator);

			// Category defaults and the render change UI state, so they are posted to the FX
			// application thread. The defaults are added rather than replaced, so categories the
			// user already enabled stay on.
			Platform.runLater(() -> {
				setDefaultCategories();
				updateFilterPredicate();
			});
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load deployment instance events", ex);
		}
	}

	/**
	 * Adds the categories whose default is true without removing the others; the Default button
	 * clears the set first to get exactly the defaults.
	 */
	private void setDefaultCategories() {
		List<DeploymentEvent.EventCategory> categories = defaultCategorySetting.keySet().stream()
				.filter(defaultCategorySetting::get).toList();
		activeCategories.addAll(categories);
	}

	private HBox createFilterBar() {
		HBox container = new HBox(8);
		HBox.setHgrow(container, javafx.scene.layout.Priority.ALWAYS);
		container.setPadding(new Insets(4, 0, 8, 0));

		HBox buttonsContainer = new HBox(8);
		buttonsContainer.setAlignment(Pos.TOP_RIGHT);

		Button cancelDeployButton = new Button("Cancel Deployment");
		cancelDeployButton.visibleProperty().bind(deploymentIsRunning);
		cancelDeployButton.setStyle("-fx-background-color: #d9534f; -fx-border-width: 1px; -fx-text-fill: white;");
		cancelDeployButton.setOnAction(e -> sendCancelRequest());

		TextField searchField = createSearchField();

		// Navigation buttons next to the search field
		HBox navButtons = new HBox(4);
		navButtons.setAlignment(Pos.CENTER_LEFT);
		// Arrow buttons that run the same scripts as Ctrl+Up and Ctrl+Down.
		prevMatchButton = new javafx.scene.control.Button("↑");
		nextMatchButton = new javafx.scene.control.Button("↓");
		prevMatchButton.setTooltip(new BeautyToolTip("Previous match (Ctrl + Up Arrow)"));
		nextMatchButton.setTooltip(new BeautyToolTip("Next match (Ctrl + Down Arrow)"));
		prevMatchButton.setOnAction(e -> jumpToPreviousSearchMatch());
		nextMatchButton.setOnAction(e -> jumpToNextSearchMatch());
		// Initially disabled until search string present
		prevMatchButton.setDisable(true);
		nextMatchButton.setDisable(true);
		navButtons.getChildren().addAll(prevMatchButton, nextMatchButton);

		HBox searchContainer = new HBox(6, searchField, navButtons);
		searchContainer.setAlignment(Pos.TOP_LEFT);
		HBox.setHgrow(searchContainer, javafx.scene.layout.Priority.ALWAYS);

		container.getChildren().addAll(buttonsContainer, searchContainer);
		return container;
	}

	private TextField createSearchField() {
		CustomTextField searchField = (CustomTextField) TextFields.createClearableTextField();
		searchField
				.setLeft(IconService.getIconAsImageView(IconSize.PIX16, Icon.SEARCH_ARROW));
		searchField.setPromptText("Search Log Output");
		searchField.setPrefWidth(300);

		// Each change of the field re-renders the whole page. Whitespace-only input trims to
		// empty, which disables navigation and highlighting.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			searchString = newValue == null ? "" : newValue.trim();
			boolean disable = searchString.isBlank();
			if (prevMatchButton != null) {
				prevMatchButton.setDisable(disable);
			}
			if (nextMatchButton != null) {
				nextMatchButton.setDisable(disable);
			}
			updateFilterPredicate();
		});

		// Clicking the search icon rebuilds the pop-over, so its checkboxes reflect the current
		// activeCategories.
		searchField.getLeft().setOnMouseClicked(e -> {
			createSearchSettingPopOver(searchField.getLeft());
			searchSettingPopOver.show(searchField.getLeft());
		});
		searchField.getLeft().setCursor(Cursor.HAND);
		return searchField;
	}

	/**
	 * Create the visual popOver with options
	 *
	 * @param owner
	 *            owner of the popOver
	 */
	private void createSearchSettingPopOver(Node owner) {

		// The previous pop-over is hidden before it is replaced, so two are never open from this
		// field.
		if (searchSettingPopOver != null) {
			searchSettingPopOver.hide();
		}

		searchSettingPopOver = new PopOver(owner);
		searchSettingPopOver.setTitle("     Search & Filter Settings");
		searchSettingPopOver.setHeaderAlwaysVisible(true);
		searchSettingPopOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);

		var vbox = new javafx.scene.layout.VBox(8);
		vbox.setPadding(new Insets(10));

		// 1. Visual Checkboxes above categories
		regexSearchCheckBox.setSelected(false);
		regexSearchCheckBox.setOnAction(e -> updateFilterPredicate());
		caseSensitiveCheckBox.setSelected(false);
		caseSensitiveCheckBox.setOnAction(e -> updateFilterPredicate());
		HBox searchOptions = new HBox(10, regexSearchCheckBox, caseSensitiveCheckBox);
		vbox.getChildren().add(searchOptions);
		vbox.getChildren().add(new Separator());

		vbox.getChildren().add(new Label("Category Filters:"));

		// 2. Category Checkboxes
		VBox categoriesBox = new VBox(3);
		for (DeploymentEvent.EventCategory category : DeploymentEvent.EventCategory.values()) {
			// One checkbox per category, preselected from activeCategories. Each replaces its map
			// entry, so checkBoxMap always holds the checkboxes of the latest pop-over.
			CheckBox cb = new CheckBox(category.value());
			checkBoxMap.put(category, cb);
			cb.setSelected(activeCategories.contains(category));
			cb.setOnAction(e -> {
				if (cb.isSelected()) {
					activeCategories.add(category);
				} else {
					activeCategories.remove(category);
				}
				updateFilterPredicate();
			});
			cb.setTooltip(new BeautyToolTip("Show messages of category " + category.name()));
			categoriesBox.getChildren().add(cb);
		}
		vbox.getChildren().add(categoriesBox);

		// 3. All / None / Default buttons
		var btnBox = new javafx.scene.layout.HBox(8);
		Button allBtn = new Button("All");
		// Shows every category and ticks every checkbox.
		allBtn.setOnAction(e -> {
			activeCategories.clear();
			activeCategories.addAll(List.of(DeploymentEvent.EventCategory.values()));
			for (CheckBox cb : checkBoxMap.values()) {
				cb.setSelected(true);
			}
			updateFilterPredicate();
		});
		Button noneBtn = new Button("None");
		noneBtn.setOnAction(e -> {
			activeCategories.clear();
			for (CheckBox cb : checkBoxMap.values()) {
				cb.setSelected(false);
			}
			updateFilterPredicate();
		});
		Button defaultBtn = new Button("Default");
		// Restores exactly the defaults: clear, re-add the default categories, untick everything,
		// then tick the active ones.
		defaultBtn.setOnAction(e -> {
			activeCategories.clear();
			setDefaultCategories();
			for (CheckBox cb : checkBoxMap.values()) {
				cb.setSelected(false);
			}
			// checkBoxMap.get cannot miss here, because the loop above put an entry for every
			// category.
			activeCategories.forEach(category -> checkBoxMap.get(category).setSelected(true));
			updateFilterPredicate();
		});
		btnBox.getChildren().addAll(allBtn, noneBtn, defaultBtn);
		vbox.getChildren().add(btnBox);


		searchSettingPopOver.setContentNode(vbox);
	}

	/**
	 * Re-renders the events with the current category filter and search settings.
	 */
	private void updateFilterPredicate() {
		renderHtml();
	}

	private void configureFtl() throws Exception {
		// Throws if the template cannot be found; the constructor reports this in a dialog.
		ftlTemplate = FreemarkerConfig.getTemplate("deployment-events.ftl");
	}

	/**
	 * Render the whole HTML of all events of the active categories into the web view.
	 */
	private void renderHtml() {
		// Fresh template model for this render.
		dataMap = new HashMap<>();
		// Save current scroll position before re-render
		captureScrollPosition();
		restoreScrollPending = true;
		StringBuilder sb = new StringBuilder();
		sb.append(HTML_HEAD).append(" ").append(deploymentInstanceId).append(" ...");
		// Hidden categories are skipped, and the lines are sorted by event time again.
		allEvents.stream().filter(e -> activeCategories.contains(e.getEventCategory()))
				.sorted(Comparator.comparing(DeploymentEvent::getEventTime)).forEach(e -> {
					StringWriter outPut = new StringWriter();
					renderEventAsLine(e, outPut);
					sb.append(outPut);
				});
		sb.append(BODY_HTML_END_TAG);
		// loadContent works asynchronously; scrolling and link handlers are applied when the load
		// worker reports SUCCEEDED.
		webView.getEngine().loadContent(sb.toString());
	}

	/**
	 * render a DeploymentEvent as HTML line.
	 */
	private void renderEventAsLine(DeploymentEvent e, StringWriter outPut) {
		// The template receives the event, preformatted HTML fragments and show flags.
		dataMap.put("deploymentEvent", e);
		// The stacktrace HTML is built even when stacktraces are hidden; the showStacktrace flag
		// lets the template decide whether to print it.
		dataMap.put("stacktraceHtml", e.getServerStacktrace() == null ? ""
				: stacktraceHtml(e.getServerStacktrace()));
		// Time stamps are shown only when the EVENT_TIME category is active, which is off by
		// default.
		boolean showTime = retrieveBoolean(DeploymentEvent.EventCategory.EVENT_TIME);
		dataMap.put("showTime", showTime);
		boolean showStacktrace = retrieveBoolean(DeploymentEvent.EventCategory.STACKTRACE);
		dataMap.put("showStacktrace", showStacktrace);
		// Message and element name are passed already escaped and highlighted, so the template
		// must emit them without escaping them again.
		dataMap.put("message", highlight(e.getMessage()));
		dataMap.put("highlightedElementName", highlight(e.getElementName()));
		dataMap.put("isStart", e.getEventCategory() == EventCategory.START);
		boolean isEnd = e.getEventCategory() == EventCategory.END;
		dataMap.put("isEnd", isEnd);
		dataMap.put("showElementLink", activeCategories.contains(EventCategory.ELEMENT_LINK));

		try {
			// A template error is logged, and the render continues with the next event.
			ftlTemplate.process(dataMap, outPut);
		} catch (TemplateException | IOException ex) {
			LOGGER.log(Level.SEVERE, "Error rendering deployment event as HTML", ex);
		}

	}

	/**
	 * Once the pop-over exists its checkbox state decides; before that, activeCategories does.
	 */
	private boolean retrieveBoolean(DeploymentEvent.EventCategory eventTime) {
		boolean showTime = activeCategories.contains(eventTime);
		CheckBox timeCb = checkBoxMap.get(eventTime);
		if (timeCb != null) {
			showTime = timeCb.isSelected();
		}
		return showTime;
	}

	private String highlight(String s) {
		// Without a search string, text is only escaped, and null or empty text becomes an empty
		// string.
		if (searchString == null || searchString.isEmpty() || s == null || s.isEmpty()) {
			return escapeHtml(s);
		}
		try {
			// The (?i) prefix makes the match case-insensitive unless "Case sensitive" is ticked.
			String prefix = caseSensitiveCheckBox.isSelected() ? "" : "(?i)";
			String patternString;
			// In regex mode the input is used as typed; otherwise it is quoted, so "a.b" matches
			// only the literal "a.b". The outer parentheses make group 1 the whole match.
			if (regexSearchCheckBox.isSelected()) {
				patternString = "%s(%s)".formatted(prefix, searchString);
			} else {
				patternString = "%s(%s)".formatted(prefix, Pattern.quote(searchString));
			}
			Pattern pattern = java.util.regex.Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(s);
			StringBuilder sb = new StringBuilder();
			int lastEnd = 0;
			// Text between matches and the matches themselves are escaped separately, so the
			// highlight spans are the only raw markup. For example, "x<a>y" searched for "a"
			// becomes "x&lt;<span class="highlight">a</span>&gt;y".
			while (matcher.find()) {
				// Add the text before the match
				sb.append(escapeHtml(s.substring(lastEnd, matcher.start())));
				// Add the matched text with highlight
				sb.append("<span class=\"highlight\">");
				sb.append(escapeHtml(matcher.group(1)));
				sb.append("</span>");
				lastEnd = matcher.end();
			}
			// Add the rest of the text
			sb.append(escapeHtml(s.substring(lastEnd)));
			return sb.toString();
		} catch (java.util.regex.PatternSyntaxException e) {
			// Invalid regex - return unhighlighted text
			return escapeHtml(s);
		}
	}

	private String stacktraceHtml(String s) {
		if (s == null) {
			return "";
		}
		// Each stacktrace line gets its own span with the stacktrace class, which the CSS indents,
		// and is highlighted individually. For example, two lines give two spans joined by a
		// newline, plus a trailing newline.
		s = s.lines().toList().stream().map(l -> "<span class=\"stacktrace\">" + highlight(l) + "</span>")
				.collect(Collectors.joining("\n"));
		return s + "\n";
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. Newlines become <br/>, so multi-line messages keep their breaks.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br/>").replace("'", "&#39;");
	}

	// Convert a Java String to a safe JavaScript string literal
	private static String toJsStringLiteral(String s) {
		if (s == null) {
			// null becomes an empty JavaScript string literal.
			return "''";
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again.
		// Carriage returns are dropped, so "a'b" plus a newline becomes 'a\'b\n'.
		String esc = s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n").replace("\t",
				"\\t");
		// Avoid breaking out of <script>
		esc = esc.replace("</", "<\\/");
		return "'" + esc + "'";
	}

	// Capture current scroll position (top and ratio)
	private void captureScrollPosition() {
		try {
			Object topObj = webView.getEngine().executeScript(
					"(function(){var d=document.scrollingElement||document.documentElement||document.body;return d.scrollTop||0;})()");
			Object shObj = webView.getEngine().executeScript(
					"(function(){var d=document.scrollingElement||document.documentElement||document.body;return d.scrollHeight||1;})()");
			// A non-numeric script result counts as unknown (-1).
			desiredScrollTop = (topObj instanceof Number) ? ((Number) topObj).doubleValue() : -1.0;
			double sh = (shObj instanceof Number) ? ((Number) shObj).doubleValue() : 1.0;
			// The ratio is the scroll top over the scroll height, clamped to 0..1; a top of 500 in
			// a 2000 px page gives 0.25.
			desiredScrollRatio = sh > 0 ? Math.max(0.0, Math.min(1.0, desiredScrollTop / sh)) : 0.0;
		} catch (Exception e) {
			// If the script fails, both values become -1, and the restore script then scrolls to
			// the top.
			desiredScrollTop = -1.0;
			desiredScrollRatio = -1.0;
		}
	}

	// If current viewport contains no highlighted search match, scroll down to the first one
	private void scrollToFirstSearchMatchIfBelow() {
		// Without a search there are no highlight spans to look for.
		if (searchString == null || searchString.isBlank()) {
			return;
		}
		// The script does nothing if any highlight already intersects the viewport. Otherwise it
		// scrolls to the first highlight below the current top, or to the first highlight at all.
		String js = """
				(function(){
				  try {
				    var d = document.scrollingElement || document.documentElement || document.body;
				    var top = d.scrollTop || 0;
				    var vh = window.innerHeight || document.documentElement.clientHeight || 600;
				    var nodes = document.querySelectorAll('span.highlight');
				    if (!nodes || nodes.length === 0) { return false; }
				    // Check if any highlight is currently visible
				    for (var i=0;i<nodes.length;i++){
				      var r = nodes[i].getBoundingClientRect();
				      if (r.bottom >= 0 && r.top <= vh) {
				        return false; // already visible; do nothing
				      }
				    }
				    // Find first highlight below current top
				    var target = null;
				    for (var i=0;i<nodes.length;i++){
				      var r = nodes[i].getBoundingClientRect();
				      var absTop = r.top + top;
				      if (absTop > top) { target = nodes[i]; break; }
				    }
				    if (!target) { target = nodes[0]; }
				    if (target && typeof target.scrollIntoView === 'function') {
				      target.scrollIntoView({block:'start'});
				      return true;
				    }
				  } catch(e) { console.log('scrollToFirstSearchMatchIfBelow error: '+e); }
				  return false;
				})();
				""";
		try {
			webView.getEngine().executeScript(js);
		} catch (Exception ignored) {
			// Script failures only affect auto-scrolling and are logged at FINE level.
			LOGGER.log(Level.FINE, "Failed to execute search auto-scroll script", ignored);
		}
	}

	// Jump to next highlighted search match below current viewport
	private void jumpToNextSearchMatch() {
		if (searchString == null || searchString.isBlank()) {
			return;
		}
		// The 2 px margin skips a match already aligned at the top by an earlier jump: at
		// scrollTop 800, a match at 801 is passed over for the next one. After the last match it
		// wraps to the first.
		String js = """
				(function(){
				  try {
				    var d = document.scrollingElement || document.documentElement || document.body;
				    var top = d.scrollTop || 0;
				    var nodes = document.querySelectorAll('span.highlight');
				    if (!nodes || nodes.length === 0) { return false; }
				    // pick first highlight strictly below current viewport top
				    var target = null;
				    for (var i=0;i<nodes.length;i++){
				      var r = nodes[i].getBoundingClientRect();
				      var absTop = r.top + (d.scrollTop||0);
				      if (absTop > top + 2) { target = nodes[i]; break; }
				    }
				    if (!target) { target = nodes[0]; }
				    if (target && typeof target.scrollIntoView === 'function') {
				      target.scrollIntoView({block:'start'});
				      return true;
				    }
				  } catch(e) { console.log('jumpToNextSearchMatch error: '+e); }
				  return false;
				})();
				""";
		try {
			// Script errors are ignored, so a failed jump leaves the view where it was.
			webView.getEngine().executeScript(js);
		} catch (Exception ignored) {

		}
	}

	// Jump to previous highlighted search match above current viewport
	private void jumpToPreviousSearchMatch() {
		if (searchString == null || searchString.isBlank()) {
			return;
		}
		// Mirror of the next-match script: it takes the last match more than 2 px above the top,
		// and wraps to the last match when none is above.
		String js = """
				(function(){
				  try {
				    var d = document.scrollingElement || document.documentElement || document.body;
				    var top = d.scrollTop || 0;
				    var nodes = document.querySelectorAll('span.highlight');
				    if (!nodes || nodes.length === 0) { return false; }
				    // pick last highlight strictly above current viewport top
				    var target = null;
				    for (var i=nodes.length-1;i>=0;i--){
				      var r = nodes[i].getBoundingClientRect();
				      var absTop = r.top + (d.scrollTop||0);
				      if (absTop < top - 2) { target = nodes[i]; break; }
				    }
				    if (!target) { target = nodes[nodes.length-1]; }
				    if (target && typeof target.scrollIntoView === 'function') {
				      target.scrollIntoView({block:'start'});
				      return true;
				    }
				  } catch(e) { console.log('jumpToPreviousSearchMatch error: '+e); }
				  return false;
				})();
				""";
		try {
			webView.getEngine().executeScript(js);
		} catch (Exception ignored) {

		}
	}

	private void setupHotKeys() {
		// A filter on the tab content sees Ctrl+Up and Ctrl+Down before the WebView scrolls. The
		// event is consumed only while the buttons are enabled, otherwise the key passes through.
		this.getContent().addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
			if (event.isControlDown()) {
				if (event.getCode() == KeyCode.DOWN) {
					if (!nextMatchButton.isDisable()) {
						jumpToNextSearchMatch();
						event.consume();
					}
				} else if (event.getCode() == KeyCode.UP) {
					if (!prevMatchButton.isDisable()) {
						jumpToPreviousSearchMatch();
						event.consume();
					}
				}
			}
		});
	}

	@Override
	public DocDialog getDocDialog() {
		// This tab offers no documentation dialog.
		return null;
	}

	@Override
	public TransDbConnection getTransDbOfTab() {
		return projectDbConnection;
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof DeploymentEventsTab that) {
			// Tabs are equal when they show the same instance id, which lets the same deployment
			// be recognised; two tabs with a null id are also equal.
			return Objects.equals(deploymentInstanceId, that.deploymentInstanceId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, keeping both consistent.
		return Objects.hash(deploymentInstanceId);
	}

	// --- Deployment Listener --- //

	@Override
	public void eventOccurred(DeploymentEvent deploymentEvent) {
		// A tab opened before its deployment started binds to the instance of the first START
		// event it receives. This check runs on the caller's thread, before the FX hand-off.
		if (deploymentInstanceId == null && deploymentEvent.getEventCategory().equals(EventCategory.START)) {
			deploymentInstanceId = deploymentEvent.getDeploymentInstanceId();
		}
		// The list and the WebView are touched only on the FX application thread.
		Platform.runLater(() -> {
			// Events of other deployment instances are dropped.
			if (Objects.equals(deploymentInstanceId, deploymentEvent.getDeploymentInstanceId())) {
				allEvents.add(deploymentEvent);
				// Events are re-sorted because they may arrive out of time order.
				allEvents.sort(Comparator.comparing(DeploymentEvent::getEventTime));
				// Until a page has loaded, no script can be run against it, so a full render is
				// done instead.
				if (!loadWebviewSucceeded.get()) {
					renderHtml();
					updateStatusIndicator(deploymentEvent);
					return;
				}
				// Events of hidden categories are stored but only appear after a later full
				// render.
				boolean showThisEvent = activeCategories.contains(deploymentEvent.getEventCategory());
				if (showThisEvent) {
					StringWriter outPut = new StringWriter();
					renderEventAsLine(deploymentEvent, outPut);
					String html = outPut.toString();
					// Inserts the line at the end of the body and adds click handlers to a.name
					// links without the __dsql flag, flagging them as it does. It then scrolls to
					// the bottom to follow the live log.
					String js = """
							(function(){
								var html = %s;
								var container = document.body || document.documentElement;
								container.insertAdjacentHTML('beforeend', html);
								try {
								   document.querySelectorAll('a.name').forEach(
								   function(link){
									  if(!link.__dsql) {
										 link.__dsql=true;
										 link.addEventListener('click',
											function(event) {
											   event.preventDefault();
											   var action = link.getAttribute('data-action');
											   if (typeof javaBridge !== 'undefined' && javaBridge.onLinkClicked) {
												  javaBridge.onLinkClicked(action);
											   }
											},
											{ once:false });
										 }
									  });
								   } catch(e) {
									   console.log('listener attach error: '+e);
								   }
								   var d = document.scrollingElement || document.documentElement || document.body;
								   d.scrollTop = d.scrollHeight;
							      })();"""
							.formatted(toJsStringLiteral(html));
					try {
						webView.getEngine().executeScript(js);
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE,
								"Incremental append of deployment event failed, falling back to full render", ex);
						// If the append script fails, the whole page is rebuilt instead.
						renderHtml();
					}
				}
				// The LED is updated for every event of this instance, whether or not its line is
				// shown.
				updateStatusIndicator(deploymentEvent);
			}
		});
	}

	private void updateStatusIndicator(DeploymentEvent deploymentEvent) {
		DeploymentEvent.EventCategory category = deploymentEvent.getEventCategory();
		String elementType = deploymentEvent.getElementType();
		boolean failed = deploymentEvent.isFailed();

		// show only if it is the current deployment, and from a project element
		if (Objects.equals(deploymentEvent.getDeploymentInstanceId(), deploymentInstanceId) && "P".equals(elementType)) {
			// START makes the LED glow and marks the deployment as running; a successful
			// END_DEPLOYMENT turns it green. Any other project event turns it gray and not
			// running.
			if (EventCategory.START.equals(category)) {
				statusLed.addGlowEffect();
				deploymentIsRunning.set(true);
			} else if (EventCategory.END_DEPLOYMENT.equals(category) && !failed) {
				statusLed.setLedColor(LedIndicator.COLOR_GREEN);
				statusLed.removeGlowEffect();
				deploymentIsRunning.set(false);
			} else {
				statusLed.setLedColor(LedIndicator.COLOR_GRAY);
				statusLed.removeGlowEffect();
				deploymentIsRunning.set(false);
			}
			// A failed END_DEPLOYMENT first takes the gray branch above, and this overrides it to
			// red.
			if (EventCategory.END_DEPLOYMENT.equals(category) && failed) {
				statusLed.setLedColor(LedIndicator.COLOR_RED);
				statusLed.removeGlowEffect();
				deploymentIsRunning.set(false);
			}
		}

	}

	private void setupWebViewHandlers() {
		// Tooltip handling for data-tooltip attributes
		beautyToolTip = new BeautyToolTip();
		beautyToolTip.hide();
		webView.addEventFilter(MouseEvent.MOUSE_EXITED, e -> {
			if (beautyToolTip != null) {
				beautyToolTip.hide();
			}
		});
		webView.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
			// Looks up the data-tooltip of the line under the pointer and places the tooltip 10 px
			// below and to the right of it.
			Text text = getTooltipAt(e.getX(), e.getY());
			if (text != null) {
				beautyToolTip.setGraphic(text);
				if (!beautyToolTip.isShowing()) {
					beautyToolTip.show(webView, e.getScreenX() + 10, e.getScreenY() + 10);
				} else {
					beautyToolTip.setAnchorX(e.getScreenX() + 10);
					beautyToolTip.setAnchorY(e.getScreenY() + 10);
				}
			} else {
				beautyToolTip.hide();
			}
		});

		ChangeListener<Worker.State> stateChangeListener = (observableValue, state, newState) -> {
			// Runs after every finished loadContent, because each render replaces the document and
			// its window object.
			if (Worker.State.SUCCEEDED == newState) {
				JSObject window = (JSObject) webView.getEngine().executeScript("window");
				// Exposes this tab to JavaScript as javaBridge, so link clicks reach
				// onLinkClicked.
				window.setMember("javaBridge", this);
				// From now on live events are appended by script in eventOccurred.
				loadWebviewSucceeded.set(true);
				// Handlers are attached to all a.name links of the freshly loaded page; each click
				// passes the link's data-action to Java.
				String script = """
						try {
						  document.querySelectorAll('a.name').forEach(function(link) {
						    link.addEventListener('click', function(event) {
						      event.preventDefault();
						      var action = link.getAttribute('data-action');
						      if (typeof javaBridge !== 'undefined' && javaBridge.onLinkClicked) {
						        javaBridge.onLinkClicked(action);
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
				// After load, restore desired scroll position if any (prefer absolute top, fallback ratio)
				if (restoreScrollPending) {
					// numbers are formatted independent of the default locale to stay valid JavaScript
					String restoreScript = String.format(Locale.ROOT, """
							(function(){
							  var doc = document.scrollingElement || document.documentElement || document.body;
							  var sh = doc.scrollHeight || 1;
							  var desiredTop = %f;
							  var desiredRatio = %f;
							  var top = desiredTop >= 0 ? desiredTop : Math.max(0, Math.min(sh, Math.floor(desiredRatio * sh)));
							  doc.scrollTop = top;
							})();
						""", desiredScrollTop, desiredScrollRatio < 0 ? 0.0 : desiredScrollRatio);
					try {
						webView.getEngine().executeScript(restoreScript);
					} catch (Exception exception) {
						LOGGER.log(Level.SEVERE, "Error restoring scroll position", exception);
					}
					// The pending state is reset so a later load does not restore a stale
					// position.
					restoreScrollPending = false;
					desiredScrollTop = -1.0;
					desiredScrollRatio = -1.0;
					// Ensure the first match below current top is visible
					scrollToFirstSearchMatchIfBelow();
				} else {
					// Even if no restore was pending, ensure search match visibility after re-render
					scrollToFirstSearchMatchIfBelow();
				}
			}
		};

		webView.getEngine().getLoadWorker().stateProperty().addListener(stateChangeListener);

		// Request a new layout on scroll
		webView.setOnScroll(e -> webView.requestLayout());


		// double-click on link -> select and scroll in project tree
		webView.setOnMouseClicked(e -> {
			// Double-clicking a stacktrace line does nothing, so double-click text selection there
			// does not trigger navigation.
			if (e.getClickCount() == 2) {
				// Special handling: if double click happens on a stacktrace line, do nothing
				String stacktrace = getStacktraceAt(e.getX(), e.getY());
				if (stacktrace != null && !stacktrace.isBlank()) {
					return;
				}
				// Otherwise the data-action of the clicked line is handled like a link click.
				String action = getActionAt(e.getX(), e.getY());
				if (action != null && !action.isBlank()) {
					handleActionCommand(action);
				}
			}
		});
	}

	/**
	 * Called from JavaScript when a link (a.name) is clicked. Expects action like goto/<TYPE>/<ELEMENT_ID>/
	 */
	@SuppressWarnings("unused")
	public void onLinkClicked(String action) {
		// Public because JavaScript calls it through javaBridge; blank actions from links without
		// data-action are ignored.
		if (action == null || action.isBlank()) {
			return;
		}
		handleActionCommand(action);
	}

	private void handleActionCommand(String command) {
		// Supported: goto/<type>/<elementId>/
		try {
			// split drops the trailing empty part, so "goto/S/17/" gives ["goto", "S", "17"], and
			// the element is selected by id 17 in the project tab. Other types are ignored, and a
			// non-numeric id is reported in a dialog.
			if (command.startsWith("goto/")) {
				String[] parts = command.split("/");
				if (parts.length >= 3) {
					String type = parts[1];
					if (type.equals("R") || type.equals("S") || type.equals("F") || type.equals("P")) {
						long id = Long.parseLong(parts[2]);
						selectInProjectElementsTab(id);
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Handle link command", command, e);
		}
	}

	// Generic global dismissal: press anywhere on WebView/Scene closes active context menu
	private void installGlobalContextMenuDismissHandlers() {
		// Any mouse press on the WebView closes the open context menu.
		webView.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			if (activeContextMenu != null && activeContextMenu.isShowing()) {
				activeContextMenu.hide();
			}
		});
		// Each time the WebView joins a new scene, another press filter is added to that scene.
		webView.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null) {
				newScene.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
					if (activeContextMenu != null && activeContextMenu.isShowing()) {
						activeContextMenu.hide();
					}
				});
			}
		});
	}

	private void setupWebViewContextMenu() {
		webView.setOnContextMenuRequested(event -> {
			try {
				if (activeContextMenu != null && activeContextMenu.isShowing()) {
					activeContextMenu.hide();
				}
				ContextMenu menu = new ContextMenu();
				// common copy item
				MenuItem copyItem = new MenuItem("Copy selection");
				// The selection is read when the menu opens, to decide whether to offer copying,
				// and read again when the item is clicked.
				String selected = getSelectedText();
				boolean nothingSelected = selected == null || selected.isBlank();
				copyItem.setDisable(nothingSelected);
				copyItem.setOnAction(ae -> {
					try {
						String sel = getSelectedText();
						if (sel != null && !sel.isBlank()) {
							ClipboardContent content = new ClipboardContent();
							content.putString(sel);
							Clipboard.getSystemClipboard().setContent(content);
						}
					} catch (Exception ex) {
						//not needed
					}
					ae.consume();
				});

				if (!nothingSelected) {
					menu.getItems().add(copyItem);
				}

				// if links exists => offer link actions to open in editor tabs
				String action = getActionAt(event.getX(), event.getY());
				// The action carries the element name as a fourth part: "goto/S/17/x" yields type
				// S, id 17 and name x.
				if (action != null && action.startsWith("goto/")) {
					String[] parts = action.split("/");
					if (parts.length >= 3) {
						String type = parts[1];

						long id = Long.parseLong(parts[2]);
						String name = parts[3];
						String typeName = ObjectType.fromAbbreviation(type).getTypeName();

						// Project elements get no menu entries; other types get a disabled title
						// line "typeName name [id]", a separator and one "on <connection>" item
						// per matching connection.
						if (!"P".equals(type)) {
							MenuItem menuItem = new MenuItem("%s %s [%d]".formatted(typeName, name, id));
							menuItem.setDisable(true);
							// Mnemonic parsing is off so underscores in element names are
							// displayed literally.
							menuItem.setMnemonicParsing(false);
							menu.getItems().add(menuItem);
							MenuItem sep = new SeparatorMenuItem();
							menu.getItems().add(sep);
							createOpenOnTransformationDBMenuItem(id, ObjectType.fromAbbreviation(type), menu);
						}
					}
				}

				// Remembered so the dismiss filters can close it, and forgotten again when it
				// hides.
				activeContextMenu = menu;
				menu.setOnHidden(ev -> {
					activeContextMenu = null;
				});

				// Consuming the request stops it from reaching other handlers after this menu is
				// shown.
				menu.show(webView, event.getScreenX(), event.getScreenY());
				event.consume();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error handling context menu on WebView", ex);
			}
		});
	}


	private void createOpenOnTransformationDBMenuItem(long id, ObjectType type, ContextMenu menu) {
		// Offers every known connection of the same domain as the project connection, so the
		// element can be opened on any of them.
		transDbModel.getTransDbConnections().stream()
				.filter(conn -> Objects.equals(conn.getDomainId(), projectDbConnection.getDomainId()))
				.forEach(conn -> addOpenOnMenuItem(conn, id, type, menu));
	}

	private void addOpenOnMenuItem(@NonNull TransDbConnection transDbConnection, long id, ObjectType type,
			ContextMenu menu) {
		// An item appears only with the read right, a reachable REST interface and at least one
		// edit info for the element; any exception suppresses the item.
		if (authorization.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATION_DB_READ)) {
			String text = "on %s".formatted(transDbConnection.getName());
			String color = transDbConnection.getColor();
			javafx.scene.control.MenuItem openOnSourceDb = new MenuItem(text);
			// Style the entire MenuItem
			openOnSourceDb.setStyle("-fx-text-fill: #%s;".formatted(color));

			try {
				if (transDbConnection.checkRestAvailable()) {
					// This runs while the menu is being built, once per matching connection.
					List<EditInfo> editInfos = editInfoLoader.loadEditInfoList(transDbConnection, id, type);
					if (!editInfos.isEmpty()) {
						openOnSourceDb.setOnAction(ae -> {
							openElementTab(id, type, transDbConnection);
							ae.consume();
						});
						menu.getItems().add(openOnSourceDb);
					}
				}

			} catch (Exception e) {
				// IGNORE POSSIBLE REST EXCEPTION AND ITEM CAN NOT BE SHOWN

			}
		}
	}

	private String getStacktraceAt(double x, double y) {
		try {
			// Collects the text of all stacktrace spans of the line under the pointer; the doubled
			// backslash becomes a JavaScript "\n". The coordinates are formatted with %s, which is
			// locale-independent, so they stay valid JavaScript.
			String js = """
					(function(x,y) {
					   var el = document.elementFromPoint(x,y);
					   if(!el) return null;
					   var line = (el.closest ? el.closest('.line') : null);
					   if (!line) return null;
					   var stacktraceSpans = line.querySelectorAll('.stacktrace');
					   if (stacktraceSpans.length === 0) return null;
					   var text = Array.from(stacktraceSpans).map(s => s.innerText || s.textContent).join('\\n');
					   return text;
					})(%s,%s)""".formatted(x, y);
			Object res = webView.getEngine().executeScript(js);
			return res instanceof String ? (String) res : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private String getActionAt(double x, double y) {
		try {
			// Returns the data-action of the line under the pointer, or null if there is none or
			// the script fails.
			String js = """
					(function(x,y) {
					   var el = document.elementFromPoint(x,y);
					   if(!el) return null;
					   var line = (el.closest ? el.closest('.line') : null);
					   return line ? line.getAttribute('data-action') : null;
					})(%s,%s)""".formatted(x, y);
			Object res = webView.getEngine().executeScript(js);
			return res instanceof String ? (String) res : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private Text getTooltipAt(double x, double y) {
		try {
			// Both attributes are returned as one JSON string because only simple values come back
			// from the script. A deleted line gets a struck-through tooltip, and a blank tooltip
			// gives null.
			String js = """
					(function(x,y) {
					   var el = document.elementFromPoint(x,y);
					   if(!el) return null;
					   var line = (el.closest ? el.closest('.line') : null);
					   if (line) {
					       return JSON.stringify({
					           tooltip: line.getAttribute('data-tooltip'),
					           deleted: line.getAttribute('data-deleted') === 'true'
					       });
					   }
					   return null;
					})(%s,%s)""".formatted(x, y);
			Object res = webView.getEngine().executeScript(js);
			if (!(res instanceof String jsonStr)) {
				return null;
			}

			Map<String, Object> map = JsonMapper.objectMapper().readValue(jsonStr, new TypeReference<>() {
			});
			String tooltip = (String) map.get("tooltip");
			if (tooltip == null || tooltip.isBlank()) {
				return null;
			}

			Text text = new Text(tooltip);
			if (Boolean.TRUE.equals(map.get("deleted"))) {
				text.setStrikethrough(true);
			}
			return text;
		} catch (Exception ex) {
			return null;
		}
	}

	private String getSelectedText() {
		try {
			// Clones the first selection range into a detached div to get plain text; the result
			// is an empty string when nothing is selected.
			String selectedTextScript = """
					(function() {
					   var s = window.getSelection ? window.getSelection() : null;
					   if (s && s.rangeCount > 0) {
					     var range = s.getRangeAt(0);
					     var container = document.createElement('div');
					     container.appendChild(range.cloneContents());
					     return container.innerText || container.textContent;
					   } else {
					     return '';
					   }
					 })()""";
			Object res = webView.getEngine().executeScript(selectedTextScript);
			return res instanceof String ? (String) res : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private void selectInProjectElementsTab(long elementId) {
		try {
			// The cast holds because the constructor only accepts a DeploymentInstanceEntity.
			DeploymentInstanceEntity entity = (DeploymentInstanceEntity) getModelData();

			ProjectEntity projectEntity = resolveProjectEntity(entity);

			// The callback selects the project tab and then the element by id; errors inside it
			// are reported with the element id.
			editorTabs.addProjectTab(projectEntity, a -> {
				editorTabs.findTabFor(projectEntity).ifPresent(tab -> {
					try {
						editorTabs.selectTab(tab);
						ProjectTab pt = (ProjectTab) tab;
						ProjectContentCTL ctl = pt.getProjectContentCTL();
						if (ctl != null) {
							ctl.selectItemById(elementId);
						}
					} catch (Exception ex) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Select element in project tab", "#" + elementId, ex);
					}
				});
			});
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open project elements tab", e);
		}
	}

	private ProjectEntity resolveProjectEntity(DeploymentInstanceEntity entity) throws Exception {
		// An already attached project entity is used; otherwise the project is read by its id from
		// the domain instance.
		if (entity.getProjectEntity() != null) {
			return entity.getProjectEntity();
		}

		Long projectId = entity.getDeploymentInstance().getProjectId();
		if (projectId == null) {
			// Without a project id there is nothing to open, and the caller reports this in a
			// dialog.
			throw new DatasqillException(DatasqillErrorID.ERR_MISSING_ENTITY_ID, "gui", "Open project elements tab", "DeploymentEventsTab.resolveProjectEntity");
		}

		DsProject dsProject = entity.getDomainInstance().projects().readProject(projectId, true);
		ProjectEntity projectEntity = new ProjectEntity(dsProject, entity.getDomainInstance());
		// The new entity uses this tab's connection, so the project tab talks to the same
		// database.
		projectEntity.setDbConnection(projectDbConnection);

		return projectEntity;
	}

	private void openElementTab(long elementId, ObjectType objectType, TransDbConnection transDbConnection) {
		switch (objectType) {
		case SHEET -> {
			try {
				// Sheets are reloaded from the chosen connection; on failure only an info message
				// is logged and no tab opens.
				Sheet sheet = transDbModel.reloadSheet(elementId, transDbConnection);
				sheet.setDbConnection(transDbConnection);
				editorTabs.addSheetTab(sheet);
			} catch (Exception e) {
				LOGGER.info("Error reloading sheet " + elementId + " on " + transDbConnection.getName());
				return;
			}
		}
		case ARTIFACT -> {
			// An artifact tab is opened from an entity that carries only the id and the
			// connection.
			ArtifactEntity artifactEntity = new ArtifactEntity();
			artifactEntity.setId(elementId);
			artifactEntity.setDbConnection(transDbConnection);
			editorTabs.addArtifactTab(artifactEntity);
		}
		case PROJECT -> {
			// Projects always open on this tab's project connection, whatever connection was
			// chosen.
			ProjectEntity projectEntity = new ProjectEntity(((DeploymentInstanceEntity) getModelData()).getDomainInstance());
			projectEntity.setElementType("P");
			projectEntity.setId(elementId);
			projectEntity.setDbConnection(projectDbConnection);
			editorTabs.addProjectTab(projectEntity, a -> {
			});
		}
		default -> {
			// no action
		}
		}
	}


	private void sendCancelRequest() {
		try {
			// TODO: Implement Cancel deployment logic
			LOGGER.log(Level.INFO, "Sending cancel request to server. NOT YET IMPLEMENTED");
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Cancel deployment", ex);
		}
	}

	private record RowData(String elementName, DeploymentEvent deploymentEvent, boolean group) {
	}
}
