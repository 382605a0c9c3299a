/*
 * Shows HTML in a resizable dialog with a 900×600 web view, a Copy button and a Close button. Copy
 * puts the rendered page text, taken from document.body.innerText, on the system clipboard. When a
 * link handler is given, each successful page load exposes it to the page as javaBridge and wires
 * every a.action-link element to call its onLinkClicked method with the link's data-action value.
 * The dialog starts owned by the active window; configureTabScoped, called before showing,
 * switches it to non-modal and hands it to the owning tab.
 */
package de.galvevel.workbench.gui.controls.dialog;

import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.LinkClickNavigationHandler;

import java.util.logging.Logger;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Window;

import netscape.javascript.JSObject;

public class WebViewDialog {

    private static final Logger LOGGER = Logger.getLogger(WebViewDialog.class.getName());

    private static final int MAX_INIT_JS_COUNT = 100;

    private final Object javaBridge;
    private final Dialog<ButtonType> dialog = new Dialog<>();

    public WebViewDialog(String title, String html, LinkClickNavigationHandler htmlLinkClickHandler) {
        // May be null, in which case no bridge is installed and links behave as plain HTML.
        this.javaBridge = htmlLinkClickHandler;
        init(html, title);
    }

    private void init(String html, String title) {

        WebView webView = new WebView();
        webView.setPrefSize(900, 600);
        webView.getEngine().loadContent(html);

        dialog.setTitle(title);
        dialog.initOwner(DialogDefault.getActiveWindow());

        ButtonType copyButtonType = new ButtonType("Copy");
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, ButtonType.CLOSE);
        dialog.getDialogPane().setContent(webView);
        dialog.setResizable(true);

        Node copyButton = dialog.getDialogPane().lookupButton(copyButtonType);
        if (copyButton != null) {
            // Replace default copy behavior by using JS innerText extraction
            copyButton.addEventHandler(ActionEvent.ACTION, event -> {
                try {
                    // innerText yields the rendered text without markup; a null result is copied
                    // as an empty string, and a script failure is only logged at info level and
                    // leaves the clipboard unchanged.
                    Object res = webView.getEngine().executeScript("document.body.innerText");
                    String text = res != null ? String.valueOf(res) : "";
                    ClipboardContent content = new ClipboardContent();
                    content.putString(text);
                    Clipboard.getSystemClipboard().setContent(content);
                    event.consume();
                } catch (Exception ex) {
                    LOGGER.info("Could not copy cyclic dependencies bridgeDialog content: " + ex.getMessage());
                }
            });
        }

        if (javaBridge != null) {
            // Expose the Java callback object as a member 'javaBridge' in the WebView's JS context so that
            // <a class="action-link" data-action="..." href="#"> elements can be intercepted.
            webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                // The listener sees every load state change, but only SUCCEEDED means the document
                // exists and its links can be found.
                if (Worker.State.SUCCEEDED == newState) {
                    try {
                        JSObject window = null;
                        int count = 0;
                        // Retries until the engine returns the window object, pausing 100 ms after
                        // each attempt, including the first.
                        while (window == null || count > MAX_INIT_JS_COUNT) {
                            window = (JSObject) webView.getEngine().executeScript("window");
                            count++;
                            Thread.sleep(100L);
                        }
                        window.setMember("javaBridge", javaBridge);
                        // Handlers go only on action-link anchors present at injection time; each
                        // click cancels navigation and passes the link's data-action string, null
                        // when absent, to onLinkClicked, and script errors are only written to the
                        // console.
                        String script = """
                                try {
                                  document.querySelectorAll('a.action-link').forEach(function(link) {
                                    link.addEventListener('click', function(event) {
                                      event.preventDefault();
                                      var action = link.getAttribute('data-action');
                                      if (typeof javaBridge !== 'undefined' && javaBridge.onLinkClicked) {
                                        javaBridge.onLinkClicked(action);
                                      }
                                    }, { once: false });
                                  });
                                } catch (e) { console.log('Error injecting listeners: ' + e); }
                                """;
                        webView.getEngine().executeScript(script);
                    } catch (Exception injectEx) {
                        LOGGER.info("Could not inject JS bridge: " + injectEx.getMessage());
                    }
                }
            });
        }
    }

    public void showAndWait() {
        dialog.showAndWait();
    }

    /** Non-blocking show. */
    public void show() {
        dialog.show();
    }

    /**
     * Tab-scoped modality: makes the dialog non-modal, owned by the tab's topmost dialog window
     * (or the tab's owner window if there is none), and lets the tab track it.
     */
    public void configureTabScoped(EditorTab<?> ownerTab) {
        if (ownerTab == null) {
            return;
        }
        // JavaFX accepts modality and owner changes only before the dialog is first shown, so this
        // must run before show or showAndWait; the owner set in init is replaced here.
        dialog.initModality(Modality.NONE);
        Window parent = ownerTab.topOwnedDialogWindow();
        if (parent == null) {
            parent = ToolBarDialog.ownerWindowForTab(ownerTab);
        }
        dialog.initOwner(parent);
        ownerTab.trackDialog(dialog);
    }
}
