/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.BatchEditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

/**
 * Request payload of the legacy BATCH_EDIT_INFO command.
 */
public class BatchEditInfoRequestPayload {

    private Long batchId;

    public BatchEditInfoRequestPayload() {
    }

    public BatchEditInfoRequestPayload(Long batchId) {
        this.batchId = batchId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }
}
