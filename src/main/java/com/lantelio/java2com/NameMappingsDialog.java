/*
 * Modal dialog that edits name mappings through a ClassPropertyPanel, which is filled with class
 * infos sorted by ClassInfoComparator. The panel reports status through a label shared with this
 * dialog: displayMessage sets its text and icon, and clearMessage resets both. OK replaces the
 * caller's table with the panel's mappings, and Cancel closes without changes.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;


class NameMappingsDialog extends Dialog implements ActionListener
{
	private Hashtable nameMappings;

	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Built with the same mapping table and message label; its getNameMappings supplies the result
	 * when OK is pressed.
	 */
	ClassPropertyPanel propertyPanel;
	JLabel messageLabel = null;
	/**
	 * The icon is loaded as a resource of resourceClass. That class is found once by name and then
	 * cached in the static field, and loadClass falls back to this class when the name cannot be
	 * found.
	 */
	ImageIcon messageIcon = new ImageIcon((resourceClass == null
			? (resourceClass = loadClass(decode("")))
			: resourceClass).getResource(decode("")));

	NameMappingsDialog(Frame parent, Hashtable p_classInfos, Hashtable p_nameMappings)
	{
		super(parent, true);

		okButton = new JButton(decode(""));
		cancelButton = new JButton(Messages.CANCEL);
		
		setTitle(decode(""));

		nameMappings = p_nameMappings;

		setLayout(new BorderLayout());

		//  create top panel
		JPanel topPanel = new JPanel();
		topPanel.setBorder(BorderFactory.createTitledBorder(decode("")));

		messageLabel = new JLabel("", null, SwingConstants.LEFT);
		messageLabel.setAlignmentX(LEFT_ALIGNMENT);
		messageLabel.setFont(new Font(decode(""), Font.BOLD, 10));

		propertyPanel = new ClassPropertyPanel(p_nameMappings, messageLabel);
		topPanel.setLayout(new BorderLayout());
		topPanel.add(propertyPanel, Main.position(decode("")));

		add(topPanel, Main.position(decode("")));

    	okButton.addActionListener(this);
    	cancelButton.addActionListener(this);

		//  create button panel
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridx = 0;
		gbc.insets = new Insets (2, 2, 2, 2);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (2, 10, 2, 2);
		// The message label fills column 0 and takes all spare width, with Cancel and OK to its
		// right in columns 1 and 2.
		buttonPanel.add(messageLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0.0;
		gbc.insets = new Insets (2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.EAST;
		buttonPanel.add(cancelButton, gbc);
		gbc.gridx = 2;
		buttonPanel.add(okButton, gbc);

		add(buttonPanel, Main.position(decode("")));

		setSize(600, 400);

		// Copies the values into a Vector so they can be sorted without touching the caller's
		// table, and addClass then gets them in sorted order.
		Vector classes = new Vector(p_classInfos.values());
		Collections.sort(classes, new ClassInfoComparator(this));

		for (int i = 0; i < classes.size(); i++)
		{
			propertyPanel.addClass((ComClassInfo)classes.get(i));
		}
		// Window events are handled by a DialogWindowListener that is given this dialog.
		addWindowListener(new DialogWindowListener(this));


	}

	public void displayMessage(String message)
	{
		messageLabel.setText(message);
		messageLabel.setIcon(messageIcon);
	}

	public void clearMessage()
	{
		messageLabel.setText("");
		messageLabel.setIcon(null);
	}

	//
	//  implementation of ActionListener:
	//
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == okButton)
		{
			// Clearing before putAll means entries missing from the panel's result do not survive
			// in the shared table.
			nameMappings.clear();
			nameMappings.putAll(propertyPanel.getNameMappings());
			dispose();
		}
		else if (evt.getSource() == cancelButton)
		{
			dispose();
		}
	}


	static Class loadClass(String s)
	{
		try
		{
			// Any class name that cannot be found falls back to this class rather than throwing.
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			return NameMappingsDialog.class; //  no such class: resources are looked up beside this one
		}
	}


	//  reverses the XOR obfuscation of string literals
	private static String decode(String str) 
	{
		// XORs each character with a value chosen by its index modulo 5, using different constants
		// from the other dialog's method of the same name.
		char[] sc = str.toCharArray();
		int n = sc.length;
		for ( int i = 0; i < n; i++ )
		{
			int xor = 1 << 5;
			switch (i % 5) {
				case 0:
					xor ^= 72;
					break;
				case 1:
					xor ^= 73;
					break;
				case 2:
					xor ^= 90;
					break;
				case 3:
					xor ^= 27;
					break;
				default:
					xor ^= 111;
			} 
			sc[i] ^= xor;
		}
		return new String(sc);
	}

	/**
	 * Cache filled on first use by the messageIcon initializer, so later dialogs skip the lookup
	 * by name.
	 */
	static Class resourceClass;
}
