package de.galvevel.workbench.gui.status;

import de.datasqill.ui.status.StatusActivityProvider;
import de.datasqill.ui.status.StatusGroupEntity;
import de.datasqill.ui.status.StatusItemEntity;
import de.datasqill.ui.status.StatusMenuAction;
import de.datasqill.ui.status.StatusPosition;
import de.datasqill.ui.status.StatusStore;
import de.datasqill.ui.status.StatusType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

/**
 * Publishes the memory heap usage (used / committed) as primary text and full heap and
 * non-heap usage in the tooltip. Refreshed periodically by the
 * {@link de.galvevel.workbench.gui.concurrent.ThreadPool}. Provides
 * three context-menu actions: {@code gc} (Alt+G keyboard shortcut shown in the menu label),
 * {@code heapDump} (save a heap dump), and {@code usedObjects} (show used objects).
 */
public final class MemoryStatusProvider implements StatusActivityProvider
{
	public static final String PROVIDER_ID = "memory";

	private static final String ITEM_ID = PROVIDER_ID +":heap";

	private static final StatusGroupEntity GROUP = new StatusGroupEntity( PROVIDER_ID, "Memory", 10000, false );

	/** Runs the garbage collection. */
	private final Runnable onGc;

	/** Saves a heap dump. */
	private final Runnable onHeapDump;

	/** Shows the used objects. */
	private final Runnable onShowUsedObjects;

	/**
	 * Empty only until the first refresh, which install runs before registering.
	 */
	private volatile String text = "";

	private volatile String hoverText = "";

	private ScheduledFuture<?> timer;

	/**
	 * Creates a provider that delegates actions to the supplied runnables.
	 *
	 * @param pOnGc              runs the garbage collection
	 * @param pOnHeapDump        saves a heap dump
	 * @param pOnShowUsedObjects shows the used objects
	 */
	private MemoryStatusProvider( final Runnable pOnGc, final Runnable pOnHeapDump, final Runnable pOnShowUsedObjects )
	{
		this.onGc = Objects.requireNonNull( pOnGc, "onGc" );
		this.onHeapDump = Objects.requireNonNull( pOnHeapDump, "onHeapDump" );
		this.onShowUsedObjects = Objects.requireNonNull( pOnShowUsedObjects, "onShowUsedObjects" );
	}

	/**
	 * Installs the provider into the {@code RIGHT} position of the status store and
	 * schedules a periodic refresh on the shared {@link ThreadPool}; notifies the store only
	 * when the formatted text actually changes.
	 *
	 * @param pStore              target status store
	 * @param pOnGc               action for running the garbage collection
	 * @param pOnHeapDump         action for saving a heap dump
	 * @param pOnShowUsedObjects  action for showing the used objects
	 * @return the installed provider
	 */
	public static MemoryStatusProvider install( final StatusStore pStore, final Runnable pOnGc, final Runnable pOnHeapDump, final Runnable pOnShowUsedObjects )
	{
		final MemoryStatusProvider provider = new MemoryStatusProvider( pOnGc, pOnHeapDump, pOnShowUsedObjects );
		// Refreshing before register means the store's first read already carries real numbers.
		provider.refresh();
		pStore.register( provider, GROUP, StatusPosition.RIGHT, 0 );
		final ThreadPool threadPool = BeanProvider.getBean( ThreadPool.class );
		provider.timer = threadPool.schedulePeriodically( () -> {
			final String previous = provider.text;
			provider.refresh();
			// Only the heap text is compared, so a change in non-heap usage alone does not notify
			// the store; the tooltip catches up on the next heap change.
			if( !Objects.equals( previous, provider.text ) ) {
				pStore.notifyProviderChanged( provider );
			}
		}, 1000 );
		return provider;
	}

	@Override
	public String getProviderId()
	{
		return PROVIDER_ID;
	}

	@Override
	public List<StatusItemEntity> createItemEntities()
	{
		// A new list is built on each call from the current volatile values.
		return List.of( StatusItemEntity.ofContent( ITEM_ID, PROVIDER_ID, StatusType.TEXT, this.text, null, this.hoverText, List.of( new StatusMenuAction( "gc", "Run GC (Alt+G)", true ), new StatusMenuAction( "heapDump", "Save heap dump", true ), new StatusMenuAction( "usedObjects", "Show Used Objects", true ) ) ) );
	}

	@Override
	public void handleAction( final String pItemId, final String pActionId )
	{
		// StatusView sends menu entries as "menu:" plus the action id. A double-click and the gc
		// entry both run GC; a single "primary" click and unknown ids do nothing.
		if( "primaryDouble".equals( pActionId ) || "menu:gc".equals( pActionId ) ) {
			this.onGc.run();
		} else if( "menu:heapDump".equals( pActionId ) ) {
			this.onHeapDump.run();
		} else if( "menu:usedObjects".equals( pActionId ) ) {
			this.onShowUsedObjects.run();
		}
	}

	@Override
	public void dispose()
	{
		if( this.timer != null ) {
			// cancel(true) also interrupts a refresh that is running at that moment.
			this.timer.cancel( true );
			this.timer = null;
		}
	}

	/**
	 * Re-reads the JMX {@link MemoryMXBean} and rebuilds the primary text and tooltip.
	 * Called on the shared timer thread; the resulting strings are written via volatile
	 * fields for the status store to read.
	 */
	private void refresh()
	{
		final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

		final MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
		final long heapUsed = heapMemoryUsage.getUsed();
		// Committed rather than max, so the total grows when the heap is enlarged.
		final long heapTotal = heapMemoryUsage.getCommitted();
		final String heapText = humanReadableByteCount( heapUsed, true ) +" / " +humanReadableByteCount( heapTotal, true );
		// text is written before hoverText, so a reader may briefly see the new text with the
		// previous tooltip.
		this.text = heapText;

		final MemoryUsage nonheapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
		final long nonheapUsed = nonheapMemoryUsage.getUsed();
		final long nonheapTotal = nonheapMemoryUsage.getCommitted();
		final String nonheapText = humanReadableByteCount( nonheapUsed, true ) +" / " +humanReadableByteCount( nonheapTotal, true );
		this.hoverText = "Heap: " +heapText +"\nNon-heap: " +nonheapText +"\nDouble-click: run GC (Alt+G)\nRight-click: run GC, save heap dump, or show used objects";
	}

	/**
	 * Formats a byte count with either SI (powers of 1000) or IEC (powers of 1024) units.
	 *
	 * @param pBytes byte count to format
	 * @param pSiMode {@code true} for SI, {@code false} for IEC
	 * @return formatted string, e.g. {@code "232.6 MB"} (SI) or {@code "231.1 MiB"} (IEC)
	 */
	private static String humanReadableByteCount( final long pBytes, final boolean pSiMode )
	{
		final int unit = pSiMode ? 1000 : 1024;
		// Values below one unit are printed raw, e.g. 999 gives "999 B" in SI mode.
		if( pBytes < unit ) {
			return pBytes +" B";
		}
		// Example: 243,859,456 bytes in SI mode gives exp 2, so the prefix is M and the result is
		// "243.9 MB". Long.MAX_VALUE gives exp 6, the last prefix character.
		final int exp = ( int ) ( Math.log( pBytes ) / Math.log( unit ) );
		final String pre = ( pSiMode ? "kMGTPE" : "KMGTPE" ).charAt( exp -1 ) +( pSiMode ? "" : "i" );
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format( "%.1f %sB", Double.valueOf( pBytes / Math.pow( unit, exp ) ), pre );
	}
}
