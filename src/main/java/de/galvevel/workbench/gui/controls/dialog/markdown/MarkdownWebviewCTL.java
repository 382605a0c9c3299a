/*
 * Renders markdown documentation as HTML in a WebView and keeps it in step with a bound text
 * property. Each change to that property restarts a 500 ms debounce timeline, after which the text
 * is converted to HTML on a background thread and loaded back on the FX thread through render.
 * render keeps the previous scroll offset and reapplies search highlighting, both through one-shot
 * load-state listeners that run once the new page has loaded. A separate load listener hooks every
 * anchor so that links open outside the view. cleanUp, used for both close and save, detaches the
 * listener and drops its references to the view and engine.
 */
package de.galvevel.workbench.gui.controls.dialog.markdown;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.datasource.MasterDataSource;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.util.ExternalLinkUtil;
import de.galvevel.workbench.gui.util.MarkdownToHtmlConverter;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * The CTL for the markdown webview.
 */
@Component
@Scope("prototype")
public class MarkdownWebviewCTL extends BaseCTL {

    private static final Logger LOGGER = Logger.getLogger(MarkdownWebviewCTL.class.getName());

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private BorderPane borderPane;

    @FXML
    private WebView webView;

    /**
     * Source of the configured stylesheet; while it is null or closed, the bundled default CSS
     * stays in use.
     */
    private DomainInstance domainInstance;
    private WebEngine webEngine;
    /**
     * Markdown source being displayed; changeListener is registered on it, and the two are always
     * replaced or cleared together.
     */
    private StringProperty documentationProperty;
    private ChangeListener<String> changeListener;
    /**
     * Single-cycle 500 ms delay, so a burst of edits leads to one conversion.
     */
    private Timeline debounceTimeline;
    /**
     * Kept even while no page is loaded, so applyHighlighting can apply it again after each
     * render.
     */
    private SearchQuery currentSearchQuery;

    /**
     * Initializes the CTL.
     */
    @FXML
    public void initialize() {
        this.webEngine = this.webView.getEngine();
        this.webEngine.getHistory().setMaxSize(1); // otherwise it will accumulate all pages visited
        // The default CSS is installed right away; setDomainInstance may later replace it with a
        // configured stylesheet.
        loadDefaultCss();
        this.webView.setContextMenuEnabled(false);
        this.webView.prefHeightProperty().bind(this.borderPane.prefHeightProperty());
        this.webView.prefWidthProperty().bind(this.borderPane.prefWidthProperty());
        // The link listener is added once here and runs on every successful load, including each
        // loadContent made by render.
        disableLinks();
        // Both close paths tear down in the same way, so neither the timeline nor the property
        // listener outlives the dialog.
        this.setOnCancelOrClose(this::cleanUp);
        this.setOnSaveOrOK(this::cleanUp);
        // The handler reads the property's value when the timer ends, not the value that started
        // it, so only the latest text is rendered.
        this.debounceTimeline = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            if (this.documentationProperty != null) {
                update(this.documentationProperty.get());
            }
        }));
        // playFromStart in the change listener restarts this single cycle; for example, edits at
        // 0, 300 and 600 ms give one update at about 1100 ms.
        debounceTimeline.setCycleCount(1);
    }

    /**
     * Sets the domain instance.
     * 
     * @param domainInstance The domain instance.
     */
    public void setDomainInstance(DomainInstance domainInstance) {
        this.domainInstance = domainInstance;
        // loadCss writes to webEngine, so this call belongs after FXML initialization.
        this.loadCss();
    }

    /**
     * Cleans up the resources used by the CTL.
     */
    @Override
    public void cleanUp() {
        LOGGER.log(Level.INFO, "Clean up.");
        if (this.debounceTimeline != null) {
            this.debounceTimeline.stop();
            this.debounceTimeline = null;
        }
        // The listener has to come off the caller's property, which may live longer than this
        // controller.
        if (this.documentationProperty != null && this.changeListener != null) {
            this.documentationProperty.removeListener(this.changeListener);
        }
        this.changeListener = null;
        this.documentationProperty = null;
        if (this.webEngine != null) {
            try {
                // Loading null empties the page so the engine no longer holds the rendered
                // document; a failure here is only logged at FINE level.
                this.webEngine.load(null);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "WebEngine load(null) during cleanUp", e);
            }
        }
        // update, render and highlightSearchText all return early when webEngine is null, so
        // clearing it makes later calls do nothing.
        this.webEngine = null;
        this.anchorPane = null;
        this.borderPane = null;
        this.webView = null;
        this.domainInstance = null;
    }

    /**
     * Looks up the GUI, DOCU-VIEW, STYLESHEET value in the master data source and, when it is
     * non-empty, installs it as a data URL; a closed or missing domain, an empty value or any
     * exception falls through to the default CSS.
     */
    private void loadCss() {
        try {
            if (this.domainInstance != null && this.domainInstance.isOpen()) {
                MasterDataSource master = this.domainInstance.master();
                String base64text = master.readConfigValue("GUI", "DOCU-VIEW", "STYLESHEET", null);
                if (base64text != null && !base64text.isEmpty()) {
                    byte[] encodeBase64 = base64text.getBytes(StandardCharsets.UTF_8);
                    // The configured value is taken as plain CSS text: its UTF-8 bytes are
                    // base64-encoded here because the data URL declares base64 content.
                    String encodedString = Base64.getMimeEncoder().encodeToString(encodeBase64);
                    String url = "data:text/css;charset=utf-8;base64," + encodedString;
                    this.webEngine.setUserStyleSheetLocation(url);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
        loadDefaultCss();
    }

    /**
     * Each click on a hooked anchor is intercepted: http and https links go to ExternalLinkUtil,
     * any other href shows an info dialog.
     */
    private void disableLinks() {
        this.webEngine.getLoadWorker().stateProperty()
                .addListener((ChangeListener<Worker.State>) (observable, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        EventListener listener = ev -> {
                            EventTarget eventTarget = ev.getTarget();
                            if (eventTarget instanceof HTMLAnchorElement htmlAnchorElement) {
                                String href = htmlAnchorElement.getHref();
                                if (!href.startsWith("http://") && !href.startsWith("https://")) {
                                    DialogDefault.infoDialog("url does not start with 'http://' or 'https://'");
                                } else {
                                    ExternalLinkUtil.handleLink(href);
                                }
                            }
                            // preventDefault runs for every click on a hooked anchor, whatever the
                            // target, so the WebView itself never follows a link.
                            ev.preventDefault();
                        };
                        Document doc = this.webEngine.getDocument();
                        // Anchors are collected again after every successful load because
                        // loadContent replaces the whole document and the listeners on its old
                        // anchors.
                        NodeList liste = doc.getElementsByTagName("a");
                        for (int i = 0; i < liste.getLength(); i++) {
                            ((EventTarget) liste.item(i)).addEventListener("click", listener, false);
                        }
                    }
                });
    }

    /**
     * Renders the HTML content in the webview.
     * <p>
     * In case of text {@code null}, this method returns immediately. The scroll position is preserved on given HTML content and highlighting reapplied.
     * </p>
     * @param htmlText The HTML text to render.
     */
    public void render(String htmlText) {
        // Calls from outside the FX thread are dropped, not queued; update therefore hands its
        // result over through Platform.runLater.
        if (htmlText == null || !Platform.isFxApplicationThread() || this.webEngine == null) {
            return;
        }
        double scrollY = 0;
        try {
            // The offset is read from the page that is about to be replaced; if the script fails,
            // scrollY stays 0 and the new page is shown from the top.
            Object y = this.webEngine.executeScript("window.scrollY");
            if (y != null) {
                scrollY = Double.parseDouble(y.toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not read scroll position before render", e);
        }
        this.webEngine.loadContent(htmlText);
        // loadContent works asynchronously, so scrolling and highlighting are registered as
        // listeners that run once this load reaches SUCCEEDED rather than at once.
        scrollToPosition(scrollY);
        applyHighlighting();
    }

    /**
     * Applies highlighting to the rendered HTML content.
     * <p>
     * If there is no search query set, does nothing. Otherwise waits for the next successful page load and applies search highlighting.
     * </p>
     */
    private void applyHighlighting() {
        if (this.webEngine == null || this.currentSearchQuery == null || this.currentSearchQuery.isEmpty()) {
            return;
        }
        // The anonymous listener removes itself on the first SUCCEEDED state, and it reads
        // currentSearchQuery at that moment, so the newest query is used even if it changed during
        // loading.
        this.webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (MarkdownWebviewCTL.this.webEngine != null) {
                        MarkdownWebviewCTL.this.webEngine.getLoadWorker().stateProperty().removeListener(this);
                    }
                    highlightSearchTextInWebView(currentSearchQuery);
                }
            }
        });
    }

    /**
     * Highlights the search text in the rendered HTML content.
     * 
     * @param searchQuery The search query to highlight.
     */
    public void highlightSearchText(SearchQuery searchQuery) {
        // The query is stored first, so a later render applies it even when no page is ready yet.
        this.currentSearchQuery = searchQuery;
        if (this.webEngine == null) {
            return;
        }
        // Until a load has succeeded there is no document to mark; applyHighlighting picks up the
        // stored query after the next render.
        if (this.webEngine.getLoadWorker().getState() != Worker.State.SUCCEEDED) {
            return;
        }
        highlightSearchTextInWebView(searchQuery);
    }

    /**
     * Highlights the search text in the rendered HTML content, or removes all highlights if the query is empty.
     * 
     * @param searchQuery The search query to highlight.
     */
    private void highlightSearchTextInWebView(SearchQuery searchQuery) {
        if (this.webEngine == null) {
            return;
        }
        if (searchQuery != null && !searchQuery.isEmpty()) {
            // remove previous highlights first
            highlightSearchTextInWebView(null);
            String searchText = searchQuery.getSearchText();
            // Backslashes are escaped before the quotes so that the backslashes added for quotes
            // are not doubled; the text can then sit inside the single-quoted JavaScript literal
            // below, e.g. it's becomes it\'s.
            String escapedSearchText = searchText.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
            // The value is inserted as a bare JavaScript expression and used as the caseSensitive
            // argument.
            String caseSensitive = searchQuery.caseSensitiveAsString();
            // The script walks the nodes under body, skipping the listed element types and mermaid
            // elements; in each text node it splits off the first match into a mark element and
            // recurses on the rest. For example, 'a foo b foo' with foo becomes 'a ', mark foo, '
            // b ', mark foo, and an empty text node. Matching ignores case unless caseSensitive is
            // true.
            this.webEngine.executeScript(
                    "function highlightText(node, text, caseSensitive) {" +
                            "  if (node.nodeType === 3) {" +
                            "\tvar val = node.nodeValue;" +
                            "\tvar idx = val.toLowerCase().indexOf(text.toLowerCase());" +
                            "    if (caseSensitive) idx = val.indexOf(text); " +
                            "\tif (idx >= 0) {" +
                            "\t  var mid = val.substring(idx, idx + text.length);" +
                            "\t  var mark = document.createElement('mark');" +
                            "\t  mark.appendChild(document.createTextNode(mid));" +
                            "\t  var after = val.substring(idx + text.length);" +
                            "\t  node.nodeValue = val.substring(0, idx);" +
                            "\t  var next = node.nextSibling;" +
                            "\t  node.parentNode.insertBefore(mark, next);" +
                            "\t  var afterNode = document.createTextNode(after);" +
                            "\t  node.parentNode.insertBefore(afterNode, mark.nextSibling);" +
                            "\t  highlightText(afterNode, text, caseSensitive);" +
                            "\t}" +
                            "  } else if (node.nodeType === 1 && node.nodeName !== 'SCRIPT' && node.nodeName !== 'STYLE' && node.nodeName !== 'MARK' && node.nodeName !== 'SVG' && !(node.classList && node.classList.contains('mermaid'))) {" +
                            "\tvar children = Array.from(node.childNodes);" +
                            "\tchildren.forEach(function(child) { highlightText(child, text, caseSensitive); });" +
                            "  }" +
                            "}" +
                            "highlightText(document.body, '" + escapedSearchText + "', "+ caseSensitive +");");
        } else {
            // Unwraps each mark element by moving its children in front of it; normalize then
            // merges the split text nodes again, so a later search can match across the former
            // boundaries.
            this.webEngine.executeScript(
                    "function removeHighlights(node) {" +
                            "  if (node.nodeType === 3) {" +
                            "\treturn;" +
                            "  }" +
                            "  if (node.nodeName === 'MARK') {" +
                            "\tvar parent = node.parentNode;" +
                            "\twhile (node.firstChild) {" +
                            "\t  parent.insertBefore(node.firstChild, node);" +
                            "\t}" +
                            "\tparent.removeChild(node);" +
                            "\tparent.normalize();" +
                            "\treturn;" +
                            "  }" +
                            "  var children = Array.from(node.childNodes);" +
                            "  children.forEach(removeHighlights);" +
                            "}" +
                            "removeHighlights(document.body);");
        }
    }

    /**
     * Scrolls to a specific position in the rendered HTML content.
     * 
     * @param scrollY The vertical scroll position to scroll to.
     */
    private void scrollToPosition(double scrollY) {
        if (this.webEngine == null) {
            return;
        }
        // Uses the same one-shot pattern as applyHighlighting: the captured offset, e.g. 420.0, is
        // put into window.scrollTo once the new content has loaded, and webView is checked as well
        // because cleanUp may have run in between.
        this.webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<>() {

            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue != Worker.State.SUCCEEDED) {
                    return;
                }
                if (MarkdownWebviewCTL.this.webEngine != null) {
                    MarkdownWebviewCTL.this.webEngine.getLoadWorker().stateProperty().removeListener(this);
                }
                if (MarkdownWebviewCTL.this.webEngine != null && MarkdownWebviewCTL.this.webView != null) {
                    MarkdownWebviewCTL.this.webEngine.executeScript("window.scrollTo(0, " + scrollY + ")");
                }
            }
        });
    }

    /**
     * Loads the default CSS from the markdownwebview.css file.
     */
    private void loadDefaultCss() {
        // The resource is resolved relative to this class's package; if it is missing, the engine
        // keeps whatever stylesheet it already has.
        URL styleSheetResource = getClass().getResource("markdownwebview.css");
        if (styleSheetResource != null) {
            this.webView.getEngine().setUserStyleSheetLocation(styleSheetResource.toExternalForm());
        }
    }

    /**
     * Gets the AnchorPane for the CTL.
     *
     * @return The AnchorPane.
     */
    public AnchorPane getAnchorPane() {
        return anchorPane;
    }

    /**
     * Updates the rendered HTML content based on the provided documentation.
     *
     * @param documentation The Markdown documentation to render.
     */
    public void update(String documentation) {
        if (this.webEngine == null) {
            return;
        }
        // Null or empty text renders an empty page straight away and skips the converter.
        if (documentation == null || documentation.isEmpty()) {
            render("");
            return;
        }
        // Conversion runs on the common fork-join pool; the HTML is handed back to the FX thread,
        // where webEngine is checked again because the controller may have been cleaned up in the
        // meantime.
        CompletableFuture.supplyAsync(() -> MarkdownToHtmlConverter.convertMarkdownToHTML(documentation))
                .thenAccept(html -> Platform.runLater(() -> {
                    if (webEngine != null) {
                        render(html);
                    }
                }));
    }

    /**
     * Sets the documentation property to bind to.
     *
     * @param documentationProperty The StringProperty containing the Markdown documentation.
     */
    public void setDocumentationProperty(StringProperty documentationProperty) {
        if (documentationProperty != null) {
            // First call: no current property and no listener, so the text is rendered and a
            // listener added. Binding the same property again while its listener exists neither
            // renders again nor adds a second listener.
            boolean sameProperty = this.documentationProperty == documentationProperty;
            boolean renewListener = this.changeListener == null || !sameProperty;
            // A different property has the old listener taken off the previous property before the
            // new one is attached.
            if (renewListener && this.documentationProperty != null && this.changeListener != null) {
                this.documentationProperty.removeListener(this.changeListener);
                this.changeListener = null;
            }
            this.documentationProperty = documentationProperty;
            if (!sameProperty || this.changeListener == null) {
                update(this.documentationProperty.get());
            }
            if (renewListener) {
                this.changeListener = (observable, oldValue, newValue) -> {
                    // Only real value changes restart the debounce; the timer then renders
                    // whatever the property holds when it fires.
                    if (!Objects.equals(oldValue, newValue)) {
                        if (this.debounceTimeline != null) {
                            this.debounceTimeline.playFromStart();
                        } else {
                            update(newValue);
                        }
                    }
                };
                this.documentationProperty.addListener(this.changeListener);
            }
        } else {
            // Passing null unbinds the current property and, through update(null), shows an empty
            // page.
            if (this.documentationProperty != null && this.changeListener != null) {
                this.documentationProperty.removeListener(this.changeListener);
            }
            this.changeListener = null;
            this.documentationProperty = null;
            update(null);
        }
    }

    /**
     * Sets the search query property to bind to.
     * 
     * @param searchQueryProperty The ObjectProperty containing the SearchQuery.
     */
    public void setSearchQueryProperty(ObjectProperty<SearchQuery> searchQueryProperty) {
        if (searchQueryProperty != null) {
            // The current query is applied at once; every later changed value goes through
            // highlightSearchText, which also stores it for the next render.
            highlightSearchText(searchQueryProperty.getValue());
            searchQueryProperty.addListener((observable, oldValue, newValue) -> {
                if (!Objects.equals(oldValue, newValue)) {
                    highlightSearchText(newValue);
                }
            });
        }
    }

    public String getDocumentation() {
        // Needs a bound property: documentationProperty is null before setDocumentationProperty
        // and after cleanUp.
        return documentationProperty.get();
    }

}
