package de.galvevel.workbench.gui.controls.dialog;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog.ObjectUsagesDialogCTL;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog.ObjectUsagesView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Helper for default alerts and dialogs.
 */
public class DialogDefault {

	/** logger */
	private static final	Logger								LOGGER					= Logger.getLogger(DialogDefault.class.getName());

	/** Guard to prevent stacking multiple error dialogs. */
	private static final AtomicBoolean ERROR_DIALOG_OPEN = new AtomicBoolean(false);

	/** Non-modal Object Usage dialog, at most one per application. */
	private static Dialog<ButtonType> currentUsageDialog;

	//***********************
	//*** Error / warning ***
	
	public static void stackTraceDialog(String headerText, String message, String stackTrace, boolean expanded) {
		stackTraceDialog(headerText, message, stackTrace, expanded, null);
	}

	public static void stackTraceDialog(String headerText, String message, String stackTrace, boolean expanded, EditorTab<?> ownerTab) {
		expandableErrorDialog("Error", headerText, message, "The exception stacktrace was:", stackTrace, expanded, ownerTab);
	}

	public static void errorDialog(String activity, String target, DatasqillException datasqillException) {
		errorDialog(activity, target, datasqillException, false, null);
	}

	public static void errorDialog(String activity, String target, DatasqillException datasqillException, boolean expanded) {
		errorDialog(activity, target, datasqillException, expanded, null);
	}

	public static void errorDialog(String activity, String target, DatasqillException datasqillException,
			boolean expanded, EditorTab<?> ownerTab) {
		DatasqillError datasqillError = datasqillException.getDatasqillError();
		DatasqillErrorID errorId = datasqillError.getDatasqillErrorID();
		String title = "Error " + errorId.getErrorCode() + " (" + errorId.name() + ")";
		// The header falls back to getMessage when the error has no error message of its own.
		String headerText = datasqillError.getErrorMessage() != null ? datasqillError.getErrorMessage() : datasqillError.getMessage();
		String htmlContent;
		try {
			StringWriter writer = new StringWriter();
			Map<String, Object> model = new HashMap<>();
			// Blank activity and target values reach the template as null, never as empty strings.
			model.put("userActivity", blankToNull(activity));
			model.put("userActivityTarget", blankToNull(target));
			model.put("errorMessage", null);
			model.put("errorSourceLayer", datasqillError.getErrorSourceLayer());
			model.put("errorSourceLogical", datasqillError.getErrorSourceLogical());
			model.put("errorSourcePhysical", datasqillError.getErrorSourcePhysical());
			model.put("errorCausingObject", datasqillError.getErrorCausingObject());
			model.put("exceptionMessage", datasqillError.getExceptionMessage());
			FreemarkerConfig.getTemplate("datasqill-error-dialog.ftl").process(model, writer);
			htmlContent = writer.toString();
		} catch (Exception e) {
			LOGGER.severe("Error rendering datasqill-error-dialog.ftl: " + e.getMessage());
			htmlContent = "<html><body></body></html>";
		}
		
		// The detail text ends up in the expandable area and on the clipboard.
		String detailedMessage = buildDetailedErrorMessage(datasqillError, datasqillException);
		
		expandableErrorDialog(title, headerText, htmlContent, "Detailed Error Information:", detailedMessage, expanded, ownerTab);
	}
	
	private static String buildDetailedErrorMessage(DatasqillError datasqillError, DatasqillException datasqillException) {
		StringWriter sw = new StringWriter();
		datasqillException.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		
		String detail = datasqillError.getErrorDetailMessage();
		if (detail != null && !detail.isBlank()) {
			// errorDetailMessage may already contain the stack trace (full string mode)
			if (detail.contains("\tat ")) {
				return detail;
			}
			return detail + "\n\n" + stackTrace;
		}
		return stackTrace;
	}
	
	public static void errorDialog(String activity, String target, Throwable e) {
		errorDialog(activity, target, e, null);
	}

	public static void errorDialog(String activity, String target, Throwable e, EditorTab<?> ownerTab) {
		// DatasqillException is shown through the template dialog, always starting collapsed.
		if (e instanceof DatasqillException datasqillException) {
			errorDialog(activity, target, datasqillException, false, ownerTab);
			return;
		}
		// The header is "activity — target", or only the activity, or the exception message when
		// the activity is blank. It is "Error" when the exception message is null too.
		String header = formatActivityHeader(activity, target, e.getMessage() != null ? e.getMessage() : "Error");
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// A null exception message leaves the alert without content text.
		stackTraceDialog(header, e.getMessage(), sw.toString(), false, ownerTab);
	}

	private static String formatActivityHeader(String activity, String target, String fallback) {
		// A blank activity hides the target as well.
		if (activity == null || activity.isBlank()) return fallback;
		if (target == null || target.isBlank()) return activity;
		return activity + " — " + target;
	}

	private static String blankToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
	
	public static void expandableErrorDialog(String title, String headerText, String message, String detailedLabel, String detailedMessage, boolean expanded) {
		expandableErrorDialog(title, headerText, message, detailedLabel, detailedMessage, expanded, null);
	}

	public static void expandableErrorDialog(String title, String headerText, String message, String detailedLabel, String detailedMessage, boolean expanded, EditorTab<?> ownerTab) {
		// At most one error dialog is shown at a time. A call made while one is open returns at
		// once, and its message is dropped rather than queued. The finally block clears the flag
		// even when building the alert throws, so later errors can still be shown.
		if (!ERROR_DIALOG_OPEN.compareAndSet(false, true)) {
			return;
		}
		try {
	    Alert alert = new Alert(AlertType.ERROR);
	    alert.setTitle(title);
	    alert.setHeaderText(headerText);
	    // The plain text is taken from the full message, before the 150-character cut below, so
	    // Copy puts the whole text on the clipboard.
	    String plainMessage = toPlainText(message);
	    if (message != null) {
	    	if (message.startsWith("<html>")) {
	    		WebView webView = new WebView();
	    		webView.getEngine().loadContent(message);
	    		webView.setPrefHeight(150d);
	    		webView.setPrefWidth(800d);
	    		webView.setFocusTraversable(false);
	    		alert.getDialogPane().setContent(webView);
	    	} else {
	    		// Long plain messages are cut for display. For example, a 200-character message
	    		// shows its first 150 characters followed by " ...".
	    		String shortenErrorMessage = message.substring(0, Math.min(message.length(), 150));
	    		if (shortenErrorMessage.length() < message.length()) {
	    			shortenErrorMessage += " ...";
	    		}
	    		alert.setContentText(shortenErrorMessage);
	    	}
	    }
	    configureConfirmModality(alert, ownerTab);
	    alert.setResizable(true);
	    ButtonType copyButtonType = new ButtonType("Copy", ButtonBar.ButtonData.LEFT);
	    alert.getButtonTypes().setAll(copyButtonType, ButtonType.OK);
	    // A close from the window frame sets OK as the result if none is set yet. With a result in
	    // place, the dialog closes and ends as if OK had been pressed.
	    alert.setOnShowing(_-> {
	    	Window window = alert.getDialogPane().getScene().getWindow();
	    	window.setOnCloseRequest(_ -> {
		    	if (alert.getResult() == null) {
		    		alert.setResult(ButtonType.OK);
		    	}
	    	});
	    });
	    // even OK should be selected as result when escape is pressed
	    alert.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
	    	// The event is consumed so Escape does not reach other handlers after the dialog has
	    	// closed.
	    	if (KeyCode.ESCAPE.equals(keyEvent.getCode())) {
	    		alert.setResult(ButtonType.OK);
	    		alert.close();
	    		keyEvent.consume();
	    	}
	    } );
	    Stage activeWindow = getActiveWindow();
	    if (detailedMessage != null && !detailedMessage.isEmpty()) {
		    Label label = new Label(detailedLabel != null ? detailedLabel : "Detailed Information:");
		    LazyLoadTextArea errorTextArea = new LazyLoadTextArea(detailedMessage);
		    GridPane expContent = new GridPane();
		    expContent.setMaxWidth(Double.MAX_VALUE);
		    expContent.add(label, 0, 0);
		    expContent.add(errorTextArea, 0, 1);
		    // Set expandable Exception into the dialog pane.
		    DialogPane dialogPane = alert.getDialogPane();
		    dialogPane.setExpandableContent(expContent);
				dialogPane.setExpanded(expanded);
				dialogPane.setMaxWidth(800d);
				Stage alertStage = (Stage) dialogPane.getScene().getWindow();
				// Recentering happens only over a parent window that is showing. Without one, the
				// alert keeps its default placement.
				if (activeWindow != null && activeWindow.isShowing()) {
	    		ChangeListener sizeChangeListener = getSizeChangeListener(activeWindow, alertStage);
	    		alertStage.widthProperty().addListener(sizeChangeListener);
	    		alertStage.heightProperty().addListener(sizeChangeListener);
	    		// The expanded listener stays in place after showing. Toggling the details changes
	    		// the size, and the alert is centered again.
	    		dialogPane.expandedProperty().addListener(sizeChangeListener);
					// remove listener when the dialog is opened
					alertStage.setOnShown(_-> {
		    		// Width and height tracking stops once the alert is shown. After that, a
		    		// manual resize does not move the window.
		    		alertStage.widthProperty().removeListener(sizeChangeListener);
		    		alertStage.heightProperty().removeListener(sizeChangeListener);
					});
				}
	    }

	    String clipboardText = buildErrorClipboardText(title, headerText, plainMessage, detailedMessage);
	    Button copyButton = (Button) alert.getDialogPane().lookupButton(copyButtonType);
	    // Consuming the action in a filter keeps the Copy button from closing the dialog, so the
	    // user can copy and keep reading.
	    copyButton.addEventFilter(ActionEvent.ACTION, actionEvent -> {
	    	actionEvent.consume();
	    	ClipboardContent content = new ClipboardContent();
	    	content.putString(clipboardText);
	    	Clipboard.getSystemClipboard().setContent(content);
	    });

	    Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
	    if (okButton != null) {
	    	// OK is both the cancel and the default button, so Enter and Escape both end the
	    	// dialog with OK.
	    	okButton.setCancelButton(true);
	    	okButton.setDefaultButton(true);
	    }
	    alert.setOnShown(_ -> {
	    	Window window = alert.getDialogPane().getScene() != null ? alert.getDialogPane().getScene().getWindow() : null;
	    	if (ownerTab != null && window instanceof Stage stage) {
	    		stage.toFront();
	    		stage.requestFocus();
	    	}
	    	if (okButton != null) {
	    		okButton.requestFocus();
	    	}
	    });
	    alert.showAndWait();
		} finally {
			ERROR_DIALOG_OPEN.set(false);
		}
	}

	private static String toPlainText(String message) {
		if (message == null) return "";
		if (!message.startsWith("<html>")) return message;
		// Line breaks and paragraph ends become newlines before all tags are removed. &amp; is
		// decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		return message
			.replaceAll("(?is)<br\\s*/?>", "\n")
			.replaceAll("(?is)</p>", "\n")
			.replaceAll("(?is)<[^>]+>", "")
			.replace("&nbsp;", " ")
			.replace("&lt;", "<")
			.replace("&gt;", ">")
			.replace("&amp;", "&")
			.trim();
	}

	private static String buildErrorClipboardText(String title, String headerText, String message, String detailedMessage) {
		StringBuilder sb = new StringBuilder();
		if (title != null && !title.isBlank()) sb.append(title).append('\n');
		if (headerText != null && !headerText.isBlank()) sb.append(headerText).append('\n');
		if (message != null && !message.isBlank()) {
			// A blank line separates this section from the title and header only when something
			// was written before it.
			if (sb.length() > 0) sb.append('\n');
			sb.append(message).append('\n');
		}
		if (detailedMessage != null && !detailedMessage.isBlank()) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(detailedMessage);
			// The text always ends with a newline, whether or not the detail ended with one.
			if (!detailedMessage.endsWith("\n")) sb.append('\n');
		}
		return sb.toString();
	}
	
	public static void errorDialog(String message, Throwable e) {
		errorDialog(message, null, e);
	}

	public static String exceptionMessage(Throwable e) {
		// Returns null for a null throwable. A DatasqillException without an error falls back to
		// its own message.
		if (e instanceof DatasqillException datasqillException && datasqillException.getDatasqillError() != null) {
			return datasqillException.getDatasqillError().getMessage();
		} else {
			return e == null ? null : e.getMessage();
		}
	}
	
	/**
	 * We need to create a {@link ChangeListener} because when a component on a Dialog changes it's size e.g. a WebView -> Label The Dialog will
	 * not be centered on it's parent because the size of the dialog Form when evaluated in the {@link Dialog#onShowingProperty()} will be incorrect.
	 * If we now change the X and Y position relative to the width and height of the Dialog it will be centered.
	 * @param owner the parent of the new dialog
	 * @param alertStage the alert to show
	 * @return the {@link ChangeListener}
	 */
	private static ChangeListener getSizeChangeListener(Window owner, Stage alertStage) {
		ChangeListener sizeChangeListener = (obs, oldVal, newVal) -> centerOnParentStage(alertStage, owner);
		return sizeChangeListener;
	}

	/** center the alert on the new dialog
	 * @param child the child stage
	 * @param parent the parent stage to be centered on.
	 */
	private static void centerOnParentStage(Window child, Window parent) {
		if (child != null && parent != null) {
	    double childWidth = child.getWidth();
	    double childHeight = child.getHeight();
			// This centers the child on the parent. For example, a parent at x=100 with width 1000
			// and a child of width 400 give x = 100 + 500 - 200 = 400.
			child.setX(parent.getX() + parent.getWidth() / 2d - childWidth / 2d);
			child.setY(parent.getY() + parent.getHeight() / 2d - childHeight / 2d);
		}
	}
	public static void infoDialog(String message) {
		infoDialog(message, null, (EditorTab<?>) null);
	}
	
	public static void infoDialog(String message, String headMessage) {
		infoDialog(message, headMessage, (EditorTab<?>) null);
	}

	public static void infoDialog(String message, String headMessage, EditorTab<?> ownerTab) {
		final Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Information");
	    alert.setHeaderText(headMessage);
	    alert.setContentText(message);
	    configureConfirmModality(alert, ownerTab);
    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	    alert.showAndWait();
	}
	
	/**
	 * Opens an information dialog showing the given title and header,
	 * with the content in a read-only text area.
	 * @param title title of the alert
	 * @param header the header text of the alert
	 * @param content the message shown in the information
	 */
	public static void infoDialog(String title, String header, String content) {
		infoDialog(title, header, content, null);
	}

	public static void infoDialog(String title, String header, String content, EditorTab<?> ownerTab) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(title);
		alert.setHeaderText(header);
		TextArea textArea = new TextArea(content);
		textArea.setEditable(false);
		textArea.setWrapText(false);
		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);
		alert.getDialogPane().setContent(textArea);
		configureConfirmModality(alert, ownerTab);
		alert.showAndWait();
	}
	
	/**
	 * Opens a standardized question dialog with Yes and No buttons.
	 * @param message Content of the dialog
	 * @param headMessage Header of the dialog
	 * @return user selection as {@link ButtonType}
	 */
	public static Optional<ButtonType> yesNoDialog(String message, String headMessage) {
		return yesNoDialog(message, headMessage, ButtonType.YES, null);
	}

	/**
	 * Opens a standardized question dialog with Yes and No buttons.
	 * @param message Content of the dialog
	 * @param headMessage Header of the dialog
	 * @param defaultButton ButtonType of default button
	 * @return user selection as {@link ButtonType}
	 */
	public static Optional<ButtonType> yesNoDialog(String message, String headMessage, ButtonType defaultButton) {
		return yesNoDialog(message, headMessage, defaultButton, null);
	}

	public static Optional<ButtonType> yesNoDialog(String message, String headMessage, ButtonType defaultButton, EditorTab<?> ownerTab) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Confirmation Dialog");
		alert.setHeaderText(headMessage);
		alert.setContentText(message);
		configureConfirmModality(alert, ownerTab);
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		DialogPane dialogPane = alert.getDialogPane();
		// All buttons lose the default flag first, so exactly one is the default. defaultButton
		// must be YES or NO, because lookupButton only finds buttons of this pane.
		dialogPane.getButtonTypes().forEach(buttonType -> ((Button)dialogPane.lookupButton(buttonType )).setDefaultButton(false));
		((Button)dialogPane.lookupButton( defaultButton )).setDefaultButton(true);
		return alert.showAndWait();
	}

	/**
	 * Opens a standardized warning dialog with discard and cancel buttons.
	 * @param message Content of the dialog
	 * @param title Title of the dialog
	 * @param headMessage Header of the dialog
	 * @return user selection as {@link ButtonType}
	 */
	public static Optional<ButtonType> warningDialog(String message, String title, String headMessage) {
		return warningDialog(message, title, headMessage, null);
	}

	public static Optional<ButtonType> warningDialog(String message, String title, String headMessage, EditorTab<?> ownerTab) {
	    Alert alert = new Alert(AlertType.WARNING);
	    alert.setTitle(title);
	    alert.setHeaderText(headMessage);
	    alert.setContentText(message);
	    configureConfirmModality(alert, ownerTab);
	    alert.getButtonTypes().setAll(SaveDiscardCancelButtonType.DISCARD, SaveDiscardCancelButtonType.CANCEL);
	    return alert.showAndWait();
	}
	
	/**
	 * Show dialog to decide, if changes should be kept.
	 * @param header text for the title
	 * @return {@link ButtonType}, which is clicked
	 */
	public static Optional<ButtonType> yesNoCancelDialog(String header) {
		return yesNoCancelDialog(header, null);
	}

	public static Optional<ButtonType> yesNoCancelDialog(String header, EditorTab<?> ownerTab) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
	    alert.setTitle(header);
	    alert.setHeaderText("Save changes?");
	    configureConfirmModality(alert, ownerTab);
	    alert.getButtonTypes().setAll(SaveDiscardCancelButtonType.SAVE, SaveDiscardCancelButtonType.CANCEL, SaveDiscardCancelButtonType.DISCARD);
	    return alert.showAndWait();
	}

	private static void configureConfirmModality(Alert alert, EditorTab<?> ownerTab) {
		// With an owner tab, the alert is non-modal, owned by the tab's window and tracked by the
		// tab. Otherwise it keeps the default modality, with the active window as its owner.
		if (ownerTab != null) {
			alert.initModality(Modality.NONE);
			alert.initOwner(ToolBarDialog.ownerWindowForTab(ownerTab));
			ownerTab.trackDialog(alert);
			alert.setOnShown(_ -> {
				Window window = alert.getDialogPane().getScene() != null ? alert.getDialogPane().getScene().getWindow() : null;
				if (window instanceof Stage stage) {
					stage.toFront();
					stage.requestFocus();
				}
			});
		} else {
			// getActiveWindow may return null, and then the alert has no owner.
			alert.initOwner(getActiveWindow());
		}
	}
	
	//***************
	//*** Code Viewer
	
	/**
	 * Opens a dialog for code viewing and waits until it is closed
	 * @param title Title of the dialog
	 * @param code The displayed code
	 * @param codeLanguage Language of the displayed code
	 * @return the dialog
	 */
	public static Dialog<Void> showReadOnlyCodeDialog(String title, String code, String codeLanguage) {
		Dialog<Void> dialog = createReadOnlyCodeDialog( title, code, codeLanguage );
		dialog.showAndWait();
		return dialog;
	}

	public static Dialog<Void> createReadOnlyCodeDialog(String title, String code, String codeLanguage) {
		Dialog<Void> dialog = emptyDialog(title);
		dialog.setHeaderText(null);
		
		CodeEditor codeEditor = new CodeEditor();
		codeEditor.setReadonly(false);
		codeEditor.setPrefHeight(600d);
		codeEditor.setPrefWidth(620d);
		
		codeEditor.setText(code);
		codeEditor.setCurrentLanguage(codeLanguage);
		// Text, language and actions are set while the editor is still writable. Read-only is
		// switched on last.
		codeEditor.initActions();
		
		// The editor's close callback hides the dialog window, which has no buttons of its own.
		codeEditor.setCloseCallback( (_) -> {
		    dialog.getDialogPane().getScene().getWindow().hide();
		    return null;
		} );
		
		codeEditor.setReadonly( true );
		dialog.getDialogPane().setContent(codeEditor);
		dialog.setResizable(true);
		return dialog;
	}
	
	/** create a dialog with an empty button panel (no OK or cancel button)
	 * @param title of the dialog
	 * @return the created dialog
	 */
	public static Dialog<Void> emptyDialog(String title) {
		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle(title);
		dialog.setHeaderText(title);
		dialog.initOwner(getActiveWindow());
		Scene scene = dialog.getDialogPane().getScene();
		scene.getRoot().getStylesheets().add(DialogDefault.class.getResource("dialog-empty.css").toExternalForm());
		// Escape hides the window directly, because the pane has no cancel button to handle it.
		dialog.getDialogPane().addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> {
			if (KeyCode.ESCAPE.equals(keyEvent.getCode())) {
				dialog.getDialogPane().getScene().getWindow().hide();
			}
		} );
		scene.getWindow().setOnCloseRequest(_ -> dialog.hide() );
		return dialog;
	}

	/**
	 * Creates a confirmation dialog with the given buttons, without showing it
	 * @param title Title of the dialog
	 * @param buttonTypes buttons of the dialog
	 * @return the created dialog
	 */
	public static Dialog<ButtonType> emptyButtonDialog(String title, ButtonType ...buttonTypes) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle(title);
		alert.getButtonTypes().setAll(buttonTypes);
		return alert;
	}

	//***************
	//*** UTILS
	
	public static Stage getActiveWindow() {
		// The last showing, focused Stage in Window.getWindows() order is preferred.
		Stage focused = Window.getWindows().stream()
				.filter(Window::isShowing)
				.filter(Window::isFocused)
				.filter(owner -> owner instanceof Stage)
				.map(owner -> (Stage)owner)
				.reduce((a, b) -> b)
				.orElse(null);
		if (focused != null) {
			return focused;
		}
		// Without a focused stage, the last showing stage with a modality other than NONE is used.
		// After that comes the primary stage, which may be null.
		return Window.getWindows().stream()
				.filter(Window::isShowing)
				.filter(owner -> owner instanceof Stage)
				.filter(owner -> ((Stage)owner).getModality() != Modality.NONE)
				.map(owner -> (Stage)owner)
				.reduce((a, b) -> b)
				.orElseGet(() -> {
					Stage primaryStage = null;
					try {
						primaryStage = BeanProvider.getBean(App.class).getPrimaryStage();
					} catch (Exception e) {
						LOGGER.warning("Cannot get primary stage: " + e.getMessage());
					}
					// no owner then: a new stage has no scene, and a dialog cannot take it as its owner (JavaFX 21)
					return primaryStage;
				});
	}

	/**
	 * Shows the object usage dialog as a non-modal window.
	 * If a previous dialog is still open, it is closed first. Only one should exist at a time.
	 * The dialog is tracked in the given ownerTab.
	 */
	public static void showObjectUsageDialog(DsObject dsObject, EditorTab<?> ownerTab) {
		// The result is set before close, so a dialog whose pane has no cancel button can still
		// close.
		if (currentUsageDialog != null && currentUsageDialog.isShowing()) {
			currentUsageDialog.setResult(ButtonType.CLOSE);
			currentUsageDialog.close();
		}
		
		ObjectUsagesView view = new ObjectUsagesView();
		Dialog<ButtonType> dialog = new Dialog<>();
		// The static reference points to the new dialog before it is initialized. Any later call
		// then closes this one.
		currentUsageDialog = dialog;
		
		if (ownerTab != null) {
			dialog.initOwner(ToolBarDialog.ownerWindowForTab(ownerTab));
		} else {
			dialog.initOwner(getActiveWindow());
		}
		dialog.initModality(Modality.NONE);
		dialog.setTitle("Finding usage for " + dsObject.getTabName());
		DialogPane dialogPane = new DialogPane();
		dialogPane.setPadding(new Insets(1, 1, -30, 1));
		dialogPane.setContent(view.getView());
		dialog.setDialogPane(dialogPane);
		
		Callback<Void, Void> closeCallback = (_) -> {
			dialog.setResult(ButtonType.CLOSE);
			dialog.close();
			return null;
		};
		((ObjectUsagesDialogCTL)view.getPresenter()).init(dsObject, closeCallback);
		
		Stage s = (Stage)dialog.getDialogPane().getScene().getWindow();
		s.setOnCloseRequest(_ -> {
			// Closing from the window frame gives CANCEL. The close callback gives CLOSE, so
			// callers can tell the two apart.
			dialog.setResult(ButtonType.CANCEL);
			dialog.close();
		});
		
		dialog.setOnHidden(_ -> {
			// The reference is cleared only when this dialog is still the current one. A late hide
			// of an older dialog therefore cannot drop a newer one.
			if (currentUsageDialog == dialog) {
				currentUsageDialog = null;
			}
		});
		
		if (ownerTab != null) {
			ownerTab.trackDialog(dialog, false);
		}
		
		dialog.show();
	}
}
