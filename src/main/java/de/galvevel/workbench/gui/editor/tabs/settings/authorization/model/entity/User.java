package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.controls.listview.SimpleListViewText;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * ORM mapped entity of VV_SQTS_USER table with list of login data to fill externally. Extends
 * {@link TreeElementEntity} to be able to be shown in trees.
 */
public class User extends TreeElementEntity implements SimpleListViewText
{
	/**
	 * Not a mapped column. It is filled by callers and never loaded by this entity.
	 */
	private ObservableList<UserLogin> userLogins;
	private MappedStringProperty firstName;
	private MappedStringProperty lastName;

	/**
	 * Simple constructor.
	 */
	public User()
	{
		// Starts as an empty list, so getUserLogins is non-null until setUserLogins is given null.
		userLogins = FXCollections.observableArrayList();
	}

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		// Loaded users come sorted by last name.
		return MappedEntity.mapTable("VV_SQTS_USER", new MappedLongPrimaryKey("USER_ID"))
				.mapColumn(firstName = new MappedStringProperty("FIRST_NAME"))
				.mapColumn(lastName = new MappedStringProperty("LAST_NAME")).orderBy("LAST_NAME");
	}

	public String getFirstName()
	{
		return firstName.getValue();
	}

	public void setFirstName(String firstName)
	{
		this.firstName.setValue(firstName);
	}

	public StringProperty firstNameProperty()
	{
		return firstName.valueProperty();
	}

	public String getFirstNameColumnName()
	{
		return firstName.getColumnName();
	}

	public String getLastName()
	{
		return lastName.getValue();
	}

	public void setLastName(String lastName)
	{
		this.lastName.setValue(lastName);
	}

	public StringProperty lastNameProperty()
	{
		return lastName.valueProperty();
	}

	public String getLastNameColumnName()
	{
		return lastName.getColumnName();
	}

	public ObservableList<UserLogin> getUserLogins()
	{
		return userLogins;
	}

	/**
	 * Replaces the reference. Listeners attached to the previous list stay on that list.
	 */
	public void setUserLogins(ObservableList<UserLogin> userLogins)
	{
		this.userLogins = userLogins;
	}

	/**
	 * Convenience method to get a user name in format Lastname, Firstname.
	 *
	 * @return Fullname String.
	 */
	@Override
	public String getListViewText()
	{
		// String concatenation prints a missing name part as "null", for example "null,
		// Firstname".
		return getLastName() + ", " + getFirstName();
	}

	@Override
	public String getListViewToolTipText()
	{
		// No tooltip is shown for users.
		return null;
	}

	/**
	 * Convenience method to get a user name in format Firstname Lastname.
	 *
	 * @return Fullname String.
	 */
	public String getFullName()
	{
		// A missing name part prints as "null", the same as in getListViewText.
		return getFirstName() + " " + getLastName();
	}
}
