/* Stand-in for the maker's library class de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.batchinstance;

/**
 * Request payload of READ_BATCH_INSTANCE; intention "ENTITY" (header only), "FULL" (header, statistics and queue)
 * or anything else (header and statistics).
 */
public class ReadBatchInstanceRequestPayload {

    private Long batchInstanceId;
    private String intention;

    public ReadBatchInstanceRequestPayload() {
    }

    public ReadBatchInstanceRequestPayload(Long batchInstanceId, String intention) {
        this.batchInstanceId = batchInstanceId;
        this.intention = intention;
    }

    public Long getBatchInstanceId() {
        return batchInstanceId;
    }

    public void setBatchInstanceId(Long batchInstanceId) {
        this.batchInstanceId = batchInstanceId;
    }

    public String getIntention() {
        return intention;
    }

    public void setIntention(String intention) {
        this.intention = intention;
    }
}
