package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;

public class BatchToBatchDependency {

  /**
   * Are the batch and batch dependency bd corresponding to each other?
   *
   * @param batch The batch to examine.
   * @param bd    The batch dependency to examine.
   * @return True if they correspond.
   */
  public static boolean areCorresponding(MappedEntity<MappedLongPrimaryKey> batch,
      BatchDependency bd) {
    // A null on either side never corresponds.
    if (batch == null || bd == null) {
      return false;
    }
    // Only the dependency's prior batch id is compared, and the main batch id is ignored. For
    // example, batch 42 matches every dependency whose prior batch id is 42.
    return batch.getMappedPK().getId() == bd.getMappedPK().getBatchIdPrior();
  }


  /**
   * Transforms the batch into a batch dependency.
   *
   * @param batchDependency The batch to transform.
   * @param batchMain       The batch to add the dependency to.
   * @return The new batch dependency.
   */
  public static BatchDependency createBatchDependency(Batch batchDependency, Batch batchMain,
      String ifErrorDefault, String ifMissingDefault, String ifRunningDefault,
      String ifScheduledDefault) {
    BatchDependency bd =
        new BatchDependency(batchMain.getMappedPK().getId(), batchDependency.getMappedPK().getId());
    bd.setActionIfError(ifErrorDefault);
    bd.setActionIfMissing(ifMissingDefault);
    bd.setActionIfRunning(ifRunningDefault);
    bd.setActionIfScheduled(ifScheduledDefault);
    bd.setDbConnection(batchMain.getDbConnection());
    // The dependency takes its name from the batch it depends on, and its connection from the main
    // batch.
    bd.setName(batchDependency.getName());
    return bd;
  }
}
