package de.galvevel.workbench.os;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This enum features nearly all supported OSs with names. <br>
 */
public enum OS {

  /////////////////////////////////
  // enum constants
  /////////////////////////////////

  WIN("Windows"),
  MAC("Mac OS"),
  LINUX("Linux"),
  UNIX("Unix"),
  SOLARIS("Solaris");

  /////////////////////////////////
  // attributes
  /////////////////////////////////

  // the name
  private String name;

  /////////////////////////////////
  // Constructors
  /////////////////////////////////

  /**
   * The constructor.
   *
   * @param name
   *          The OS name.
   */
  private OS(final String name) {
    this.name = name;
  }

  /////////////////////////////////
  // static methods
  /////////////////////////////////

  /**
   * Getter for allOS
   *
   * @return the allOS
   */
  public static List<OS> getAll () {
    // Arrays.asList wraps a fresh values() array, so the list is fixed-size: add and remove throw
    // UnsupportedOperationException, and changing it never reorders the enum.
    return Arrays.asList(OS.values());
  }

  /**
   * Getter for allOSNames
   *
   * @return the allOSNames
   */
  public static List<String> getAllOSNames () {

    // Names come in declaration order, so the first entry is "Windows".
    return getAll().stream().map(value -> value.getName()).collect(Collectors.toList());
  }

  /////////////////////////////////
  // methods
  /////////////////////////////////

  /**
   * Getter for name
   *
   * @return the name
   */
  public String getName () {
    return name;
  }

  /**
   * Setter for name
   *
   * @param name
   *          to set
   */
  public void setName (final String name) {
    this.name = name;
  }

}
