package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

/**
 * Mapped entity of a sheet row, used to acquire a soft lock for the sheet.
 */
public class SheetLock extends MappedEntity<MappedLongPrimaryKey>
{
   public SheetLock()
   {
   }

   @Override
   protected MappedEntity<MappedPrimaryKey> mapTable()
   {
      // Maps the base table instead of the view and only its key column. No generator is given, so
      // the id must be the existing sheet id.
      return mapTable("TV_SQTS_DIAGRAM_GROUP", new MappedLongPrimaryKey("SQTS_DIAGRAM_GROUP_ID", null));
   }
}
