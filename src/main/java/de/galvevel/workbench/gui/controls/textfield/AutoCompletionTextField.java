package de.galvevel.workbench.gui.controls.textfield;

import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import impl.org.controlsfx.autocompletion.SuggestionProvider;
import impl.org.controlsfx.skin.AutoCompletePopup;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

/**
 * Text field with a button on the right that opens a list of all suggestions.
 */
public class AutoCompletionTextField extends CustomTextField {
    private final SuggestionProvider<String> suggestionProvider;
    private final AutoCompletionBinding<String> autoCompletionBinding;
    private SimpleBooleanProperty disableSuggestionsProperty = new SimpleBooleanProperty(true);

    public AutoCompletionTextField() {
        super();

        // 1. Create the SuggestionProvider with the initial entries
        final List<String> allSearchFilterList = new ArrayList<>();
        // Starts with no suggestions; they are supplied through resetSuggestions.
        suggestionProvider = SuggestionProvider.create(allSearchFilterList);
        // With empty text, the provider offers every suggestion. showList relies on this.
        this.suggestionProvider.setShowAllIfEmpty(true);

        // 2. Bind the TextField to the SuggestionProvider
        autoCompletionBinding = TextFields.bindAutoCompletion(this, this.suggestionProvider);
        setRight(IconService.getIconAsImageView(IconSize.PIX16, Icon.ARROW_DOWN));
        initSuggestionsButton();
    }

    private void initSuggestionsButton() {
        // 3. Adding the "pull-down list" icon/button
        ImageView iconAsImageViewOpen = IconService.getIconAsImageView(IconSize.PIX16, Icon.ARROW_DOWN);
        Button button = new Button();
        // Fully transparent background, so only the icon is visible.
        button.setStyle("-fx-background-color: rgba(1,1,1,0);");
        button.setGraphic(iconAsImageViewOpen);
        // The list cannot be opened while the field is read-only.
        button.disableProperty().bind(editableProperty().not());
        final AutoCompletePopup<String> autoCompletionPopup = autoCompletionBinding.getAutoCompletionPopup();

        // 4. Click behavior: Show or hide the Suggestions list
        button.setOnAction(e -> {
            // The button toggles the popup: a second click closes it.
            if (autoCompletionPopup.isShowing()) {
                autoCompletionPopup.hide();
            } else {
                showList();
            }
        });

        // Replaces the right-hand node set in the constructor.
        rightProperty().set(button);
    }

    /**
     * Discards any text already typed.
     */
    private void showList() {
        // 1.1 The TextField must be in editing mode to show the list
        // First ensure the text field is visible and focused
        requestFocus();

        // 1.2 Setting a space character and then deleting it triggers the popup display
        setText(" ");
        // The binding reacts to text changes. Setting "" directly would fire no change if the
        // field is already empty. Passing through " " makes the empty text register, and the full
        // list is shown.
        setText("");
    }


    /**
     * Resets the possible suggestions with the given entries.
     *
     * @param suggestions New suggestions
     */
    public void resetSuggestions(final List<String> suggestions) {
        // Clearing first ensures no earlier entries stay next to the new ones.
        suggestionProvider.clearSuggestions();
        suggestionProvider.addPossibleSuggestions(suggestions);
    }

    /**
     * Clears all possible suggestions.
     */
    public void clearSuggestions() {
        suggestionProvider.clearSuggestions();
    }

    /**
     * Disables suggestions.
     */
    public void disableSuggestions() {
        this.disableSuggestionsProperty.set(true);
    }

    /**
     * Enables suggestions.
     */
    public void enableSuggestions() {
        this.disableSuggestionsProperty.set(false);
    }
}
