/*
 * Wraps an editable value together with a snapshot copy of it, so edits show up in a dirty flag
 * and can be undone by copying the snapshot back. The snapshot is made with the type's no-argument
 * constructor and a bean property copy. New items are not tracked until setNew(false) takes a
 * fresh snapshot and binds the flag.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.springframework.beans.BeanUtils;

public class RevertibleItem<T extends Revertible> {

  private static final Logger LOGGER = Logger.getLogger(RevertibleItem.class.getName());


  private final T currentValue;
  private boolean isNew;
  private T originalValue;
  /**
   * Stays false for new items and when the snapshot could not be built, since it is bound only
   * after a successful copy.
   */
  private final BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);

  public RevertibleItem(T currentValue, Class<T> type)  {
    this(currentValue, type, false);
  }

  public RevertibleItem(T currentValue, Class<T> type, boolean isNew) {

    this.currentValue = currentValue;
    this.isNew = isNew;

    try {
      // Requires T to have a no-argument constructor; if reflection fails the error is only
      // logged, originalValue stays null and the flag is not bound here.
      this.originalValue = type.getDeclaredConstructor().newInstance();
      BeanUtils.copyProperties(currentValue, this.originalValue);
      if (!isNew) {
        this.dirtyProperty.bind(currentValue.dirtyProperty(this.originalValue));
      }
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      LOGGER.severe(e.getMessage());
    }
  }

  public boolean isDirty() {

    return dirtyProperty.get();
  }

  public void revert() {
    // Copies bean properties from the snapshot into the same current object, so anything holding
    // that object sees the reverted values; isNew is left unchanged.
    BeanUtils.copyProperties(this.originalValue, this.currentValue);
  }

  public T getCurrentValue() {
    return this.currentValue;
  }

  public BooleanProperty dirtyProperty() {
    return this.dirtyProperty;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean aNew) {

    this.isNew = aNew;
    if (!isNew) {
      // Retakes the snapshot so the current state becomes the new baseline; the isBound check
      // keeps an existing binding instead of binding again.
      BeanUtils.copyProperties(this.currentValue, this.originalValue);
      if (!this.dirtyProperty.isBound()) {
        this.dirtyProperty.bind(this.currentValue.dirtyProperty(this.originalValue));
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RevertibleItem<?> that = (RevertibleItem<?>) o;
    // Equality and hash follow only the wrapped value, so two wrappers of the same value match in
    // maps and lists whatever their snapshot or flags.
    return Objects.equals(this.currentValue, that.currentValue);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.currentValue);
  }
}
