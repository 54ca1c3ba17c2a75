/*
 * Shows an AWT window for a company name, contact email and 32-character license code, and checks
 * the code against an Md5Digest hash of the company and email. isValid builds the window on first
 * use, reads the trimmed fields, and on a match stores them along with the 16-byte digest in
 * licenseData. Save writes this object by Java serialization, and Load reads one back and copies
 * its three strings into the fields. writeLicense re-runs isValid and prints lines derived from
 * the company, a caller-given name and licenseData.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * The dialog window to input the user's license.
 */
class LicenseDialog implements Serializable, ActionListener, TextListener {

    /**
     * Only these three strings are written by Save, since every other field is transient.
     */
    String company = "";
    String contactEmail = "";
    String licenseCode = "";
    /**
     * Remembered between file dialogs so that Load and Save reopen where the last one was
     * confirmed.
     */
    transient String directory;
    transient String fileName;

    transient Button loadButton;
    transient Button saveButton;
    transient Button closeButton;
    transient Frame dialog;
    transient TextField emailField;
    transient TextField companyField;
    transient TextField codeField;

    /**
     * The 16-byte digest from the last successful isValid. It is null until then, and writeLicense
     * reads it.
     */
    transient byte[] licenseData;


    /**
     * Called for each edit of any of the three fields, so Save is enabled only while the current
     * input validates.
     */
    public void textValueChanged(TextEvent e) {
        saveButton.setEnabled(isValid());
    }

    boolean isValid() {
        int flag = GenNetClassLoader.controlFlag;
        // Ensures the text fields exist before they are read. This matters when isValid is reached
        // through writeLicense without the window ever having been shown.
        buildDialog();

        String co = companyField.getText().trim();
        String em = emailField.getText().trim();
        String cd = codeField.getText().trim();

        // Rejects the input before hashing. The code must be exactly 32 characters, that is 16 hex
        // pairs for the 16 digest bytes.
        if (co.length() == 0 || em.length() == 0 || cd.length() != 32) return false;

        StringBuffer keyb = new StringBuffer();
        keyb.append(unscramble("")).append(co);
        keyb.append(unscramble("")).append(em);
        keyb.append(unscramble(""));

        // getBytes uses the platform default charset, so non-ASCII company or email text hashes
        // according to that charset.
        byte[] key = keyb.toString().getBytes();

        // These overwrite the last five bytes of the key, so the assembled key must be at least
        // five bytes long.
        key[key.length-4] = 101; // 'e'
        key[key.length-2] = 117; // 'u'
        key[key.length-5] = 120; // 'x'
        key[key.length-3] = 110; // 'n'
        key[key.length-1] = 33;  // '!'

        Md5Digest digest = new Md5Digest();
        int i = 0;

        digest.reset();
        digest.update(key, key.length);
        byte[] buf = digest.digest();
        // compares the first 16 digest bytes with the hex pairs of the code
        int state = flag != 0 ? 0 : 1;
        // With the flag at zero, state starts at 1: each pass with i below 16 switches to the
        // decode branch, compares one byte and advances i. Once i reaches 16, the input is stored
        // and true is returned.
        while (true) {
            byte b;
            if (state != 0) {
                if (i < 16) {
                    state = 0;
                    continue;
                }
                // Fields are updated only after all 16 bytes have matched, so a failed check
                // leaves the last accepted values in place.
                company = co;
                contactEmail = em;
                licenseCode = cd;
                licenseData = buf;
                b = 1;
                if (flag == 0) return b != 0;
            } else {
                // For example, a code starting "ff" gives Integer 255, and byteValue turns it into
                // -1, matching a signed digest byte of 0xFF. Non-hex characters make
                // Integer.valueOf throw NumberFormatException instead of returning false.
                b = Integer.valueOf(cd.substring(i * 2, i * 2 + 2), 16).byteValue();
            }
            if (buf[i] != b) return false;
            i++;
            state = 1;
        }
    }

    /**
     * Dispatches on which of the three buttons fired. Close only hides the window and keeps its
     * state for the next showDialog.
     */
    public void actionPerformed(ActionEvent e) {
        int flag = GenNetClassLoader.controlFlag;
        if (e.getSource() == closeButton) { dialog.setVisible(false); if (flag == 0) return; }

        if (e.getSource() == saveButton) {
            FileDialog fd = new FileDialog(dialog, Messages.SAVE_LICENSE_DIALOG_TITLE, FileDialog.SAVE);
            fd.setDirectory(directory);
            fd.setFile(fileName);
            fd.show();
            // A null file name means the user cancelled the dialog.
            if (fd.getFile() == null) return;
            directory = fd.getDirectory();
            fileName = fd.getFile();
            try {
                File f = new File(fd.getDirectory(), fd.getFile());
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
                // Serializes this object. The UI, file location and licenseData are transient, so
                // only company, email and code reach the file. An IOException is swallowed.
                out.writeObject(this);
                out.close();
                return;
            } catch (IOException ex) {
                if (flag == 0) return;
            }
        }

        if (e.getSource() == loadButton) {
            FileDialog fd = new FileDialog(dialog, Messages.LOAD_LICENSE_DIALOG_TITLE, FileDialog.LOAD);
            fd.setDirectory(directory);
            fd.setFile(fileName);
            fd.show();
            if (fd.getFile() == null) return;
            directory = fd.getDirectory();
            fileName = fd.getFile();
            try {
                File is = new File(directory, fileName);
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(is)) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Accepts only class descriptors naming LicenseDialog, so a stream holding
                        // any other class fails with InvalidClassException. That error is then
                        // swallowed by the catch below.
                        if (!LicenseDialog.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName());
                        }
                        return super.resolveClass(desc);
                    }
                };
                LicenseDialog ld = (LicenseDialog)ois.readObject();
                ois.close();
                // Only the three strings are taken from the loaded copy. licenseData is refreshed
                // by the next successful isValid.
                company = ld.company;
                contactEmail = ld.contactEmail;
                licenseCode = ld.licenseCode;
                companyField.setText(company);
                emailField.setText(ld.contactEmail);
                codeField.setText(ld.licenseCode);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Any exception inside is caught and printed to standard error rather than propagated.
     */
    void writeLicense(PrintStream out, String name) throws IOException {
        int flag = GenNetClassLoader.controlFlag;
        try {
            // isValid re-reads the text fields, so the company and licenseData used below reflect
            // the current input.
            if (isValid() == false) {
                out.println(unscramble(""));
                out.println(unscramble(""));
                out.println(unscramble(""));
                if (flag == 0) return;
            }
            out.println(unscramble("") + company + unscramble(""));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            StringBuffer s = new StringBuffer();
            s.append(unscramble("")).append(company).append(unscramble(""));
            s.append(name).append(unscramble(""));
            byte[] key = s.toString().getBytes();
            // Replacing the first byte assumes the assembled key is non-empty.
            key[0] = 7;
            Md5Digest digest = new Md5Digest();
            digest.reset();
            digest.update(key, key.length);
            // Feeds all 16 digest bytes from the last validation after the key, tying this output
            // to the validated license.
            digest.update(licenseData, 16);
            byte[] buf = digest.digest();

            out.print(unscramble(""));
            // Each byte is printed as a signed decimal, for example 0xF0 prints as -16.
            for (int i = 0; i < buf.length; i++) {
                out.print(buf[i] + unscramble(""));
            }
            out.println(unscramble(""));
            out.print(unscramble(""));
            for (int i = 0; i < licenseData.length; i++) {
                out.print(licenseData[i] + unscramble(""));
            }
            out.println(unscramble(""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void buildDialog() {
        // A non-null loadButton marks the UI as already built, so repeated calls reuse the same
        // window and listeners.
        if (loadButton != null) return;

        loadButton = new Button(Messages.LOAD);
        saveButton = new Button(Messages.SAVE);
        closeButton = new Button(Messages.CLOSE);
        dialog = new Frame(Messages.LICENSE_INFORMATION);
        // Fields start from the current strings, which may have been restored by deserialization
        // before the UI existed.
        emailField = new TextField(contactEmail, 40);
        companyField = new TextField(company, 40);
        codeField = new TextField(licenseCode, 40);

        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        // REMAINDER ends the row at each text field and at the button panel. Labels keep default
        // constraints, so each label sits left of its field.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.weightx = 1.0;

        dialog.setLayout(bag);

        dialog.add(new Label(Messages.COMPANY)); dialog.add(companyField); bag.setConstraints(companyField, gc);
        dialog.add(new Label(Messages.CONTACT_EMAIL)); dialog.add(emailField); bag.setConstraints(emailField, gc);
        dialog.add(new Label(Messages.LICENSE_CODE)); dialog.add(codeField); bag.setConstraints(codeField, gc);

        Panel buttons = new Panel();

        buttons.add(loadButton, unscramble(""));
        buttons.add(saveButton, unscramble(""));
        buttons.add(closeButton, unscramble(""));

        dialog.add(buttons); bag.setConstraints(buttons, gc);

        dialog.pack();

        // Listeners are attached after layout, so building the window triggers no validation.
        loadButton.addActionListener(this);
        saveButton.addActionListener(this);
        closeButton.addActionListener(this);
        emailField.addTextListener(this);
        companyField.addTextListener(this);
        codeField.addTextListener(this);
    }

    /**
     * Save is enabled according to the current input before the window appears.
     */
    void showDialog() {
        buildDialog();
        saveButton.setEnabled(isValid());
        dialog.setVisible(true);
    }

    /**
     * XORs each character with one of five keys chosen by index modulo 5; for example, index 7
     * uses 7 % 5 = 2, giving key 119. Applying the function twice returns the input.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
