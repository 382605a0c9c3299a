package de.galvevel.workbench.gui.editor.model;

/**
 * The gui model for the run.
 */
public class RunModel {
}
