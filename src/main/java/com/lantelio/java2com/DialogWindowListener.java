package com.lantelio.java2com;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the names dialog from its window frame.
 */
class DialogWindowListener extends WindowAdapter {
  private NameMappingsDialog dialog;

  DialogWindowListener(NameMappingsDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent e) {
    dialog.dispose();
  }
}
