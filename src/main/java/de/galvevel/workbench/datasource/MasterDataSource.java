package de.galvevel.workbench.datasource;

import de.datasqill.entity.tree.ElementIcon;

import java.util.List;
import java.util.Map;

/**
 * Zugriff auf Master-Daten (Konfiguration, Visual-Library-Icons).
 */
public interface MasterDataSource {

	/**
	 * Liest einen Konfigurationswert; Rückgabe des ersten Wertes.
	 */
	String readConfigValue(String configGroup, String configKey, String configLang, String userId) throws Exception;

	/**
	 * Lädt die Icons, Antwort {@code Map<Long, ElementIcon>}.
	 */
	Map<Long, ElementIcon> loadIcons() throws Exception;

	/**
	 * Caches nach Icon-Schreibvorgängen leeren,
	 * damit nachfolgende Lese-Aufrufe ({@link #loadIcons()}) aktuelle Daten liefern.
	 */
	void invalidateIconLibrary();

	/**
	 * Sperrt die Icons; Rückgabe der Lock-ID.
	 */
	Long lockIcons() throws Exception;

	/**
	 * Erneuert die Sperre der Icons.
	 */
	Long renewLockIcons(Long lockId) throws Exception;

	/**
	 * Gibt die Sperre der Icons frei.
	 */
	void unlockIcons(Long lockId) throws Exception;

	/**
	 * Speichert die Icons.
	 * Rückgabe: {@code Map<Long, ElementIcon>} (ID → ElementIcon).
	 */
	Map<Long, ElementIcon> saveIcons(Long lockId, List<ElementIcon> icons) throws Exception;
}
