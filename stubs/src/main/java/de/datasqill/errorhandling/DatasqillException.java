/* Stand-in for the maker's library class de.datasqill.errorhandling.DatasqillException (not served by any registry): written from its callers in this project. */
package de.datasqill.errorhandling;

/**
 * Checked exception carrying a {@link DatasqillError}.
 */
public class DatasqillException extends Exception {

    private static final long serialVersionUID = 1L;

    private final DatasqillError datasqillError;

    public DatasqillException(DatasqillError datasqillError) {
        super(datasqillError == null ? null : datasqillError.getMessage());
        this.datasqillError = datasqillError;
    }

    public DatasqillException(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical) {
        this(new DatasqillError(datasqillErrorID, errorSourceLayer, errorSourceLogical, errorSourcePhysical));
    }

    public DatasqillException(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical, Throwable cause) {
        this(datasqillErrorID, errorSourceLayer, errorSourceLogical, errorSourcePhysical, null, cause);
    }

    /**
     * @param message what went wrong, may be {@code null}
     * @param cause the causing exception, may be {@code null}
     */
    public DatasqillException(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical, String message, Throwable cause) {
        super(cause);
        this.datasqillError = new DatasqillError(datasqillErrorID, errorSourceLayer, errorSourceLogical,
                errorSourcePhysical, message, cause);
    }

    public DatasqillError getDatasqillError() {
        return datasqillError;
    }

    /**
     * @return the technical message of the error
     */
    @Override
    public String getMessage() {
        return datasqillError != null ? datasqillError.getMessage() : super.getMessage();
    }
}
