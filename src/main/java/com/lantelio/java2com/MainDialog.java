/*
 * Builds the main window where the user picks classpath roots and classes, an output directory and
 * a type library name, then runs analysis or generation through `Main` with the class loader
 * rebuilt from the tree's classpath. A settings snapshot can be written to a chosen file and read
 * back, either as a serialized `SettingsData` or, when the file name matches, as a markup tree
 * handed to `SettingsReader`. The fields `typeNames`, `options`, `settingsDir` and
 * `settingsFileName` are shared by the menu handlers, the save and load paths and the exit path.
 * `GenNetClassLoader.createClassLoader` is called before each analysis or generation so that it
 * sees the current classpath.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The main application window.
 */
public class MainDialog extends JFrame
  implements
    ActionListener, WindowListener, ItemListener {
  /**
   * Snapshot of the last saved state; `saveSettings` replaces it with a fresh object each time
   * before writing.
   */
  SettingsData settings = new SettingsData();
  /**
   * Together with `settingsFileName`, gives the file that both `writeSettingsFile` and
   * `readSettingsFile` open; the file choosers update both values.
   */
  String settingsDir = "";
  String settingsFileName = decodeString("");

  JTextField typelibNameField;
  JTextField outputDirField;
  /**
   * Starts as a reference to the static `defaultTypeNames` table, so the entries the constructor
   * puts there are seen here until a settings load replaces the reference.
   */
  Hashtable typeNames = defaultTypeNames;
  /**
   * Member and UUID table taken from loaded settings and passed on to
   * `ComClassInfo.setUuidsByClass`.
   */
  Hashtable options = new Hashtable();
  /**
   * Classpath entries from the last serialized settings that were read.
   */
  Vector entries = new Vector();
  /**
   * Single-line, read-only status area; handlers write progress, success messages and exception
   * text here instead of opening dialogs.
   */
  TextField statusField;

  JButton outputBrowseButton = new JButton(
      decodeString(""));
  JButton generateButton = new JButton(Messages.GENERATE);
  JButton quitButton = new JButton(decodeString(""));
  JButton addClassesButton =
    new JButton(decodeString(""));

  JMenuItem aboutItem = new JMenuItem(Messages.ABOUT);
  JMenuItem quitItem = new JMenuItem(decodeString(""));

  JMenuItem saveSettingsItem = new JMenuItem(Messages.SAVE_SETTINGS);
  JMenuItem loadSettingsItem = new JMenuItem(Messages.LOAD_SETTINGS);
  JMenuItem showNamesItem = new JMenuItem(Messages.NAMES);
  JCheckBoxMenuItem dumpAnalysisItem;
  JCheckBoxMenuItem saveOnExitItem;

  ClassTreeViewPanel classTreeView = null;

  /**
   * Folder of the last Add Classes chooser; while it is empty, `new File("").getAbsolutePath()`
   * makes the chooser start in the working directory.
   */
  String lastDirectory = "";

  /**
   * Shared by every instance; each constructor call `put`s the same keys again, so repeated
   * construction overwrites entries rather than adding to them.
   */
  private static Hashtable defaultTypeNames = new Hashtable();

  public static void main(String args[]) {
    try {
      // A failure to set the look and feel is ignored, and the default one stays in use.
      UIManager.setLookAndFeel(decodeString(""));
    } catch (Exception e) {
    }

    MainDialog md = new MainDialog();
    md.setTitle(Messages.translate(Messages.MAIN_DIALOG_TITLE, Version
        .getVersion()));
    // Must run after construction, because `centerOnScreen` reads the bounds that `setSize(500,
    // 400)` set in the constructor.
    md.centerOnScreen();
    md.setVisible(true);
  }

  private void centerOnScreen() {
    // Example: on a 1920x1080 screen a 500x400 window goes to (710, 340), the halves of the
    // leftover width and height.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle r = getBounds();
    setLocation(
      (screenSize.width - r.width) / 2,
      (screenSize.height - r.height) / 2);
  }

  public MainDialog() {
    super();
    // Default entries for the type name table; the keys and values are put once per construction.
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      "");
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    defaultTypeNames.put(
      decodeString(""),
      decodeString(""));
    // The icon is looked up as a resource relative to this class, so the result depends on where
    // the class was loaded from.
    setIconImage(
      Toolkit.getDefaultToolkit().getImage(
        this.getClass().getResource(decodeString(""))));

    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    // Titled panel holding the class tree, the output directory row and the type library name row;
    // the tree sits at grid (0,0), spans three columns and takes all extra space.
    JPanel p =
      new JPanel(new GridBagLayout());
    p.setBorder(new CompoundBorder(BorderFactory
        .createTitledBorder(decodeString("")), new EmptyBorder(
      2,
      5,
      3,
      4)));
    classTreeView = new ClassTreeViewPanel();
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    c.gridwidth = 3;
    p.add(classTreeView, c);

    String jintegraPath = null;
    try {
      // For a class loaded from a jar, the resource URL's file part looks like
      // `file:/C:/lib/x.jar!/java/lang/`, and the substring between `file:/` and `!` gives
      // `C:/lib/x.jar`; a null resource or a missing `!` (`indexOf` returns -1) throws and leads
      // to the fallback.
      String jintegraClassLoc = new Object().getClass().getResource("")
          .getFile();
      jintegraPath = jintegraClassLoc.substring("file:/".length(), jintegraClassLoc
          .indexOf('!'));
    } catch (Exception e) {
      // Not running from a jar: fall back to a path built from a system property
      try {
        jintegraPath =
          new File(Main
              .prop(decodeString(""))
              + decodeString("")).getAbsolutePath();
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    // The jar is added to the tree only when one of the two lookups produced a path.
    if (jintegraPath != null)
      classTreeView.addJar(
        jintegraPath,
        jintegraPath
            + decodeString(""));

    // The working directory becomes a classpath root and also the default output directory.
    String curDir =
      new File("").getAbsolutePath();
    classTreeView.addPath(
      curDir,
      curDir
          + decodeString(""));

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    addClassesButton.addActionListener(this);
    buttonPanel.add(addClassesButton, new GridBagConstraints(
      0,
      0,
      1,
      1,
      1,
      0,
      GridBagConstraints.NORTH,
      GridBagConstraints.HORIZONTAL,
      new Insets(0, 5, 2, 0),
      0,
      0));
    // Vertical glue in row 2 takes the spare height, so the Add Classes button stays at the top of
    // its column.
    buttonPanel.add(Box.createVerticalGlue(), new GridBagConstraints(
      0,
      2,
      1,
      1,
      1,
      1,
      GridBagConstraints.SOUTH,
      GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0),
      0,
      0));

    c.gridx = 3;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.VERTICAL;
    c.gridwidth = 1;
    p.add(buttonPanel, c);

    // Row 1 holds the output directory label, field and browse button; the field alone takes the
    // extra width.
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(10, 0, 1, 0);
    p.add(new Label(Messages.OUTPUT_DIRECTORY), c);
    outputDirField = new JTextField(curDir, 48);
    c.gridx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.CENTER;
    p.add(outputDirField, c);
    outputBrowseButton.addActionListener(this);
    c.gridx = 2;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    c.insets = new Insets(0, 2, 0, 0);
    p.add(outputBrowseButton, c);

    c.gridx = 0;
    c.gridy = 2;
    c.insets = new Insets(0, 0, 0, 0);
    p.add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE), c);
    // Row 2 holds the type library name field; it spans two columns so that it lines up with the
    // field and button above.
    typelibNameField = new JTextField(5);
    typelibNameField.setText(decodeString(""));
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    p.add(typelibNameField, c);

    // `bp` uses `FlowLayout`, so the constraints that count are those in effect when `p`, `bp` and
    // `statusField` are added to the content pane at rows 1, 2 and 3.
    GridBagConstraints gbc = new GridBagConstraints();
    JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    quitButton.addActionListener(this);
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    bp.add(quitButton);
    generateButton.addActionListener(this);
    gbc.gridx = 1;
    bp.add(generateButton);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weighty = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(1, 1, 1, 1);
    getContentPane().add(p, gbc);
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.weighty = 0;
    gbc.weightx = 0;
    getContentPane().add(bp, gbc);

    // Not editable, so only the program writes to it.
    statusField = new TextField("", 20);
    statusField.setEditable(false);
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.anchor = GridBagConstraints.SOUTH;
    getContentPane().add(statusField, gbc);

    JMenuBar mb = new JMenuBar();
    JMenu file = new JMenu(decodeString(""));
    JMenu settingsMenu = new JMenu(decodeString(""));
    JMenu help = new JMenu(decodeString(""));
    mb.add(file);
    mb.add(settingsMenu);
    mb.add(help);
    setJMenuBar(mb);

    file.add(saveSettingsItem);
    file.add(loadSettingsItem);
    file.addSeparator();
    file.add(quitItem);
    quitItem.addActionListener(this);
    saveSettingsItem.addActionListener(this);
    loadSettingsItem.addActionListener(this);

    // Toggling this item reaches `itemStateChanged`, which copies its state into
    // `ComClassInfo.debug`.
    dumpAnalysisItem =
      new JCheckBoxMenuItem(
        decodeString(""));
    dumpAnalysisItem.addItemListener(this);
    settingsMenu.add(dumpAnalysisItem);
    saveOnExitItem =
      new JCheckBoxMenuItem(
        decodeString(""));
    saveOnExitItem.addItemListener(this);
    // Stays disabled until a settings file has been written or markup settings applied; the exit
    // paths save automatically only when it is both enabled and selected.
    saveOnExitItem.setEnabled(false);
    settingsMenu.add(saveOnExitItem);
    settingsMenu.add(showNamesItem);
    showNamesItem.addActionListener(this);

    help.add(aboutItem);
    aboutItem.addActionListener(this);

    setSize(500, 400);

    addWindowListener(this);

    // Quiet load: at startup a missing or unreadable settings file leaves the status line empty
    // instead of showing an error.
    readSettingsFile(true);
  }

  /**
   * Dispatches on the event source by identity; several branches `return` early, but the generate
   * branch falls through to the remaining checks, none of which match its source.
   */
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == generateButton) {
      if (!validateInput()) return;

      try {
        GenNetClassLoader.createClassLoader(classTreeView
            .getSaneClasspath());
        String tln = typelibNameField.getText().trim();
        // Everything from the first dot onwards is dropped, for example `MyLib.idl` becomes
        // `MyLib` and `a.b.c` becomes `a`; `validateInput` applies the same rule.
        if (tln.indexOf('.') != -1)
          tln = tln.substring(0, tln.indexOf('.'));
        com.lantelio.java2com.Main.writeTypeLibrary(
          outputDirField.getText(),
          classTreeView
              .getSelectedClassesCommaSeparatedList(),
          tln,
          statusField,
          typeNames);
      } catch (Exception e) {
        // Any generation failure is shown only as its `toString` text in the status line.
        statusField.setText(e + "");
      }
    }

    // Goes through `windowClosing` so that the quit button gets the same save-on-exit handling as
    // closing the window.
    if (ae.getSource() == quitButton) windowClosing(null);

    if (ae.getSource() == quitItem) {
      // Repeats the `windowClosing` logic for the menu item: save without a chooser, then end the
      // JVM.
      if (saveOnExitItem.isEnabled()
          && saveOnExitItem.isSelected())
        saveSettings(false);
      System.exit(0);
    }

    if (ae.getSource() == outputBrowseButton) {
      JFileChooser fc =
        new JFileChooser(
          Messages.OUTPUT_DIRECTORY_DIALOG_TITLE);
      // The chooser opens at whatever path the output field currently holds, and only directories
      // can be picked.
      fc.setCurrentDirectory(new File(outputDirField
          .getText()));
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int rc = fc.showDialog(this, decodeString(""));
      if (rc == JFileChooser.APPROVE_OPTION)
        outputDirField.setText(fc.getSelectedFile()
            .getAbsolutePath());
      return;
    }

    if (ae.getSource() == saveSettingsItem) {
      saveSettingsFromMenu();
      return;
    }

    if (ae.getSource() == loadSettingsItem) {
      chooseAndLoadSettings();
      return;
    }

    if (ae.getSource() == showNamesItem) {
      // The class loader is rebuilt first so that the analysis in `showNamesDialog` resolves
      // classes against the current tree classpath.
      GenNetClassLoader.createClassLoader(classTreeView
          .getSaneClasspath());
      showNamesDialog();
      return;
    }

    if (ae.getSource() == addClassesButton) {
      JFileChooser fd =
        new JFileChooser(new File(lastDirectory)
            .getAbsolutePath());
      fd.setFileFilter(new ExtensionFileFilter(
        decodeString(""),
        decodeString("")));
      fd.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      int ret = fd.showOpenDialog(this);
      if (ret == JFileChooser.APPROVE_OPTION) {
        String selectedPath =
          fd.getSelectedFile().getAbsolutePath();
        // Takes the last four characters as the extension, for example `.zip` from `/a/tools.zip`;
        // paths shorter than four characters give an empty string instead of making `substring`
        // throw.
        String ext =
            selectedPath.length() >= 4 ? selectedPath
                .substring(
                  selectedPath.length() - 4,
                  selectedPath.length()) : "";
        // The comparison ignores case; a match adds the selection as a jar, anything else
        // (including directories) as a path.
        if (ext.equalsIgnoreCase(decodeString(""))) {
          classTreeView.addJar(selectedPath, selectedPath);
          if (GenNetClassLoader.controlFlag != 0)
          classTreeView.addPath(
            selectedPath,
            selectedPath);
        } else {
          classTreeView.addPath(
            selectedPath,
            selectedPath);
        }
      }
      // Updated even when the dialog was cancelled, so the next chooser reopens where the user
      // last browsed.
      lastDirectory =
        fd.getCurrentDirectory().getAbsolutePath();
      return;
    }

    if (ae.getSource() == aboutItem) {
      showAboutDialog();
      return;
    }
  }

  private void showNamesDialog() {
    try {
      // Runs the analysis on the selected classes with an empty string argument and a fresh table,
      // then hands the result and the live `typeNames` table to the mappings dialog.
      Hashtable classInfos =
        com.lantelio.java2com.Main.analyzeClasses(
          classTreeView
              .getSelectedClassesCommaSeparatedList(),
          statusField,
          "",
          new Hashtable());
      NameMappingsDialog nmd =
        new NameMappingsDialog(this, classInfos, typeNames);
      nmd.setVisible(true);
      // Cleared only after `setVisible` returns; on failure the stack trace goes to the console
      // and the exception text to the status line.
      statusField.setText("");
    } catch (Exception e1) {
      e1.printStackTrace();
      statusField.setText(e1 + "");
    }

  }

  private void showAboutDialog() {
    AboutDialog ad = new AboutDialog(this);
    ad.setVisible(true);
  }

  private void saveSettingsFromMenu() {
    saveSettings(true);
  }

  /**
   * With `chooseFileName` true (the menu path), the analysis runs first to refresh name data and
   * any `Throwable` from it is ignored, then a file is chosen; with false (the exit paths) the
   * snapshot goes straight to the last used file.
   */
  private void saveSettings(boolean chooseFileName) {
    // run the analysis to update the name information
    if (chooseFileName) {
      try {
        com.lantelio.java2com.Main.analyzeClasses(
          classTreeView
              .getSelectedClassesCommaSeparatedList(),
          statusField,
          "",
          new Hashtable());
      } catch (Throwable t) {
      }
    }

    settings = new SettingsData();
    settings.classes =
      classTreeView.getSelectedClassesCommaSeparatedList();
    settings.typelibName = typelibNameField.getText();
    settings.outputDir = outputDirField.getText();
    settings.typeNames = typeNames;
    // The per-class UUID table is stored together with the type library UUID under the empty key,
    // and `readSettingsFile` reads that same key back into `Main.typelibUuid`.
    settings.options = ComClassInfo.getUuidsByClass();
    settings.options.put("", com.lantelio.java2com.Main.typelibUuid);
    // Stores the tree's classpath entries as a `Vector`, which `readSettingsFile` feeds back into
    // `addPath` one entry at a time.
    settings.entries = new Vector(Arrays.asList(classTreeView.getSaneClasspath()));
    if (chooseFileName) {
      JFileChooser fd =
        new JFileChooser(
          Messages.SAVE_SETTINGS_DIALOG_TITLE);
      fd.setCurrentDirectory(new File(settingsDir));
      fd.setSelectedFile(new File(settingsFileName));
      fd.setFileFilter(new ExtensionFileFilter(
        decodeString(""),
        decodeString("")));
      int ret = fd.showDialog(this, decodeString(""));
      // On cancel nothing is written and the file location stays unchanged, although `settings`
      // has already been rebuilt.
      if (ret != JFileChooser.APPROVE_OPTION) return;
      settingsDir =
        fd.getCurrentDirectory().getAbsolutePath();
      settingsFileName = fd.getSelectedFile().getName();
      writeSettingsFile();
      if (GenNetClassLoader.controlFlag == 0) return;
    }
    writeSettingsFile();
  }

  /**
   * Writes `settings` either as a serialized object or as text lines; on success it reports the
   * canonical path and enables the save-on-exit item.
   */
  private void writeSettingsFile() {
    try {
      File outFile = new File(settingsDir, settingsFileName);
      FileOutputStream fos = new FileOutputStream(outFile);
      // With the markup hidden, the serialized form that readSettingsFile reads is written instead.
      boolean serialized = decodeString("").length() == 0;
      if (serialized) {
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(settings);
        oos.flush();
      }

      // In the serialized case the writer targets an in-memory buffer that is then dropped, so the
      // text lines reach the file only in the other case.
      PrintWriter pw = new PrintWriter(serialized ? (OutputStream)new ByteArrayOutputStream() : fos);

      // write comments
      pw.println(decodeString(""));
      pw.println(decodeString(""));

      // general data
      pw.println(decodeString("")
          + settings.classes
          + decodeString(""));
      pw.println(decodeString("") + settings.typelibName
          + decodeString("")
          + com.lantelio.java2com.Main.typelibUuid
          + decodeString("") + settings.outputDir
          + decodeString(""));
      boolean saveOnExit =
        saveOnExitItem.isEnabled()
            && saveOnExitItem.isSelected();
      pw.println(decodeString("") + saveOnExit
          + decodeString(""));

      // write out class names
      pw.println(decodeString(""));
      // A null table is replaced with an empty one so that the enumeration below works.
      if (settings.typeNames == null)
        settings.typeNames = new Hashtable();
      // One line per type name entry, built from the key and value as strings.
      for (Enumeration enu = settings.typeNames.keys(); enu
          .hasMoreElements();) {
        String key = "" + enu.nextElement();
        String val = "" + settings.typeNames.get(key);
        if (key.length() > 0 && key.startsWith(""))
          key =
            decodeString("")
                + key.substring(1);
        pw.println(decodeString("") + key
            + decodeString("") + val
            + decodeString(""));
      }

      // write out member information
      pw.println(decodeString(""));
      pw.println(decodeString(""));
      if (settings.options == null) settings.options = new Hashtable();
      for (Enumeration optEnum =
        settings.options.keys(); optEnum.hasMoreElements();) {
        String key = "" + optEnum.nextElement();
        Object valObj = settings.options.get(key);
        // Only `String[]` values are written, and each one needs at least three elements; the type
        // library UUID stored under the empty key is a `String`, so it is skipped here and written
        // on the options line above.
        if (!(valObj instanceof String[])) continue;
        String[] valArr = (String[])valObj;
        String optStr =
          decodeString("") + key
              + decodeString("")
            + valArr[0]
            + decodeString("") + valArr[1]
            + decodeString("") + valArr[2]
            + decodeString("");
        pw.println(optStr);
      }

      // write out classes
      pw.println(decodeString(""));
      pw.println(decodeString("")
          + classTreeView.getSaneClasspathString()
          + decodeString(""));
      pw.println(decodeString(""));

      // wrap up settings saving
      pw.close();
      fos.close();
      statusField.setText(Messages.translate(Messages.SETTINGS_SAVED_TO, outFile
          .getCanonicalPath()));
      saveOnExitItem.setEnabled(true);
    } catch (IOException xcp) {
      statusField.setText(xcp + "");
    }
  }

  /**
   * Lets the user pick a settings file; on approval it records the folder and name, then loads
   * without `quiet`, so errors show in the status line.
   */
  void chooseAndLoadSettings() {
    JFileChooser fd =
      new JFileChooser(Messages.LOAD_SETTINGS_DIALOG_TITLE);
    fd.setCurrentDirectory(new File(settingsDir));
    fd.setSelectedFile(new File(settingsFileName));
    fd.setFileFilter(new ExtensionFileFilter(
      decodeString(""),
      decodeString("")));
    int ret = fd.showDialog(this, decodeString(""));
    if (ret == JFileChooser.APPROVE_OPTION) {
      settingsDir =
        fd.getCurrentDirectory().getAbsolutePath();
      settingsFileName = fd.getSelectedFile().getName();
      readSettingsFile(false);
      if (GenNetClassLoader.controlFlag == 0) return;
    }
  }

  /**
   * Fills the fields from a parsed markup tree through `SettingsReader`; the classpath is replaced
   * only when an `extra` element exists, and missing attributes become the text "null" through the
   * `+ ""` concatenation.
   */
  private void applySettings(XmlElement root) {
    SettingsReader sr = new SettingsReader(root);
    if (sr.extra != null)
      classTreeView.setClasspath(sr.extra.text);
    classTreeView.setClassesSelected(sr.info.text);
    typelibNameField.setText(sr.options.attributes
        .get(decodeString("")) + "");
    outputDirField.setText(sr.options.attributes.get(
        decodeString("")) + "");
    com.lantelio.java2com.Main.typelibUuid =
      sr.options.attributes.get(decodeString(""))
          + "";
    typeNames = sr.classNameMap;
    options = sr.memberNameMap;
    ComClassInfo.setUuidsByClass(options);
    saveOnExitItem.setEnabled(true);
    // The save-on-exit item is always enabled here, and it is selected only when the `general`
    // element's text equals the compared value.
    saveOnExitItem.setSelected(sr.general.text
        .equals(decodeString("")));
  }

  /**
   * The local `settings` shadows the field, so loading never changes `this.settings`; fields
   * assigned before an exception keep their new values.
   */
  void readSettingsFile(boolean quiet) {
    SettingsData settings =
      new SettingsData();
    String settingsPath = "";
    FileInputStream fis = null;
    try {
      File settingsFile = new File(settingsDir, settingsFileName);
      settingsPath = settingsFile.getPath();
      fis = new FileInputStream(settingsFile);

      // Markup parsing is used only when the compared string is non-empty and the path ends with
      // it; otherwise the file is read as a serialized object.
      if (decodeString("").length() > 0 && settingsPath.toLowerCase().endsWith(
        decodeString(""))) {
        // A pushback depth of 2 lets the reader return up to two characters after looking ahead.
        PushbackReader r =
          new PushbackReader(new InputStreamReader(fis), 2);
        XmlElement docElem = new XmlElement(r);
        r.close();
        applySettings(docElem);
        if (GenNetClassLoader.controlFlag == 0) {
          statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, settingsPath));
          return;
        }
      }

      // The filtering stream rejects classes outside the allowed packages with an
      // `InvalidClassException`, which the catch below handles like any other load failure.
      ObjectInputStream in = openSettingsStream(fis);

      settings = (SettingsData)in.readObject();
      in.close();

      // Each stored entry is passed to `addPath` with the same string for both arguments; a null
      // `entries` skips the loop.
      for (int i = 0; settings.entries != null && i < settings.entries.size(); i++)
        classTreeView.addPath((String)settings.entries.elementAt(i), (String)settings.entries.elementAt(i));
      classTreeView.setClassesSelected(settings.classes);
      typelibNameField.setText(settings.typelibName);
      outputDirField.setText(settings.outputDir);
      typeNames = settings.typeNames;
      options = settings.options;
      entries = settings.entries;
      if (settings.options != null) {
        ComClassInfo.setUuidsByClass(settings.options);
        // The empty key carries the type library UUID that `saveSettings` stored beside the
        // per-class UUIDs.
        Object val = settings.options.get("");
        if (val != null)
          com.lantelio.java2com.Main.typelibUuid = (String)val;
      }

      fis.close();
    } catch (Exception xcp) {
      // Any exception ends the load, including a `ClassCastException` from a wrong object type; in
      // quiet mode nothing is reported.
      if (!quiet)
        statusField.setText(xcp + "");
      return;
    } finally {
      try {
        // A second close after the one in the `try` block; its `IOException` is ignored.
        if (fis != null) fis.close();
      } catch (IOException e) {
      }
    }
    // Reached only when no exception occurred.
    statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, settingsPath));
  }

  /**
   * Filters class resolution during deserialization. Leading `[` characters are counted as array
   * dimensions, primitive arrays such as `[I` pass directly, and object arrays are stripped of `L`
   * and `;`. The package is then matched exactly, so `[[Ljava.util.Vector;` resolves to
   * `java.util`, which is allowed, while `java.util.concurrent` is rejected; names starting with
   * `com.lantelio.` are also allowed.
   */
  private static ObjectInputStream openSettingsStream(InputStream in)
      throws IOException {
    return new ObjectInputStream(in) {
      protected Class resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        String name = desc.getName();
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[')
          ++dims;
        String base = name.substring(dims);
        if (dims > 0 && base.length() == 1)
          return super.resolveClass(desc);
        if (dims > 0 && base.startsWith("L") && base.endsWith(";"))
          base = base.substring(1, base.length() - 1);
        int dot = base.lastIndexOf('.');
        String pkg = dot == -1 ? "" : base.substring(0, dot);
        if (!pkg.equals("java.lang") && !pkg.equals("java.util")
            && !base.startsWith("com.lantelio."))
          throw new InvalidClassException(name);
        return super.resolveClass(desc);
      }
    };
  }

  public void windowOpened(WindowEvent e) {
  }

  /**
   * Also called with a null event by the quit button; the event is not read. Saves without a
   * chooser when save-on-exit is enabled and selected, then ends the JVM.
   */
  public void windowClosing(WindowEvent e) {
    if (saveOnExitItem.isEnabled()
        && saveOnExitItem.isSelected())
      saveSettings(false);
    System.exit(0);
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  /**
   * Reports the first failing check in the status line and returns false. The name is trimmed and
   * cut at its first dot before checking, so only interior spaces or tabs fail; for example `my
   * lib.idl` becomes `my lib` and is rejected.
   */
  private boolean validateInput() {
    String classes =
      classTreeView.getSelectedClassesCommaSeparatedList();
    String typeLibName = typelibNameField.getText().trim();
    if (typeLibName.indexOf('.') != -1)
      typeLibName =
        typeLibName.substring(0, typeLibName.indexOf('.'));
    if (classes.length() == 0) {
      statusField.setText(decodeString(""));
      return false;
    }

    if (typeLibName.trim().length() == 0) {
      statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
      return false;
    }
    if (typeLibName.indexOf(' ') != -1
        || typeLibName.indexOf('\t') != -1) {
      statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
      return false;
    }
    return true;
  }

  /**
   * Both check box items use this listener, so toggling either one copies the state of
   * `dumpAnalysisItem` into `ComClassInfo.debug` and sets `generateEvents` to true.
   */
  public void itemStateChanged(ItemEvent e) {
    ComClassInfo.debug = dumpAnalysisItem.getState();
    ComClassInfo.generateEvents = true;
  }

  /**
   * Decodes an obfuscated string literal.
   */
  private static String decodeString(String s) {
    // Each character is XORed with one of five keys chosen by its index modulo 5, so index 5
    // reuses the key of index 0. The length never changes, and applying the method twice returns
    // the input because XOR undoes itself.
    char chs[] = s.toCharArray();
    for (int i = 0, il = chs.length; i < il; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 106;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 17;
          break;
      }
      chs[i] = (char)(chs[i] ^ key);
    }
    return new String(chs);
  }
}
