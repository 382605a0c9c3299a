/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheet.Sheet (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet document: nodes (actions and objects) and the edges between them. Sent with VALIDATE.
 */
public class Sheet {

    private Long sheetId;
    private String sheetName;
    private List<SheetNode> nodes = new ArrayList<>();
    private List<SheetEdge> edges = new ArrayList<>();

    public Sheet() {
    }

    /**
     * Creates an empty sheet document.
     *
     * @param sheetId   the id of the sheet or null
     * @param sheetName the name of the sheet or null
     * @return the new sheet
     */
    public static Sheet createSheet(Long sheetId, String sheetName) {
        Sheet sheet = new Sheet();
        sheet.sheetId = sheetId;
        sheet.sheetName = sheetName;
        return sheet;
    }

    /**
     * Adds a node.
     *
     * @param node the node
     * @return this sheet
     */
    public Sheet addNode(SheetNode node) {
        nodes.add(node);
        return this;
    }

    /**
     * Adds an edge.
     *
     * @param edge the edge
     * @return this sheet
     */
    public Sheet addEdge(SheetEdge edge) {
        edges.add(edge);
        return this;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<SheetNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<SheetNode> nodes) {
        this.nodes = nodes;
    }

    public List<SheetEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<SheetEdge> edges) {
        this.edges = edges;
    }
}
