/*
 * Disposes the window given at construction when the user closes it from the title bar. The other
 * window events keep WindowAdapter's empty handlers.
 */
package com.lantelio.java2com;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes a dialog from its window frame.
 */
class DialogWindowListener extends WindowAdapter {
  private Window dialog;

  DialogWindowListener(Window dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent e) {
    dialog.dispose();
  }
}
