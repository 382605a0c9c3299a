/*
 * Opens the dialogs ClobDialogBuilder builds for markdown, SQL / plain text and YAML on the FX
 * thread, types into the visible CodeEditor, fires the toolbar's save button and waits until the
 * edited value changes. The markdown dialog saves through a DocDialog owner whose saveDoc records
 * the text, while the other two write back into the StringProperty they were given. A second
 * markdown dialog checks that Escape with unsaved text leaves it open until the Discard button of
 * the prompt is pressed.
 */
package de.galvevel.workbench.gui.controls.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.controls.dialog.sql.ClobDialogBuilder;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * S1-S3: the markdown documentation editor, the SQL / plain-text editor and the YAML editor, each opened editable,
 * changed and saved into the value it edits; Escape closes the markdown editor.
 */
class SharedEditorsTest {

	/**
	 * Fixed false and true values for the builders' boolean expression arguments and for the
	 * owner's editable and authorization properties.
	 */
	private static final BooleanExpression NO = new SimpleBooleanProperty(false), YES = new SimpleBooleanProperty(true);

	/** Types the text into the dialog's visible editor, presses its save button and waits until it is saved. */
	private static void editAndSave(EditSaveCancelToolbarDialog dialog, String text, Callable<Boolean> saved) throws Exception {
		Workbench.fx(() -> {
			// The dialog can hold several editors, so the first one that is in a scene and visible
			// gets the text; orElseThrow fails the test if there is none.
			dialog.getDialogPane().lookupAll("*").stream().filter(CodeEditor.class::isInstance).map(CodeEditor.class::cast)
					.filter(e -> e.getScene() != null && e.isVisible()).findFirst().orElseThrow().setText(text);
			ToolBar toolbar = (ToolBar) ((VBox) dialog.getDialogPane().getContent()).getChildren().get(0);
			// Index 2 of the toolbar's items is taken as save; if it is disabled, the assertion
			// message lists all the items, which shows what sits at that index.
			ButtonBase save = (ButtonBase) toolbar.getItems().get(2);
			assertTrue(!save.isDisabled(), toolbar.getItems().toString());
			save.fire();
			return null;
		});
		// The caller's condition is polled until it holds, and only then is the dialog closed.
		Workbench.waitFor(saved);
		Workbench.fx(() -> {
			// Closes without the unsaved-changes prompt, so no prompt window is left open for the
			// next step.
			dialog.forceCloseWithoutSavePrompt();
			return null;
		});
	}

	@Test
	void markdownEditorSavesThroughItsOwner() throws Exception {
		Workbench.start();
		StringProperty doc = new SimpleStringProperty("old");
		AtomicReference<String> saved = new AtomicReference<>();
		AtomicReference<EditSaveCancelToolbarDialog> opened = new AtomicReference<>();
		// saveDoc captures the saved markdown, the edit button is a fresh Button in no scene, and
		// the documentation property is the same doc that is passed to the builder.
		DocDialog owner = new DocDialog() {
			public void saveDoc(String markdown) {
				saved.set(markdown);
			}
			public BooleanExpression getEditableProperty() {
				return YES;
			}
			public BooleanExpression getAuthProperty() {
				return YES;
			}
			public Button getEditButton() {
				return new Button();
			}
			public String getDocDialogTitle() {
				return "I8 documentation";
			}
			public StringProperty getDocumentationValueProperty() {
				return doc;
			}
		};
		Workbench.fx(() -> {
			EditSaveCancelToolbarDialog d = ClobDialogBuilder.markdownEditSaveCancelToolbar(owner.getDocDialogTitle(),
					doc, NO, YES, YES, owner, null, null);
			opened.set(d);
			d.show();
			return null;
		});
		assertTrue(Workbench.fx(() -> opened.get().isShowing()));
		// The wait ends as soon as saveDoc has been called at all, and the next line checks the
		// exact text.
		editAndSave(opened.get(), "# Orders\n\nOne row per day.", () -> saved.get() != null);
		assertEquals("# Orders\n\nOne row per day.", saved.get());

		// Escape in the editor with unsaved text asks once the key is handled (closing within it crashed GTK)
		EditSaveCancelToolbarDialog again = Workbench.fx(() -> {
			EditSaveCancelToolbarDialog d = ClobDialogBuilder.markdownEditSaveCancelToolbar(owner.getDocDialogTitle(),
					doc, NO, YES, YES, owner, null, null);
			d.show();
			return d;
		});
		assertTrue(Workbench.fx(() -> {
			// The visible .code-area node sits two levels below its CodeEditor, which is why
			// area.getParent().getParent() is cast to set the draft.
			Node area = again.getDialogPane().lookupAll(".code-area").stream().filter(Node::isVisible).findFirst().orElseThrow();
			((CodeEditor) area.getParent().getParent()).setText("draft");
			// Escape is fired at the code area itself within the FX call, and the dialog must
			// still be showing when that call returns.
			area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return again.isShowing();
		}));
		// Searches every window for a DialogPane root that has a
		// SaveDiscardCancelButtonType.DISCARD button, and yields null until such a prompt exists.
		Callable<Button> discard = () -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(r -> (Button) ((DialogPane) r).lookupButton(SaveDiscardCancelButtonType.DISCARD))
				.filter(b -> b != null).findFirst().orElse(null);
		Workbench.waitFor(() -> discard.call() != null);
		Workbench.fx(() -> {
			discard.call().fire();
			return null;
		});
		// Discarding closes the markdown dialog, and the wait fails the test if it stays open.
		Workbench.waitFor(() -> !again.isShowing());
	}

	@Test
	void sqlAndYamlEditorsWriteBackIntoTheAttribute() throws Exception {
		Workbench.start();
		StringProperty sql = new SimpleStringProperty("select 1");
		EditSaveCancelToolbarDialog sqlDialog = Workbench.fx(() -> {
			// This builder takes no owner, so the edited text goes straight back into sql.
			EditSaveCancelToolbarDialog d = ClobDialogBuilder.toggleSqlPlainTextEditSaveCancelToolbar("Notes", sql, NO, YES, YES,
					null, null);
			d.show();
			return d;
		});
		// The wait ends at any change from the initial text, and the exact value is asserted right
		// after.
		editAndSave(sqlDialog, "select order_dt from src_orders", () -> !sql.get().equals("select 1"));
		assertEquals("select order_dt from src_orders", sql.get());

		// Starting empty makes a non-empty value the sign that the save took place.
		StringProperty yaml = new SimpleStringProperty("");
		EditSaveCancelToolbarDialog yamlDialog = Workbench.fx(() -> {
			EditSaveCancelToolbarDialog d = ClobDialogBuilder.yamlEditSaveCancelToolbar("Environment", yaml, NO, YES, YES, null);
			d.show();
			return d;
		});
		editAndSave(yamlDialog, "LANG: de_DE.UTF-8\nTARGET: daily_orders", () -> !yaml.get().isEmpty());
		assertEquals("LANG: de_DE.UTF-8\nTARGET: daily_orders", yaml.get());
	}
}
