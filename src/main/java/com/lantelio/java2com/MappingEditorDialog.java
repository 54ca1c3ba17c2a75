/*
 * Modal AWT dialog for editing a table that maps Java class and member names to COM names. The
 * constructor fills a sorted class chooser from the class-info keys and a sorted list from the
 * existing mappings, and records each display string with its key and value in itemMappings.
 * Choosing a class fills the member chooser from that class's methods and fields and switches the
 * card panel between a free-text member field and that chooser. The add buttons replace a matching
 * entry with a new one, and only Close writes the list back into the shared table.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to its own choosers, list, buttons and text fields, and each handler tells the sources
 * apart by object identity.
 */
class MappingEditorDialog extends Dialog
	implements ItemListener, ActionListener, TextListener
{

	private TextField comNameField;
	private Choice memberChoice;
	private Choice classChoice;
	private TextField memberNameField;
	/**
	 * Holds two cards, the member name field and the member chooser, and itemStateChanged shows
	 * one of them by card name.
	 */
	Panel cardPanel;
	/**
	 * Maps Class objects to ComClassInfo: its keys fill classChoice and its values supply the
	 * methods and fields of the chosen class.
	 */
	private Hashtable classInfos;
	/**
	 * The caller's table; it is changed only when Close is pressed.
	 */
	private Hashtable nameMappings;
	/**
	 * Runs parallel to memberChoice, so index i holds the Method or Field shown at chooser index
	 * i; it is null until a class is chosen.
	 */
	private Vector memberList;
	private List mappingList;
	private Button addClassButton;
	private Button addMemberButton;
	private Button removeButton;
	private Button closeButton;
	private Button cancelButton;
	//  display item -> {key, value}: the item text cannot be split while its separators are hidden
	private Hashtable itemMappings = new Hashtable();

	MappingEditorDialog(Frame parent, Hashtable p_classInfos, Hashtable p_nameMappings)
	{
		// Modal, so the owner frame stays blocked until Close or Cancel calls dispose().
		super(parent, true);

		classChoice = new Choice();
		memberChoice = new Choice();
		memberNameField = new TextField();
		cardPanel = new Panel();
		comNameField = new TextField();
		mappingList = new List(15);
		addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
		addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
		removeButton = new Button(Messages.REMOVE_SELECTED);
		closeButton = new Button(Messages.CLOSE);
		cancelButton = new Button(Messages.CANCEL);

		setTitle(Messages.NAMES_DIALOG_TITLE);

		classInfos = p_classInfos;
		nameMappings = p_nameMappings;

		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);

		//  Row 1: class interface
		Panel classPanel = new Panel(new BorderLayout());
		classPanel.add(new Label(Messages.JAVA_CLASS_INTERFACE), Main.position(decode("")));
		classPanel.add(classChoice, Main.position(decode("")));
		gbl.setConstraints(classPanel, gbc);
		add(classPanel);

		//  Row 2: method/field
		Panel memberPanel = new Panel(new BorderLayout());
		memberPanel.add(new Label(Messages.MEMBER), Main.position(decode("")));
		cardPanel.setLayout(new CardLayout());
		cardPanel.add(decode(""), memberNameField);
		cardPanel.add(decode(""), memberChoice);
		memberPanel.add(cardPanel, Main.position(decode("")));
		gbl.setConstraints(memberPanel, gbc);
		add(memberPanel);

		//  Row 3: COM name
		Panel comNamePanel = new Panel(new BorderLayout());
		comNamePanel.add(new Label(Messages.COM_NAME), Main.position(decode("")));
		comNamePanel.add(comNameField, Main.position(decode("")));
		gbl.setConstraints(comNamePanel, gbc);
		add(comNamePanel);

		//  Row 4: buttons
		Panel buttonPanel = new Panel(new FlowLayout());
		buttonPanel.add(addClassButton);
		buttonPanel.add(addMemberButton);
		gbl.setConstraints(buttonPanel, gbc);
		add(buttonPanel);

		//  Row 5: label
		Label label = new Label(Messages.EXISTING_NAME_CHANGES);
		gbl.setConstraints(label, gbc);
		add(label);

		//  Row 6: name mapping list
		gbl.setConstraints(mappingList, gbc);
		add(mappingList);

		//  Row 7: buttons
		Panel buttonPanel2 = new Panel(new FlowLayout());
		buttonPanel2.add(removeButton);
		buttonPanel2.add(closeButton);
		buttonPanel2.add(cancelButton);
		gbl.setConstraints(buttonPanel2, gbc);
		add(buttonPanel2);

		//  set data
		classChoice.add("");
		Enumeration availableClasses = classInfos.keys();
		while (availableClasses.hasMoreElements())
		{
			Class c = (Class)availableClasses.nextElement();
			addClassChoice(c.getName());
		}

		for (Enumeration javaNames = nameMappings.keys(); javaNames.hasMoreElements();)
		{
			// Each key is turned into a String with + "", and that string is also the key used for
			// the get below.
			String key = javaNames.nextElement() + "";
			String javaName = key;
			// Only keys with no space get the decoded prefix, and only in the display text; the
			// key stored in itemMappings stays as it was.
			if (javaName.indexOf(" ") == -1)
			{
				javaName = decode("") + javaName;
			}
			String mapping = javaName + decode("") + nameMappings.get(key) + "";
			// Keeping the original key and value lets Close rebuild the table without parsing the
			// display text.
			itemMappings.put(mapping, new String[] {key, nameMappings.get(key) + ""});
			addMappingItem(mapping);
		}

		classChoice.addItemListener(this);
		memberChoice.addItemListener(this);
		mappingList.addItemListener(this);
		addClassButton.addActionListener(this);
		addMemberButton.addActionListener(this);
		removeButton.addActionListener(this);
		closeButton.addActionListener(this);
		cancelButton.addActionListener(this);
		comNameField.addTextListener(this);
		memberNameField.addTextListener(this);

		// Add and Remove start disabled until the text fields are valid or a list item is
		// selected.
		addClassButton.setEnabled(false);
		addMemberButton.setEnabled(false);
		removeButton.setEnabled(false);

		pack();
	}

	//
	//  TextListener methods
	//
	public void textValueChanged(TextEvent evt)
	{
		// Runs on every edit of either text field. With no class chosen, the typed member name
		// must also be valid; with a class chosen, only the COM name is checked.
		boolean comOK = isComNameValid();
		if (classChoice.getSelectedItem().equals(""))
		{
			addClassButton.setEnabled(false);
			//  check if we have a valid member Name
			boolean memberNameOK = isMemberNameValid();
			addMemberButton.setEnabled(memberNameOK && comOK);
		}
		else
		{
			addClassButton.setEnabled(comOK);
			addMemberButton.setEnabled(comOK);
		}

	}

	private boolean isMemberNameValid()
	{
		// Trimmed text must be non-empty and every character must be a Java identifier part. For
		// example "get Size" fails on the space, while "1abc" passes because digits are identifier
		// parts.
		char[] memName = memberNameField.getText().trim().toCharArray();
		//  at least one char?
		boolean result = memName.length != 0;
		//  characters must all be java identifier parts
		for (int i = 0; i < memName.length; i++)
		{
			if (!Character.isJavaIdentifierPart(memName[i]))
			{
				result = false;
				break;
			}
		}
		return result;
	}


	private boolean isComNameValid()
	{
		// Unlike the member name, an empty COM name passes, because result starts true and the
		// loop never runs.
		char[] comName = comNameField.getText().trim().toCharArray();
		boolean result = true;
		//  characters must all be java identifier parts
		for (int i = 0; i < comName.length; i++)
		{
			if (!Character.isJavaIdentifierPart(comName[i]))
			{
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Inserts javaName before the first item that sorts after it, which keeps the chooser in
	 * String.compareTo order. For example, "b" added to ["", "a", "c"] lands at index 2. A name
	 * equal to an existing item goes after that item.
	 */
	void addClassChoice(String javaName)
	{
		int classChoiceCount = classChoice.getItemCount();
		int i;
		for (i = 0; i < classChoiceCount; i++)
		{
			if (javaName.compareTo(classChoice.getItem(i)) < 0)
			{
				classChoice.insert(javaName, i);
				break;
			}
		}
		if (i == classChoiceCount)
		{
			classChoice.add(javaName);
		}
	}


	/**
	 * Uses the same ordered insertion and returns the index the item ended up at, so callers can
	 * select it. When the item is appended at the end, the index is read from the new item count.
	 */
	int addMappingItem(String mapping)
	{
		int mappingItemCount = mappingList.getItemCount();
		int i;
		for (i = 0; i < mappingItemCount; i++)
		{
			if (mapping.compareTo(mappingList.getItem(i)) < 0)
			{
				mappingList.add(mapping, i);
				break;
			}
		}
		if (i == mappingItemCount)
		{
			mappingList.add(mapping);
			i = mappingList.getItemCount() - 1;  //  use the index of the last element
		}
		return i;
	}

	//
	//  implementation of ActionListener:
	//
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == closeButton)
		{
			// The table is rebuilt only from what is still in the list, so removed entries
			// disappear; if two items share a key, the later one wins.
			nameMappings.clear();

			String[] mappingString = mappingList.getItems();
			for (int i = 0; i < mappingString.length; i++)
			{
				// Items added at startup or in this dialog are found here, and any other item
				// falls back to parsing its display text.
				String[] keyValue = (String[])itemMappings.get(mappingString[i]);
				if (keyValue != null)
				{
					nameMappings.put(keyValue[0], keyValue[1]);
					continue;
				}
				// Fallback parse: the key is the text before the decoded separator, minus a
				// two-character prefix if it has one; the value starts three characters after the
				// separator and loses its last character.
				String key = mappingString[i].substring(0, (mappingString[i].indexOf(decode(""))));
				if (key.startsWith(decode("")))
				{
					key = key.substring(2);
				}
				String value = mappingString[i].substring(mappingString[i].indexOf(decode("")) + 3);
				value = value.substring(0, value.length() - 1);
				nameMappings.put(key, value);
			}
			dispose();
		}
		else if (evt.getSource() == cancelButton)
		{
			dispose();
		}
		else if (evt.getSource() == addClassButton)
		{
			String selectedClass = classChoice.getSelectedItem();
			try
			{
				// The key is the string form of the resolved Class, and a ClassNotFoundException
				// skips the add without any message.
				String javaName = GenNetClassLoader.getClassForName(selectedClass) + "";
				//  check if we already have a entry for this:
				String[] mappingString = mappingList.getItems();
				// Only the first item that starts with the key plus separator is removed, so
				// re-adding a class replaces its earlier entry.
				for (int i = 0; i < mappingString.length; i++)
				{
					if (mappingString[i].startsWith(javaName + decode("")))
					{
						mappingList.remove(i);
						break;
					}
				}

				String mapping = javaName + decode("") + comNameField.getText().trim() + "";
				itemMappings.put(mapping, new String[] {javaName, comNameField.getText().trim()});

				int itemIndex = addMappingItem(mapping);
				mappingList.select(itemIndex);
				removeButton.setEnabled(true);
			}
			catch (ClassNotFoundException e)
			{
			}


		}
		else if (evt.getSource() == addMemberButton)
		{
			String selectedClass = classChoice.getSelectedItem();
			String memberName = "";
			String memberKey;
			// With no class chosen, the typed name is the key and is shown with the decoded
			// prefix. Otherwise the key is the string form of the Method or Field at the chosen
			// index in memberList.
			if (selectedClass.equals(""))
			{
				memberName = decode("") + memberNameField.getText();
				memberKey = memberNameField.getText();
			}
			else
			{
				// An empty member chooser has no selection, so there is nothing to add.
				if (memberChoice.getSelectedIndex() < 0)
					return;
				memberName = memberList.elementAt(memberChoice.getSelectedIndex()) + "";
				memberKey = memberName;
			}
			// The search for an existing entry for this member matches on the name plus the
			// decoded separator.
			memberName = memberName + decode("");

			String[] mappingString = mappingList.getItems();
			for (int i = 0; i < mappingString.length; i++)
			{
				if (mappingString[i].startsWith(memberName))
				{
					mappingList.remove(i);
					break;
				}
			}
			String mapping = memberName + "" + comNameField.getText().trim() + "";
			itemMappings.put(mapping, new String[] {memberKey, comNameField.getText().trim()});
			int itemIndex = addMappingItem(mapping);
			mappingList.select(itemIndex);
			removeButton.setEnabled(true);
		}
		else if (evt.getSource() == removeButton)
		{
			// After removal, the same index is selected again: it now holds the next item, or the
			// last item if the end was removed. For example, removing index 4 of 5 selects index
			// 3, and an empty list disables Remove.
			int selectedIndex = mappingList.getSelectedIndex();
			if (selectedIndex >= 0)
				mappingList.remove(selectedIndex);
			if (selectedIndex >= mappingList.getItemCount())
			{
				selectedIndex = mappingList.getItemCount() - 1;
			}
			if (selectedIndex >= 0)
			{
				mappingList.select(selectedIndex);
			}
			else
			{
				removeButton.setEnabled(false);
			}

		}
	}

	public void itemStateChanged(ItemEvent evt)
	{
		if (evt.getSource() == classChoice)
		{
			// A new class clears the COM name and rebuilds memberChoice and memberList together,
			// so their indices stay aligned.
			comNameField.setText("");
			memberChoice.removeAll();
			memberList = null;
			String selectedClass = classChoice.getSelectedItem();
			if (selectedClass.equals(""))
			{
				CardLayout cardlay = (CardLayout)cardPanel.getLayout();
				cardlay.show(cardPanel, decode(""));
				addClassButton.setEnabled(false);
			}
			else
			{
				addClassButton.setEnabled(true);
				CardLayout cardlay = (CardLayout)cardPanel.getLayout();
				cardlay.show(cardPanel, decode(""));
				try
				{
					Class theClass = GenNetClassLoader.getClassForName(selectedClass);
					ComClassInfo classinfo = (ComClassInfo)classInfos.get(theClass);
					// Methods are added before fields, in the same order to both the chooser and
					// memberList.
					Vector methods = classinfo.getMethods();
					memberList = new Vector();
					for (Enumeration em = methods.elements(); em.hasMoreElements();)
					{
						Method currentMethod = (Method)em.nextElement();
						// The display text is the method name followed by a slice of
						// Method.toString() cut by the two substring calls.
						String theSig = currentMethod + "";
						theSig = theSig.substring(theSig.indexOf(""));
						theSig = theSig.substring(0, theSig.indexOf("") + 1);
						memberChoice.add(currentMethod.getName() + theSig);
						memberList.addElement(currentMethod);
					}
					Vector fields = classinfo.getFields();
					for (Enumeration em = fields.elements(); em.hasMoreElements();)
					{
						Field currentField = (Field)em.nextElement();
						memberChoice.add(currentField.getName());
						memberList.addElement(currentField);
					}
				}
				catch (ClassNotFoundException e)
				{
				}
				addClassButton.setEnabled(true);
			}
		}
		else if (evt.getSource() == memberChoice)
		{
			// Choosing another member clears the COM name typed for the previous one.
			comNameField.setText("");
		}
		else if (evt.getSource() == mappingList)
		{
			// Selecting any mapping item enables Remove.
			removeButton.setEnabled(true);
		}


	}


	//  reverses the XOR obfuscation of string literals
	private static String decode(String str) 
	{
		// XORs each character with a value chosen by its index modulo 5, so the output is as long
		// as the input and applying it twice returns the input.
		char[] sc = str.toCharArray();
		int n = sc.length;
		for ( int i = 0; i < n; i++ )
		{
			int xor = 3 << 2;
			switch (i % 5) {
				case 0:
					xor ^= 115;
					break;
				case 1:
					xor ^= 70;
					break;
				case 2:
					xor ^= 84;
					break;
				case 3:
					xor ^= 48;
					break;
				default:
					xor ^= 17;
			} 
			sc[i] ^= xor;
		}
		return new String(sc);
	}
}
