/*
 * Serves the fields of the current ComTypeNode to a JTable in four columns: a check box, the
 * member name, its mapped COM name, and an icon marking rows covered by a global mapping. It holds
 * no mapping data of its own, as every read and write goes to the Hashtable shared with
 * MappingEditorPanel. Keys there are either a member's signature, where "" means turned off, or a
 * bare name cut at any '(', for global mappings. A global entry for a row's name wins over its
 * signature entry, and each change fires a table event so the view redraws.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

//
// This class is the TableModel providing data for the JTable of MappingEditorPanel class.
//
class MappingTableModel extends javax.swing.table.DefaultTableModel {
   final static int COLUMN_CHECK = 0;
   final static int COLUMN_NAME = 1;
   final static int COLUMN_MAPPED = 2;
   final static int COLUMN_ICON = 3;
   /**
    * The icon resource is looked up relative to a class found by name; loadClass falls back to
    * this class when that name cannot be loaded.
    */
   final static ImageIcon  ICON_MAPPED = new ImageIcon((MappingTableModel.iconOwnerClass == null
         ? (MappingTableModel.iconOwnerClass = loadClass(decode(""))) : MappingTableModel.iconOwnerClass)
         .getResource(decode("")));

   private ComTypeNode     currentNode;
   private java.util.Hashtable  mappings = null;

   public ComTypeNode getCurrentNode() {
      return currentNode;
   }

   public MappingTableModel(java.util.Hashtable mappings) {
      super();
      this.mappings = mappings;
   }

   /**
    * Needs a current node; the Hashtable entry is written before the field is added, so the new
    * row already reads its COM name when the table refreshes.
    */
   public void addGlobalMapping(String name, String com) {
      mappings.put(name, com);
      currentNode.addField(name);
      fireTableDataChanged();
   }

   public void removeGlobalMapping(String name) {
      mappings.remove(name);
      currentNode.removeField(name);
      fireTableDataChanged();
   }

   public void setCurrentClassNode(ComTypeNode aNode) {
      currentNode = aNode;
      fireTableDataChanged();
   }

   /**
    * A model with no node yet has zero rows, so the JTable never asks the other methods for cells
    * while currentNode is null.
    */
   public int getRowCount() {
      return (currentNode == null) ? 0 : currentNode.getFieldCount();
   }

   public int getColumnCount() {
      return 4;
   }

   /**
    * Indexes outside the four columns get a null name.
    */
   public String getColumnName(int index) {
      switch (index) {
         case COLUMN_CHECK: return decode("");
         case COLUMN_MAPPED: return decode("");
         case COLUMN_NAME: return decode("");
         case COLUMN_ICON: return " ";
      }
      return null;
   }

   // Returns the value class of each column; classes are loaded by name and cached.
   public Class getColumnClass(int col) {
      // Reporting Boolean and ImageIcon lets JTable pick its stock check box and icon renderers
      // and editors for those columns; the statics only cache the class literals.
      if (col == COLUMN_CHECK) return (booleanClass == null) ? (booleanClass = Boolean.class) : booleanClass;
      if (col == COLUMN_ICON) return (iconClass == null) ? (iconClass = ImageIcon.class) : iconClass;
      return (stringClass == null) ? (stringClass = String.class) : stringClass;
   }

   /**
    * Traced: on a global-mapping node the check column is always editable, and other columns are
    * editable unless the row's global value is "". On a class node, rows covered by a global
    * mapping are locked. The mapped column is editable unless its entry is "", the check column
    * always is, and the name and icon columns never are.
    */
   public boolean isCellEditable(int row, int col) {
      // true if this is a global mapping and either the checkbox column is edited or the mapping is not ""
      if (currentNode.isGlobalMapping() && ((col == COLUMN_CHECK) || !"".equals(getGlobalMapping(row)))) return true;
      // false if row is global mapping
      if (getGlobalMapping(row) != null) return false;
      // if editing mapping, true if current mapping is not ""
      if (col == COLUMN_MAPPED) {
         return (lookupMapping(row) == null) ? true : (lookupMapping(row).equals("") ? false : true);
      }
      // if editing checkbox, always true
      if (col == COLUMN_CHECK) return true;
      // other columns are not editable
      return false;
   }

   private String lookupMapping(int row) {
      // Reached only after the global lookup has returned null, so in practice this returns the
      // signature entry.
      return (getGlobalMapping(row) != null) ? getGlobalMapping(row) : (String)mappings.get(currentNode.getFieldSignature(row));
   }

   public Object getValueAt(int row, int col) {
      if (col == COLUMN_NAME) {
         return currentNode.getFieldName(row);
      }
      if (col == COLUMN_ICON) {
         // The marker appears only on class nodes, where a member borrows a global mapping; on the
         // global node itself every row is a global mapping.
         if ((getGlobalMapping(row) != null) && !currentNode.isGlobalMapping()) return ICON_MAPPED;
         return null;
      }
      String sig = currentNode.getFieldSignature(row);
      String mapping = (String)mappings.get(sig);

      if (col == COLUMN_MAPPED) {
         // if this is global, always global name
         if (getGlobalMapping(row) != null) return getGlobalMapping(row);
         if (mapping == null) return "";
         return mapping;
      }
      if (col == COLUMN_CHECK) {
         if (getGlobalMapping(row) != null) return new Boolean(!"".equals(getGlobalMapping(row)));
         if (mapping == null) return new Boolean(true);
         return new Boolean(!"".equals(mapping));
      }
      return null;
   }

   public String getGlobalMapping(int row) {
      String name = currentNode.getFieldName(row);
      // Cutting at the first '(' turns a method name such as "foo(int)" into "foo", the key used
      // for global mappings.
      if (name.indexOf('(') != -1) name = name.substring(0, name.indexOf('('));
      return (String)mappings.get(name);
   }

   public void setValueAt(Object aValue, int row, int col) {
      if (col == COLUMN_NAME) {
         // Renaming is allowed only on a global-mapping node; the COM name moves to the new key,
         // and a new key that already exists is overwritten.
         if (currentNode.isGlobalMapping()) {
            String com = (String)mappings.get(currentNode.getFieldName(row));
            String fieldName = currentNode.getFieldName(row);
            if (com != null) {
               mappings.remove(fieldName);
               mappings.put(aValue, com);
            }
            currentNode.updateFieldName(fieldName, (String)aValue);
            fireTableRowsUpdated(row, row);
         }
         return;
      }
      String sig = currentNode.getFieldSignature(row);
      if (col == COLUMN_MAPPED) {
         // An empty value leaves the entry unchanged; any other value is stored under the
         // signature with its text from '(' onward removed, so "bar(x)" is saved as "bar".
         if (!aValue.equals("")) {
            String val = (String)aValue;
            if (val.indexOf('(') != -1) val = val.substring(0, val.indexOf('('));
            mappings.put(sig, val);
         }
      }
      if (col == COLUMN_CHECK) {
         // Ticking removes the signature entry so the default applies again, while unticking
         // stores "" to mark the member as off.
         if (((Boolean)aValue).booleanValue()) {
            mappings.remove(sig);
            fireTableRowsUpdated(row, row);
            return;
         }
         mappings.put(sig, "");
      }
      fireTableRowsUpdated(row, row);
   }

   /**
    * Filled on first use and kept for the life of the class.
    */
   static Class iconOwnerClass;
   static Class booleanClass;
   static Class iconClass;
   static Class stringClass;

   static Class loadClass(String aClassName) {
      try {
         return Class.forName(aClassName);
      }
      catch (ClassNotFoundException e) {
         return MappingTableModel.class; // no such class: resources are looked up beside this one
      }
   }

   // Decodes an obfuscated string literal.
   private static String decode(String s) {
      // Each character is XORed with one of five fixed keys picked by index mod 5, so a second
      // pass restores the input.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 105; break;
            case 1: key = 123; break;
            case 2: key = 38; break;
            case 3: key = 92; break;
            default: key = 73; break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars);
   }
}
