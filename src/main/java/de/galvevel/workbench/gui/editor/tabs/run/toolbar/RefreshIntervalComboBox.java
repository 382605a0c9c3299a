package de.galvevel.workbench.gui.editor.tabs.run.toolbar;

import de.galvevel.workbench.gui.controls.BeautyToolTip;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

/**
 * The combo box to let the user select an interval for refreshing.
 */
public class RefreshIntervalComboBox extends ComboBox<String> {

	/** String that will be added after the seconds number when returned by the GUI. */
	public static final String SECONDS_PREFIX = " sec.";

	/** Entries for the drop down list. */
	private static final String[] INTERVAL_LIST = { "Manually", 10+SECONDS_PREFIX, 30+SECONDS_PREFIX, 60+SECONDS_PREFIX, 60*5+SECONDS_PREFIX };



	/**
	 *	Create the combo box.
	 *	@param savedRefreshTime Initially selected entry.
	 *    <br>   If the parameter is <code>null</code> then the entry "Manually" will be selected.
	 *    <br>   If disable is <code>true</code> then the entry "Manually" will be selected.
	 *    <br>   If the given initial refresh value does not match one of the list values
	 *    <br>   no value will be touched.
	 *	@param disable Switch to enable or disable this combo box.
	 */
	public RefreshIntervalComboBox(final String savedRefreshTime, final boolean disable) {
		// Arrays.asList gives a fixed-size list backed by INTERVAL_LIST, so entries cannot be
		// added or removed through the combo box items.
		super(FXCollections.observableList(Arrays.asList(INTERVAL_LIST)));
		if (savedRefreshTime != null && !disable)
			// get nowRefreshValue and set it to the selected item
			getSelectionModel().select(savedRefreshTime);
		// select manually value
		else
			getSelectionModel().select(0);
		setTooltip(new BeautyToolTip("Refresh Interval"));
		setDisable(disable);
	}



	/**
	 * Return the corresponding seconds to the given string.
	 * @return The corresponding number of seconds.
	 */
	public Integer getSeconds() {
		// Strips the suffix and parses the rest, e.g. "300 sec." gives "300" and then 300.
		if (getValue().endsWith(SECONDS_PREFIX)) {
			String secStr = getValue().substring(0, getValue().length() - SECONDS_PREFIX.length()).trim();
			return Integer.parseInt(secStr);
		}
		// Any entry without the suffix, which in the list is only "Manually", gives -1.
		return -1; // means manually
	}
}
