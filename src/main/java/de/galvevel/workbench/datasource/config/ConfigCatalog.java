package de.galvevel.workbench.datasource.config;

import de.datasqill.entity.domain.Domain;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;

import java.util.List;

/**
 * Vertrag für den Konfigurations-Katalog (Domains, Umgebungen, Berechtigungen).
 */
public interface ConfigCatalog {

	// ===== Domains =====
	/**
	 * @return alle Domains
	 */
	List<Domain> listDomains() throws Exception;

	/**
	 * Beginnt das Editieren der Domains.
	 */
	void beginDomainsEdit() throws Exception;

	/**
	 * Bricht das Editieren der Domains ab.
	 */
	void rollbackDomainsEdit() throws Exception;

	/**
	 * Speichert eine Domain.
	 */
	void saveDomain(Domain domain) throws Exception;

	/**
	 * Löscht eine Domain.
	 */
	void deleteDomain(Domain domain) throws Exception;

	// ===== Umgebungen =====
	/**
	 * @return alle Umgebungen
	 */
	List<TransDbConnection> listEnvironments() throws Exception;

	/**
	 * Sperrt die Umgebungen zum Editieren.
	 */
	void lockEnvironments() throws Exception;

	/**
	 * Speichert eine Umgebung.
	 */
	void saveEnvironments(TransDbConnection transDb) throws Exception;

	/**
	 * Löscht eine Umgebung.
	 */
	void deleteEnvironments(TransDbConnection transDb) throws Exception;

	/**
	 * Schließt das Editieren der Umgebungen ab.
	 *
	 * @return Ergebnis des Abschlusses
	 */
	boolean commitEnvironments() throws Exception;

	/**
	 * Bricht das Umgebungs-Editieren ab.
	 */
	void rollbackEnvironments() throws Exception;

	/**
	 * @return eine noch nicht vergebene Umgebungs-ID
	 */
	long nextEnvironmentId() throws Exception;

	// ===== Berechtigungen =====

	/**
	 * Beginnt das Editieren der Berechtigungen.
	 */
	void beginPermissionsEdit() throws Exception;

	/**
	 * Schreibt die vorgenommenen Änderungen an den Berechtigungen.
	 */
	void commitPermissionsEdit() throws Exception;

	/**
	 * Bricht das Editieren von {@link #beginPermissionsEdit()} ab.
	 */
	void rollbackPermissionsEdit() throws Exception;

	/**
	 * @return eine noch nicht vergebene Benutzer-ID.
	 */
	long nextUserId() throws Exception;

	/**
	 * @return eine noch nicht vergebene Rollen-ID.
	 */
	long nextRoleId() throws Exception;

	/**
	 * @return die Anzahl der Login-Zeilen
	 */
	int countUserLogins() throws Exception;

	/**
	 * Listet die Rechte zu System und Benutzer.
	 */
	List<RightFromUserLoginJoin> listRightsBySystemAndUser(String system, String loginId) throws Exception;

	// --- Laden ---
	/**
	 * User inkl. ihrer Login-Zeilen.
	 */
	List<User> listUsers() throws Exception;

	/**
	 * Login-Zeilen eines Users.
	 */
	List<UserLogin> listUserLogins(User user) throws Exception;

	/**
	 * Alle Rollen.
	 */
	List<Role> listRoles() throws Exception;

	/**
	 * Alle Rechte.
	 */
	List<RightDb> listRights() throws Exception;

	/**
	 * @return die Rollen, die dem User für die Umgebung zugewiesen sind
	 */
	List<Role> listRolesByUserAndTransDb(User user, TransDbConnection transDb) throws Exception;

	/**
	 * Direkt (ohne Rolle) zugewiesene Rechte des Users für die Umgebung.
	 */
	List<RightDb> listSingleRightsByUserAndTransDb(User user, TransDbConnection transDb) throws Exception;

	/**
	 * @return die Rechte einer Rolle
	 */
	List<RightDb> listRightsByRole(Role role) throws Exception;

	// --- Speichern / Löschen ---
	/**
	 * Speichert einen User samt seiner Login-Zeilen.
	 */
	void saveUserWithUserLogins(User user) throws Exception;

	/**
	 * Löscht einen User kaskadierend (Logins, Rollen- und Rechte-Zuweisungen).
	 */
	void deleteUserCascade(User user) throws Exception;

	/**
	 * Speichert eine Rolle.
	 */
	void saveRole(Role role) throws Exception;

	/**
	 * Löscht eine Rolle kaskadierend (User-Zuweisungen und Rollen-Rechte).
	 */
	void deleteRoleCascading(Role role) throws Exception;

	// --- Zuweisungen ersetzen ---
	/**
	 * Ersetzt die dem User für die Umgebung zugewiesenen Rollen.
	 */
	void saveRolesForUser(User user, TransDbConnection transDb, List<Role> roles) throws Exception;

	/**
	 * Ersetzt die direkt vergebenen Rechte für User und Umgebung.
	 */
	void saveSingleRightsForUser(User user, TransDbConnection transDb, List<RightDb> rights) throws Exception;

	/**
	 * Ersetzt die einer Rolle zugeordneten Rechte.
	 */
	void saveRightsForRole(Role role, List<RightDb> rights) throws Exception;
}
