/* Stand-in for the maker's library class de.galvevel.datasqill.entity.project.ReadProjectsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.project;

/**
 * Request payload of READ_PROJECTS (no content).
 */
public class ReadProjectsRequestPayload {

    public ReadProjectsRequestPayload() {
    }
}
