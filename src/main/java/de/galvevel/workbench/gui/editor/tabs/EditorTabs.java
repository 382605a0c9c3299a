package de.galvevel.workbench.gui.editor.tabs;

import de.datasqill.entity.DsEntity;
import de.datasqill.entity.DsEntityType;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactTab;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchTab;
import de.galvevel.workbench.gui.editor.tabs.batch.overview.BatchOverviewTab;
import de.galvevel.workbench.gui.editor.tabs.deployment.DeploymentEventsTab;
import de.galvevel.workbench.gui.editor.tabs.domain.icons.IconsTab;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectTab;
import de.galvevel.workbench.gui.editor.tabs.run.RunTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.AuthorizationTab;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.LocalSettingsTab;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.TransformationDatabasesTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentBuilder;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.Searcher;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.NodeClickManager;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.ConnectionsTab;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.EnvironmentsEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.IconsEntity;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.AsyncLoadService;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.TreeServiceClient;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

/**
 * Manages tabs
 */
@Component
public class EditorTabs {
  private static final Logger LOGGER = Logger.getLogger(EditorTabs.class.getName());

  private TabPane tabPane;
  private EditorCTL editorCTL;

  @Inject
  SheetContentBuilder sheetContentBuilder;

  @Inject
  TransDbModel transDbModel;

  @Inject
  private HotKeyManager hotKeyManager;

  @Inject
  private ConfigDbConnectionEditState configDbConnectionEditState;

  @Inject
  private AsyncLoadService asyncLoadService;

  /**
   * Constructor
   */
  public EditorTabs()
  {
    LOGGER.config("Constructor called");
  }

  /**
   * Initialize
   *
   * @param rightTabs Tab pane
   */
  public void init(TabPane rightTabs)
  {
    LOGGER.config("init right tabPane...");
    this.tabPane = rightTabs;
    // Fetched at init rather than injected; getEditorCTL returns null before init.
    this.editorCTL = BeanProvider.getBean(EditorCTL.class);
    setSelectedTabListener();
    EditorTabsKeyboard.registerKeys(tabPane, hotKeyManager);
  }

  /**
   *
   * Set listener whenever tab is changed by another tab selection
   */
  private void setSelectedTabListener()
  {
    ChangeListener<Tab> selectedTabListener = (observable, oldValue, newValue) -> {
          Tab tabNew = newValue;

          if (tabNew != null) {
            // Every tab in the pane must be an EditorTab; the same cast is made when closing tabs,
            // so any other Tab type in this pane ends in a ClassCastException.
            EditorTab<TreeElementEntity> elementEntityEditorTab = (EditorTab<TreeElementEntity>) tabNew;
            // A busy tab or one with an open dialog is not reloaded, so its current state stays; a
            // sheet tab only gets its onFocus refresh.
            if (!elementEntityEditorTab.isBusyOrHasOpenDialog()) {
              try {
                elementEntityEditorTab.load();
              } catch (Exception e) {
                showTabException("Load tab", e);
              }
            } else {
              // refresh screen anyway
              if (tabNew instanceof SheetTab sheetTab) {
                Node content = sheetTab.getContent();
                if (content instanceof SheetContentView sheetContentView) {
                  sheetContentView.getSheetContentBuilder().onFocus(sheetTab.getModelData(), sheetContentView);
                }
              }
            }

            // Documentation stays available only for a tab that has its own doc dialog.
            if (elementEntityEditorTab.getDocDialog() == null) {
              editorCTL.hideAndDisableDocumentation();
            }

            // Runs on every selection of a tab, also when its load failed.
            followNavigationPathIfEnabled(elementEntityEditorTab.getModelData());
          } else {
            editorCTL.hideAndDisableDocumentation();
          }
        };
    tabPane.getSelectionModel().selectedItemProperty().addListener(selectedTabListener);
    // A closed tab unregisters the window-wide keys, also when the selected tab has registered them last:
    // once the close is done, the selected tab is handled as if selected again.
    tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
      // Only the first sub-change of the event is inspected.
      if (change.next() && change.wasRemoved()) {
        // The listener reads only newValue, so null for the observable and the old value is
        // enough; the selected tab is loaded again even if it stayed selected.
        Platform.runLater(() -> selectedTabListener.changed(null, null, tabPane.getSelectionModel().getSelectedItem()));
      }
    });
  }

  // ========================================== specific Tabs ==================================================

  /**
   * Open new batch tab
   *
   * @param batch Batch
   */
  public void addBatchTab(Batch batch)
  {
    addBatchTab(batch, null, v -> {
    });
  }

  /**
   * Open new batch tab
   *
   * @param batch             Batch
   * @param searchQuery       search query
   * @param consumer          post load consumer
   */
  public void addBatchTab(Batch batch, SearchQuery searchQuery, Consumer<BatchTab> consumer)
  {
    // The consumer gets the tab found after opening, new or already open; if no tab matches, it is
    // not called.
    addTabForEntity(batch, () -> new BatchTab(batch, searchQuery),
        v -> findTabFor(batch).ifPresent(tab -> consumer.accept((BatchTab) tab)));
  }

  /**
   * Open new batch tab
   *
   * @param batch                 Batch
   * @param withLock              true if you directly want to lock batch for this tab
   * @param postOpenTabConsumer   runnable which should be executed when the tab has been opened/shown
   */
  public void addBatchTab(Batch batch, boolean withLock, Consumer<Void> postOpenTabConsumer)
  {
    addTabForEntity(batch, () -> {
      BatchTab tab = new BatchTab(batch, null);
      // The lock is taken only when the tab is created here; if a tab for this batch is already
      // open, the supplier is not called and no lock is requested.
      if (withLock) {
        tab.loadWithLock();
      }
      return tab;
    }, postOpenTabConsumer);
  }

  /**
   * Open new run tab
   *
   * @param run Run
   */
  public void addRunTab(Run run)
  {
    addRunTab(run, null, v -> {
    });
  }

  /**
   * Open new run tab
   *
   * @param run RUN
   * @param refreshTime refresh time
   */
  public void addRunTab(Run run, String refreshTime, Consumer<Void> afterTabLoaded)
  {
    addTabForEntity(run, () -> new RunTab(run, refreshTime, this), afterTabLoaded);
  }

  /**
   * Open new sheet tab
   *
   * @param sheet Sheet
   */
  public void addSheetTab(Sheet sheet)
  {
    addSheetTab(sheet, null, v -> {
    });
  }

  /**
   * Open new sheet tab
   *
   * @param sheet                   Sheet
   * @param callback                callback to be executed after loading
   * @param postOpenTabConsumer     runnable which should be executed when the tab has been opened/shown
   */
  public void addSheetTab(Sheet sheet, Callback<Void, Void> callback, Consumer<Void> postOpenTabConsumer)
  {
    addTabForEntity(sheet, () -> new SheetTab(sheet, callback, sheetContentBuilder), postOpenTabConsumer);
  }

  /**
   * Open new artifact tab
   *
   * @param artifactEntity Artifact to be opened as tab's content
   */
  public void addArtifactTab(ArtifactEntity artifactEntity)
  {
    addArtifactTab(artifactEntity, null);
  }

  /**
   * Open new artifact tab
   *
   * @param artifactEntity    Artifact to be opened as tab's content
   * @param searchQuery       search query
   */
  public void addArtifactTab(ArtifactEntity artifactEntity, SearchQuery searchQuery)
  {
    addTabForEntity(artifactEntity, () -> new ArtifactTab(artifactEntity, searchQuery),
        v -> findTabFor(artifactEntity).filter(ArtifactTab.class::isInstance)
            .map(ArtifactTab.class::cast).ifPresent(tab -> tab.applySearchQuery(searchQuery)));
  }

  /**
   * Open new project tab
   *
   * @param projectEntity         ProjectEntity to be opened as tab's content
   * @param consumer              runnable which should be executed when the tab has been opened/shown
   */
  public void addProjectTab(ProjectEntity projectEntity, Consumer<Void> consumer)
  {
    addProjectTab(projectEntity, null ,consumer);
  }

  /**
   * Open new project tab
   *
   * @param projectEntity         ProjectEntity to be opened as tab's content
   * @param searchQuery           the search query
   * @param consumer              runnable which should be executed when the tab has been opened/shown
   */
  public void addProjectTab(ProjectEntity projectEntity, SearchQuery searchQuery, Consumer<Void> consumer)
  {
    addTabForEntity(projectEntity, () -> new ProjectTab(projectEntity, searchQuery), consumer);
  }

  /**
   * Open new deployment tab
   *
   * @param treeElementEntity                     TreeElementEntity
   * @param transDbConnection                     TransDb
   * @param postOpenTabConsumer                   runnable which should be executed when the tab has been opened/shown
   */
  public void addDeploymentInstanceEventsTab(DeploymentInstanceEntity treeElementEntity,
                                             TransDbConnection transDbConnection, Consumer<Void> postOpenTabConsumer)
  {
    addTabForEntity(treeElementEntity, () -> new DeploymentEventsTab(treeElementEntity, transDbConnection),
        postOpenTabConsumer);
  }

  /**
   * Select Tab
   *
   * @param tab             Tab to select
   */
  public void selectTab(Tab tab)
  {
    if (tab != null) {
      tabPane.getSelectionModel().select(tab);
    }
  }

  // settings tabs ..................................

  /**
   * Open new local settings tab
   *
   * @param config Config
   */
  public void addLocalSettingsTab(Config config)
  {
    // Only one local settings tab exists; if one is open it is selected and the given config is
    // not used.
    addTabForTabClass(LocalSettingsTab.class,
        () -> new LocalSettingsTab(config, new SimpleBooleanProperty(false)));
  }

  /**
   * Open new environments tab
   *
   * @param environmentsEntity EnvironmentsEntity
   */
  public void addEnvironmentsTab(EnvironmentsEntity environmentsEntity)
  {
    // Without a domain id no tab is opened; otherwise there is at most one environments tab per
    // domain.
    if (environmentsEntity == null || environmentsEntity.getDomainId() == null) {
      return;
    }

    final Long domainId = environmentsEntity.getDomainId();
    Optional<Tab> foundTab = tabPane.getTabs()
            .stream()
            .filter(tab -> tab instanceof TransformationDatabasesTab environmentsTab
                    && Objects.equals(environmentsTab.getDomainId(), domainId))
            .findFirst();
    addOrSelectTabSafely(foundTab,
            () -> new TransformationDatabasesTab(configDbConnectionEditState, environmentsEntity));
  }

  /**
   * Open new auth settings tab
   */
  public void addAuthorizationTab()
  {
    addTabForTabClass(AuthorizationTab.class, () -> new AuthorizationTab(configDbConnectionEditState));
  }

  /**
   * Open new connection settings tab
   *
   * @param transDb TransDb
   */
  public void addConnectionsSettingsTab(TransDbConnection transDb)
  {
    addTabForTabClassInTransDb(ConnectionsTab.class, transDb, () -> new ConnectionsTab(transDb));
  }

  /**
   * Open new icon settings tab
   *
   * @param iconsEntity IconsEntity
   */
  public void addIconSettingsTab(IconsEntity iconsEntity)
  {
    // Icons open only for a transformation database connection; any other connection opens
    // nothing.
    if (iconsEntity == null || !(iconsEntity.getDbConnection() instanceof TransDbConnection transDb)) {
      return;
    }

    addTabForTabClassInTransDb(IconsTab.class, transDb, () -> new IconsTab(iconsEntity));
  }

  /**
   * Open new batch overview tab
   *
   * @param transDbConnection TransDb
   * @param batchOverview batch overview
   */
  public void addBatchOverviewTab(TransDbConnection transDbConnection, BatchOverview batchOverview)
  {
    addTabForTabClassInTransDb(BatchOverviewTab.class, transDbConnection,
        () -> new BatchOverviewTab(batchOverview, transDbConnection));
  }

  // ============================ specific show tab  actions ===========================================

  /**
   * search tab by model data object
   *
   * @param modelData modelData
   * @param <T> type of moderData
   * @return tab found or empty
   */
  public <T extends TreeElementEntity> Optional<Tab> findTabFor(T modelData)
  {
    return tabPane.getTabs()
        .stream()
        .filter(tab -> {
          // Tabs without user data, or whose entity or connection has no mapped key, never match,
          // so opening such an entity again adds another tab.
          TreeElementEntity modelDataOfTab = (TreeElementEntity) tab.getUserData();
          if (modelDataOfTab == null || modelDataOfTab.getMappedPK() == null ||
              modelDataOfTab.getDbConnection() == null || modelDataOfTab.getDbConnection().getMappedPK() == null) {
            return false;
          }
          // Matches on the exact class, the entity id and the connection id; modelData and its
          // connection must not be null.
          return  modelData.getClass().equals(modelDataOfTab.getClass()) &&
                  Objects.equals(modelDataOfTab.getId(), modelData.getId()) &&
  Objects.equals(modelDataOfTab.getDbConnection().getId(), modelData.getDbConnection().getId());
        })
        .findFirst();
  }

  /**
   * check if a tab for designated modelData is found and selected
   *
   * @param modelData   modelData
   * @param <T>         modelData implementation class
   * @return true if tab is selected
   */
  public <T extends TreeElementEntity> boolean isTabSelectedWith(T modelData)
  {
    Optional<Tab> tabOptional = findTabFor(modelData);
    return tabOptional.isPresent() && tabOptional.get().isSelected();
  }

  /**
   * Every run tab with this run id is cleared, whatever its connection; only the selected one is
   * loaded right away, and a load error is shown in a dialog rather than thrown.
   */
  public void reloadRunIfTabIsSelected(Run run)
  {
    // the run's tab reads the run again when it is selected, now or later
    tabPane.getTabs().stream().filter(RunTab.class::isInstance).map(RunTab.class::cast)
        .filter(tab -> Objects.equals(tab.getModelData().getId(), run.getId())).forEach(RunTab::clearFinal);
    Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
    if (selectedTab instanceof RunTab &&
            Objects.equals(((RunTab) selectedTab).getModelData().getId(), run.getId())) {
      try {
        ((RunTab)selectedTab).load();
      } catch (Exception e) {
        showTabException("Load run tab", e);
      }
    }
  }

  /**
   * close all tabs of transDbConnection
   *
   * @param transDbConnection transDbConnection
   */
  public void closeTabsOfConnection(TransDbConnection transDbConnection)
  {
    // Every tab must be an EditorTab here.
    closeAllTabsWith(tab -> ((EditorTab<TreeElementEntity>) tab).isInTransDbConnection(transDbConnection));
  }

  /**
   * Checks whether the designated domain id has one or more opened Editor tabs that are in "edit mode".
   * This includes the check for the TransformationDatabasesTab and for all editor tabs whose
   * transformation database belongs to the domain.
   * @param domainId the id of the domain in question
   * @return true if at least one such tab is in edit mode
   */
  public boolean hasEditModeTabsForDomain(Long domainId)
  {
    // Before init there is no pane, so no tab counts as being in edit mode.
    if (domainId == null || tabPane == null) {
      return false;
    }

    return tabPane.getTabs().stream().anyMatch(tab -> {
      if (tab instanceof TransformationDatabasesTab environmentsTab) {
        return Objects.equals(environmentsTab.getDomainId(), domainId) && environmentsTab.isInEditMode();
      } else if (tab instanceof EditorTab<?> entityEditorTab) {
        // A tab without a transformation database belongs to no domain.
        TransDbConnection tdb = ((EditorTab<TreeElementEntity>) entityEditorTab).getTransDbOfTab();
        return tdb != null && Objects.equals(tdb.getDomainId(), domainId) && entityEditorTab.isInEditMode();
      }
      return false;
    });
  }

  /**
   * Closes all opened Editor tabs for the designated domain id. This includes the
   * TransformationDatabasesTab and all editor tabs whose transformation database belongs to the domain.
   * @param domainId the id of the domain in question
   */
  public void closeTabsOfDomain(Long domainId)
  {
    if (domainId == null) {
      return;
    }
    closeAllTabsWith(tab -> {
      if (tab instanceof TransformationDatabasesTab environmentsTab) {
        return Objects.equals(environmentsTab.getDomainId(), domainId);
      } else if (tab instanceof EditorTab<?>) {
        TransDbConnection tdb = ((EditorTab<TreeElementEntity>) tab).getTransDbOfTab();
        return tdb != null && Objects.equals(tdb.getDomainId(), domainId);
      }
      return false;
    });
  }

  /**
   * close tab for designated modelData
   *
   * @param modelData           modelData which tab should be closed
   * @param transDbConnection   the transdb connections in which the modelData is found
   */
  public void closeTabOfModelData(TreeElementEntity modelData, TransDbConnection transDbConnection)
  {
    // modelData must not be null; a tab matches only when both its entity id and its connection
    // match.
    Long modelDataId = modelData.getId();
    closeAllTabsWith(tab -> {
      EditorTab<TreeElementEntity> editorTab = (EditorTab<TreeElementEntity>) tab;
      TreeElementEntity modelDataOfTab = editorTab.getModelData();
      if (modelDataOfTab != null) {
        boolean isTabInTransDbConnection = editorTab.isInTransDbConnection(transDbConnection);
        boolean isTabWithSameModelDataId = Objects.equals(modelDataOfTab.getId(), modelDataId);
        return isTabInTransDbConnection && isTabWithSameModelDataId;
      }
      return false;
    });
  }

  /**
   * close all tabs specified by close condition
   *
   * @param closeCondition closeCondition
   */
  public void closeAllTabsWith(Predicate<? super Tab> closeCondition)
  {
    // Removing tabs from the list does not go through the tab pane's own close handling, so the
    // closed handler is called here, while the tab is still in the list. Each removal also
    // triggers the re-selection set up in setSelectedTabListener.
    tabPane.getTabs().removeIf(tab -> {
      boolean isToClose = closeCondition.test(tab);
      EditorTab<TreeElementEntity> editorTab = (EditorTab<TreeElementEntity>) tab;
      if (isToClose) {
        editorTab.callOnClosedHandler();
      }
      return isToClose;
    });
  }

  /**
   * Show info that data has been saved in DB or there are unsaved changes
   *
   * @param reload    true if data has been reloaded/saved
   * @param sheet     sheet if save occurred
   */
  public void setEditInfoContent(boolean reload, Sheet sheet)
  {
    // Takes the first tab whose sheet has this id, without comparing the connection; that tab's
    // content must be a SheetContentView.
    Optional<Tab> tabForSheet = tabPane.getTabs().stream().filter(tab -> {
      Object userData = tab.getUserData();
      if (userData instanceof Sheet s) {
        return Objects.equals(s.getId(), sheet.getId());
      }
      return false;
    }).findFirst();

    if (tabForSheet.isPresent()) {
      SheetContentView sheetTabContent = (SheetContentView) tabForSheet.get().getContent();
      sheetTabContent.getSheetToolbar().setEditInfoContent(reload);
    }
  }

  // =========================================== helper methods ============================================

  /**
   * add tab for corresponding type of entity and focus it
   *
   * @param clazz           tab implementation class to be searched for
   * @param tabSupplier     Supplier for the tab to be created
   */
  private void addTabForTabClass(Class<? extends EditorTab<? extends TreeElementEntity>> clazz,
                                 TabSupplier<? extends Exception> tabSupplier)
  {
    try {
      // Exact class match, so a tab of a subclass is not reused. This runs synchronously, unlike
      // the entity and transDb tabs.
      Optional<Tab> foundTab = tabPane.getTabs()
          .stream()
          .filter(tab -> clazz.equals(tab.getClass()))
          .findFirst();
      addOrSelectTab(foundTab, tabSupplier);
    } catch (Exception e) {
      showTabException("Open tab", e);
    }
  }

  /**
   * add tab for corresponding type of entity in transDb and focus it
   *
   * @param clazz           tab implemenation class to be searched for
   * @param transDb         TransDb
   * @param tabSupplier     Supplier for the tab to be created
   */
  private void addTabForTabClassInTransDb(Class<? extends EditorTab<? extends TreeElementEntity>> clazz,
                                          TransDbConnection transDb, TabSupplier<? extends Exception> tabSupplier)
  {
    // The lookup runs inside the task, so it sees the tabs as they are when the task runs.
    Runnable task = () -> {
      Optional<Tab> foundTab = tabPane.getTabs()
          .stream()
          .filter(
              tab -> clazz.equals(tab.getClass()) && ((EditorTab<? extends TreeElementEntity>) tab).isInTransDbConnection(transDb))
          .findFirst();
      addOrSelectTabSafely(foundTab, tabSupplier);
    };
    this.asyncLoadService.runWithWaitCursorInFx(task);
  }

  /**
   * add tab for corresponding type of entity and focus it
   *
   * @param modelData       modelData the tab contains
   * @param tabSupplier     Supplier for the tab to be created
   * @param postOpenTabConsumer     runnable which should be executed when the tab has been opened/shown
   */
  private <T extends TreeElementEntity> void addTabForEntity(T modelData,
                                                             TabSupplier<? extends Exception> tabSupplier,
                                                             Consumer<Void> postOpenTabConsumer)
  {
    // When the connection is not open, nothing is scheduled and postOpenTabConsumer is never
    // called. A null modelData skips this check.
    if (modelData != null && !DbConnection.isOpen(modelData.getDbConnection())) {
      return;
    }

    Runnable task = () -> {
      // Checked again inside the task because the connection can be closed between scheduling and
      // running; returning here still lets the completion handler call postOpenTabConsumer.
      if (modelData != null && !DbConnection.isOpen(modelData.getDbConnection()))
        return;
      // check existence
      Optional<Tab> foundTab = findTabFor(modelData);
      // Captured before the open because selecting a tab that is already selected fires no
      // selection change, so the selection listener would not follow the navigation path for it.
      Tab previouslySelected = tabPane.getSelectionModel().getSelectedItem();
      addOrSelectTabSafely(foundTab, tabSupplier);
      // True only when the existing tab was already the selected one; a new tab or a switch of
      // selection is handled by the selection listener instead.
      boolean alreadySelected = foundTab.isPresent() && foundTab.get() == previouslySelected;

      if (alreadySelected) {
        followNavigationPathIfEnabled(modelData);
      }
    };
    // whenComplete calls the consumer also when the task failed, and Platform.runLater puts it on
    // the FX thread after the tab has been added or selected.
    this.asyncLoadService.runWithWaitCursorInFx(task)
        .whenComplete((result, e) -> Platform.runLater(() -> postOpenTabConsumer.accept(null)));
  }

  /**
   * follow navigation path to designated treeElementEntity if following the navigation path is enabled
   *
   * @param modelData modelData
   */
  private void followNavigationPathIfEnabled(TreeElementEntity modelData)
  {
    // Navigation is skipped for deleted entities, closed connections, or when following the
    // navigation path is turned off.
    if (modelData != null && !modelData.isDeleted() && ConfigModel.getInstance().followNavigationPath() &&
      DbConnection.isOpen(modelData.getDbConnection())) {
    TreeNavigation.goToPath(modelData);
    }
  }

  /**
   * @param foundTab        tab which was found for corresponding condition
   * @param tabSupplier     Supplier for the tab to be created/opened
   */
  private void addOrSelectTabSafely(Optional<Tab> foundTab, TabSupplier<? extends Exception> tabSupplier)
  {
    try {
      addOrSelectTab(foundTab, tabSupplier);
    } catch (Exception e) {
      showTabException("Open tab", e);
    }
  }

  private void showTabException(String activity, Exception e)
  {
    // Other exceptions are wrapped with the tab error id, so the dialog always gets a
    // DatasqillException.
    DatasqillException wrapped = e instanceof DatasqillException datasqillException
            ? datasqillException
            : new DatasqillException(new DatasqillError(
                    DatasqillErrorID.ERR_GUI_TAB_OPEN_OR_LOAD,
                    "gui",
                    "Editor tab",
                    "EditorTabs.showTabException",
                    e));
    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, activity, wrapped);
  }

  /**
   * add new tab and focus it
   *
   * @param foundTab        optional tab found
   * @param tabSupplier     Supplier for tab to be created/opened
   */
  private <E extends Exception> void addOrSelectTab(Optional<Tab> foundTab, TabSupplier<E> tabSupplier) throws E
  {
    // A null Optional is treated like an empty one.
    if (foundTab != null && foundTab.isPresent()) {
      tabPane.getSelectionModel().select(foundTab.get());
    }
    else {
      // The supplier is only called when no matching tab exists, so any side effect in it, such as
      // taking a lock, happens only for new tabs.
      EditorTab<? extends TreeElementEntity> tab = tabSupplier.get();
      tabPane.getTabs().add(tab);
      // The pane is injected before selecting, because selecting fires the selection listener,
      // which loads the tab.
      tab.injectTabPane(tabPane);
      tabPane.getSelectionModel().select(tab);
    }
  }

  @FunctionalInterface
  public interface TabSupplier<E extends Exception>{
    EditorTab<? extends TreeElementEntity> get() throws E;
  }

  /**
   * Get the editorCTL
   *
   * return editorCTL
   */
  public EditorCTL getEditorCTL()
  {
    return editorCTL;
  }

  /**
   * select designated action in sheet view
   *
   * @param dbConnection    dbConnection
   * @param actionId        action id to be selected
   */
  public void selectAction(DbConnection dbConnection, Long actionId) throws Exception
  {
    selectAction(dbConnection, actionId, null, null);
  }

  /**
   * select designated action in sheet view
   *
   * @param dbConnection    dbConnection
   * @param actionId        action id to be selected
   * @param searchLocation  if not null: open action dialog which contains the search location
   * @param searchQuery     search query for action to search in shown dialog
   *
   * @throws Exception      on exception
   */
  public void selectAction(DbConnection dbConnection, Long actionId,
                           DsEntity searchLocation, SearchQuery searchQuery) throws Exception
  {
    // load sheet and action
    Action action = null;
    Sheet sheetLoaded;
    try{
      // If loadAction throws, action stays null and the exception is rethrown; only a failing
      // sheet reload leads to the info dialog.
      action = this.transDbModel.loadAction(actionId, dbConnection);
      sheetLoaded = this.transDbModel.reloadSheet(action.getSheetId(), dbConnection);
    }
    catch (IllegalStateException e){
      if(action != null){
        String actionName = action.getName();
        String sheetName = action.getSheet().getTitle();
        Long sheetId = action.getSheetId();

        String msg = "Action \"%s\" (%d) or Sheet \"%s\" (%d) does not exist anymore!".formatted(actionName, actionId, sheetName, sheetId);
        DialogDefault.infoDialog(msg);
        return;
      }
      else{
        throw e;
      }
    }

    Sheet sheet = sheetLoaded;

    // Checked before opening: a new sheet tab runs the callback itself after loading, while an
    // existing tab never receives it, so it is called directly below.
    boolean tabAlreadyExists = findTabFor(sheet).isPresent();

    Callback<Void, Void> selectActionCallback = v -> {
      try {
        // The tab is looked up when the callback runs, since its sheet instance differs from the
        // one reloaded here.
        SheetTab tab = (SheetTab) findTabFor(sheet).orElseThrow();

        // has here a new sheet instance
        Sheet sheetInTab = (Sheet) tab.getModelData();

        // do search .......................
        Searcher searcher = new Searcher(sheetInTab);
        // The action id is searched as text and the first hit is taken; no hit leaves the
        // selection unchanged.
        List<Action> actions = searcher.searchActions(actionId.toString(), true,
            false, false, false, false);

        if (!actions.isEmpty()) {
          Action actionLoaded = actions.get(0);
          // attach the sheet instance of the tab
          actionLoaded.setSheet(sheetInTab);
          tab.getSheetToolbar().getSearchField().selectNScrollToNode(actionLoaded);
          // The action dialog opens only when a search location was given.
          if(searchLocation != null){
            // show details of action
            NodeClickManager nodeClickManager = BeanProvider.getBean(NodeClickManager.class);
            nodeClickManager.openActionDialog(tab.getSheetToolbar(), actionLoaded, searchQuery);
          }
        }
      }
      catch (Exception e){
        // Errors are shown rather than thrown because the callback can run after selectAction has
        // returned.
        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Select action", "#" + actionId, e);
      }
      return null;
    };
    addSheetTab(sheet, selectActionCallback, v -> {});

    if(tabAlreadyExists){
      // selection yet not executed
      selectActionCallback.call(null);
    }
  }

  /**
   * select folder in tree navigation
   *
   * @param dbConnection dbConnection
   * @param folderId folderId
   */
  public void selectFolder(TransDbConnection dbConnection, Long folderId) throws Exception {
    TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);

    // check if element is already mapped
    TreeElementEntity treeElementEntity = treeServiceClient.loadSubFolder(dbConnection, folderId);
    // A null result means the folder is not mapped in the tree; it is then loaded from the model,
    // and a missing folder only logs a warning.
    if(treeElementEntity == null){
      Folder folder = this.transDbModel.loadFolder(folderId, dbConnection);
      if (folder == null) {
        LOGGER.warning("Could not find folder with id " + folderId);
        return;
      }

      if (ConfigModel.getInstance().followNavigationPath()) {
        TreeNavigation.goToPath(folder);
      }
    }
    else if (ConfigModel.getInstance().followNavigationPath()) {
      TreeNavigation.goToPath(treeElementEntity);
    }
  }

  /**
   * select batch element in batch tab or navigation tree
   *
   * @param dbConnection  dbConnection
   * @param elementId     element id to select
   */
  public void selectBatchElement(DbConnection dbConnection, Long elementId) throws Exception
  {
    // load batch by id
    Batch batch = this.transDbModel.loadBatchById(dbConnection, elementId);

    // An unknown id opens nothing.
    if(batch != null){
      addBatchTab(batch);
    }
  }

  /**
   * apply search easiest way to the designated object
   *
   * @param dbConnection      dbConnection
   * @param dsObject          dsObject to open search in
   * @param searchLocation    if not null: open dialog which contains the search location
   * @param searchQuery       search query for action to search in shown dialog
   *
   * @throws Exception        on any error
   */
  public void selectDsObject(DbConnection dbConnection, DsObject dsObject, DsEntity searchLocation,
                             SearchQuery searchQuery) throws Exception
  {
    // load entities of the object's sheet
    this.transDbModel.loadSheet3Objects(dsObject.getSheet());
    // reload sheet
    Sheet sheetLoaded = this.transDbModel.reloadSheet(dsObject.getSheetId(), dbConnection);

    Sheet sheet = sheetLoaded;

    // Same as in selectAction: an existing tab never receives the callback, so it is called
    // directly below.
    boolean tabAlreadyExists = findTabFor(sheet).isPresent();

    Callback<Void, Void> selectActionCallback = v -> {
      try {
        SheetTab tab = (SheetTab) findTabFor(sheet).orElseThrow();

        // has here a new sheet instance
        Sheet sheetInTab = (Sheet) tab.getModelData();

        // do search .......................
        Searcher searcher = new Searcher(sheetInTab);
        // The object id is searched as text and the first hit is taken.
        List<DsObject> dsObjects = searcher.searchObjects(dsObject.getId().toString(), true,
                false, false, false);

        if (!dsObjects.isEmpty()) {
          DsObject objectLoaded = dsObjects.get(0);
          // attach the sheet instance of the tab
          objectLoaded.setSheet(sheetInTab);
          tab.getSheetToolbar().getSearchField().selectNScrollToNode(objectLoaded);
          if(searchLocation != null){
            // show details of object
            NodeClickManager nodeClickManager = BeanProvider.getBean(NodeClickManager.class);
            nodeClickManager.openObjectDialog(objectLoaded, tab.getSheetToolbar(), searchQuery);
          }
        }
      }
      catch (Exception e){
        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Select object", "#" + dsObject.getId(), e);
      }
      return null;
    };
    addSheetTab(sheet, selectActionCallback, v -> {});

    if(tabAlreadyExists){
      // selection has not been executed yet
      selectActionCallback.call(null);
    }
  }

  /**
   * select project element: open tab, apply search and select the element
   * (if the corresponding element is a project folder)
   *
   * @param dbConnection      TransDb
   * @param projectId         id of project
   * @param entity            entity to apply or null
   * @param searchQuery       SearchQuery if not null
   * @throws Exception        on any error
   */
  public void selectProjectElement(DbConnection dbConnection, Long projectId, DsEntity entity,
                                   SearchQuery searchQuery) throws Exception
  {
    // read the designated project
    TransDbConnection transDbConnection = (TransDbConnection) dbConnection;
    // The cast above requires dbConnection to be a TransDbConnection; the project is read again on
    // every call.
    DomainInstance domainInstance = transDbConnection.getDomainInstance();
    DsProject dsProject = domainInstance.projects().readProject(projectId, true);
    ProjectEntity projectEntity = new ProjectEntity(dsProject, domainInstance);
    // The connection is set so that findTabFor can match this entity against an open project tab.
    projectEntity.setDbConnection(dbConnection);

    // check if tab already exists
    boolean tabAlreadyExists = findTabFor(projectEntity).isPresent();

    Consumer<Void> selectElementConsumer = (Void) -> {
      try {
        ProjectTab tab = (ProjectTab) findTabFor(projectEntity).orElseThrow();
        // The search text is set even when searchQuery is null.
        tab.getProjectContentCTL().setSearchText(searchQuery);

        // Only a project folder entity is selected, by getLocationKey3.
        if (entity != null && DsEntityType.PROJECT_FOLDER.equals(entity.getDsEntityType())) {
          tab.getProjectContentCTL().selectItemById(entity.getLocationKey3());
        }
      }
      catch (Exception e){
        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Select project element", "#" + projectId, e);
      }
    };

    // open tab
    addProjectTab(projectEntity, searchQuery, selectElementConsumer);

    // invoke select project element again when selection has not been executed yet
    if(tabAlreadyExists){
      // For an existing tab the consumer runs here and again when the open task completes, since
      // addTabForEntity always calls it afterwards.
      selectElementConsumer.accept(null);
    }
  }
}

// EOF
