package de.galvevel.workbench.gui.status;

/**
 * Row model for one class in the Used Objects dialog.
 *
 * @param className        class name
 * @param instances        number of instances of the class
 * @param bytes            aggregate bytes occupied by the instances of the class
 */
public record UsedClassCount( String className, long instances, long bytes )
{
}
