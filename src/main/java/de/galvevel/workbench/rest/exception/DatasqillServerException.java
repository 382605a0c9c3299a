package de.galvevel.workbench.rest.exception;

/**
 * Error reported by a datasqill server in a response that carries no {@code DatasqillException}.
 */
public class DatasqillServerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message readable error message of the server response
     */
    public DatasqillServerException(String message) {
        super(message);
    }
}
