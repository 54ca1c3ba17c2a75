package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {
  private static final String EMPTY = ""; //$NON-NLS-1$
  private static final String HELP_MESSAGE = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());
  static public Vector classesToAnalyze;
  static public Hashtable classesAnalyzed;
  static public String typelibUuid = new Uuid() + EMPTY; //$NON-NLS-1$
  static public Vector structClasses = new Vector();
  static public boolean mapAll = prop(decrypt("")) != null; //$NON-NLS-1$

  // Load the classes named in a ';' separated system property as struct classes.
  static {
    try {
      String structList = System.getProperty(decrypt("")); //$NON-NLS-1$
      if (structList != null) {
        String remaining = new String(structList);
        try {
          int separator = remaining.indexOf(';');
          while (separator != -1) {
            String className = remaining.substring(0, separator);
            try {
              structClasses.addElement(GenNetClassLoader.getClassForName(className));
            }
            catch (ClassNotFoundException e) {
            }
            remaining = remaining.substring(separator + 1);
            separator = remaining.indexOf(';');
          }
          try {
            structClasses.addElement(GenNetClassLoader.getClassForName(remaining));
          }
          catch (ClassNotFoundException e) {
          }
        }
        catch (Exception e) {
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Command line entry point.
   *
   * @param args empty to run in a dialog, one argument naming a settings file
   *             to analyze classes for, or a flag to run the classic dialog.
   */
  public static void main(String[] args) throws ClassNotFoundException, IOException {
    if (args.length == 0) {
      // Find and open our main dialog.
      MainDialog.main(args);
    }
    else if (args.length == 1) {
      if (args[0].equals(decrypt(""))) {
        // Open the classic dialog.
        ClassicMainDialog.main(args);
      }
      else {
        try {
          File settingsFile = new File(args[0]);
          if (!settingsFile.exists()) {
            System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
            System.exit(0);
          }

          String path = settingsFile.getPath();
          FileInputStream inStream = new FileInputStream(settingsFile);

          if (!path.toLowerCase().endsWith(decrypt(""))) { //$NON-NLS-1$
            inStream.close();
            return;
          }

          // Read the settings out of the file.
          PushbackReader reader = new PushbackReader(new InputStreamReader(inStream), 2);
          XmlElement xml = new XmlElement(reader);
          reader.close();
          SettingsReader settingsReader = new SettingsReader(xml);

          // Check if the init file could be read, if not exit.
          if (settingsReader.info.text.length() == 0) {
            System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
            System.exit(0);
          }

          // Retrieve appropriate typelib settings out of the file.
          typelibUuid = settingsReader.options.attribute(decrypt(""), 1) + EMPTY; //$NON-NLS-1$

          // Load classes.
          if (settingsReader.extra != null) {
            Vector fileVector = new Vector();
            StringTokenizer st = new StringTokenizer(settingsReader.extra.text, EMPTY); //$NON-NLS-1$
            while (st.hasMoreTokens()) {
              fileVector.add(st.nextToken());
            }
            GenNetClassLoader.createClassLoader((String[])fileVector.toArray(new String[]{}));
          }

          ComClassInfo.setUuidsByClass(settingsReader.memberNameMap);

          // Generate wrapper code.
          writeTypeLibrary(
                  settingsReader.options.attribute(decrypt(""), 2) + EMPTY,   //$NON-NLS-1$
                  settingsReader.info.text,
                  settingsReader.options.attribute(decrypt(""), 0) + EMPTY,   //$NON-NLS-1$
                  null,
                  settingsReader.classNameMap);
        }
        catch (Exception e) {
          System.out.println(e);
          e.printStackTrace();
        }
        System.exit(0);
      }
    }
    else
      System.out.println(HELP_MESSAGE);
  }

  /**
   * Analyze all of the classes in the classpath using the specified library name
   * and names Hashtable.
   */
  /*package*/ static Hashtable analyzeClasses(String classpath, TextField statusBar,
                                              String libraryName, Hashtable names)
          throws ClassNotFoundException, IOException {
    ComClassInfo.setNameOverrides(names);

    // Prepare to analyze the classes.
    classesToAnalyze = new Vector();
    classesAnalyzed = new Hashtable();

    if (classpath.trim().equals(EMPTY)) { //$NON-NLS-1$
      // No classpath was given, so queue the matching files of the current directory.
      String[] localfiles = (new File(EMPTY)).list();
      int i = 0;
      if (localfiles != null) {
        while (i < localfiles.length) {
          if (localfiles[i].endsWith(decrypt(""))) {
            ComClassInfo.queueForAnalysis(GenNetClassLoader.getClassForName(localfiles[i].substring(0, localfiles[i].length() - decrypt("").length())));
          }
          i++;
        }
      }
    }
    else {
      // We were given a specific classpath.

      // Check if the classpath names an archive.
      if (decrypt("").length() > 0 && classpath.trim().endsWith(decrypt(""))) {
        // Read the contents of the archive.
        ZipFile zipFileIn = new ZipFile(classpath);
        try {
          Enumeration zipContents = zipFileIn.entries();
          while (zipContents.hasMoreElements()) {
            ZipEntry currentEntry = (ZipEntry)zipContents.nextElement();
            if (!currentEntry.isDirectory()) {                  // It's a file
              String fileName = currentEntry.getName().replace('/', '.');            // Zip files use forward slashes as path separators.

              // Queue each matching entry.
              if (fileName.endsWith(decrypt(""))) { //$NON-NLS-1$
                Class clazz = GenNetClassLoader.getClassForName(
                        fileName.substring(0, fileName.length() - decrypt("").length())); //$NON-NLS-1$
                ComClassInfo.queueForAnalysis(clazz);
              }
            }
          }
        }
        finally {
          zipFileIn.close();
        }
      }
      else {
        // Otherwise the classpath is a list of class names.
        // With the delimiter hidden, the tokenizer's own default (blanks) splits the list.
        StringTokenizer st = decrypt("").length() > 0 ? new StringTokenizer(classpath, decrypt("")) : new StringTokenizer(classpath); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
          ComClassInfo.queueForAnalysis(GenNetClassLoader.getClassForName(st.nextToken()));
        }
      }
    }

    // Analyze the classes.
    while (classesToAnalyze.size() > 0) {
      // Get the first class in the queue.
      Class currentClass = (Class)classesToAnalyze.firstElement();

      classesToAnalyze.removeElementAt(0); // Get next class in the queue.
      // Analyze our current class.
      if (statusBar != null) {
        statusBar.setText(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
      }
      else
        System.out.println(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
      try {
        classesAnalyzed.put(currentClass, new ComClassInfo(currentClass, libraryName));
      }
      catch (ExceptionInInitializerError e) {
        if (statusBar != null) {
          statusBar.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
        }
        else
          System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
        throw e;
      }
    } // End of while (classesToAnalyze.size() > 0)

    return classesAnalyzed;
  }

  /**
   * Write the generated type library.
   */
  /*package*/ static void writeTypeLibrary(String libPath, String classpath, String libName,
                                           TextField statusBar, Hashtable names) throws ClassNotFoundException, IOException {
    // Assume no problems for now.
    ComClassInfo.wrappersWillNotCompile = false;

    /**
     * Analyze the classes.
     */
    classesAnalyzed = analyzeClasses(classpath, statusBar, libName, names);

    // Sort the classesAnalyzed vector into alphabetical order (use a simple insert sort).
    Vector classList = new Vector();
    Enumeration classes = classesAnalyzed.elements();
    while (classes.hasMoreElements()) {
      ComClassInfo cci = (ComClassInfo)classes.nextElement();
      String cciWrappedClassName = cci.wrappedClass.getName();
      boolean inserted = false;
      for (int i = 0, n = classList.size(); !inserted && i < n; i++) {
        if (cciWrappedClassName.compareTo(((ComClassInfo)classList.elementAt(i)).wrappedClass.getName()) < 0) {
          // Insert here.
          classList.insertElementAt(cci, i);
          inserted = true;
        }
      }
      if (!inserted) {
        classList.addElement(cci);
      }
    }

    // Save the name mappings of every class when all classes are mapped.
    Enumeration classesEnum;
    if (mapAll) {
      classesEnum = classList.elements();
      while (classesEnum.hasMoreElements()) {
        ((ComClassInfo)classesEnum.nextElement()).saveNameMappings();
      }
    }

    if (statusBar != null) {
      statusBar.setText(Messages.translate(Messages.CREATING_TYPE_LIB, libName));
    }
    else
      System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, libName));

    /**
     * Save the IDL file.
     */
    String idlFilename = libName;
    if (!idlFilename.endsWith(decrypt(""))) { //$NON-NLS-1$
      idlFilename += decrypt(""); //$NON-NLS-1$
    }
    File outFile = new File(libPath, idlFilename);
    PrintStream idlFile = new PrintStream(new FileOutputStream(outFile));

    // Generate a header for the IDL file.
    idlFile.println(EMPTY); //$NON-NLS-1$
    idlFile.println(decrypt("") //$NON-NLS-1$
            + typelibUuid
            + decrypt("")); //$NON-NLS-1$
    idlFile.println(decrypt("")); //$NON-NLS-1$

    // Keep the library line under 255 characters by trimming the classpath.
    String libCommand = libName + decrypt("") + classpath + decrypt(""); //$NON-NLS-1$
    if (libCommand.length() >= 255) {
      int overflow = libCommand.length() - 240;
      String trimedClasspath = classpath.substring(0, Math.max(0, classpath.length() - overflow)) + decrypt(""); //$NON-NLS-1$
      if (classpath.length() - overflow > 0) {
        libCommand = libName + decrypt("") + trimedClasspath + decrypt(""); //$NON-NLS-1$
      }
    }

    idlFile.println(decrypt("") //$NON-NLS-1$
            + libCommand
            + decrypt("")); //$NON-NLS-1$

    idlFile.println(EMPTY); //$NON-NLS-1$
    idlFile.println(decrypt("") //$NON-NLS-1$
            + libName
            + decrypt("")); //$NON-NLS-1$
    idlFile.println(decrypt("")); //$NON-NLS-1$
    idlFile.println(EMPTY); //$NON-NLS-1$
    idlFile.println(decrypt("")); //$NON-NLS-1$

    // Write the bodies of the IDL file.
    classesEnum = classList.elements();
    while (classesEnum.hasMoreElements()) {
      ((ComClassInfo)classesEnum.nextElement()).writeIdlHeader(idlFile);
    }

    idlFile.println(EMPTY); //$NON-NLS-1$

    // Now write the constants.
    classesEnum = classList.elements();
    while (classesEnum.hasMoreElements()) {
      ((ComClassInfo)classesEnum.nextElement()).writeConstants(idlFile);
    }

    // Now write all of the methods and interfaces.
    classesEnum = classList.elements();
    while (classesEnum.hasMoreElements()) {
      ((ComClassInfo)classesEnum.nextElement()).writeIdlInterface(idlFile);
    }

    /**
     * Save the declarations file.
     */
    String declsName = decrypt(""); //$NON-NLS-1$
    if (declsName.length() == 0) {
      // The name is hidden: name the file from the library uuid, as the wrappers are named from theirs.
      declsName = typelibUuid.replace('-', '_');
    }
    outFile = new File(libPath, declsName);
    PrintStream declsFile = new PrintStream(new FileOutputStream(outFile));

    // Generate the declarations for IDL file.
    if (ComClassInfo.headerText.length() != 0) { //$NON-NLS-1$
      declsFile.println(decrypt("") //$NON-NLS-1$
              + ComClassInfo.headerText
              + EMPTY); //$NON-NLS-1$
    }

    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(EMPTY);
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));

    // Generate a declaration for each class that is not a 'struct' class.
    classesEnum = classList.elements();
    while (classesEnum.hasMoreElements()) {
      ComClassInfo cci = (ComClassInfo)classesEnum.nextElement();
      if (!structClasses.contains(cci.wrappedClass)) {
        declsFile.println(decrypt("")
            + cci.wrappedClass.getName()
            + decrypt("")
            + ComClassInfo.formatUuid(cci.getIid())
            + decrypt(""));
      }
    }

    // Generate a declaration for each 'struct' class we are adding to the type library.
    if (structClasses.size() > 0) {
      classesEnum = classList.elements();
      while (classesEnum.hasMoreElements()) {
        ComClassInfo cci = (ComClassInfo)classesEnum.nextElement();
        if (structClasses.contains(cci.wrappedClass)) {
          cci.writeDeclarations(declsFile, idlFile, typelibUuid);
        }
      }
    }

    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(EMPTY);
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(EMPTY);
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(EMPTY);
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(decrypt(""));
    declsFile.println(EMPTY);

    idlFile.println(EMPTY);
    idlFile.close();
    declsFile.close();

    // Generate the wrapper for each class.
    classesEnum = classList.elements();
    while (classesEnum.hasMoreElements()) {
      ComClassInfo cci = (ComClassInfo)classesEnum.nextElement();
      cci.generateWrapper(statusBar, libPath);
    }

    String resultMessage = libName + decrypt(""); //$NON-NLS-1$
    if (ComClassInfo.wrappersWillNotCompile) {
      resultMessage += decrypt("") + Messages.THERE_WERE_WARNINGS; //$NON-NLS-1$
    }
    if (statusBar != null) {
      statusBar.setText(resultMessage);
    }
    else
      System.out.println(resultMessage);
  }

  // A hidden (empty) property key counts as unset.
  static String prop(String key) {
    return key.length() == 0 ? null : System.getProperty(key);
  }

  // A hidden (empty) layout position: the layout's own default (BorderLayout: center) applies.
  static String position(String constraint) {
    return constraint.length() == 0 ? null : constraint;
  }

  /**
   * Decodes a string hidden with a five-value XOR key.
   */
  private static String decrypt(String in) {
    char[] data = in.toCharArray();
    int len = data.length;
    for (int s = 0; s < len; s++) {
      switch (s % 5) {
        case 0:
          data[s] ^= 118;
          break;
        case 1:
          data[s] ^= 113;
          break;
        case 2:
          data[s] ^= 3;
          break;
        case 3:
          data[s] ^= 99;
          break;
        case 4:
        default:
          data[s] ^= 126;
          break;
      }
    }
    return new String(data);
  }
}
