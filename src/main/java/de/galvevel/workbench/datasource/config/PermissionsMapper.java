package de.galvevel.workbench.datasource.config;

import de.datasqill.entity.permission.Permissions;
import de.datasqill.entity.permission.Role2UserRight;
import de.datasqill.entity.permission.User2Role;
import de.datasqill.entity.permission.User2UserRight;
import de.datasqill.entity.permission.UserRight;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.MappedEntityUtil;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;

/**
 * Zustandsloser Feld-Mapper zwischen dem AuthServer-Datentyp {@link Permissions}
 * und den GUI-Entities ({@code User}, {@code UserLogin}, {@code Role}, {@code RightDb}).
 */
public final class PermissionsMapper {

	private PermissionsMapper() {
	}

	// ===== Login-System-Kodierung =====
	/**
	 * Kodiert ein GUI-Objekt {@link UserLogin} in den kombinierten
	 * {@code userSystem}-Schlüssel des AuthServers: {@code userName@system},
	 * bzw. nur den nicht leeren Teil.
	 */
	public static String toUserSystem(final UserLogin login) {
		if (login == null) {
			return null;
		}
		final String userName = login.getUserName();
		// A login without a primary key counts as having no system.
		final String system = login.getMappedPK() != null ? login.getMappedPK().getSystem() : null;
		// With a blank user name the system is returned as it is, even if it is null or blank;
		// putUserWithLogins skips such keys.
		if (userName == null || userName.isBlank()) {
			return system;
		}
		if (system == null || system.isBlank()) {
			return userName;
		}
		// Example: "max" and "prod" give "max@prod"; "max" with a blank system gives "max".
		return userName + "@" + system;
	}

	/**
	 * Zerlegt einen {@code userSystem}-Schlüssel am letzten {@code @} in die
	 * GUI-Felder {@code userName} + {@code system}. Ohne gültiges {@code @}
	 * bleibt {@code system} leer.
	 */
	public static void applyUserSystem(final UserLogin login, final String userSystem) {
		if (login == null) {
			return;
		}
		if (userSystem == null || userSystem.isBlank()) {
			login.setUserName("");
			// Unlike toUserSystem, this requires the login to have a primary key object.
			login.getMappedPK().setSystem("");
			return;
		}
		// The split is at the last '@', so "a@b@prod" gives user name "a@b" and system "prod".
		final int at = userSystem.lastIndexOf('@');
		// An '@' at the first or last position does not split the key. "@prod" and "max@" stay
		// whole as the user name. A key without '@', such as "prod" written for a blank user name,
		// also comes back as the user name.
		if (at <= 0 || at == userSystem.length() - 1) {
			login.setUserName(userSystem);
			login.getMappedPK().setSystem("");
		} else {
			login.setUserName(userSystem.substring(0, at));
			login.getMappedPK().setSystem(userSystem.substring(at + 1));
		}
	}

	// ===== TransDbConnection -> Umgebungs-UUID =====

	/**
	 * Liefert die UUID der Umgebung. Ohne Umgebung oder bei ID 0 wird
	 * {@code "ADMIN"} geliefert; eine Umgebung mit ID ohne UUID führt zu einer
	 * {@link IllegalArgumentException}.
	 */
	public static String toEnvironmentUuid(final TransDbConnection tdb) {
		// A missing environment or ID 0 maps to the key "ADMIN", under which assignments for that
		// case are stored.
		if (tdb == null || tdb.getMappedPK() == null || tdb.getMappedPK().getId() == 0L) {
			return "ADMIN";
		}
		final String uuid = tdb.getTransformationEnvironmentUuid();
		// A blank UUID is rejected rather than used as an assignment key.
		if (uuid == null || uuid.isBlank()) {
			throw new IllegalArgumentException("TransDB '" + tdb.getName()
				+ "' has no transformationEnvironmentUuid (required in Auth mode)");
		}
		return uuid;
	}

	// ===== Permissions -> GUI-Listen =====

	/**
	 * Wandelt die User-Liste inkl. der Login-Zeilen je User in
	 * GUI-{@link User}-Objekte (nach Namen sortiert).
	 */
	public static List<User> toGuiUsers(final Permissions permissions) {
		final List<User> result = new ArrayList<User>();
		if (permissions != null && permissions.getUserList() != null) {
			for (final de.datasqill.entity.permission.User authUser : permissions.getUserList().values()) {
				// Entries without a user ID are skipped because the ID becomes the primary key.
				if (authUser == null || authUser.getUserId() == null) {
					continue;
				}
				final User gui = new User();
				gui.getMappedPK().setId(authUser.getUserId());
				gui.setFirstName(authUser.getFirstName());
				gui.setLastName(authUser.getLastName());
				// The whole login map is scanned once per user, so the cost grows with users times
				// logins.
				gui.setUserLogins(FXCollections.observableArrayList(
					toGuiUserLogins(permissions, authUser.getUserId().longValue())));
				result.add(gui);
			}
			// String::compareTo is case-sensitive, so "Zeta" sorts before "alpha". Null names go
			// last.
			result.sort(Comparator
				.comparing(User::getLastName, Comparator.nullsLast(String::compareTo))
				.thenComparing(User::getFirstName, Comparator.nullsLast(String::compareTo)));
		}
		return result;
	}

	/**
	 * Wandelt die Login-Zeilen eines Users in GUI-{@link UserLogin}-Objekte.
	 */
	public static List<UserLogin> toGuiUserLogins(final Permissions permissions, final long userId) {
		final List<UserLogin> result = new ArrayList<UserLogin>();
		if (permissions != null && permissions.getUserLoginList() != null) {
			for (final de.datasqill.entity.permission.UserLogin authLogin : permissions.getUserLoginList().values()) {
				// Long.valueOf with Objects.equals compares the boxed IDs by value. A login with a
				// null user ID never matches.
				if (authLogin != null && Objects.equals(authLogin.getUserId(), Long.valueOf(userId))) {
					final UserLogin gui = new UserLogin();
					gui.getMappedPK().setUserId(userId);
					applyUserSystem(gui, authLogin.getUserSystem());
					result.add(gui);
				}
			}
		}
		return result;
	}

	/**
	 * Wandelt die Rollen-Liste in GUI-{@link Role}-Objekte (nach Namen sortiert).
	 */
	public static List<Role> toGuiRoles(final Permissions permissions) {
		final List<Role> result = new ArrayList<Role>();
		if (permissions != null && permissions.getRoleList() != null) {
			for (final de.datasqill.entity.permission.Role authRole : permissions.getRoleList().values()) {
				if (authRole != null && authRole.getRoleId() != null) {
					result.add(toGuiRole(authRole));
				}
			}
			// Same ordering rule as for users: case-sensitive, null names last.
			result.sort(Comparator.comparing(Role::getName, Comparator.nullsLast(String::compareTo)));
		}
		return result;
	}

	/**
	 * Wandelt eine Auth-{@code Role} in ein GUI-{@link Role}; ohne Typ wird
	 * {@code "T"} gesetzt.
	 */
	public static Role toGuiRole(final de.datasqill.entity.permission.Role authRole) {
		final Role gui = new Role();
		// Callers pass only roles with a non-null role ID.
		gui.getMappedPK().setId(authRole.getRoleId());
		gui.setName(authRole.getRoleName());
		gui.setDescription(authRole.getRoleDescription());
		// "T" is also the type given to unknown rights in toRightDb(long).
		gui.setType(authRole.getRoleType() != null ? authRole.getRoleType() : "T");
		return gui;
	}

	/**
	 * Wandelt ein GUI-{@link Role} in eine Auth-{@code Role}.
	 */
	public static de.datasqill.entity.permission.Role toAuthRole(final Role gui) {
		return new de.datasqill.entity.permission.Role(entityId(gui), gui.getName(), gui.getDescription(),
			gui.getType());
	}

    // ===== Rechte = Enum UserRight =====

	/**
	 * Alle Rechte aus der Enum {@link UserRight}, nach ID sortiert.
	 */
	public static List<RightDb> allRightsFromEnum() {
		final List<RightDb> result = new ArrayList<RightDb>();
		for (final UserRight right : UserRight.values()) {
			result.add(toRightDb(right));
		}
                // Sorted by ID, whatever order the enum constants are declared in.
                result.sort(Comparator.comparing(r -> r.getMappedPK().getId()));
		return result;
	}

	/**
	 * Wandelt ein Enum-{@link UserRight} in ein GUI-{@link RightDb}.
	 */
	public static RightDb toRightDb(final UserRight right) {
		final RightDb gui = new RightDb();
		gui.getMappedPK().setId(right.getUserRightId());
		gui.setName(right.name());
		gui.setDescription(right.getUserRightDescription());
		gui.setType(right.getUserRightType());
		return gui;
	}

	/**
	 * Löst eine Rechte-ID über die Enum auf; unbekannte IDs ergeben ein
	 * Platzhalter-Recht.
	 */
	public static RightDb toRightDb(final long rightId) {
		// Linear scan over all enum values on every lookup.
		for (final UserRight right : UserRight.values()) {
			if (Objects.equals(right.getUserRightId(), Long.valueOf(rightId))) {
				return toRightDb(right);
			}
		}
		// An unknown ID is kept as a placeholder rather than dropped. Example: 999 becomes name
		// "RIGHT_999", description "Unknown right 999".
		final RightDb gui = new RightDb();
		gui.getMappedPK().setId(rightId);
		gui.setName("RIGHT_" + rightId);
		gui.setDescription("Unknown right " + rightId);
		gui.setType("T");
		return gui;
	}

    // ===== Zuweisungen je User+Umgebung (Laden) =====

	/**
	 * Rollen, die dem User für die Umgebungs-UUID zugewiesen sind.
	 */
	public static List<Role> rolesForUserAndTe(final Permissions permissions, final long userId, final String teUuid) {
		final List<Role> result = new ArrayList<Role>();
		if (permissions != null && permissions.getUser2RoleList() != null && permissions.getRoleList() != null) {
			for (final User2Role u2r : permissions.getUser2RoleList().values()) {
				if (u2r == null || !Objects.equals(u2r.getUserId(), Long.valueOf(userId))
					|| !Objects.equals(u2r.getTransformationEnvironmentUUID(), teUuid)) {
					continue;
				}
				final de.datasqill.entity.permission.Role authRole = permissions.getRoleList()
					.get(u2r.getRoleId());
				// An assignment whose role is missing from the role list is skipped.
				if (authRole != null) {
					result.add(toGuiRole(authRole));
				}
			}
		}
		return result;
	}

	/**
	 * Direkt (ohne Rolle) zugewiesene Rechte des Users für die Umgebungs-UUID.
	 */
	public static List<RightDb> singleRightsForUserAndTe(final Permissions permissions, final long userId,
		final String teUuid) {
		final List<RightDb> result = new ArrayList<RightDb>();
		if (permissions != null && permissions.getUser2UserRightList() != null) {
			for (final User2UserRight u2r : permissions.getUser2UserRightList().values()) {
				if (u2r != null && Objects.equals(u2r.getUserId(), Long.valueOf(userId))
					&& Objects.equals(u2r.getTransformationEnvironmentUUID(), teUuid)
					&& u2r.getUserRightId() != null) {
					result.add(toRightDb(u2r.getUserRightId().longValue()));
				}
			}
		}
		return result;
	}

    /**
     * Die einer Rolle zugeordneten Rechte.
     */
    public static List<RightDb> rightsForRole(final Permissions permissions, final long roleId) {
	final List<RightDb> result = new ArrayList<RightDb>();
	if (permissions != null && permissions.getRole2UserRightList() != null) {
	    for (final Role2UserRight r2r : permissions.getRole2UserRightList().values()) {
		if (r2r != null && Objects.equals(r2r.getRoleId(), Long.valueOf(roleId)) && r2r.getUserRightId() != null) {
		    result.add(toRightDb(r2r.getUserRightId().longValue()));
		}
	    }
	}
	return result;
    }

    // ===== Überschreiben: Zuweisungen ersetzen / Kaskaden =====

    /**
     * Setzt den User samt seiner Login-Zeilen im Snapshot; bisherige
     * Login-Zeilen des Users werden ersetzt, leere Logins übersprungen.
     */
    public static void putUserWithLogins(final Permissions permissions, final User guiUser) {
	// permissions must not be null. Missing maps are created in place.
	ensureMaps(permissions);
	final long userId = entityId(guiUser);
	// put replaces any user with the same ID.
	permissions.getUserList().put(userId,
		new de.datasqill.entity.permission.User(userId, guiUser.getFirstName(), guiUser.getLastName()));
	// Alle bisherigen Login-Zeilen des Users entfernen
	permissions.getUserLoginList()
		.entrySet()
		.removeIf(e -> e.getValue() != null
			&& Objects.equals(e.getValue().getUserId(), Long.valueOf(userId)));
	// The old login rows are removed first, so logins deleted in the GUI disappear from the
	// snapshot.
	if (guiUser.getUserLogins() != null) {
	    for (final UserLogin login : guiUser.getUserLogins()) {
		final String userSystem = toUserSystem(login);
		if (userSystem == null || userSystem.isBlank()) {
		    continue;
		}
		final de.datasqill.entity.permission.UserLogin authLogin = new de.datasqill.entity.permission.UserLogin(
			userId, userSystem);
		// Key format "userId,userSystem", e.g. "42,max@prod". Identical logins collapse into one
		// entry.
		permissions.getUserLoginList().put(userId + "," + userSystem, authLogin);
	    }
	}
    }

    /**
     * Kaskadierendes Löschen eines Users: Logins und alle Zuweisungen,
     * ohne die Rollen selbst anzufassen.
     */
    public static void removeUserCascade(final Permissions permissions, final long userId) {
	ensureMaps(permissions);
	// Roles and role-to-right mappings stay untouched.
	permissions.getUserList().remove(Long.valueOf(userId));
	permissions.getUserLoginList().entrySet()
		.removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getUserId(), Long.valueOf(userId)));
	permissions.getUser2RoleList().entrySet()
		.removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getUserId(), Long.valueOf(userId)));
	permissions.getUser2UserRightList().entrySet()
		.removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getUserId(), Long.valueOf(userId)));
    }

	/**
	 * Legt eine Rolle an bzw. ersetzt sie.
	 */
	public static void putRole(final Permissions permissions, final Role guiRole) {
		ensureMaps(permissions);
		final de.datasqill.entity.permission.Role authRole = toAuthRole(guiRole);
		// Keyed by role ID, so an existing role with that ID is replaced.
		permissions.getRoleList().put(authRole.getRoleId(), authRole);
	}

	/**
	 * Kaskadierendes Löschen einer Rolle: Rollen-Rechte und alle
	 * User-Zuweisungen der Rolle.
	 */
	public static void removeRoleCascade(final Permissions permissions, final long roleId) {
		ensureMaps(permissions);
		// Users and their login rows stay untouched. Only the role's assignments are removed.
		permissions.getRoleList().remove(Long.valueOf(roleId));
		permissions.getRole2UserRightList().entrySet()
			.removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getRoleId(), Long.valueOf(roleId)));
		permissions.getUser2RoleList().entrySet()
			.removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getRoleId(), Long.valueOf(roleId)));
	}

	/**
	 * Ersetzt die für den User <em>und</em> die Umgebungs-UUID zugewiesenen Rollen.
	 */
	public static void replaceRolesForUserAndTe(final Permissions permissions, final long userId, final String teUuid,
		final List<Role> roles) {
		ensureMaps(permissions);
		// Only assignments for this exact UUID are removed. Those of the same user in other
		// environments stay.
		permissions.getUser2RoleList().entrySet().removeIf(e -> {
			final User2Role u2r = e.getValue();
			return u2r != null && Objects.equals(u2r.getUserId(), Long.valueOf(userId))
				&& Objects.equals(u2r.getTransformationEnvironmentUUID(), teUuid);
		});
		// A null list leaves the user without roles in this environment.
		if (roles == null) {
			return;
		}
		for (final Role role : roles) {
			final long roleId = entityId(role);
			final User2Role u2r = new User2Role(userId, roleId, teUuid);
			// Key format "userId,roleId,teUuid", e.g. "42,7,ADMIN". Duplicate roles in the list
			// collapse into one entry.
			permissions.getUser2RoleList().put(userId + "," + roleId + "," + teUuid, u2r);
		}
	}

	/**
	 * Ersetzt die direkt vergebenen Rechte für User und Umgebungs-UUID.
	 */
	public static void replaceSingleRightsForUserAndTe(final Permissions permissions, final long userId,
            final String teUuid, final List<RightDb> rights) {
		ensureMaps(permissions);
		permissions.getUser2UserRightList().entrySet().removeIf(e -> {
			final User2UserRight u2r = e.getValue();
			return u2r != null && Objects.equals(u2r.getUserId(), Long.valueOf(userId))
				&& Objects.equals(u2r.getTransformationEnvironmentUUID(), teUuid);
		});
		if (rights == null) {
			return;
		}
		for (final RightDb right : rights) {
			final long rightId = entityId(right);
			final User2UserRight u2r = new User2UserRight(userId, rightId, teUuid);
                        // Key format "userId,rightId,teUuid", e.g. "42,3,ADMIN". Duplicate rights
                        // collapse into one entry.
                        permissions.getUser2UserRightList().put(userId + "," + rightId + "," + teUuid, u2r);
		}
	}

    /**
     * Ersetzt die einer Rolle zugeordneten Rechte.
     */
    public static void replaceRightsForRole(final Permissions permissions, final long roleId,
	    final List<RightDb> rights) {
        ensureMaps(permissions);
        // Removes every mapping of the role, since role rights have no environment part.
        permissions.getRole2UserRightList().entrySet()
                .removeIf(e -> e.getValue() != null && Objects.equals(e.getValue().getRoleId(), Long.valueOf(roleId)));
        if (rights == null) {
            return;
        }
        for (final RightDb right : rights) {
            final long rightId = entityId(right);
            final Role2UserRight r2r = new Role2UserRight(roleId, rightId);
            // Key format "roleId,rightId", e.g. "7,3".
            permissions.getRole2UserRightList().put(roleId + "," + rightId, r2r);
        }
    }

    /**
     * Liefert die {@code long}-ID einer Entity bzw. den Wert ihrer nicht
     * generierten PK-Eigenschaft.
     */
    public static long entityId(final MappedEntity<MappedLongPrimaryKey> entity) {
	return MappedEntityUtil.getIdOrValueOfNotGeneratedMappedPkProperty(entity);
    }

    /**
     * Kopiert den Snapshot in neue Maps; die Einträge selbst werden übernommen.
     * {@code null}-Maps werden zu leeren Maps.
     */
    public static Permissions deepCopy(final Permissions source) {
        final Permissions copy = new Permissions();
        // The maps are created before the null check, so a null source still yields an empty,
        // complete snapshot.
        ensureMaps(copy);
        if (source == null) {
            return copy;
        }
        if (source.getUserList() != null) {
            // Only the maps are new; the entry objects are shared. Adding or removing entries in
            // the copy leaves the source unchanged, but changing an entry object affects both.
            copy.getUserList().putAll(source.getUserList());
        }
        if (source.getRoleList() != null) {
            copy.getRoleList().putAll(source.getRoleList());
        }
        if (source.getUser2RoleList() != null) {
            copy.getUser2RoleList().putAll(source.getUser2RoleList());
        }
        if (source.getUser2UserRightList() != null) {
            copy.getUser2UserRightList().putAll(source.getUser2UserRightList());
        }
        if (source.getRole2UserRightList() != null) {
            copy.getRole2UserRightList().putAll(source.getRole2UserRightList());
        }
        if (source.getUserLoginList() != null) {
            copy.getUserLoginList().putAll(source.getUserLoginList());
        }
        return copy;
    }

    /**
     * permissions must not be null. Existing maps are kept and later changed in place.
     */
    private static void ensureMaps(final Permissions permissions) {
        if (permissions.getUserList() == null) {
            permissions.setUserList(new HashMap<>());
        }
        if (permissions.getRoleList() == null) {
            permissions.setRoleList(new HashMap<>());
        }
        if (permissions.getUser2RoleList() == null) {
            permissions.setUser2RoleList(new HashMap<>());
        }
        if (permissions.getUser2UserRightList() == null) {
            permissions.setUser2UserRightList(new HashMap<>());
        }
        if (permissions.getRole2UserRightList() == null) {
            permissions.setRole2UserRightList(new HashMap<>());
        }
        if (permissions.getUserLoginList() == null) {
            permissions.setUserLoginList(new HashMap<>());
        }
    }
}
