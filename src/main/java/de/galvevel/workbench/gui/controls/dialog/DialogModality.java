package de.galvevel.workbench.gui.controls.dialog;

/**
 * Modality scope of a dialog.
 */
public enum DialogModality {
    /** Default application-wide modality. */
    APPLICATION,
    /** Modality scoped to the owning editor tab. */
    TAB_SCOPED
}
