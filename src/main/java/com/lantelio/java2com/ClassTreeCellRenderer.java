/*
 * Draws each selectable node of a JTree as a check box followed by a text label, and hands every
 * other node to a stock DefaultTreeCellRenderer. One instance serves every row: the tree calls
 * getTreeCellRendererComponent, which loads the node's selected and dirty state into the check box
 * and its text and icon into the label, then returns this panel. Because the layout is null,
 * doLayout alone places the two children side by side and centres the shorter one vertically, and
 * getPreferredSize reports the matching combined size.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/*
 * Implementation of TreeCellRenderer for SelectableTreeNode objects.
 */

class ClassTreeCellRenderer extends JPanel implements TreeCellRenderer {
  protected DirtyCheckBox  check;
  protected JLabel         label;
  protected ImageIcon      classIcon         = null;
  DefaultTreeCellRenderer  defaultRenderer   = new DefaultTreeCellRenderer();
  
   public ClassTreeCellRenderer() {
      // With no layout manager, the children get their positions and sizes only from doLayout
      // below.
      setLayout(null);
      add(check = new  DirtyCheckBox());
      add(label = new JLabel());
      check.setBackground(UIManager.getColor(decode("")));
      classIcon = new ImageIcon(getClass().getResource(decode("")));
   }

   //  Configures the cell renderer component and returns it.
   public Component getTreeCellRendererComponent(JTree tree,
                        Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus) {

      // Nodes of another type, or whose selectable flag is false, get the plain default look with
      // no check box.
      if (!(value instanceof SelectableTreeNode) || !((SelectableTreeNode)value).selectable) {
         return defaultRenderer.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
      }
      
      SelectableTreeNode node = (SelectableTreeNode)value;
      setEnabled(tree.isEnabled());
      check.setSelected(node.isSelected());
      check.setDirty(node.isDirty());
      String stringValue = tree.convertValueToText(node,selected,
                        expanded,leaf,row,hasFocus);
      label.setFont(tree.getFont());
      label.setText(stringValue);
      // Leaves use the icon loaded from a class resource in the constructor, while inner nodes
      // take one of two look-and-feel icons depending on whether they are expanded.
      if (leaf) label.setIcon(classIcon);
      else if (expanded) label.setIcon(UIManager.getIcon(decode("")));
      else label.setIcon(UIManager.getIcon(decode("")));
      // The same panel is returned for every row, so each call must reset every piece of state it
      // shows.
      return this;
   }

   // Returns the preferred size for this label based on the sizes of
   // options and label.
   public Dimension getPreferredSize() {
      Dimension d_check = check.getPreferredSize();
      Dimension d_label = label.getPreferredSize();
      // The width is the sum of both children and the height is the taller one; a 20x18 check box
      // beside an 80x16 label gives 100x18.
      return new Dimension(d_check.width+d_label.width,
           (d_check.height < d_label.height ?  d_label.height : d_check.height));
      }
      
   // overridden to allow vertical aligment
   // Lays out this Container.
   public void doLayout() {
      Dimension d_check = check.getPreferredSize();
      Dimension d_label = label.getPreferredSize();
      int y_check = 0;
      int y_label = 0;
      // Only the shorter child is offset: a 20-high label and a 14-high check box give y_check =
      // (20-14)/2 = 3 and y_label = 0.
      if (d_check.height < d_label.height) {
         y_check = (d_label.height - d_check.height)/2;
      } 
      else {
         y_label = (d_check.height - d_label.height)/2;
      }
      check.setLocation(0,y_check);
      check.setBounds(0,y_check,d_check.width,d_check.height);
      label.setLocation(d_check.width,y_label);
      label.setBounds(d_check.width,y_label,d_label.width,d_label.height);
   }

   // Sets the background color; UI resource colors are replaced by null.
   public void setBackground(Color color) {
      // A ColorUIResource is a look-and-feel default; a null background makes AWT fall back to the
      // parent's colour, so the tree's own background shows through.
      if(color instanceof ColorUIResource)
         color = null;
      super.setBackground(color);
   }

   // Decodes an obfuscated string literal.
   private static String decode(String s) {
      // Each character is XORed with one of five fixed keys picked by its index mod 5, so running
      // the result through again returns the input.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 26; break;
            case 1: key = 15; break;
            case 2: key = 124; break;
            case 3: key = 41; break;
            default: key = 4; break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars);
   }
}
