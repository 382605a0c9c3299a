package de.galvevel.workbench.gui.controls.dialog.basedialog;

import javafx.event.Event;
import javafx.util.Callback;

public interface SafeCloseable {
  
  /**
   * Close with or without saving prompt by checking the dirty property
   */
  void safeClose(Event event);
  
  /**
   * Set a callback that replaces the default close handling.
   */
  void setCloseCallback(Callback<Void, Void> onClose);

}
