/*
 * Enumerates five single-letter constants, each carrying a display name, with a lookup by constant
 * name.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

public enum AllowedChildrenEnum {

   S("Sheet"),

   R("Artifact"),

   B("Batch"),

   I("Run"),

   C("Setting");

   private final String name;

   AllowedChildrenEnum(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Looks the value up by its constant name, not its display name: "S" returns S, while "Sheet"
    * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
    */
   public static AllowedChildrenEnum getAllowedChildrenEnum(String name) {
      return valueOf(name);
   }

}
