/*
 * Entry point that stores the arguments, on Windows gives the process an explicit application user
 * model ID through the native shell32 function bound in the static initializer, and then hands
 * over to App.runApp.
 */
package de.galvevel.workbench.gui;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;

import de.galvevel.workbench.os.OSInfo;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 
 * Main Class of the program
 *
 */
@SpringBootApplication(scanBasePackages = {"de.galvevel.workbench.*", "de.datasqill.*"}) 
public class Launcher {
    
    public static String[] args = {};

    static {
        if (OSInfo.isWindows()) {
            Native.register("shell32");
        }
    }

    // Bound only by the Windows-only Native.register call, so it may be called only when OSInfo
    // reports Windows.
    private static native NativeLong SetCurrentProcessExplicitAppUserModelID(WString appID);

    public static void main(String[] args) {
    	
        Launcher.args = args;
        if (OSInfo.isWindows()) {
            String appID = "datasqill";
            long hr = SetCurrentProcessExplicitAppUserModelID(new WString(appID)).longValue();
            // A nonzero HRESULT means the ID was not set, and startup stops before any window
            // opens.
            if (hr != 0) {
                throw new RuntimeException("Unable to set current process explicit AppUserModelID to: " + appID);
            }
        }

    	App.runApp(args);
    }
}
