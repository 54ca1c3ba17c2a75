/*
 * A modal dialog that splits the buffer on whitespace into an AWT list. Add, by button or by Enter
 * in the field, appends the trimmed name. Remove drops the selected entry. OK rewrites the
 * caller's buffer in place, while Cancel or the close box leaves it untouched. The buffer is the
 * dialog's only output.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
 * Edits the class list held in a StringBuffer: names are added and removed,
 * OK writes them back separated by blanks.
 */
class TextEditDialog extends Dialog implements ActionListener {
  private StringBuffer text;
  List classList = new List(10);
  TextField nameField = new TextField(40);
  Button addButton = new Button(Messages.ADD);
  Button removeButton = new Button(Messages.REMOVE);
  Button okButton = new Button(Messages.OK);
  Button cancelButton = new Button(Messages.CANCEL);

  TextEditDialog(Frame owner, StringBuffer text) {
    super(owner, Messages.CLASS_DIALOG_TITLE, true);
    this.text = text;
    // The default delimiters are space, tab, newline, carriage return and form feed, so any run of
    // them separates names.
    StringTokenizer st = new StringTokenizer(text.toString());
    while (st.hasMoreTokens()) {
      classList.add(st.nextToken());
    }
    Panel top = new Panel(new BorderLayout());
    top.add(new Label(Messages.EXISTING_CLASSES_INTERFACES), BorderLayout.NORTH);
    top.add(classList, BorderLayout.CENTER);
    Panel edit = new Panel(new BorderLayout());
    edit.add(new Label(Messages.NEW_NAME), BorderLayout.WEST);
    edit.add(nameField, BorderLayout.CENTER);
    Panel buttons = new Panel();
    buttons.add(addButton);
    buttons.add(removeButton);
    buttons.add(okButton);
    buttons.add(cancelButton);
    Panel bottom = new Panel(new BorderLayout());
    bottom.add(edit, BorderLayout.NORTH);
    bottom.add(buttons, BorderLayout.SOUTH);
    add(top, BorderLayout.CENTER);
    add(bottom, BorderLayout.SOUTH);
    addButton.addActionListener(this);
    // A TextField fires an action on Enter, so Enter adds a name just as the Add button does.
    nameField.addActionListener(this);
    removeButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    addWindowListener(new DialogWindowListener(this));
    pack();
    setLocationRelativeTo(owner);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == addButton || e.getSource() == nameField) {
      String name = nameField.getText().trim();
      // Blank input is ignored, and duplicates are not checked, so the same name can be listed
      // twice.
      if (name.length() > 0) classList.add(name);
      // The field is cleared even when nothing was added.
      nameField.setText("");
    } else if (e.getSource() == removeButton) {
      // With nothing selected, getSelectedIndex is -1 and the remove is skipped.
      if (classList.getSelectedIndex() != -1) classList.remove(classList.getSelectedIndex());
    } else {
      // Both OK and Cancel close the dialog, but only OK writes back.
      if (e.getSource() == okButton) {
        // Emptying the caller's own buffer lets the same object carry the result. For example,
        // items A and B give "A B".
        text.setLength(0);
        String[] items = classList.getItems();
        for (int i = 0; i < items.length; i++) {
          if (i > 0) text.append(' ');
          text.append(items[i]);
        }
      }
      dispose();
    }
  }
}
