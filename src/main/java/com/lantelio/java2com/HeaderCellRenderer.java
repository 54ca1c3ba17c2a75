package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

//
// Renderer for drawing custom table header.
// A vertical separator line is drawn at the right of every column except column 3.
//
class HeaderCellRenderer extends JPanel implements TableCellRenderer {
   int            column = 0;
   JLabel         label = new JLabel();
   boolean        drawSeparator = false;

   public HeaderCellRenderer(Color bg) {
      add(label);
      label.setFont(new Font(decode(""), Font.BOLD, 12));
      setBackground(bg);
   }

   // Configures the cell renderer component and returns it.
   public Component getTableCellRendererComponent(JTable table,
                     Object value, boolean isSelected, boolean hasFocus,
                     int row, int aColumn) {

      drawSeparator = (aColumn != MappingTableModel.COLUMN_ICON);
      column = aColumn;
      label.setText((String)value);
      return this;
   }

   // Lays out this Container; the label of the first column is centered.
   public void doLayout() {
      int x = 0;
      if (column == MappingTableModel.COLUMN_CHECK) x = (getWidth()/2) - (label.getPreferredSize().width/2);
      label.setLocation(x, 0);
      label.setBounds(x, 0, label.getPreferredSize().width, label.getPreferredSize().height);
   }

   // Returns the preferred size of the label.
   public Dimension getPreferredSize() {
      return label.getPreferredSize();
   }

   public void paint(Graphics g) {
      if (drawSeparator) {
         g.setColor(Color.lightGray);
         g.drawLine(getWidth()-5, 0, getWidth()-5, getHeight());
      }
      paintBorder(g);
      paintChildren(g);
   }

   // Decodes an obfuscated string literal.
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 116; break;
            case 1: key = 86; break;
            case 2: key = 62; break;
            case 3: key = 101; break;
            default: key = 31; break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars);
   }
}
