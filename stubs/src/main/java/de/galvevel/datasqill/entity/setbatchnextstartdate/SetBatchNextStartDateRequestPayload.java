/* Stand-in for the maker's library class de.galvevel.datasqill.entity.setbatchnextstartdate.SetBatchNextStartDateRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.setbatchnextstartdate;

/**
 * Request payload of SET_BATCH_NEXT_START_DATE.
 */
public class SetBatchNextStartDateRequestPayload {

    private Long batchId;

    public SetBatchNextStartDateRequestPayload() {
    }

    public SetBatchNextStartDateRequestPayload(Long batchId) {
        this.batchId = batchId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }
}
