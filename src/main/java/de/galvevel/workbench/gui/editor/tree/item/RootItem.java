/*
 * Builds the top of the editor's left tree from the configured domains and resets the shared
 * DomainInstanceList on every load. The steps that can fail run before the FX block: loading
 * domains, fetching connections and, for a lone domain, opening it as the tree root. Their errors
 * are handed into the block as final variables, so each one is shown in a dialog only after a root
 * is installed. With one domain its item becomes the root. With several, they are sorted and added
 * under this item. If building them fails, connection items are added instead.
 */
package de.galvevel.workbench.gui.editor.tree.item;

import de.datasqill.entity.domain.Domain;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.domain.DomainInstanceList;
import de.galvevel.workbench.domain.DomainService;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.EditorTree;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class RootItem extends EditorTreeItem
{
    private final Logger LOGGER = Logger.getLogger(RootItem.class.getName());
    private static final String ITEM_TITLE = "Root";
    /**
     * Both beans are looked up once, when this item is constructed, and are shared by load and the
     * connection helpers.
     */
    private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
    private final DomainService domainService = BeanProvider.getBean(DomainService.class);
    /**
     * Kept so load can select the first row once the root is installed, and returned by
     * getLeftTree.
     */
    private final TreeView<TreeElementEntity> leftTree;

    public RootItem(final TreeView<TreeElementEntity> leftTree, final EditorTreeItem parentItem)
    {
        super(ITEM_TITLE, Icon.DBNETWORK, true, parentItem);
        this.leftTree = leftTree;
    }

    @Override
    public DomainInstance getDomainInstance()
    {
        // The root is not tied to one domain, so it has no domain instance and callers always get
        // null.
        return null;
    }

    @Override
    public void load() throws Exception
    {
        // Closes and removes the instances from the previous load before createDomainTreeItem
        // registers new ones under the same ids.
        clearAllDomainInstances();

        // These defaults stand when loadDomains throws: the tree is built from an empty list, and
        // the error is kept for a dialog rather than thrown out of load.
        List<Domain> domains = Collections.emptyList();
        Exception domainLoadError = null;
        try
        {
            domains = domainService.loadDomains();
        }
        catch (final Exception e)
        {
            domainLoadError = e;
            LOGGER.severe("error loading domains: " + e.getMessage());
        }

        // retrieve all connections synchronously
        transDbModel.getTransDbConnections(true);

        // Open single domain eagerly before the FX block so errors can be shown as a dialog.
        Exception singleDomainOpenError = null;
        DomainTreeItem singleDomainItem = null;
        // Only a successful load with exactly one domain takes this path. The item gets a null
        // parent because it is installed as the tree root itself.
        if (domainLoadError == null && domains.size() == 1)
        {
            singleDomainItem = createDomainTreeItem(domains.get(0), null);
            try
            {
                singleDomainItem.loadAsTreeRoot();
            }
            catch (final Exception e)
            {
                singleDomainOpenError = e;
                // Drops the instance that createDomainTreeItem registered, so the map holds no
                // domain that failed to open. Nulling the item keeps the FX block from installing
                // it.
                DomainInstanceList.get().remove(domains.get(0).getDomainId());
                singleDomainItem = null;
            }
        }

        // The lambda can only capture effectively final locals, and domains and both error
        // variables are reassigned above.
        final List<Domain> finalDomains = domains;
        final Exception finalDomainLoadError = domainLoadError;
        final Exception finalSingleDomainOpenError = singleDomainOpenError;
        final DomainTreeItem finalSingleDomainItem = singleDomainItem;
        final EditorTree editorTree = BeanProvider.getBean(EditorTree.class);
        runOnFxThreadAndWait(() ->
                             {
                                 // Without this, a reload would append the new children after
                                 // those from the previous load.
                                 clearChildren();

                                 // On a load error this item is installed as an empty root before
                                 // the dialog. The return also skips selecting the first row.
                                 if (finalDomainLoadError != null)
                                 {
                                     editorTree.installTreeRoot(this);
                                     LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load domains", "Auth Server",
                                                                                  finalDomainLoadError);
                                     return;
                                 }

                                 try
                                 {
                                     if (finalDomains.isEmpty())
                                     {
                                         LOGGER.info("No domains configured — tree stays empty");
                                         editorTree.installTreeRoot(this);
                                         return;
                                     }

                                     // If the lone domain failed to open, this empty root is shown
                                     // with a dialog naming the domain. Otherwise the domain item
                                     // replaces this item as root.
                                     if (finalDomains.size() == 1)
                                     {
                                         if (finalSingleDomainOpenError != null)
                                         {
                                             editorTree.installTreeRoot(this);
                                             Domain domain = finalDomains.get(0);
                                             String target = domain.getDomainName();
                                             LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open domain", target,
                                                                                          finalSingleDomainOpenError);
                                             return;
                                         }
                                         editorTree.installTreeRoot(finalSingleDomainItem);
                                     }
                                     else
                                     {
                                         editorTree.installTreeRoot(this);
                                         // Sorts by the sorting string, with a missing one read as
                                         // "999", then by name with null names last. Example:
                                         // sortings "010", null and "1000" compare as strings
                                         // "010" < "1000" < "999", so the domain without a sorting
                                         // comes after "1000".
                                         finalDomains.sort(Comparator.comparing((Domain b) ->
                                                 {
                                                     String s = b.getDomainSorting();
                                                     return s == null ? "999" : s;
                                                 })
                                                     .thenComparing(Domain::getDomainName, Comparator.nullsLast(Comparator.naturalOrder())));
                                         List<TreeItem<TreeElementEntity>> items = new ArrayList<>();
                                         for (Domain domain : finalDomains)
                                         {
                                             items.add(createDomainTreeItem(domain, this));
                                         }
                                         // Adds all domain items in one call.
                                         getChildren().addAll(items);
                                     }
                                 }
                                 catch (final Exception e1)
                                 {
                                     // Any exception while building the domain children leaves
                                     // this item as root, with one ConnectionItem per connection
                                     // as its children.
                                     LOGGER.severe("error processing domains: " + e1.getMessage());
                                     editorTree.installTreeRoot(this);
                                     List<ConnectionItem> connectionItems = loadConnectionItemsFallback();
                                     getChildren().addAll(connectionItems);
                                 }

                                 // Reached only when no earlier branch returned. runLater queues
                                 // the selection to run after this block has finished.
                                 if (!leftTree.getChildrenUnmodifiable().isEmpty())
                                 {
                                     Platform.runLater(() -> leftTree.getSelectionModel().select(0));
                                 }
                             }
        );
    }

    /**
     * Fetches the connection list again and wraps each connection in a ConnectionItem whose parent
     * is this root.
     */
    private List<ConnectionItem> loadConnectionItemsFallback()
    {
        return transDbModel.getTransDbConnections(true).stream()
                           .map(t -> new ConnectionItem(t, this))
                           .toList();
    }

    /**
     * Registers the instance under the domain id before the tree item exists. A second put for the
     * same id replaces the earlier entry in the map.
     */
    private DomainTreeItem createDomainTreeItem(final Domain domain, final EditorTreeItem parentItem)
    {
        DomainInstance instance = new DomainInstance(domain);
        DomainInstanceList.get().put(domain.getDomainId(), instance);
        return new DomainTreeItem(instance, parentItem);
    }

    public TreeView<TreeElementEntity> getLeftTree()
    {
        return leftTree;
    }

    /**
     * Delegates to TransDbModel, passing this root as the parent for the items it creates.
     */
    public List<ConnectionItem> retrieveDbConnectionItems(Long domainId)
    {
        return transDbModel.createConnectionItems(domainId, this, true);
    }

    private void clearAllDomainInstances()
    {
        Map<Long, DomainInstance> domains = DomainInstanceList.get();
        // Iterates over a copy of the keys, because removing entries while iterating the map's
        // live key set can fail. remove returns null for an id that is already gone, so close is
        // skipped for it.
        for (Long domainId : List.copyOf(domains.keySet()))
        {
            DomainInstance instance = domains.remove(domainId);
            if (instance != null)
            {
                instance.close();
            }
        }
    }
}
