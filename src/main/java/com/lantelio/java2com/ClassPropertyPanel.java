/*
 * Builds a tree with one global-mappings node plus one node per added class, beside a
 * MappingEditorPanel in a horizontal split. Selecting a ComTypeNode hands it to the editor. The
 * editor shares the same copied table, so edits land in the copy and getNameMappings returns them,
 * while the caller's table is left untouched.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of analysed classes (and the global mappings) beside the mapping editor.
 * It edits a copy of the name mappings, handed back by getNameMappings().
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener {
  private Hashtable mappings;
  private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
  private DefaultTreeModel model = new DefaultTreeModel(root);
  JTree tree = new JTree(model);
  MappingEditorPanel editor;

  ClassPropertyPanel(Hashtable nameMappings, JLabel messageLabel) {
    super(new BorderLayout());
    // This is a shallow copy: keys and values are shared, but puts and removes made here don't
    // reach the caller's Hashtable.
    mappings = new Hashtable(nameMappings);
    editor = new MappingEditorPanel(mappings, messageLabel);

    // Global mappings are keyed by a bare member name, class and member mappings by a signature.
    Vector globalNames = new Vector();
    for (Enumeration e = mappings.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      // Keys containing a space are left out of the global list.
      if (key.indexOf(' ') == -1) globalNames.addElement(key);
    }
    root.add(new ComTypeNode(ComTypeNode.KIND_GLOBAL_MAPPING, "", globalNames));
    // root.add changes the tree without notifying the model, so reload is needed before the tree
    // shows the new node.
    model.reload();

    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.addTreeSelectionListener(this);
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editor));
  }

  void addClass(ComClassInfo ci) {
    root.add(new ComTypeNode(ci));
    // This reload is needed for the same reason as in the constructor, since each class node is
    // added directly to root.
    model.reload();
  }

  Map getNameMappings() {
    return mappings;
  }

  public void valueChanged(TreeSelectionEvent e) {
    Object node = e.getPath().getLastPathComponent();
    // Selecting the hidden root or any other node type leaves the editor unchanged.
    if (node instanceof ComTypeNode) editor.setCurrentClassNode((ComTypeNode)node);
  }
}
