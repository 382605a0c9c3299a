/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheet.SheetEdge (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheet;

/**
 * A directed edge of a sheet document, from a source node to a target node (object to action, action to object).
 */
public class SheetEdge {

    private Long fromId;
    private Long toId;

    public SheetEdge() {
    }

    /**
     * Creates an edge.
     *
     * @param fromId id of the source node
     * @param toId   id of the target node
     * @return the edge
     */
    public static SheetEdge createEdge(Long fromId, Long toId) {
        SheetEdge edge = new SheetEdge();
        edge.fromId = fromId;
        edge.toId = toId;
        return edge;
    }

    public Long getFromId() {
        return fromId;
    }

    public void setFromId(Long fromId) {
        this.fromId = fromId;
    }

    public Long getToId() {
        return toId;
    }

    public void setToId(Long toId) {
        this.toId = toId;
    }
}
