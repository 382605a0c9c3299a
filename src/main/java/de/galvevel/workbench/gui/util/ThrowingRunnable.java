package de.galvevel.workbench.gui.util;

/**
* Functional interface for a Runnable that can throw an exception
*/

@FunctionalInterface
public interface ThrowingRunnable
{
	void run()
	throws Exception;
}
