package de.galvevel.workbench.gui.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* An OutputStream subclass with which you can tee an output stream into a logger.
* It collects the output upto a linefeed and then sends it out to logger.
*/

public class TeeOutputStream
extends OutputStream
{
	private OutputStream origin;
	private String originName;
	private Logger logger;
	private Level level;
	private StringBuilder stringBuilder;
	/**
	 * Per thread, so a logger handler that writes back into this stream on the same thread is not
	 * logged again.
	 */
	private static final ThreadLocal<Boolean> RECURSION_FLAG=ThreadLocal.withInitial(()->false);

	/**
	 * Every byte is first written to origin, then buffered and logged line by line as
	 * "[originName] text".
	 */
	public TeeOutputStream(OutputStream origin, String originName, Logger logger, Level level)
	{
		super();
		this.origin=origin;
		this.originName=originName;
		this.logger=logger;
		this.level=level;
		stringBuilder=createStringBuilder();
	}

	@Override
	public final void write(int i)
	throws IOException
	{
		char c=(char)i;
		// No matter what happens, first do the write out ...
		// ... in case something in here goes wrong (hopefully not)
		origin.write(i);
		// prevent recursion from the 'write()' called inside the logger
		if(RECURSION_FLAG.get())
		{
			return;
		}
		RECURSION_FLAG.set(Boolean.TRUE);
		try
		{
			if(c=='\r'||c=='\n')
			{
				// The prefix is originName plus 3 characters, so empty lines and the second half
				// of "\r\n" are not logged.
				if(stringBuilder.length()>originName.length()+3)
				{
					logger.log(level,stringBuilder.toString());
				}
				stringBuilder=createStringBuilder();
			}
			else
			{
				stringBuilder.append(c);
			}
		}
		finally
		{
			RECURSION_FLAG.set(Boolean.FALSE);
		}
	}

	@Override
	public void close()
	throws IOException
	{
		// the buffer always holds the "[originName] " prefix, so only log if there is more
		if(stringBuilder.length()>originName.length()+3)
		{
			logger.log(level,stringBuilder.toString());
		}
		super.close();
	}

	private StringBuilder createStringBuilder()
	{
		StringBuilder result=new StringBuilder();
		result.append("[");
		result.append(originName);
		result.append("] ");
		return result;
	}
}
