/*
 * Root tree node listing the deployment instances of the project data source, grouped into year,
 * month and date nodes with the newest first; today's date goes directly under the root. load()
 * reads the instances on the calling thread, then rebuilds all children on the JavaFX thread and
 * restores the expansion of groups that were expanded before. The node registers itself with the
 * DeploymentManager at construction and reloads whenever a project deployment starts or ends. With
 * no instances, a single placeholder entry is shown instead of groups.
 */
package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceRootEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

/**
 * Root node for deployment folder.
 */
public class DeploymentInstancesRootItem extends EditorTreeItem implements DeploymentEventListener
{

    private static final Logger LOGGER = Logger
        .getLogger(DeploymentInstancesRootItem.class.getName());

    private final TransDbConnection transDbConnection;

    public DeploymentInstancesRootItem(TransDbConnection transDbConnection,
        final EditorTreeItem parentItem)
    {

        super(FolderEntityFactory
            .createDeploymentInstancesRootItem(transDbConnection),
                Icon.CHANNEL_STDOUT, true, parentItem);
        ((DeploymentInstanceRootEntity) getValue())
            .setDeploymentInstancesRootItem(this);
        this.transDbConnection = transDbConnection;
        // initContextMenu already installs the menu on this item, so the copy-path entry added
        // next appears in that same installed menu.
        ContextMenu contextMenu = initContextMenu();
        addCopyPathMenuItem(contextMenu);
        DeploymentManager deploymentManager = BeanProvider.getBean(DeploymentManager.class);
        // Registering inside the constructor means events can reach this item as soon as it
        // exists, before it has ever loaded.
        deploymentManager.addDeploymentInstanceEventListener(this);
    }

    private ContextMenu initContextMenu()
    {
        final ContextMenu contextMenu = new ContextMenu();
        final MenuItem refreshFolder = new MenuItem("Refresh", IconService
            .getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        refreshFolder.setOnAction(e -> refresh());
        contextMenu.getItems().addAll(refreshFolder);
        setContextMenu(contextMenu);

        return contextMenu;
    }

    @Override
    protected void load() throws Exception
    {
        try
        {
            // Load deployment instances from the project data source
            ProjectDataSource projects = getDomainInstance().projects();
            // The listing runs before the FX block, so a failure here leaves the existing children
            // in place.
            List<DeploymentInstance> deploymentInstances = projects.listDeploymentInstances();
        
            runOnFxThreadAndWait(() ->
            {
                // Remember which date groups were expanded before clearing
                // so we can restore their expansion state after reloading.
                final Set<String> expandedGroups = new HashSet<>();
                // Only direct children are examined, which are the year groups and the Today node,
                // and only their labels are kept; the loop iterates over a copy of the list.
                for (final TreeItem<TreeElementEntity> child : new ArrayList<>(getChildren()))
                {
                    if (child instanceof EditorTreeItem eti 
                        && child.isExpanded() && eti.getValue() != null)
                    {
                        expandedGroups.add(eti.getValue().getName());
                    }
                }
                getChildren().clear();
                // A null or empty list yields one warning-icon placeholder child and no groups.
                if (deploymentInstances == null || deploymentInstances.isEmpty())
                {
                    var placeholder = new TreeElementEntity("No deployment instances");
                    placeholder.setDbConnection(transDbConnection);
                    var item = new DeploymentPlaceholderItem(placeholder, this);
                    getChildren().add(item);
                }
                else
                {
                    Map<LocalDate, List<DeploymentInstance>> byDate = new HashMap<>();
                    Map<YearMonth, DeploymentInstancesDateGroupItem> byMonth = new HashMap<>();
                    Map<Integer, DeploymentInstancesDateGroupItem> byYear = new HashMap<>();
                    // Group by start date
                    for (DeploymentInstance deploymentInstance : deploymentInstances)
                    {
                        var date = deploymentInstance.getStartTime().toLocalDate();
                        byDate.computeIfAbsent(date, d -> new ArrayList<>()).add(deploymentInstance);
                        var month = date.getMonth();
                        Integer year = date.getYear();
                        // Years are labelled "This Year" for the current calendar year and by
                        // their number otherwise; month groups use the full English month name.
                        var isThisYear = date.getYear() == LocalDate.now().getYear();
                        String yearString;
                        if (isThisYear)
                        {
                            yearString = "This Year";
                        }
                        else
                        {
                            yearString = year.toString();
                        }
                        // Month groups are keyed by YearMonth, so the same month in different
                        // years gets separate nodes that share one label. Each map creates a group
                        // only for the first instance in that month or year.
                        byMonth.computeIfAbsent(YearMonth.from(date), d -> new DeploymentInstancesDateGroupItem(
                            month.getDisplayName(TextStyle.FULL, Locale.ENGLISH), transDbConnection, this));
                        byYear.computeIfAbsent(year, d -> new DeploymentInstancesDateGroupItem(
                            yearString, transDbConnection, this));
                    }
                    List<LocalDate> dates = new ArrayList<>(byDate.keySet());
                    // Dates are handled newest first, which fixes the order of date nodes inside
                    // each month.
                    dates.sort(java.util.Comparator.reverseOrder());
                    // Build tree nodes for each date with their deployment instances
                    boolean hadPreviousState = !expandedGroups.isEmpty();
                    for (LocalDate date : dates)
                    {
                        String dateString = date.toString();
                        boolean isToday = date.equals(LocalDate.now());
                        if (isToday)
                        {
                            dateString = "Today";
                        }
                        var dateItem = new DeploymentInstancesDateGroupItem(dateString, transDbConnection, this);
                        // A date node is expanded again when its label is among the labels
                        // recorded above. hadPreviousState is true if any top-level node was
                        // expanded, and that turns off the default of opening today's node on a
                        // fresh load.
                        if (expandedGroups.contains(dateString) // restore previous expansion
                            // default: expand today's date on first load
                            || (!hadPreviousState && isToday))
                        {
                            dateItem.setExpanded(true);
                        }
                        var dateInstances = byDate.get(date);
                        // Instances within a date are sorted so the latest start time comes first;
                        // reversed() reverses the whole comparator.
                        dateInstances.sort(java.util.Comparator.comparing(DeploymentInstance::getStartTime,
                                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())).reversed());
                        var monthItem = byMonth.get(YearMonth.from(date));
                        var yearItem = byYear.get(date.getYear());
                        // Many dates share one month, so the month is attached to its year only
                        // once. It is attached even when its only date is today, whose node goes
                        // under the root instead.
                        if (!yearItem.getChildren().contains(monthItem)) 
                        {
                            yearItem.getChildren().add(monthItem);
                            monthItem.setParentItem(yearItem); 
                        }
                        addDeploymentInstances(monthItem, dateItem, dateInstances, isToday);
                    }
                    // Year groups are appended newest first, after any Today node that
                    // addDeploymentInstances already added during the loop, so Today comes before
                    // all year groups.
                    Collection<DeploymentInstancesDateGroupItem> values = 
                        byYear.keySet().stream().sorted(java.util.Comparator.reverseOrder()).map(byYear::get).toList();
                    getChildren().addAll(values);
                }
            });
        }
        catch (Exception e)
        {
            // The failure is logged and shown but not rethrown, so the caller sees a normal
            // return.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                "Load deployment instances", e);
        }
    }

    private void addDeploymentInstances(DeploymentInstancesDateGroupItem monthItem,
            DeploymentInstancesDateGroupItem dateItem, List<DeploymentInstance> dateInstances, boolean isToday)
    {
        // Each instance gets its own item. An instance whose item cannot be created is logged and
        // skipped, and the date node is still attached even if every instance failed.
        for (DeploymentInstance deploymentInstance : dateInstances)
        {
            try
            {
                DeploymentTreeItem item = createItem(dateItem, deploymentInstance);
                dateItem.getChildren().add(item);
                item.setParentItem(dateItem);
            }
            catch (Exception e)
            {
                // If loading the project for a deployment instance fails
                // we skip that instance but don't fail the whole load.
                LOGGER.warning("Error loading project for deployment instance: " 
                    + e.getMessage());
            }
        }
        if (isToday)
        {
            // If the date is today we add it as a direct child of this item
            // so it is always visible and not grouped in a month node.
            getChildren().add(dateItem);
            dateItem.setParentItem(this);
        }
        else
        {
            monthItem.getChildren().add(dateItem);
            dateItem.setParentItem(monthItem);
        }
    }

    private DeploymentTreeItem createItem(DeploymentInstancesDateGroupItem dateItem, 
        DeploymentInstance deploymentInstance) throws Exception
    {
        // Create entity + tree item
        var entity = new DeploymentInstanceEntity(deploymentInstance, transDbConnection, 
            getDomainInstance());
        var status = deploymentInstance.getStatus();
        return new DeploymentTreeItem(entity, dateItem, status);
    }

    @Override
    public void eventOccurred(DeploymentEvent deploymentEvent)
    {
        var eventCategory = deploymentEvent.getEventCategory();
        var elementType = deploymentEvent.getElementType();
        // Only events for element type "P" in the START or END_DEPLOYMENT category trigger a
        // refresh; all others are ignored.
        if ("P".equals(elementType) && (eventCategory == DeploymentEvent.EventCategory.START
                || eventCategory == DeploymentEvent.EventCategory.END_DEPLOYMENT)) 
        {
            if (!this.isExpanded())
            {
                // Expanding the item lets the TreeView fire an expansion event
                // which triggers load()
                setExpanded(true);
            }
            else
            {
                // The node is already expanded, so no expansion event will come;
                // startLoading(true) reloads the children directly.
                startLoading(true);
            }
        }
    }
}
