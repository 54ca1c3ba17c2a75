package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the product and licence information.
 */
class AboutDialog extends Dialog implements ActionListener {
  Button okButton = new Button(Messages.OK);
  Button licenseButton = new Button(Messages.LICENSE_INFORMATION);

  AboutDialog(Frame owner) {
    super(owner, Messages.ABOUT_DIALOG_TITLE, true);
    // GridLayout(0, 1) means any number of rows in a single column, so each add puts a new row
    // below the last.
    setLayout(new GridLayout(0, 1));
    add(new Label(Messages.ABOUT_PRODUCT_NAME, Label.CENTER));
    add(new Label(Messages.ABOUT_TOOL_NAME, Label.CENTER));
    // The version comes from Version.getVersion() and is filled into the PRODUCT_VERSION message.
    add(new Label(Messages.translate(Messages.PRODUCT_VERSION, Version.getVersion()), Label.CENTER));
    add(new Label(Messages.ABOUT_COPYRIGHT_1, Label.CENTER));
    add(new Label(Messages.ABOUT_COPYRIGHT_2, Label.CENTER));
    Panel buttons = new Panel();
    buttons.add(licenseButton);
    buttons.add(okButton);
    add(buttons);
    okButton.addActionListener(this);
    licenseButton.addActionListener(this);
    addWindowListener(new DialogWindowListener(this));
    pack();
    // pack runs first so that the dialog is centred on the owner using its final size.
    setLocationRelativeTo(owner);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == licenseButton) {
      new LicenseDialog().showDialog();
      return;
    }
    dispose();
  }
}
