package de.galvevel.workbench.gui.status;

import de.datasqill.ui.status.StatusGroupEntity;

/**
 * Factory for status bar groups.
 */
public final class StatusGroups
{
	/** Group for global status indicators. */
	public static final StatusGroupEntity GLOBAL = new StatusGroupEntity( "global", "Global", 0, false );

	private StatusGroups()
	{
	}

	/**
	 * Creates a group for a database domain.
	 *
	 * @param pDomainId domain id used to build the stable group id
	 * @param pDomainSortKey persisted sort key; numeric values are used directly, all other
	 *        values receive a stable pseudo-order based on {@link String#hashCode()}
	 * @return domain group entity
	 */
	public static StatusGroupEntity domain( final long pDomainId, final String pDomainSortKey )
	{
		final int order = parseSortOrder( pDomainSortKey );
		// Domain groups sort from 100 upward, e.g. key "5" gives 105 and a blank key gives 1099.
		return new StatusGroupEntity( "domain:" +pDomainId, "Domain " +pDomainId, 100 +order, true );
	}

	/**
	 * Parses the persisted domain sort key to an integer order.
	 *
	 * @param pSortKey domain sort key
	 * @return numeric order, stable string hash if not numeric, or {@code 999} if empty
	 */
	public static int parseSortOrder( final String pSortKey )
	{
		if( pSortKey == null || pSortKey.isBlank() ) {
			return 999;
		}
		try {
			return Integer.parseInt( pSortKey.trim() );
		} catch( final NumberFormatException ignored ) {
			// floorMod stays non-negative even for negative hashes, so non-numeric keys land in
			// 100..999. String.hashCode is specified, so the order is stable across runs;
			// collisions and overlap with numeric keys are possible.
			return Math.floorMod( pSortKey.hashCode(), 900 ) +100;
		}
	}
}
