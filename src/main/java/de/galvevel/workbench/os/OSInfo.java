package de.galvevel.workbench.os;

import java.net.InetAddress;

/**
 * The class OSInfo provides methods for detecting the os, on which it is run.
 *
 */
public class OSInfo {

  /////////////////////////////////
  // static attributes
  /////////////////////////////////

  // the OS system name
  public static final String OS_NAME = System.getProperty("os.name");

  // the lower case version of the os system name
  private static final String OS_NAME_LC = OS_NAME.toLowerCase();

  // the windows NTSystem class
  private static final String WINDOWS_NTSYSTEM_CLASS = "com.sun.security.auth.module.NTSystem";

  // the linux UnixSystem class
  private static final String UNIXSYSTEM_CLASS = "com.sun.security.auth.module.UnixSystem";

  // the solaris SolarisSystem class
  private static final String SOLARISSYSTEM_CLASS = "com.sun.security.auth.module.SolarisSystem";

  // the user name
  private static String userName = null;

  // the system name
  private static String system = null;

  /////////////////////////////////
  // static methods
  /////////////////////////////////

  /**
   * The method isWindows checks whether the OS is a windows system.
   *
   * @return true if the OS is a windows system.
   *
   */
  public static boolean isWindows () {
    return (OS_NAME_LC.contains("win"));
  }

  /**
   * The method isMac checks whether the OS is a Mac OS X system.
   *
   * @return true if the OS is a Mac OS X system.
   *
   */
  public static boolean isMac () {
    return (OS_NAME_LC.contains("mac") || OS_NAME_LC.contains("osx") || OS_NAME_LC.contains("os x"));
  }

  /**
   * The method isLinux checks whether the OS is a linux system.
   *
   * @return true if the OS is a linux system.
   *
   */
  public static boolean isLinux () {
    return (OS_NAME_LC.contains("nux"));
  }

  /**
   * The method isUnix checks whether the OS is a unix system (excluding Mac OS X).
   *
   * @return true if the OS is a unix system.
   *
   */
  public static boolean isUnix () {
    // "nix" catches any name containing "unix", and "aix" covers AIX; Mac and Linux names contain
    // neither.
    return (OS_NAME_LC.contains("nix") || OS_NAME_LC.indexOf("aix") >= 0);
  }

  /**
   * The method isAnyUnix checks whether the OS is any kind of unix system (including Mac OS X).
   *
   * @return true if the OS is any kind of unix system.
   *
   */
  private static boolean isAnyUnix () {
    // Solaris is not included, so in the callers below the Solaris branch is reached only when no
    // Mac, Linux or Unix check matched.
    return isMac() || isLinux() || isUnix();
  }

  /**
   * The method isSolaris checks whether the OS is a SOLARIS system.
   *
   * @return true if the OS is a SOLARIS system.
   *
   */
  public static boolean isSolaris () {
    return (OS_NAME_LC.contains("sunos") || OS_NAME_LC.contains("solaris"));
  }

  /**
   * The method getUserName returns the user name under which the java process was started.
   *
   * @return The name of the user (in case of Windows all names converted to lower case).
   * @throws Exception
   *           Reflection related errors.
   */
  public static String getUserName () throws Exception {
    // if the user name is not yet found
    if (userName == null) {

      String systemClass = null;
      String getNameMethod = null;

      // find the system class
      if (isWindows()) {
        // for windows
        systemClass = WINDOWS_NTSYSTEM_CLASS;
        // NTSystem exposes the name as getName, while the Unix and Solaris classes use
        // getUsername.
        getNameMethod = "getName";
      } else if (isAnyUnix()) {
        // for linux and other unix
        systemClass = UNIXSYSTEM_CLASS;
        // Mac OS X also takes this branch and uses UnixSystem.
        getNameMethod = "getUsername";
      } else if (isSolaris()) {
        // solaris
        systemClass = SOLARISSYSTEM_CLASS;
        getNameMethod = "getUsername";
      } else {
        throw new IllegalStateException("Your OS " + OS_NAME + " is not supported :'-(");
      }

      // get the user name
      userName = Reflection.invokeMethodOnClassReturnString(getNameMethod, systemClass);
      // if the user name was found
      if (userName != null) {
        // if the system is windows
        if (isWindows()) {
          // convert the user name to lower case
          userName = userName.toLowerCase();

        }
      }
    }
    // A null result is not cached, so the next call runs the reflection lookup again.
    return userName;
  }

  /**
   * The method getSystem returns the system name. In case of a windows like system it will be the user domain. In any other system it
   * will be the host name.
   *
   * @return The name of the system.
   * @throws Exception
   *           Reflection related errors.
   */
  public static String getSystem () throws Exception {
    // if the system is not already found
    if (system == null) {
      // if the system is windows
      if (isWindows()) {
        // On Windows the "system" is the user domain reported by NTSystem, not the host name.
        system = Reflection.invokeMethodOnClassReturnString("getDomain", WINDOWS_NTSYSTEM_CLASS);
      } else if (isAnyUnix()) {
        // linux, other unix and macos x
        system = InetAddress.getLocalHost().getHostName();
      } else if (isSolaris()) {
        // solaris: just return the os name
        return OS.SOLARIS.getName();
      } else {
        throw new IllegalStateException("Your OS " + OS_NAME + " is not supported :'-(");
      }
    }
    // Once set, the value is cached for the life of the class.
    return system;
  }

  /**
   * The method getGeneralizedOSName returns the generalized os name. It may differ from the name given in the system property
   * "os.name".
   *
   * @return The name.
   */
  public static String getGeneralizedOSName () {
    // The first matching check wins, so Windows is tested first and Mac before Linux and Unix.
    if (isWindows()) {
      return OS.WIN.getName();
    } else if (isMac()) {
      return OS.MAC.getName();
    } else if (isLinux()) {
      return OS.LINUX.getName();
    } else if (isUnix()) {
      return OS.UNIX.getName();
    } else if (isSolaris()) {
      return OS.SOLARIS.getName();
    }
    // Reached only when none of the substring checks match os.name.
    throw new IllegalStateException("Your OS " + OS_NAME + " is not supported :'-(");
  }

}
