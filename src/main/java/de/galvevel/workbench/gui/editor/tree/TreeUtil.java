/*
 * Ordering and debug-printing helpers for tree elements. Each of the three comparator factories
 * reduces its arguments to TreeElementEntity values and delegates to one shared comparison rule.
 * printTree walks a node and its children depth-first and renders them as indented text.
 */
package de.galvevel.workbench.gui.editor.tree;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ProjectTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;

import java.util.Comparator;

import javafx.scene.control.TreeItem;

public class TreeUtil {

    private TreeUtil() {
    }

    /**
     * Get Comparator for ordering List<TreeElementEntity>
     */
    public static Comparator<TreeElementEntity> getTreeElementEntityComparator() {

        // The same rule as the TreeItem comparators, applied to bare entities.
        return TreeUtil::treeElementComparator;
    }

    /**
     * Get Comparator for ordering Project Tree (elements are ProjectTreeItems)
     */
    public static Comparator<TreeItem<ProjectTreeItem>> getProjectOrderComparator() {
        return (o1, o2) -> {
            // Compares the entities held by the project tree items, not the items themselves.
            TreeElementEntity treeElement1 = o1.getValue().getEntity();
            TreeElementEntity treeElement2 = o2.getValue().getEntity();
            return treeElementComparator(treeElement1, treeElement2);
        };
    }

    /**
     * Get Comparator for ordering TreeElementEntity Tree (elements are TreeElementEntities)
     */
    public static Comparator<TreeItem<TreeElementEntity>> getOrderComparator() {
        return (o1, o2) -> {

            TreeElementEntity treeElement1 = o1.getValue();
            TreeElementEntity treeElement2 = o2.getValue();
            return treeElementComparator(treeElement1, treeElement2);
        };
    }

    /**
     * Ordering rules: folders come before sheets and artifacts whatever their sorting values.
     * Otherwise, when both elements have a sorting value, those values decide. If not, names are
     * compared case-insensitively, with null names last. For example, two elements without sorting
     * named "alpha" and "Beta" give alpha first.
     */
    private static int treeElementComparator(TreeElementEntity treeElement1, TreeElementEntity treeElement2) {
        if (treeElement1 instanceof Sheet && treeElement2 instanceof FolderEntity)
            return 1;

        if (treeElement2 instanceof Sheet && treeElement1 instanceof FolderEntity)
            return -1;

        if (treeElement1 instanceof ArtifactEntity && treeElement2 instanceof FolderEntity)
            return 1;

        if (treeElement1 instanceof FolderEntity && treeElement2 instanceof ArtifactEntity)
            return -1;

        // If only one element has a sorting value, the comparison falls through to the names.
        if (treeElement1.getSorting() != null && treeElement2.getSorting() != null)
            return treeElement1.getSorting().compareTo(treeElement2.getSorting());

        String n1 = treeElement1.getName();
        String n2 = treeElement2.getName();
        if (n1 == null && n2 == null) return 0;
        // A null name sorts after any non-null name.
        if (n1 == null) return 1;
        if (n2 == null) return -1;
        return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
    }


    /**
     * Returns a multi-line string with one line per node, in depth-first order. A null root gives
     * an empty string.
     */
    public static String printTree(TreeElementEntity node) {
        final StringBuilder stringBuilder = new StringBuilder();
        printTreeRecursive(node, 0, stringBuilder);
        return stringBuilder.toString();

    }

    private static void printTreeRecursive(final TreeElementEntity node, int depth, StringBuilder stringBuilder) {
        if (node == null) {
            return;
        }
        // Two spaces per level, so a node at depth 2 is indented by four spaces and printed as its
        // name, a space, then its element type.
        String indent = "  ".repeat(depth);
        stringBuilder.append(indent).append(node.getName()).append(" ").append(node.getElementType()).append("\n");

        // A node with null children is treated as a leaf.
        if (node.getChildren() != null) {
            for (TreeElementEntity child : node.getChildren()) {
                printTreeRecursive(child, depth + 1, stringBuilder);
            }
        }
    }
}
