/*
 * Builds an AWT window where the user enters the Java classes to expose, an IDL file name and an
 * output directory, then passes them with an options table to Main.writeTypeLibrary when Generate
 * is pressed. Every button, both checkboxes and the window itself report back to this one object,
 * and actionPerformed dispatches by event source. Project settings move between the fields, the
 * options tables, ComClassInfo's per-class uuids and Main.typelibUuid on one side and a settings
 * file on the other: saveSettings snapshots them into a SettingsData, writeSettingsFile writes it,
 * and loadSettings reads either an XML element tree or a Java object stream whose classes are
 * limited by isSettingsClass. The constructor builds the layout and then tries a quiet load from
 * the default file location.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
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
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A dialog for the UI.
 *
 */
public class ClassicMainDialog extends Frame implements ActionListener, WindowListener, ItemListener {

    /**
     * The settings for the current project
     */
    SettingsData settings = new SettingsData();

    /*
     * Needed for the File Open/Saves.
     */
    String settingsDir = ""; //$NON-NLS-1$

    /**
     * The filename to save projects to. Initialised to a suitable default.
     */
    String settingsFile = decrypt(""); //$NON-NLS-1$

    /**
     * The classes field.
     */
    TextField classesField;

    /**
     * The name of the idl file to generate.
     */
    TextField idlNameField;

    /**
     * The output directory.
     */
    TextField outputDirField;

    /**
     * The current options.
     */
    Hashtable options = defaultOptions;

    /**
     * The current extra options.
     */
    Hashtable extraOptions = new Hashtable();

    /**
     * The classload entries.
     */
    Vector loadedEntries = new Vector();

    /**
     * Should we dump the analysis?
     */
    Checkbox dumpAnalysisBox;

    /**
     * Should we save the settings on exit?
     */
    Checkbox autoSaveBox;

    /**
     * The status field.
     */
    TextField statusField;

    /**
     * The browse output button.
     */
    Button browseOutputButton = new Button(decrypt("")); //$NON-NLS-1$

    /**
     * The generate button.
     */
    Button generateButton = new Button(Messages.GENERATE);

    /**
     * The about button.
     */
    Button aboutButton = new Button(Messages.ABOUT);

    /**
     * The close button.
     */
    Button closeButton = new Button(Messages.CLOSE);

    /**
     * The save settings button.
     */
    Button saveSettingsButton = new Button(Messages.SAVE_SETTINGS);

    /**
     * The load settings button.
     */
    Button loadSettingsButton = new Button(Messages.LOAD_SETTINGS);

    /**
     * The names button.
     */
    Button namesButton = new Button(Messages.NAMES);

    /**
     * The browse classes button.
     */
    Button browseClassesButton = new Button(decrypt("")); //$NON-NLS-1$

    /**
     * The default options, filled in by the constructor.
     */
    private static Hashtable defaultOptions = new Hashtable();

    /**
     * Entry point.
     */
    public static void main(String[] args){
        // The title combines a translated message with the library version; making the frame
        // visible hands control to the AWT event thread, which drives everything else through the
        // listeners registered in the constructor.
        ClassicMainDialog dlg = new ClassicMainDialog();
        dlg.setTitle(Messages.translate(Messages.MAIN_DIALOG_TITLE,Version.getVersion()));
        dlg.setVisible(true);
    }

    /**
     * Construct.
     */
    public ClassicMainDialog(){
        // Fills the static table shared by every instance; the options field already refers to
        // this same table object before this body runs, so these entries are what options holds
        // until a settings file replaces it. Because the table is static, building a second dialog
        // repeats these puts on the same table.
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, ""/* value */); //$NON-NLS-1$ //$NON-NLS-2$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        defaultOptions.put(decrypt("")/* key */, decrypt("")/* value */); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // One constraints object serves every row: REMAINDER ends the row after each component so
        // the panels stack vertically, and fill BOTH with weightx 1 stretches them to the window
        // width. Reusing it is possible because GridBagLayout.setConstraints stores a copy.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;

        Container topPanel = new Panel(layout);

        {
        Container p2 = new Panel(new BorderLayout());
        {
            // Each row is a BorderLayout panel: the label sits at a side position from
            // Main.position, and the text field, added with no constraint, takes the centre and
            // any spare width.
            p2.add(new Label(Messages.JAVA_CLASSES_AND_INTERFACES),Main.position(decrypt(""))); //$NON-NLS-1$
            classesField = new TextField(10);
            p2.add(classesField);
            p2.add(browseClassesButton, Main.position(decrypt(""))); //$NON-NLS-1$
            browseClassesButton.addActionListener(this);
        }
        layout.setConstraints(p2,constraints);
        topPanel.add(p2);
        }

        {
        Container p2 = new Panel(new BorderLayout());
        {
            p2.add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE),Main.position(decrypt(""))); //$NON-NLS-1$
            idlNameField = new TextField(5);
            p2.add(idlNameField);
        }
        layout.setConstraints(p2,constraints);
        topPanel.add(p2);
        }

        {
        Container p2 = new Panel(new BorderLayout());
        {
            p2.add(new Label(Messages.OUTPUT_DIRECTORY),Main.position(decrypt(""))); //$NON-NLS-1$
            // The 48 columns set this field's preferred width, which pack later uses when sizing
            // the window.
            outputDirField = new TextField("",48); //$NON-NLS-1$
            p2.add(outputDirField);
            p2.add(browseOutputButton, Main.position(decrypt(""))); //$NON-NLS-1$
            browseOutputButton.addActionListener(this);
        }
        layout.setConstraints(p2,constraints);
        topPanel.add(p2);
        }

        {
        Container p2 = new Panel(new BorderLayout());
        {
            dumpAnalysisBox = new Checkbox(Messages.DUMP_ANALYSIS);
            p2.add(dumpAnalysisBox,Main.position(decrypt(""))); //$NON-NLS-1$
            dumpAnalysisBox.addItemListener(this);
            autoSaveBox = new Checkbox(Messages.AUTO_SAVE_SETTINGS_ON_EXIT);
            p2.add(autoSaveBox);
            autoSaveBox.addItemListener(this);
            // Auto-save stays disabled until a settings file has been written or an XML settings
            // file applied, so closing never writes to the settings location before one of those
            // has happened.
            autoSaveBox.setEnabled(false);
        }
        layout.setConstraints(p2,constraints);
        topPanel.add(p2);
        }

        // The action buttons share one row in the Panel's default FlowLayout, and each registers
        // this frame as its listener so actionPerformed can tell them apart by source.
        Container buttonPanel = new Panel();
        {
            generateButton.addActionListener(this);
            buttonPanel.add(generateButton);
            aboutButton.addActionListener(this);
            buttonPanel.add(aboutButton);
            closeButton.addActionListener(this);
            buttonPanel.add(closeButton);
            buttonPanel.add(saveSettingsButton);
            saveSettingsButton.addActionListener(this);
            loadSettingsButton.addActionListener(this);
            buttonPanel.add(loadSettingsButton);
            buttonPanel.add(namesButton);
            namesButton.addActionListener(this);
        }

        GridBagLayout layout2 = new GridBagLayout();
        Container bottomPanel = new Panel(layout2);
        {
            layout2.setConstraints(buttonPanel, constraints);
            bottomPanel.add(buttonPanel);

            // The status field is read-only and fills a single-cell grid so it spans the bottom
            // panel; the operations below report success or exception text through it.
            Container statusPanel = new Panel(new GridLayout(1,1));
            statusField = new TextField("",20); //$NON-NLS-1$
            statusField.setEditable(false);
            statusPanel.add(statusField);
            layout2.setConstraints(statusPanel,constraints);
            bottomPanel.add(statusPanel);

        }

        GridBagLayout thisLayout = new GridBagLayout();
        setLayout(thisLayout);
        // Both halves take the same full-width constraints so they stack; pack then sizes the
        // window to the preferred sizes of their rows.
        thisLayout.setConstraints(topPanel,constraints);
        thisLayout.setConstraints(bottomPanel,constraints);
        add(topPanel);
        add(bottomPanel);
        pack();

        // Window events come to this object, which makes the title-bar close behave like the Close
        // button.
        addWindowListener(this);

        // Quiet mode hides the error when the default settings file is absent or unreadable,
        // leaving the fields as built.
        loadSettings(true);

    }

    /**
     * Handle the actionPerformed message.
     * @param evt The event.
     */
    public void actionPerformed(ActionEvent evt){
        // Generation runs only after validateInputs passes; any exception from
        // Main.writeTypeLibrary is shown in the status field and printed rather than propagated to
        // the event thread.
        if(evt.getSource() == generateButton){
            if(validateInputs()){
                try{
                    Main.writeTypeLibrary(outputDirField.getText(), classesField.getText(), idlNameField.getText(), statusField, options);
                }
                catch(Exception ex){
                    statusField.setText(ex+""); //$NON-NLS-1$
                    ex.printStackTrace();
                }
            }
        }
        // Close honours auto-save in the same way as windowClosing and then exits the JVM, so the
        // later checks are never reached for this source.
        if(evt.getSource() == closeButton){
            if(autoSaveBox.isEnabled() && autoSaveBox.getState()){
                saveSettings(false);
            }
            System.exit(0);
        }
        // A save-mode FileDialog serves as a directory picker: only getDirectory is kept, the file
        // name is ignored, and a null directory from a cancelled dialog leaves the field
        // unchanged. FileDialog is modal, so show returns only after the user closes it.
        if(evt.getSource() == this.browseOutputButton){
            FileDialog fd = new FileDialog(this,Messages.OUTPUT_DIRECTORY_DIALOG_TITLE,FileDialog.SAVE);
            fd.setDirectory(outputDirField.getText());
            fd.setFile(decrypt("")); //$NON-NLS-1$
            fd.show();
            if (fd.getDirectory() != null){
                outputDirField.setText(fd.getDirectory());
            }
            return;
        }
        if(evt.getSource() == this.saveSettingsButton){
            promptSaveSettings();
            return;
        }
        if(evt.getSource() == this.loadSettingsButton){
            promptLoadSettings();
            return;
        }
        if(evt.getSource() == this.namesButton){
            showClassNames();
            return;
        }
        if(evt.getSource() == this.browseClassesButton){
            editClassList();
            return;
        }
        if(evt.getSource() == this.aboutButton){
            showAbout();
            return;
        }
    }

    /**
     * Show the class names.
     */
    private void showClassNames(){
        // Analyses the current class list with an empty prefix and a fresh table, then opens the
        // mapping editor over the result together with the live options table. Any failure, from
        // analysis or from building the dialog, ends up as text in the status field.
        try{
        Hashtable classInfos = Main.analyzeClasses(classesField.getText(), statusField, "", new Hashtable()); //$NON-NLS-1$
        MappingEditorDialog dialog =
            new MappingEditorDialog(this,classInfos,options);
        dialog.setVisible(true);
        statusField.setText(""); //$NON-NLS-1$
        }
        catch(Exception ex){
            statusField.setText(ex+""); //$NON-NLS-1$
        }
    }

    /**
     * Edit the class list.
     */
    private void editClassList(){
        try{
        // The dialog receives the current class list in a StringBuffer, and whatever the buffer
        // holds when setVisible returns is written back to the field, so edits reach the field
        // only through that buffer.
        StringBuffer buff = new StringBuffer(classesField.getText());
        TextEditDialog dialog =
            new TextEditDialog(this,buff);
        dialog.setVisible(true);
        classesField.setText(buff+""); //$NON-NLS-1$
        statusField.setText(""); //$NON-NLS-1$
        }
        catch(Exception ex){
            ex.printStackTrace();
            statusField.setText(ex+""); //$NON-NLS-1$
        }
    }

    /**
     * Show the about dialog.
     */
    private void showAbout(){
        AboutDialog ad = new AboutDialog(this);
        ad.setVisible(true);
    }

    /**
     * Prompt the user for a filename for the settings to be saved to.
     */
    private void promptSaveSettings(){
        saveSettings(true);
    }

    private void saveSettings(boolean prompt){
        // Before an explicit save the classes are analysed again; the result is discarded and any
        // Throwable, even an Error, is swallowed, so the save goes ahead whether or not analysis
        // succeeds.
        if (prompt) {
            try {
                Main.analyzeClasses(this.classesField.getText(), this.statusField, "", new Hashtable()); //$NON-NLS-1$
            } catch (Throwable ex) {
            }
        }
        // A new SettingsData replaces the old snapshot on every call, even when the user then
        // cancels the file dialog, so settings always reflects the last attempt.
        this.settings = new SettingsData();
        this.settings.classes = this.classesField.getText();
        this.settings.idlName = this.idlNameField.getText();
        this.settings.outputDir = this.outputDirField.getText();
        this.settings.options = this.options;
        // The uuid table from ComClassInfo becomes extraOptions and, in the next step, also
        // carries the type library uuid under the key that loadSettings looks up; Hashtable.put
        // rejects null, so Main.typelibUuid must already be set here.
        this.settings.extraOptions = ComClassInfo.getUuidsByClass();
        // Store the current type library uuid along with the per-class entries.
        this.settings.extraOptions.put("", Main.typelibUuid); //$NON-NLS-1$
        // Cancelling the dialog returns without writing and leaves settingsDir and settingsFile as
        // they were; otherwise the chosen location becomes the one used by later loads and
        // auto-saves.
        if(prompt){
            FileDialog fd = new FileDialog(this,Messages.SAVE_SETTINGS_DIALOG_TITLE,FileDialog.SAVE);
            fd.setDirectory(this.settingsDir);
            fd.setFile(this.settingsFile);
            fd.show();
            if (fd.getFile() == null){
                return;
            }
            this.settingsDir = fd.getDirectory();
            this.settingsFile = fd.getFile();
            writeSettingsFile();
        }
        else{
            writeSettingsFile();
        }
    }

    private void writeSettingsFile(){
        try{
            // The output stream is opened before anything is written, so an existing file is
            // truncated first; IOExceptions from here on are reported in the status field instead
            // of propagating.
            File f = new File(this.settingsDir, this.settingsFile);
            FileOutputStream fw = new FileOutputStream(f);
            // With the markup hidden, the serialised form that loadSettings reads is written instead.
            boolean serialised = decrypt("").length() == 0; //$NON-NLS-1$
            // Flushing pushes the whole object stream into the file before the writer below is
            // created; in this case the writer targets an in-memory buffer that is never read, so
            // the file holds only the serialised SettingsData.
            if(serialised){
                ObjectOutputStream out = new ObjectOutputStream(fw);
                out.writeObject(this.settings);
                out.flush();
            }
            // Otherwise the writer wraps the file stream directly and its lines form the whole
            // file: fixed lines, the class list, the IDL name with type library uuid and output
            // directory, the auto-save flag, one line per option and one line per extra entry.
            PrintWriter capture = new PrintWriter(serialised ? (OutputStream)new ByteArrayOutputStream() : fw);
            capture.println(decrypt("")); //$NON-NLS-1$
            capture.println(decrypt("")); //$NON-NLS-1$
            capture.println(decrypt("")+this.settings.classes+decrypt("")); //$NON-NLS-1$ //$NON-NLS-2$
            capture.println(decrypt("")+this.settings.idlName+decrypt("")+Main.typelibUuid+decrypt("")+this.settings.outputDir+decrypt("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            capture.println(decrypt("")+(autoSaveBox.isEnabled() && autoSaveBox.getState())+decrypt("")); //$NON-NLS-1$ //$NON-NLS-2$
            capture.println(decrypt("")); //$NON-NLS-1$
            // A null options table, possible after loading a serialised file without one, is
            // replaced by an empty one so the loop writes no entries instead of failing.
            if( this.settings.options == null){
                this.settings.options = new Hashtable();
            }
            // Each key and value is turned into text with +"" and embedded between fixed strings,
            // one line per entry in Hashtable enumeration order, which need not match insertion
            // order.
            for(Enumeration e= this.settings.options.keys();e.hasMoreElements();){
                String s = e.nextElement() +""; //$NON-NLS-1$
                String v =this.settings.options.get(s) +""; //$NON-NLS-1$
                if(s.length() > 0 && s.startsWith("")){ //$NON-NLS-1$
                    s = decrypt("")+ s.substring(1); //$NON-NLS-1$
                }
                capture.println(decrypt("")+s+decrypt("")+v+decrypt("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            capture.println(decrypt("")); //$NON-NLS-1$
            capture.println(decrypt("")); //$NON-NLS-1$

            if(this.settings.extraOptions == null){
                this.settings.extraOptions = new Hashtable();
            }
            // Only entries whose value is a String[] are written, each as one line holding the key
            // and the array's first three elements, so those arrays need at least three elements;
            // the while with an unconditional break runs at most once, and other value types are
            // skipped.
            for(Enumeration e= this.settings.extraOptions.keys();e.hasMoreElements();){
                String k=e.nextElement() +""; //$NON-NLS-1$
                Object v = this.settings.extraOptions.get(k);
                while(v instanceof String[]){
                    String[] sa = (String[])v;
                    capture.println(decrypt("")+k+decrypt("")+sa[0]+decrypt("")+sa[1]+decrypt("")+sa[2]+decrypt("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    break;
                }
            }
            capture.println(decrypt("")); //$NON-NLS-1$

            capture.println(decrypt("")); //$NON-NLS-1$
            // Closing the writer also closes the file stream when it wraps it, and closing fw
            // again is harmless; only after both succeed is the saved path reported and auto-save
            // enabled.
            capture.close();
            fw.close();
            statusField.setText((Messages.translate(Messages.SETTINGS_SAVED_TO, f.getCanonicalPath())));
            autoSaveBox.setEnabled(true);
        }
        catch(IOException ex){
            statusField.setText(ex +""); //$NON-NLS-1$
        }
    }

    /**
     * Prompt for a filename to load setting from.
     */
    void promptLoadSettings(){
        // Mirrors the save dialog: cancelling leaves the stored location untouched, otherwise the
        // chosen directory and file become the settings location before loadSettings(false) reads
        // it and reports any error.
        FileDialog fd = new FileDialog(this,Messages.LOAD_SETTINGS_DIALOG_TITLE,FileDialog.LOAD);
        fd.setDirectory(this.settingsDir);
        fd.setFile(this.settingsFile);
        fd.show();
        if (fd.getFile() == null){
            return;
        }
        this.settingsDir = fd.getDirectory();
        this.settingsFile = fd.getFile();
        loadSettings(false);
    }

    private void applySettings(XmlElement xe){
        // SettingsReader splits the parsed root element into parts: the class list comes from its
        // info text, and the IDL name, output directory and type library uuid from attributes of
        // its options element. If an attribute lookup returns null, the +"" turns it into the text
        // null in the field or uuid.
        SettingsReader sr = new SettingsReader(xe);

        classesField.setText(sr.info.text);
        idlNameField.setText(sr.options.attributes.get(decrypt(""))+""); //$NON-NLS-1$ //$NON-NLS-2$
        outputDirField.setText(sr.options.attributes.get(decrypt(""))+""); //$NON-NLS-1$ //$NON-NLS-2$
        Main.typelibUuid = sr.options.attributes.get(decrypt(""))+""; //$NON-NLS-1$ //$NON-NLS-2$

        // The reader's class-name and member-name maps replace both option tables outright, and
        // the member-name map is also handed to ComClassInfo as its uuid table.
        this.options = sr.classNameMap;
        this.extraOptions = sr.memberNameMap;
        ComClassInfo.setUuidsByClass(this.extraOptions);
        autoSaveBox.setEnabled(true);
        // Applying an XML file enables auto-save, and the checkbox state is taken from whether the
        // general element's text matches a fixed string.
        autoSaveBox.setState((sr.general.text).equals(decrypt("")));
    }

    /**
     * Load the settings.
     */
    void loadSettings(boolean quiet){
        String fn="";
        // s is a placeholder for the deserialised object, and fis is declared outside the try so
        // the finally block can close it on every path.
        SettingsData s = new SettingsData();
        FileInputStream fis = null;
        try{
            File f = new File(this.settingsDir, this.settingsFile);
            fn=f.getPath();
            fis = new FileInputStream(f);

            // The reading format is picked from the end of the file path, compared in lower case
            // so names differing only in letter case take the same branch; any other file is read
            // as a Java object stream.
            if (decrypt("").length() > 0 && fn.toLowerCase().endsWith(decrypt("")))
            {
                // Open for streaming XML use
                PushbackReader xmlIn = new PushbackReader(new InputStreamReader(fis), 2);
                // Read in the root element
                XmlElement xRoot = new XmlElement(xmlIn);
                // Close xmlIn and underlying adapter streams
                xmlIn.close();
                // Read in all the options from our element
                applySettings(xRoot);
            }
            else
            {
                // Use default serialisation
                ObjectInputStream in = new ObjectInputStream(fis){
                    // Each class named in the stream is checked by isSettingsClass before it is
                    // loaded, and one outside java.lang, java.util or SettingsData's own package
                    // aborts the read with InvalidClassException, which the catch below reports.
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if(!isSettingsClass(desc.getName())){
                            throw new InvalidClassException(desc.getName(), "not permitted in a settings file"); //$NON-NLS-1$
                        }
                        return super.resolveClass(desc);
                    }
                    // Dynamic proxy descriptors are refused outright, whatever interfaces they
                    // list.
                    protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("proxy classes are not permitted in a settings file"); //$NON-NLS-1$
                    }
                };
                // A stream whose root object is not a SettingsData fails this cast with
                // ClassCastException, also caught below; on success every field is copied across
                // as stored, so a null options or extraOptions in the file becomes null here.
                s = (SettingsData)in.readObject();
                in.close();
                this.classesField.setText(s.classes);
                this.idlNameField.setText(s.idlName);
                this.outputDirField.setText(s.outputDir);
                this.options = s.options;
                this.extraOptions = s.extraOptions;
                loadedEntries = s.loadedEntries;
                // The uuid table and the type library uuid are restored only when extraOptions is
                // present; the uuid is read from the same key saveSettings stores it under, and a
                // missing entry keeps the current Main.typelibUuid.
                if(s.extraOptions != null){
                    ComClassInfo.setUuidsByClass(s.extraOptions);
                    Object typelibUuid = s.extraOptions.get(""); //$NON-NLS-1$
                    if(typelibUuid != null){
                        Main.typelibUuid = (String)typelibUuid;
                    }
                }
                fis.close();
            }
            // Reached only when no exception occurred, so the success message never hides an
            // error.
            statusField.setText((Messages.translate(Messages.SETTINGS_LOADED_FROM, fn)));
        }
        catch(Exception ex){
            // In quiet mode a failure leaves the status field unchanged; fields that were already
            // set before the failure keep their new values.
            if(!quiet){
                statusField.setText(ex+""); //$NON-NLS-1$
            }
        }
        finally{
            try{
                // Closing an already closed FileInputStream is harmless, and a failure here is
                // ignored so it cannot replace the outcome reported above.
                if(fis != null) fis.close();
            }
            catch(IOException ex){
            }
        }
    }

    public void windowOpened(WindowEvent event){}

    /**
     * Handle close event.
     */
    public void windowClosing(WindowEvent event){
        // Same rule as the Close button: save to the current settings location without prompting
        // only when auto-save is both enabled and checked, then exit.
        if(autoSaveBox.isEnabled() && autoSaveBox.getState()){
            saveSettings(false);
        }
        System.exit(0);
    }

    public void windowClosed(WindowEvent event){}

    public void windowIconified(WindowEvent event){}

    public void windowDeiconified(WindowEvent event){}

    public void windowActivated(WindowEvent event){}

    public void windowDeactivated(WindowEvent event){}

    /**
     * Validate the inputs.
     * @return Whether the inputs are valid.
     */
    private boolean validateInputs(){
        // Both inputs are trimmed first, so " Foo " passes as Foo, while a name such as my lib or
        // one holding a tab is rejected; only space and tab are checked inside the name.
        String classes = classesField.getText().trim();
        String idlName = idlNameField.getText().trim();
        // The first failing rule wins: an empty class list is reported before any IDL name
        // problem, and each failure writes its own message to the status field.
        if(classes.length() == 0){
            statusField.setText(decrypt("")); //$NON-NLS-1$
            return false;
        }
        if(idlName.trim().length() == 0){
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
            return false;
        }
        if(idlName.indexOf(' ') != -1 || idlName.indexOf('\t') != -1){
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
            return false;
        }
        return true;
    }

    /**
     * Whether a class may appear in a serialised settings file.
     * @param name The class name, possibly an array type.
     * @return Whether the class is permitted.
     */
    private static boolean isSettingsClass(String name){
        // Array descriptors are reduced to their element type: "[[I" becomes "I", whose single
        // letter marks a primitive and is accepted, while "[Ljava.lang.String;" becomes
        // "Ljava.lang.String;" and then "java.lang.String" once the L and ; are stripped.
        String base = name;
        while(base.startsWith("[")){ //$NON-NLS-1$
            base = base.substring(1);
        }
        if(base.length() == 1){
            return true;
        }
        if(base.startsWith("L") && base.endsWith(";")){ //$NON-NLS-1$ //$NON-NLS-2$
            base = base.substring(1, base.length() - 1);
        }
        // The allowed package prefix is SettingsData's name up to and including the last dot, here
        // "com.lantelio.java2com.", since SettingsData is used unqualified without an import and
        // so shares this package.
        String own = SettingsData.class.getName();
        String ownPackage = own.substring(0, own.lastIndexOf('.') + 1);
        return base.startsWith("java.lang.") || base.startsWith("java.util.") || base.startsWith(ownPackage); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Handle some checkbox item changing.
     * @param event The event.
     */
    public void itemStateChanged(ItemEvent event){
        // Runs for either checkbox: analysis debugging follows the dump box's state, and
        // generateEvents is set to true on every change, whichever box changed.
        ComClassInfo.debug = this.dumpAnalysisBox.getState();
        ComClassInfo.generateEvents=true;
    }

    /**
     * Decrypt a string.
     * @param s The string to decrypt.
     * @return The decrypted string.
     */
    private static String decrypt(String s){
        // Each character is XORed with one of five constants chosen by its index mod 5, so indexes
        // 0 and 5 share a key and index 7 uses the third; because XOR undoes itself, passing the
        // result through again restores the input, and the output always has the input's length.
        char[] z = s.toCharArray();
        for(int j = 0, len = z.length;j < len;j++){
            switch(j % 5){
                case 0:
                    z[j] ^= (char)53;
                    break;
                case 1:
                    z[j] ^= (char)30;
                    break;
                case 2:
                    z[j] ^= (char)112;
                    break;
                case 3:
                    z[j] ^= (char)79;
                    break;
                default:
                    z[j] ^= (char)120;
                    break;
            }
        }
        return new String(z);
    }
}
