/*
 * Tracks whether a watched UI value differs from a baseline and reports the result to a DirtyFlag
 * and a BaseCTL. The baseline comes from setInitialValue or from the first change event seen while
 * uninitialized, and each later change is compared against it. A dirty result always raises the
 * DirtyFlag. A clean result clears the flag only when allowClearDirtyFlag is set, so one listener
 * returning to its baseline need not reset a flag other listeners raised. watch registers the
 * listener, and detach removes it and drops all references.
 */
package de.galvevel.workbench.gui.editor.model;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener to fire the dirty Flag for changes in UI
 */
public class DirtyListener implements ChangeListener<Object>
{
    private Boolean isDirty = Boolean.FALSE;
    private Object initialValue;
    private DirtyFlag dirtyFlag;
    private BaseCTL baseCTL;
    private ObservableValue<?> watched;
    private boolean initialized = false;

    /**
     * When false, returning to the baseline never clears the DirtyFlag; the no-arg and one-arg
     * constructors set it to true.
     */
    private final boolean allowClearDirtyFlag;

    public DirtyListener() {
        this.allowClearDirtyFlag = true;
    }

    public DirtyListener(DirtyFlag dirtyFlag) {
        this(dirtyFlag, true);
    }

    public DirtyListener(DirtyFlag dirtyFlag, boolean allowClearDirtyFlag) {
        this.dirtyFlag = dirtyFlag;
        this.allowClearDirtyFlag = allowClearDirtyFlag;
    }

    /**
     * This method need to be implemented if the calling class is implementing the interface ChangeListener.
     *
     * @param observable The ObservableValue which value changed
     * @param oldValue   The old value
     * @param newValue   The new value
     */
    @Override
    public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
        // The first event after construction, or after setInitialValue(Object) with null, only
        // records the baseline and never marks dirty.
        if(!initialized) {
            this.initialValue = newValue;
            initialized = true;
        } else {
            boolean isDirtyBefore = isDirty;

            Object compareNew = newValue;
            Object compareInitial = initialValue;

            // If either side is a String, null counts as the empty string, so a null baseline and
            // a new value of "" compare equal and stay clean.
            if(compareInitial instanceof String || compareNew instanceof String) {
                compareInitial = compareInitial == null ? "" : compareInitial;
                compareNew = compareNew == null ? "" : compareNew;
            }

            isDirty = !Objects.equals(compareNew, compareInitial);

            if (dirtyFlag != null) {
                if (isDirty) {
                    dirtyFlag.setDirty(true);
                } else if (allowClearDirtyFlag) {
                    dirtyFlag.setDirty(false);
                }
            }

            // The controller is refreshed only on a clean-to-dirty or dirty-to-clean transition,
            // not on every change.
            if (isDirtyBefore != isDirty && baseCTL != null) {
                baseCTL.refreshDirtyFlag();
            }
        }
    }

    public void setInitialValue(Object initialValue) {
        this.initialValue = initialValue;
        this.isDirty = Boolean.FALSE;
        // A null baseline leaves the listener uninitialized, so the next change event becomes the
        // baseline.
        initialized = this.initialValue != null;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
        // Unlike the Object overload, null becomes "" and the listener is initialized at once,
        // matching the null-as-empty rule in changed.
        if(this.initialValue == null) {
            this.initialValue = "";
        }
        this.isDirty = Boolean.FALSE;
        initialized = true;
    }

    public Boolean isDirty() {
        return isDirty;
    }

    public DirtyFlag getDirtyFlag() {
        return dirtyFlag;
    }

    public void setCtl(BaseCTL baseCtl) {
        this.baseCTL = baseCtl;
    }

    public void watch(ObservableValue<?> property) {
        this.watched = property;
        property.addListener(this);
    }

    public void detach() {
        if(watched != null) {
            watched.removeListener(this);
        }
        watched = null;
        cleanReferences();
    }

    public void cleanReferences() {
        baseCTL = null;
        initialValue = null;
        dirtyFlag = null;
    }

    public Object getInitialValue() {
        return initialValue;
    }
}
