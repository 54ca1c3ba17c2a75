/*
 * Builds the editing pane for one type node at a time: a table backed by MappingTableModel inside
 * a scroll pane, a bottom title bar showing the node's full class name, and one of two tool bars.
 * Every edit lands in the mappings Hashtable passed to the constructor, which the table model
 * reads and writes as well. setCurrentClassNode has to run before any event handler, since the
 * handlers dereference currentClass; it swaps in the add/remove tool bar for a global-mapping node
 * and the check box plus name field tool bar otherwise. Table selection changes drive the shared
 * status label.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//
// This class contains all the GUI objects allowing the user to adjust handling of a particular
// interface and create global mappings.
//
class MappingEditorPanel extends JPanel implements ActionListener, FocusListener,
                                            ListSelectionListener {
   final static Color FOREGROUND_COLOR = Color.black;
   final static Color GRID_COLOR = new Color(186, 216, 246);
   final static Color HEADER_COLOR = new Color(194, 228, 248);
   final static Color TOOLBAR_COLOR = new Color(15398138);
   final static Color TITLE_BAR_COLOR = new Color(2073599);
   final static Color BORDER_COLOR = new Color(4569595);

   ComTypeNode     currentClass = null;
   /**
    * Shared with the table model; keys are full class names, member signatures or bare global
    * names, and an empty string value marks an entry the user switched off.
    */
   java.util.Hashtable mappings = null;
   JLabel          statusLabel = null;
   JTable          table = null;
   MappingTableModel     tableModel = null;
   HeaderCellRenderer  headerRenderer = null;
   JScrollPane     scrollPane;
   JLabel          classNameLabel = null;
   JPanel          bottomPanel = null;
   JToolBar        globalToolBar = null;
   JButton         addButton = null;
   JButton         removeButton = null;
   JToolBar        classToolBar = null;
   JCheckBox       useCheckBox = null;
   JTextField      comNameField = null;
   JLabel          classLabel = null;
   /**
    * Only ever grows, so each global mapping added through the add button gets a name and COM name
    * with a suffix not used before by this panel.
    */
   int             mappingCounter = 0;
   ImageIcon       fieldIcon = new ImageIcon(getClass().getResource(decode("")));

   MappingEditorPanel(java.util.Hashtable mappings, JLabel statusLabel) {
      this.mappings = mappings;
      this.statusLabel = statusLabel;
      setLayout(new BorderLayout());

      //
      // Create GUI for mapping global types
      //
      globalToolBar = new JToolBar();
      // Non-floatable tool bars stay docked, since setCurrentClassNode swaps them in and out of
      // the bottom panel directly.
      globalToolBar.setFloatable(false);
      addButton = new JButton(decode(""), new ImageIcon(getClass().getResource(decode(""))));
      removeButton = new JButton(decode(""), new ImageIcon(getClass().getResource(decode(""))));
      globalToolBar.add(addButton);
      globalToolBar.add(removeButton);
      addButton.addActionListener(this);
      removeButton.addActionListener(this);
      styleButton(addButton, null, TOOLBAR_COLOR, 1, null, 1);
      styleButton(removeButton, null, TOOLBAR_COLOR, 1, null, 1);
      styleComponent(globalToolBar, null, TOOLBAR_COLOR, 2, null);
      
      //
      // Create GUI for mapping class references
      //
      classToolBar = new JToolBar();
      classToolBar.setFloatable(false);
      comNameField = new JTextField();
      useCheckBox = new JCheckBox(decode(""));
      classLabel = new JLabel(decode(""));
      styleComponent(classToolBar, null, TOOLBAR_COLOR, 2, null);
      styleComponent(useCheckBox, null, TOOLBAR_COLOR, 2, null);
      styleComponent(classLabel, null, null, -1, null);
      styleComponent(comNameField, null, null, 1, HEADER_COLOR);
      classToolBar.add(useCheckBox);
      classToolBar.addSeparator();
      classToolBar.add(classLabel);
      classToolBar.add(comNameField);
      // The name is applied both on Enter and when focus leaves the field, so an edit is kept even
      // if the user just clicks elsewhere.
      comNameField.addActionListener(this);
      comNameField.addFocusListener(this);
      useCheckBox.addActionListener(this);

      //
      // Create the table
      //
      tableModel = new MappingTableModel(mappings);
      table = new JTable(tableModel);
      table.setShowHorizontalLines(true);
      table.setShowVerticalLines(false);
      table.setGridColor(GRID_COLOR);
      // Single selection matters because the remove button and valueChanged act on getSelectedRow
      // alone.
      table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      styleComponent(table, null, Color.white, -1, null);
      table.getSelectionModel().addListSelectionListener(this);
      styleComponent(table.getTableHeader(), null, HEADER_COLOR, -1, null);
      headerRenderer = new HeaderCellRenderer(HEADER_COLOR);
      table.getTableHeader().setDefaultRenderer(headerRenderer);
      // A small minimum width with a preferred width of 35 keeps the check box column narrow next
      // to the text columns.
      table.getColumnModel().getColumn(MappingTableModel.COLUMN_CHECK).setMinWidth(1);
      table.getColumnModel().getColumn(MappingTableModel.COLUMN_CHECK).setPreferredWidth(35);

      // The outer panel put the table inside a scroll pane
      styleComponent(this, null, Color.white, -1, null);
      scrollPane = new JScrollPane(table);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      styleComponent(scrollPane, null, HEADER_COLOR, 0, null);
      scrollPane.getViewport().setBackground(Color.white);
      add(scrollPane, Main.position(decode("")));
      classNameLabel = new JLabel();
      styleComponent(classNameLabel, TITLE_BAR_COLOR, Color.white, -1, null);
      // The font is set after styleComponent because styleComponent always forces a 10-point plain
      // font.
      classNameLabel.setFont(new Font(decode(""), Font.PLAIN, 20));
      classNameLabel.setHorizontalTextPosition(JLabel.CENTER);
      classNameLabel.setHorizontalAlignment(JLabel.CENTER);

      bottomPanel = new JPanel(new BorderLayout());
      styleComponent(bottomPanel, null, Color.white, 1, BORDER_COLOR);
      bottomPanel.add(classNameLabel, Main.position(decode("")));
      add(bottomPanel, Main.position(decode("")));
   }

   /**
    * A borderWidth of -1 removes the border; any other width gives an empty border when outline is
    * null, or a line border in the outline colour. Null fg or bg leaves that colour unchanged, and
    * the font is always reset.
    */
   private void styleComponent(JComponent comp, Color fg, Color bg, int borderWidth, Color outline) {
      if (fg != null) comp.setForeground(fg);
      if (bg != null) comp.setBackground(bg);
      comp.setFont(new Font(decode(""), Font.PLAIN, 10));
      if (borderWidth == -1) comp.setBorder(null); else 
      if (outline == null) comp.setBorder(BorderFactory.createEmptyBorder(borderWidth,borderWidth,borderWidth,borderWidth)); else {
         comp.setBorder(BorderFactory.createLineBorder(outline, borderWidth));
      }
   }

   /**
    * Also turns off border painting when the border was removed, and applies the same margin on
    * all four sides.
    */
   private void styleButton(AbstractButton comp, Color fg, Color bg, int borderWidth, Color outline, int margin) {
      styleComponent(comp, fg, bg, borderWidth, outline);
      comp.setMargin(new Insets(margin, margin, margin, margin));
      if (borderWidth == -1) comp.setBorderPainted(false);
   }

   public void setCurrentClassNode(ComTypeNode aNode) {
      //If I am editing, finish editing and stop
      if (table.getCellEditor() != null) table.getCellEditor().stopCellEditing();
      // Clearing the selection stops a stale row index, which may lie past the new node's field
      // count, from reaching valueChanged or the remove button.
      table.getSelectionModel().clearSelection();
      currentClass = aNode;
      tableModel.setCurrentClassNode(aNode);
      classNameLabel.setText(aNode.getFullClassname());
      // Adding one tool bar and then removing the other keeps exactly one of them in the bottom
      // panel for the node's kind.
      bottomPanel.add(currentClass.isGlobalMapping() ? globalToolBar : classToolBar, Main.position(decode("")));
      bottomPanel.remove(currentClass.isGlobalMapping() ? classToolBar : globalToolBar);
      globalToolBar.setVisible(currentClass.isGlobalMapping());
      classToolBar.setVisible(!currentClass.isGlobalMapping());
      // For a class, a stored "" means the user turned it off, so the box is unchecked and editing
      // disabled. With no entry the box is checked and the field shows the node's default COM
      // name. For example, m == null gives setEnabled(true) and m == "" gives setEnabled(false).
      if (currentClass.isClass()) {
         String m = (String)mappings.get(aNode.getFullClassname());
         if (m != null) {
            comNameField.setText(m);
            useCheckBox.setSelected(!m.equals(""));
         } else {
            useCheckBox.setSelected(true);
            comNameField.setText(currentClass.getCOMName());
         }
         setEnabled(!"".equals(m));
      }
      repaint();
   }

   public void actionPerformed(ActionEvent e) {
   	// Checking the box drops the override so the default COM name applies again; unchecking stores
   	// "" for the class and greys the editor.
   	if (e.getSource() == useCheckBox) {
			setEnabled(useCheckBox.isSelected());
			if (useCheckBox.isSelected()) {
            mappings.remove(currentClass.getFullClassname());
            comNameField.setText(currentClass.getCOMName());
				return;
         }
			mappings.put(currentClass.getFullClassname(), "");
		}
      // Each add builds a fresh name from the counter, then scrolls towards the bottom of the
      // table, where the new row is expected.
      if (e.getSource() == addButton) {
         mappingCounter++;
         tableModel.addGlobalMapping(decode("") + mappingCounter,
                                     decode("") + mappingCounter);
         table.scrollRectToVisible(new Rectangle((int)table.getVisibleRect().getWidth(),
                                                 (int)table.getVisibleRect().getHeight(),
                                                 0, table.getHeight()));
         return;
      }
      if (e.getSource() == removeButton) {
         // Remove does nothing without a selected row; otherwise it deletes the global mapping
         // whose key is that row's name column.
         if (table.getSelectedRow() == -1) return;
         tableModel.removeGlobalMapping((String)tableModel.getValueAt(table.getSelectedRow(), MappingTableModel.COLUMN_NAME));
      }
   	if (e.getSource() == comNameField) {
         applyComName(comNameField.getText());
      }
   }

   /**
    * Greys out and disables the table and name field; the header is drawn by headerRenderer, so
    * its background is changed there and the header is repainted by hand.
    */
   public void setEnabled(boolean b) {
      if (b) {
         table.setEnabled(true);
         table.setForeground(FOREGROUND_COLOR);
         table.setGridColor(GRID_COLOR);
         headerRenderer.setBackground(HEADER_COLOR);
   		table.getTableHeader().repaint();
         comNameField.setEnabled(true);
         classLabel.setForeground(Color.black);
         return;
		}
      comNameField.setEnabled(false);
   	table.setEnabled(false);
      table.setForeground(Color.lightGray);
   	table.setGridColor(Color.lightGray);
      headerRenderer.setBackground(Color.lightGray);
      classLabel.setForeground(Color.lightGray);
   	table.getTableHeader().repaint();
   }

   /**
    * Any entry for the class is dropped first, and a new one is stored only when the text differs
    * from the node's default COM name. Typing the default "Foo" leaves no entry, typing "Bar"
    * stores "Bar", and an empty field stores "", which setCurrentClassNode later reads as switched
    * off.
    */
   private void applyComName(String comName) {
      String fullClassName = currentClass.getFullClassname();
      mappings.remove(fullClassName);
      if (!comName.equals(currentClass.getCOMName())) mappings.put(fullClassName, comName);
   }

   public void focusGained(FocusEvent e) {
   }

   public void focusLost(FocusEvent e) {
      if (e.getSource() == comNameField) applyComName(comNameField.getText());
   }

   /**
    * The status label is cleared unless the selected row belongs to a class node and its member
    * name matches a global mapping. In that case the member name, cut at any '(' so "foo(int)"
    * shows as "foo", is shown with the field icon.
    */
   public void valueChanged(ListSelectionEvent e) {
      if ((table.getSelectedRow() == -1) || (tableModel.getGlobalMapping(table.getSelectedRow()) == null) ||
          (tableModel.getCurrentNode().isGlobalMapping())) {
         statusLabel.setText("");
         statusLabel.setIcon(null);
         return;
      }
      String memberName = tableModel.getCurrentNode().getFieldName(table.getSelectedRow());
      if (memberName.indexOf('(') != -1) memberName = memberName.substring(0, memberName.indexOf('('));
      statusLabel.setText(decode("") + memberName + decode(""));
      statusLabel.setIcon(fieldIcon);
   }

   // Decodes an obfuscated string literal.
   private static String decode(String s) {
      // Each character is XORed with one of five fixed keys chosen by index mod 5; applying it
      // twice gives back the input.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 106; break;
            case 1: key = 98; break;
            case 2: key = 96; break;
            case 3: key = 45; break;
            default: key = 109; break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars);
   }
}
