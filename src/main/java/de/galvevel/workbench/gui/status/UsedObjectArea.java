package de.galvevel.workbench.gui.status;

/**
 * Aggregate descriptor of one memory area of the used objects.
 *
 * @param area             area label
 * @param instances        number of instances contributing to this area
 * @param bytes            aggregate bytes for this area
 * @param instancePercent  share of total instance count
 * @param bytePercent      share of total bytes
 */
public record UsedObjectArea( String area, long instances, long bytes, double instancePercent, double bytePercent )
{
}
