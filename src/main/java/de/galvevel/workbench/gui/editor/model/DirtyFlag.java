package de.galvevel.workbench.gui.editor.model;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;

/**
 * Dirty-Flag of a model to decide when it should be saved.
 */
public interface DirtyFlag
{
    /**
     * Getter of isDirty-booleanProperty.
     *
     * @return a booleanProperty of isDirty-flag
     */
    BooleanProperty isDirty();

    /**
     * callback if dirty-flag is set true
     *
     */
    default void callOnSetDirtyCallback() { }

    /**
     * set this artifact dirty.
     */
    default void setDirty() {
        setDirty(true);
    }

    /**
     * Sets the dirty flag of this artifact to the given value.
     *
     */
    default void setDirty(boolean dirty)
    {
        // The property is only written on the FX thread; from any other thread, the write is
        // posted with runLater.
        if(dirty != isDirty().get()) {
            if(Platform.isFxApplicationThread()) {
                isDirty().set(dirty);
            } else {
                Platform.runLater(() -> isDirty().set(dirty));
            }
        }
        // The callback fires on every setDirty(true), even when the flag was already set.
        if(dirty) {
            if (Platform.isFxApplicationThread()) {
                callOnSetDirtyCallback();
            } else {
                Platform.runLater(this::callOnSetDirtyCallback);
            }
        }
    }
}
