/*
 * Paints the normal check box, then a gray square over its middle third when dirty is set.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A check box that can show a partly selected state.
 */
class DirtyCheckBox extends JCheckBox {
  private boolean dirty;

  void setDirty(boolean dirty) {
    // This does not repaint, so the square shows at the next paint.
    this.dirty = dirty;
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (dirty) {
      int h = getHeight();
      g.setColor(Color.gray);
      // For example, a height of 24 gives an 8-by-8 square at (8, 8).
      g.fillRect(h / 3, h / 3, h / 3, h / 3);
    }
  }
}
