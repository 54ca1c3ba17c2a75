/*
 * Leaves, which have a non-null className, store their own selected flag, and group nodes derive
 * theirs from their children. setSelected writes the flag down the whole subtree. isDirty marks a
 * partly selected group, which DirtyCheckBox can draw.
 */
package com.lantelio.java2com;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box: a class (leaf) or a group of them.
 */
class SelectableTreeNode extends DefaultMutableTreeNode {
  boolean selectable;
  String className;
  private boolean selected;

  SelectableTreeNode(String label, String className) {
    super(label);
    this.className = className;
    selectable = true;
  }

  boolean isSelected() {
    if (className != null) return selected;
    for (int i = 0; i < getChildCount(); i++) {
      // Every child must be a SelectableTreeNode, or the cast fails.
      if (!((SelectableTreeNode)getChildAt(i)).isSelected()) return false;
    }
    // A group with no children counts as not selected.
    return getChildCount() > 0;
  }

  // Some but not all classes below this node are selected.
  boolean isDirty() {
    // For example, a package with A selected and B not is not selected itself but has a selected
    // child, so it is dirty. A fully selected group, or any leaf, is never dirty.
    if (className != null || isSelected()) return false;
    for (int i = 0; i < getChildCount(); i++) {
      SelectableTreeNode n = (SelectableTreeNode)getChildAt(i);
      if (n.isSelected() || n.isDirty()) return true;
    }
    return false;
  }

  void setSelected(boolean b) {
    selected = b;
    for (int i = 0; i < getChildCount(); i++) {
      ((SelectableTreeNode)getChildAt(i)).setSelected(b);
    }
  }
}
