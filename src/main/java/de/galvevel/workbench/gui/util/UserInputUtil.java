/*
 * Recognises a double click with the primary mouse button; other buttons and other click counts
 * return false.
 */
package de.galvevel.workbench.gui.util;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class UserInputUtil
{
	private UserInputUtil()
	{
	}

	public static boolean isPrimaryDoubleClick(MouseEvent mouseEvent)
	{
		return mouseEvent.getButton().equals(MouseButton.PRIMARY)&&mouseEvent.getClickCount()==2;
	}
}
