/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheet.SheetNode (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a sheet document: an action or an object, with its attributes (name to value).
 */
public class SheetNode {

    /** Node type of an action. */
    private static final String TYPE_ACTION = "ACTION";
    /** Node type of an object. */
    private static final String TYPE_OBJECT = "OBJECT";

    private Long id;
    private String nodeType;
    private String name;
    private Map<String, String> attributes = new LinkedHashMap<>();

    public SheetNode() {
    }

    /**
     * Creates an action node.
     *
     * @param id   the action id
     * @param name the action name
     * @return the node
     */
    public static SheetNode createActionNode(Long id, String name) {
        return create(id, TYPE_ACTION, name);
    }

    /**
     * Creates an object node.
     *
     * @param id   the object id
     * @param name the object (table) name
     * @return the node
     */
    public static SheetNode createObjectNode(Long id, String name) {
        return create(id, TYPE_OBJECT, name);
    }

    private static SheetNode create(Long id, String nodeType, String name) {
        SheetNode node = new SheetNode();
        node.id = id;
        node.nodeType = nodeType;
        node.name = name;
        return node;
    }

    /**
     * Sets an attribute.
     *
     * @param name  the attribute name
     * @param value the value, may be null
     * @return this node
     */
    public SheetNode addAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
