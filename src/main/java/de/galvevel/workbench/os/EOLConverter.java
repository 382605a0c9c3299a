package de.galvevel.workbench.os;

/**
 * This class implements some static methods for converting the EOL markers.
 */
public class EOLConverter {

  /////////////////////////////////
  // static attributes
  /////////////////////////////////

  /**
   * The EOL marker of the local OS.
   */
  public final static String EOL_LOCAL = System.lineSeparator();

  /**
   * The EOL marker of the Windows OS.
   */
  public final static String EOL_DOS = "\r\n";

  /**
   * The EOL marker of the Linux OS.
   */
  public final static String EOL_LINUX = "\n";

  /**
   * The EOL marker of the Mac OS.
   */
  public final static String EOL_MAC = "\r";

  /////////////////////////////////
  // static methods
  /////////////////////////////////

  /**
   * This method converts all different EOL markers in the given string into the local EOL marker.
   *
   * @param text
   *          The text with markers to convert.
   * @return The converted string.
   */
  public static String convertToLocalOS (final String text) {
    // create a regex that matches either "\r\n", "\n", or "\r"
    String regex = "\r\n" + "|" + "\n" + "|" + "\r";
    // replace any of the above by the local marker
    return text.replaceAll(regex, EOL_LOCAL);
  }

  /**
   * This method converts all different EOL markers in the given string into the Linux/Unix/MacOS (X) EOL marker (\n).
   *
   * @param text
   *          The text with markers to convert.
   * @return The converted string.
   */
  public static String convertToLinuxOS (final String text) {
    // create a regex that matches either "\r\n" or "\r"
    String regex = "\r\n" + "|" + "\r";
    // replace any of the above by the Linux marker
    return text.replaceAll(regex, EOL_LINUX);
  }

}
