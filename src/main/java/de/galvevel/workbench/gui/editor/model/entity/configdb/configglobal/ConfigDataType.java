package de.galvevel.workbench.gui.editor.model.entity.configdb.configglobal;

/**
 * This enum aggregates the categories of global configuration values.
 * Each category is selected by the first three key parts of the configuration key.
 */
public enum ConfigDataType {
  /**
   * Batch frequency configuration values.
   * Key tokens: {@code GUI}, {@code BATCH}, {@code FREQUENCY}.
   */
  BATCH__FREQUENCY("GUI", "BATCH", "FREQUENCY"),
  /**
   * Batch dependency configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-DEPENDENCY}, {@code ACTION_IF_ERROR}.
   */
  BATCH_DEPENDENCY__ACTION_IF_ERROR("GUI", "BATCH-DEPENDENCY", "ACTION_IF_ERROR"),
  /**
   * Batch dependency configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-DEPENDENCY}, {@code ACTION_IF_MISSING}.
   */
  BATCH_DEPENDENCY__ACTION_IF_MISSING("GUI", "BATCH-DEPENDENCY", "ACTION_IF_MISSING"),
  /**
   * Batch dependency configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-DEPENDENCY}, {@code ACTION_IF_RUNNING}.
   */
  BATCH_DEPENDENCY__ACTION_IF_RUNNING("GUI", "BATCH-DEPENDENCY", "ACTION_IF_RUNNING"),
  /**
   * Batch dependency configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-DEPENDENCY}, {@code ACTION_IF_SCHEDULED}.
   */
  BATCH_DEPENDENCY__ACTION_IF_SCHEDULED("GUI", "BATCH-DEPENDENCY", "ACTION_IF_SCHEDULED"),
  /**
   * Batch element configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-ELEMENT}, {@code START_MODE}.
   */
  BATCH_ELEMENT__START_MODE("GUI", "BATCH-ELEMENT", "START_MODE"),
  /**
   * Batch notification configuration values.
   * Key tokens: {@code GUI}, {@code BATCH-NOTIFICATION}, {@code EVENT}.
   */
  BATCH_NOTIFICATION__EVENT("GUI", "BATCH-NOTIFICATION", "EVENT"),

  /**
   * SQL formatter configuration values.
   * Key tokens: {@code GUI}, {@code EDITOR}, {@code SQL}.
   */
  GUI_EDITOR_SQL_FORMATTER("GUI", "EDITOR", "SQL"),

  /**
   * Editor minimap configuration values.
   * Key tokens: {@code GUI}, {@code EDITOR}, {@code MINIMAP}.
   */
  GUI_EDITOR_CONFIGURATION_MINIMAP("GUI", "EDITOR", "MINIMAP"),

  /**
   * Documentation viewer configuration values.
   * Key tokens: {@code GUI}, {@code DOCU-VIEW}, {@code STYLESHEET}.
   */
  GUI_DOCU_VIEW_STYLESHEET("GUI", "DOCU-VIEW", "STYLESHEET"),
  /**
   * This semicolon ends the constant list. New categories go above it, and a trailing comma is
   * allowed.
   */
  ;

  /**
   * These three keys are used to select the configuration values of this category.
   */
  private String key1;
  /**
   * key2 and key3 share the description above. They are only set in the constructor.
   */
  private String key2;
  private String key3;

  /**
   * Establish this enum constant and provide the three keys of the configuration category.
   */
  ConfigDataType(final String key1, final String key2, final String key3) {
    // The three strings must match the CONFIG_KEY1 to CONFIG_KEY3 values exactly, since
    // ConfigDataDAO compares them for equality. Hyphens and underscores differ. For example,
    // BATCH_DEPENDENCY__ACTION_IF_ERROR uses "BATCH-DEPENDENCY" with a hyphen and
    // "ACTION_IF_ERROR" with underscores.
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
  }

  /**
   * Provide the first key part of this configuration category.
   *
   * @return The configuration key part 1.
   */
  public String getKey1() {
    return key1;
  }

  /**
   * Get the second key part of this configuration category.
   *
   * @return The configuration key part 2.
   */
  public String getKey2() {
    return key2;
  }

  /**
   * Provide the third key part of this configuration category.
   *
   * @return The configuration key part 3.
   */
  public String getKey3() {
    return key3;
  }
}
