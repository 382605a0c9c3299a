/* Stand-in for the maker's library class de.galvevel.datasqill.entity.runelements.RunElementsResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.runelements;

import java.time.Duration;
import java.util.List;
import java.util.Set;

/**
 * Response payload of RUN_ELEMENTS: the new batch instance (0 when none was started), cycles and the estimated duration.
 */
public class RunElementsResponsePayload {

    private Long batchInstanceId;
    private Set<List<CyclicActionElement>> cyclicActionElements;
    private Duration estimatedDuration;

    public RunElementsResponsePayload() {
    }

    public Long getBatchInstanceId() {
        return batchInstanceId;
    }

    public void setBatchInstanceId(Long batchInstanceId) {
        this.batchInstanceId = batchInstanceId;
    }

    public Set<List<CyclicActionElement>> getCyclicActionElements() {
        return cyclicActionElements;
    }

    public void setCyclicActionElements(Set<List<CyclicActionElement>> cyclicActionElements) {
        this.cyclicActionElements = cyclicActionElements;
    }

    public Duration getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setEstimatedDuration(Duration estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }
}
