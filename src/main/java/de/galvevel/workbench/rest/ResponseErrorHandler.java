package de.galvevel.workbench.rest;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.exception.DatasqillServerException;

import java.util.logging.Logger;

/**
 * Turns server error responses into a logged severe exception plus a dialog, with a readable
 * message.
 */
public class ResponseErrorHandler {

  private static final Logger LOGGER = Logger.getLogger(ResponseErrorHandler.class.getName());

  // unhelpful error message stub from the datasqill api
  private static final String DATASQILL_EXCEPTION_GET_MESSAGE_STUB = "getMessage is not supported in class DatasqillException";

  /**
   * If the {@link ServerResponse} contains an error, then the error message is logged and a popup window is shown. The method will then
   * return true.
   *
   * @param serverResponse
   *          to investigate
   *
   * @return true if an error occurred
   */
  public static boolean hasErrorOnServerOccurredWithLogAndDialog (ServerResponse serverResponse) {

    boolean errorOccurred = serverResponse.hasErrorOnServerOccurred();

    if (errorOccurred) {

      // The dialog is shown only for responses flagged as errors. The return value just mirrors
      // that flag.
      logErrorMessageAndShowDialog(serverResponse);

    }

    return errorOccurred;
  }

  /**
   *
   * @param serverResponse
   *          that should contain an error
   */
  private static void logErrorMessageAndShowDialog (ServerResponse serverResponse) {

    // logging with severe level and showing a dialog
    if (serverResponse.getDatasqillError() != null) {
      // Precedence: a structured DatasqillError first, then a wrapped DatasqillException, and
      // otherwise a synthesized exception with a readable message.
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Process server response",
          new DatasqillException(serverResponse.getDatasqillError()));

    } else if (serverResponse.getError() != null && serverResponse.getError().getException() instanceof DatasqillException) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Process server response",
          (DatasqillException)(serverResponse.getError().getException()));

    } else {
      Exception ex = new DatasqillServerException(readableServerErrorMessage(serverResponse));
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Process server response", ex);

    }
  }

  /**
   * Produces a short, human-readable reason for a failed server response.
   * <p>
   * The datasqill REST API may report errors sometimes with unhelpful technical messages (e.g. {@code "getMessage is not supported in
   * class DatasqillException"}), or with an internal stack trace (for instance when JWT validation fails).
   * <p>
   * These values are not suitable for end user dialogs or logs, so they are replaced with a simple, understandable message.
   *
   * @param serverResponse
   *          The server response with an error.
   * @return A clean, safe reason string for logging and UI usage.
   */
  public static String readableServerErrorMessage (ServerResponse serverResponse) {

    String errorMessage = serverResponse.getErrorMessage();
    // case usable error message
    if (errorMessage != null && !errorMessage.contains(DATASQILL_EXCEPTION_GET_MESSAGE_STUB) && !looksLikeStackTrace(errorMessage)) {
      return errorMessage;
    }

    // case JWT error
    if (serverResponse.getError() != null) {
      String stack = serverResponse.getError().getStackTraceAsString();
      if (stack != null) {
        // Either of these JWT parser frames in the stack is taken as a token validation failure.
        if (stack.contains("JWTHeader.parseAndValidateToken") || stack.contains("JWTHeader.parseAndOptionalValidateToken")) {
          return "JWT validation failed on datasqill server (signature/secret/key mismatch or invalid token).";
        }
      }

      // other stack error
      if (stack != null && !stack.isBlank()) {
        // The stack string is returned only if it is neither the stub nor bracketed Java frames.
        if (!stack.contains(DATASQILL_EXCEPTION_GET_MESSAGE_STUB) && !looksLikeStackTrace(stack)) {
          return stack;
        }
      }
    }

    // fallback info for stub error
    if (errorMessage != null && errorMessage.contains(DATASQILL_EXCEPTION_GET_MESSAGE_STUB)) {
      // Only reached when the message is the stub and the stack gave nothing usable.
      return "JWT validation failed on datasqill server (DatasqillException.getMessage was used on the server; likely signature/secret mismatch).";

    }

    // general fallback
    return "Server returned an error without a usable message (likely JWT validation; DatasqillException.getMessage was used on the server).";
  }

  private static boolean looksLikeStackTrace (String text) {

    // Heuristic: a string such as "[at a.B.c(B.java:12)]" counts as a stack trace. Text without a
    // leading "[" never does.
    return text.startsWith("[") && text.contains(".java:");
  }

}
