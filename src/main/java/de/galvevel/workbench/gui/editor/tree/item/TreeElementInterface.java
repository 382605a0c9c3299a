/*
 * Contract for tree elements: their id, name, parent id and sort string can be read and changed,
 * their type can be read, and visit takes a callback that accepts EditorTreeItem values.
 */
package de.galvevel.workbench.gui.editor.tree.item;

import de.datasqill.entity.artifact.TreeElementType;

import java.util.function.Consumer;

public interface TreeElementInterface
{
    public Long getId();
    public String getName();
    public Long getParentId();
    public String getSorting();
    public void setName(String name);
    public void setSorting(String sorting);
    public void setId(Long id);

    public TreeElementType getTreeElementType();

    public void visit(Consumer<EditorTreeItem> visitor);
}
