/*
 * Keeps at most one copied artifact in a static field shared by all callers. Both set and get
 * deep-copy, so the stored entity, the original tree entity and each pasted entity stay
 * independent.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;

class ArtifactClipboard {

   /**
    * Null until set is first called; hasArtifact reports this.
    */
   private static ArtifactEntity copied;

   private ArtifactClipboard() {

   }

   public static void set(ArtifactEntity artifact) {
      copied = deepCopy(artifact);
   }

   public static boolean hasArtifact() {
      return copied != null;
   }

   public static ArtifactEntity get() {
      return deepCopy(copied);
   }


   /**
    * Copies name, sorting, type, description, content and deleted flag only. Id, parent id and
    * connection are not carried over, so a pasted copy must have them set by the caller.
    */
   private static ArtifactEntity deepCopy(ArtifactEntity src) {
      if (src == null) {
         return null;
      }
      ArtifactEntity copy = new ArtifactEntity();
      copy.setName(src.getName());
      copy.setSorting(src.getSorting());
      copy.setArtifactType(src.getArtifactType());
      copy.setArtifactDesc(src.getArtifactDesc());
      // ArtifactContent hat deepCopy()
      copy.setArtifactContent(src.getArtifactContent().deepCopy());
      copy.setDeleted(src.isDeleted());
      return copy;
   }
}
