package de.galvevel.workbench.gui.editor.model;

/**
 * The gui model for the batch.
 */
public class BatchModel {
}
