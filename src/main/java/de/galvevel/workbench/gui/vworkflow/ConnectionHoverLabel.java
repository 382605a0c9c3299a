/*
 * Builds a connection's hover text from source and target titles, with null titles written as
 * empty.
 */
package de.galvevel.workbench.gui.vworkflow;

public final class ConnectionHoverLabel
{
	private ConnectionHoverLabel()
	{
	}

	public static String format(String sourceTitle, String targetTitle)
	{
		String source=sourceTitle==null?"":sourceTitle;
		String target=targetTitle==null?"":targetTitle;
		return "Source "+source+" -> Target "+target;
	}
}
