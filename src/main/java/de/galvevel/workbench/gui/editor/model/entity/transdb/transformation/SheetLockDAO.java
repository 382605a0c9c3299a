/*
 * Supplies the ORM base DAO with blank SheetLock instances, so its inherited operations work on
 * the sheet lock table.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * Data access object for {@link SheetLock}s.
 */
@Component
public class SheetLockDAO extends MappedEntityDAO<SheetLock>
{
   @Override
   protected SheetLock newEntity()
   {
      return new SheetLock();
   }
}
