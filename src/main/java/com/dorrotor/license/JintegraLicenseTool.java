/*
 * A command-line license utility that lists the licenses it can load, adds a license entry to jar
 * files, removes that entry again, and edits line-based license record files. main creates the
 * tool and runTool hands the arguments to dispatchCommand, which compares args[0] against a series
 * of decoded command words and picks one branch. Adding goes processJar, then appendToJar, then
 * replaceFile; removing goes rewriteJarWithoutEntry, then replaceFile. Both build a new jar next
 * to the original, copy it back over the original and delete it. The text-file editors write a
 * temp file, delete the original and rename the temp into its place. Messages go to System.err,
 * and many failures end the JVM through System.exit instead of throwing.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Most methods copy LicenseException.controlFlag into a local flowFlag when they start, and
 * replaceFile reads it directly. The route through each method changes with that flag, and the
 * comments below follow the route taken when it is false. The flag is read again on every call and
 * is never kept in a field.
 */
public class JintegraLicenseTool implements LicenseCommand {

    static protected final String blankA = "";

    static protected final String blankB = "";

    static protected final String blankC = "";

    static protected final String blankD = "";

    static protected final String blankE = "";

    static protected final String blankF = "";

    static protected final String blankG = "";

    static protected final String blankH = "";

    static protected final String blankI = "";

    static protected final String blankJ = "";

    static protected final String blankK = "";

    static protected final String blankL = "";

    static protected final String blankM = "";

    static protected final String blankN = "";

    static protected final String blankO = "";

    static protected final String blankP = "";

    static protected final String blankQ = "";

    static protected final String blankR = "";

    static protected final String blankS = "";

    static protected final String blankT = "";

    static protected final String blankU = "";

    static protected final String blankV = "";

    static protected final String blankW = "";

    static protected final String blankX = "";

    /**
     * Directory under which extractJarEntry writes its extracted file. It is null when the decoded
     * property name is empty; otherwise it is the value of that system property, which is itself
     * null if the property is unset.
     */
    protected String homeDir = decryptString("").length() == 0 ? null : System.getProperty(decryptString(""));

    /**
     * The constructor is protected; main creates the instance that runs a command.
     */
    protected JintegraLicenseTool() {
    }

    protected void runTool(String args[]) {
        // runTool does nothing but pass the whole argument array on; all command parsing happens
        // in dispatchCommand.
        dispatchCommand(args);
    }

    private void dispatchCommand(String args[]) {
        // Read once, so every branch of this call sees the same flag value even if the static
        // field changes during the command.
        boolean flowFlag = LicenseException.controlFlag;
        int condition = args.length;
        if (!flowFlag) {
            // With no arguments a usage line is printed and the method returns; otherwise the
            // later args[0] lookups would throw ArrayIndexOutOfBoundsException.
            if (condition == 0) {
                System.err.println(decryptString(""));
                return;
            }
            // condition is reused as a 0/1 match flag; 1 here selects the listing command.
            condition = args[0].equals(decryptString("")) ? 1 : 0;
        }
        if (!flowFlag) {
            if (condition != 0) {
                printVersion();
                int argCount = args.length;
                // The checks block confirms that the license entry exists before anything is
                // listed. Breaking out of it goes straight to the listing.
                checks: {
                    if (!flowFlag) {
                        // With exactly two arguments only the jar named by args[1] is checked.
                        // With one argument, or with three or more, the extra arguments are
                        // ignored and two default jar names are tried instead.
                        if (argCount == 2) {
                            System.err.println(decryptString("") + args[1] + decryptString(""));
                            if (!flowFlag) {
                                // If the entry is found, the default jars are skipped. If not, the
                                // jar name is reported and the method returns without listing
                                // anything.
                                if (hasLicenseEntry(args[1])) {
                                    break checks;
                                }
                                System.err.println(decryptString("") + args[1] + "");
                                System.err.println(decryptString(""));
                            }
                            return;
                        }
                        System.err.println(decryptString(""));
                        // argCount is reused as a found flag: 1 if the first default jar holds the
                        // entry, 0 if it does not.
                        argCount = hasLicenseEntry(decryptString("")) ? 1 : 0;
                    }
                    if (!flowFlag) {
                        // Both default jars must hold the entry. A miss on the first returns here,
                        // before the second is checked, and a miss on the second returns just
                        // below.
                        if (argCount == 0) {
                            System.err.println(decryptString(""));
                            System.err.println(decryptString(""));
                            return;
                        }
                        System.err.println(decryptString(""));
                        if (flowFlag) {
                            return;
                        }
                        argCount = hasLicenseEntry(decryptString("")) ? 1 : 0;
                    }
                    if (argCount == 0) {
                        System.err.println(decryptString(""));
                        System.err.println(decryptString(""));
                        return;
                    }
                }
                try {
                    // initialize() runs before the lookup, and the list shown is the SecureVector
                    // that Container holds under a decoded key. sv.size and sv.elementAt take this
                    // tool as their first argument.
                    new JintegraLicenseManager().initialize();
                    SecureVector sv = (SecureVector) Container.getValue(decryptString(""));
                    System.err.println();
                    System.err.println(decryptString(""));
                    System.err.println(decryptString(""));
                    // A two-state loop: with step 1 it checks the bounds and stops at sv.size;
                    // with step 0 it prints element i and moves on. For a vector of two licenses
                    // it goes check 0, print 0, check 1, print 1, check 2, return.
                    int i = 0;
                    int step;
                    if (flowFlag) {
                        step = 0;
                    } else {
                        step = 1;
                    }
                    while (true) {
                        if (step != 0) {
                            if (i >= sv.size(this)) {
                                return;
                            }
                            step = 0;
                        } else {
                            // Each element is cast to JintegraProductSpecificLicenseImpl; an
                            // element of another type throws ClassCastException, which lands in
                            // the catch below.
                            JintegraProductSpecificLicenseImpl psl = (JintegraProductSpecificLicenseImpl) sv.elementAt(this, i);
                            printLicenseDetails(psl);
                            System.err.println(decryptString(""));
                            i++;
                            step = 1;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while loading or printing licenses prints two lines and ends the
                    // JVM with status 0; the return after System.exit only matters if exit does
                    // not end the process.
                    System.err.println(decryptString(""));
                    System.err.println(decryptString(""));
                    System.exit(0);
                    if (!flowFlag) {
                        return;
                    }
                }
            }
            // Reached when the listing command did not match; the next decoded command word is
            // tested.
            condition = args[0].equals(decryptString("")) ? 1 : 0;
        }
        if (!flowFlag) {
            // This command only prints two message lines and returns; it changes nothing.
            if (condition != 0) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                if (!flowFlag) {
                    return;
                }
            }
            condition = args[0].equals(decryptString("")) ? 1 : 0;
        }
        // Nested labelled blocks route control: breaking to report prints a shared failure message
        // for the remove command, and breaking out of unknown reaches the unknown-command message
        // at the end.
        unknown: {
            Throwable failure;
            report: {
                lastRewrite: {
                    rewrite: {
                        append: {
                            if (!flowFlag) {
                                // Like the command before it, this one only prints two lines and
                                // returns.
                                if (condition != 0) {
                                    System.err.println(decryptString(""));
                                    System.err.println(decryptString(""));
                                    if (!flowFlag) {
                                        return;
                                    }
                                }
                                // condition now tells whether args[0] is the command that adds the
                                // license entry to jars.
                                condition = args[0].equals(decryptString("")) ? 1 : 0;
                                if (flowFlag) {
                                    break append;
                                }
                            }
                            if (condition != 0) {
                                try {
                                    printVersion();
                                    System.err.println(decryptString(""));
                                    if (!flowFlag) {
                                        // With two arguments only args[1] is updated, then the
                                        // temp file is deleted and the method returns. Otherwise
                                        // two default jar names are processed in turn, and the
                                        // temp file is deleted only after both.
                                        if (args.length == 2) {
                                            System.err.println(decryptString("") + args[1] + decryptString(""));
                                            processJar(args[1]);
                                            if (!flowFlag) {
                                                deleteTempFile();
                                                System.err.println(decryptString(""));
                                                return;
                                            }
                                        }
                                        System.err.println(decryptString(""));
                                        processJar(decryptString(""));
                                        System.err.println(decryptString(""));
                                    }
                                    processJar(decryptString(""));
                                    deleteTempFile();
                                    System.err.println(decryptString(""));
                                    return;
                                } catch (Exception ex) {
                                    // Any failure in the add command is printed with its message
                                    // and stack trace, and the method returns without trying the
                                    // remaining jars.
                                    System.err.println(decryptString("") + ex.getMessage());
                                    ex.printStackTrace();
                                    if (!flowFlag) {
                                        return;
                                    }
                                }
                            }
                            // condition now tells whether args[0] is the command that removes the
                            // license entry.
                            condition = args[0].equals(decryptString("")) ? 1 : 0;
                            if (flowFlag) {
                                break rewrite;
                            }
                        }
                        if (condition == 0) {
                            // None of the command words matched, so control skips to the
                            // unknown-command message.
                            break unknown;
                        }
                        try {
                            printVersion();
                            System.err.println(decryptString(""));
                            if (flowFlag) {
                                break lastRewrite;
                            }
                            // condition is reused to hold the argument count, so the test below
                            // compares it with 2.
                            condition = args.length;
                        } catch (Exception ex) {
                            failure = ex;
                            break report;
                        }
                    }
                    try {
                        // With two arguments only args[1] is rewritten. With any other count, two
                        // default jars are rewritten one after another: the first inside this try
                        // and the second in the block that follows.
                        if (condition == 2) {
                            System.err.println(decryptString("") + args[1] + decryptString(""));
                            rewriteJarWithoutEntry(args[1]);
                            if (!flowFlag) {
                                return;
                            }
                        }
                        System.err.println(decryptString(""));
                        rewriteJarWithoutEntry(decryptString(""));
                        System.err.println(decryptString(""));
                    } catch (Exception ex) {
                        failure = ex;
                        break report;
                    }
                }
                try {
                    // The second default jar; it is reached only when the argument count was not 2
                    // and the first default rewrite finished without an exception.
                    rewriteJarWithoutEntry(decryptString(""));
                    return;
                } catch (Exception ex) {
                    failure = ex;
                }
            }
            // failure is set on every path that breaks to report, so it is never null here.
            System.err.println(decryptString("") + failure.getMessage());
            failure.printStackTrace();
            if (!flowFlag) {
                return;
            }
        }
        // Prints the unrecognised first argument followed by a usage hint.
        System.err.println(decryptString("") + args[0]);
        System.err.println(decryptString(""));
    }

    /**
     * Prints one license per call, one labelled field per line, reading productCode,
     * productVersion, description and seats from the license and its licenseData.
     */
    private void printLicenseDetails(JintegraProductSpecificLicenseImpl psl) {
        System.err.println(decryptString("") + psl.productCode);
        System.err.println(decryptString("") + psl.licenseData.duration);
        // This is the library version from Version.getVersion(), printed alongside the license's
        // own productVersion, so the two can differ.
        System.err.println(decryptString("") + Version.getVersion());
        System.err.println(decryptString("") + psl.productVersion);
        System.err.println(decryptString("") + psl.description);
        System.err.println(decryptString("") + psl.licenseData.licenseType);
        // Only for one decoded license type is seats printed and treated as a day count for the
        // expiry check. Other types print no seat or expiry line.
        if (psl.licenseData.licenseType.equals(decryptString(""))) {
            System.err.println(decryptString("") + psl.seats + decryptString(""));
            if (isExpired(psl.licenseData.licenseDate, psl.seats)) {
                System.err.println(decryptString(""));
            }
        }
        // licenseDate is parsed as epoch milliseconds. A non-numeric value throws
        // NumberFormatException, which dispatchCommand's catch turns into an exit with status 0.
        Date d = new Date(Long.parseLong(psl.licenseData.licenseDate));
        // Style 1 is DateFormat.LONG, so the date is printed in the default locale's long format,
        // without a time of day.
        System.err.println(decryptString("")
                + DateFormat.getDateInstance(1).format(d));
    }

    private void printVersion() {
        // The version banner is printed before the listing, add and remove commands do their work.
        System.err.println(decryptString("") + Version.getVersion() + decryptString(""));
    }

    /**
     * Converts the time since licenseDate to seconds and compares it with seats days of 86400
     * seconds each. Example: with a date ten days ago and seats of 7, the difference is 864000
     * seconds, which is more than 604800, so the result is true. A licenseDate in the future gives
     * a negative difference, so the result is false for any seats of zero or more.
     */
    private boolean isExpired(String licenseDate, int seats) {
        try {
            Date license = new Date(Long.parseLong(licenseDate));
            long diff = (new Date()).getTime() - license.getTime();
            diff /= 1000;
            if (diff > (seats * 24 * 60 * 60)) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            // A licenseDate that cannot be parsed as a number counts as expired.
            return true;
        }
    }

    public static void main(String[] args) {
        // Exceptions that reach here from runTool are printed with their stack trace. Many failure
        // paths never get this far, because they end the JVM through System.exit.
        try {
            new JintegraLicenseTool().runTool(args);
        } catch (Exception e) {
            System.err.println(decryptString(""));
            System.err.println(decryptString("") + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes one record from a text file in a located base directory. The record starts at the
     * line equal to the prefix, className and suffix joined together, and ends at the next line
     * equal to a decoded end marker. The original is streamed to a temp file in the same
     * directory, and the temp file then replaces it.
     */
    private void removeLicenseEntry(String className) throws FileNotFoundException, IOException {
        boolean flowFlag = LicenseException.controlFlag;
        String destination = JintegraHelpers.findBaseDirectory(decryptString(""));
        if (!flowFlag) {
            // If the base directory cannot be found, two messages are printed and the JVM exits
            // with status 0.
            if (null == destination) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
        String entry = decryptString("") + className + "" + decryptString("");
        File origFile = new File(destination + JintegraHelpers.fileSeparator + decryptString(""));
        FileInputStream origis = new FileInputStream(origFile);
        BufferedInputStream origbis = new BufferedInputStream(origis);
        BufferedReader origbr = new BufferedReader(new InputStreamReader(origbis));
        File tempFile = new File(destination + JintegraHelpers.fileSeparator + decryptString(""));
        boolean exists = tempFile.exists();
        // Any stale temp file is deleted and recreated so the output starts empty.
        // FileOutputStream would truncate it in any case.
        if (!flowFlag) {
            if (exists) {
                tempFile.delete();
            }
            tempFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(tempFile);
        FilterOutputStream bos = new BufferedOutputStream(fos);
        BufferedWriter tempbw = new BufferedWriter(new OutputStreamWriter(bos));
        // go is true while lines are being copied. A matching entry line turns it off and sets
        // present, so that line and every line after it are dropped. The first line equal to the
        // end marker is also dropped and turns copying back on. Example: for lines a, entry, x,
        // end, b, the temp file gets a and b.
        boolean go = true;
        int present = 0;
        lines: while (true) {
            String line = origbr.readLine();
            if (null == line) {
                break;
            }
            boolean condition = line.equals(entry);
            skip: while (true) {
                int step;
                if (!flowFlag) {
                    if (condition) {
                        present = 1;
                        go = false;
                        step = 0;
                    } else {
                        step = 0;
                    }
                } else {
                    step = 1;
                }
                while (true) {
                    // The inner loop first takes the step 0 path, which loads go into condition
                    // and switches to step 1. The step 1 path then writes the line, with its
                    // newline restored, only while go is true.
                    if (step != 0) {
                        if (condition) {
                            line = line + "\n";
                            tempbw.write(line, 0, line.length());
                        }
                        condition = go;
                    } else {
                        condition = go;
                        if (!flowFlag) {
                            step = 1;
                            continue;
                        }
                    }
                    if (condition) {
                        continue lines;
                    }
                    // While copying is off, each dropped line is tested against the end marker. A
                    // match re-enables copying from the next line on.
                    condition = line.equals(decryptString(""));
                    if (flowFlag) {
                        break;
                    }
                    if (!condition) {
                        continue lines;
                    }
                    go = true;
                    if (!flowFlag) {
                        if (flowFlag) {
                            break skip;
                        }
                        continue lines;
                    }
                    step = 0;
                }
            }
            break;
        }
        // The writer is flushed before fos is closed, because fos is closed ahead of the buffered
        // wrappers. Without the flush, buffered text would be lost. Closing the wrappers
        // afterwards closes the file stream a second time, which FileOutputStream allows.
        tempbw.flush();
        origbr.close();
        origbis.close();
        origis.close();
        fos.close();
        bos.close();
        tempbw.close();
        origbr = null;
        origbis = null;
        origis = null;
        fos = null;
        bos = null;
        tempbw = null;
        entry = null;
        System.gc();
        // The original is deleted and the temp file renamed into its place. The file is rewritten
        // even when no record matched, but its content is then unchanged. The rename result is not
        // checked.
        origFile.delete();
        tempFile.renameTo(origFile);
        int status = present;
        done: {
            if (!flowFlag) {
                // When the record was found, control skips the exit and prints a confirmation
                // naming className. When it was not found, two messages are printed and the JVM
                // exits with status 0.
                if (status != 0) {
                    break done;
                }
                System.err.println(decryptString("") + className + decryptString(""));
                System.err.println(decryptString(""));
                status = 0;
            }
            System.exit(status);
            if (!flowFlag) {
                return;
            }
        }
        System.err.println(decryptString("") + className + decryptString(""));
    }

    /**
     * Reads records from a text file in one base directory, then merges them into a file in a
     * second base directory. A record there whose start line matches is replaced. When none match,
     * the unwritten records are inserted before an end-marker line. The second file's ninth line
     * must equal the first file's third line, or the merge stops.
     */
    private void updateLicenseRecords() throws FileNotFoundException, IOException {
        boolean flowFlag = LicenseException.controlFlag;
        String destination = JintegraHelpers.findBaseDirectory(decryptString(""));
        if (!flowFlag) {
            if (null == destination) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
        // records collects one ProdSnippetInfo per complete record. firstLine keeps the third
        // source line, which is used later to recognise the target file.
        Vector records = new Vector();
        String firstLine = null;
        File origFile = new File(destination + JintegraHelpers.fileSeparator + decryptString(""));
        int exists = origFile.exists() ? 1 : 0;
        if (!flowFlag) {
            // A missing source file prints three messages and exits with status 0.
            if (exists == 0) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                exists = 0;
                System.exit(exists);
            }
        } else {
            System.exit(exists);
        }
        FileInputStream origis = new FileInputStream(origFile);
        BufferedInputStream origbis = new BufferedInputStream(origis);
        BufferedReader origbr = new BufferedReader(new InputStreamReader(origbis));
        int lines = 1;
        int lookingForFirst = 1;
        ProdSnippetInfo prodSnippetData = new ProdSnippetInfo();
        // For each source line, the four decoded prefixes are tested in turn, and each match
        // stores the line, with a decoded string put in front, into the matching field. One line
        // can fill several fields if more than one prefix fits. A line equal to the end marker
        // closes the current record, adds it to records and starts a fresh one.
        do {
            String line = origbr.readLine();
            if (null == line) {
                break;
            }
            int condition = 3;
            if (!flowFlag) {
                // the third line of the file identifies it
                if (condition == lines) {
                    firstLine = line;
                }
                condition = hasPrefix(decryptString(""), line) ? 1 : 0;
            }
            fields: {
                if (!flowFlag) {
                    if (condition != 0) {
                        prodSnippetData.startLine = decryptString("") + line;
                        // lookingForFirst drops to 0 once any start line is seen. If it is still 1
                        // after the whole file, three messages are printed and the JVM exits with
                        // status 0.
                        lookingForFirst = 0;
                    }
                    condition = hasPrefix(decryptString(""), line) ? 1 : 0;
                    if (flowFlag) {
                        break fields;
                    }
                }
                if (condition != 0) {
                    prodSnippetData.secondLine = decryptString("") + line;
                }
                condition = hasPrefix(decryptString(""), line) ? 1 : 0;
            }
            if (!flowFlag) {
                if (condition != 0) {
                    prodSnippetData.thirdLine = decryptString("") + line;
                }
                condition = hasPrefix(decryptString(""), line) ? 1 : 0;
            }
            if (!flowFlag) {
                if (condition != 0) {
                    prodSnippetData.fourthLine = decryptString("") + line;
                }
                condition = line.equals(decryptString("")) ? 1 : 0;
            }
            if (condition != 0) {
                prodSnippetData.endLine = decryptString("") + line;
                records.addElement(prodSnippetData);
                prodSnippetData = new ProdSnippetInfo();
            }
            lines++;
        } while (!flowFlag);
        int status = lookingForFirst;
        if (!flowFlag) {
            if (status != 0) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                status = 0;
                System.exit(status);
            }
        } else {
            System.exit(status);
        }
        // The target file and its temp file sit in a second base directory, which is located
        // through a different decoded name.
        String adjacent = JintegraHelpers.findBaseDirectory(decryptString(""));
        if (!flowFlag) {
            if (null == adjacent) {
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
        File adjacentFile = new File(adjacent + JintegraHelpers.fileSeparator + decryptString(""));
        FileInputStream adjacentis = new FileInputStream(adjacentFile);
        BufferedInputStream adjacentbis = new BufferedInputStream(adjacentis);
        BufferedReader adjacentbr = new BufferedReader(new InputStreamReader(adjacentbis));
        File tempFile = new File(adjacent + JintegraHelpers.fileSeparator + decryptString(""));
        boolean tempExists = tempFile.exists();
        if (!flowFlag) {
            if (tempExists) {
                tempFile.delete();
            }
            tempFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(tempFile);
        FilterOutputStream bos = new BufferedOutputStream(fos);
        BufferedWriter tempbw = new BufferedWriter(new OutputStreamWriter(bos));
        // go is 1 while target lines are copied. present becomes 1 after the first record replaces
        // a start line, and it never goes back to 0.
        int go = 1;
        int present = 0;
        int lineNumber = 1;
        do {
            String line = adjacentbr.readLine();
            if (null == line) {
                break;
            }
            int condition = 9;
            written: {
                afterEnd: {
                    check: {
                        if (!flowFlag) {
                            // Line nine of the target must equal firstLine. On a mismatch, five
                            // messages are printed, the temp file is closed and deleted, and the
                            // JVM exits with status 0 before the target is touched.
                            if (condition == lineNumber) {
                                condition = line.equals(firstLine) ? 1 : 0;
                                if (!flowFlag) {
                                    if (condition == 0) {
                                        System.err.println(decryptString(""));
                                        System.err.println(decryptString(""));
                                        System.err.println(decryptString(""));
                                        System.err.println(decryptString(""));
                                        System.err.println(decryptString(""));
                                        tempbw.flush();
                                        fos.close();
                                        bos.close();
                                        tempbw.close();
                                        tempbw = null;
                                        bos = null;
                                        fos = null;
                                        System.gc();
                                        tempFile.delete();
                                        System.exit(0);
                                    }
                                    condition = hasPrefix(decryptString(""), line) ? 1 : 0;
                                }
                            } else {
                                condition = hasPrefix(decryptString(""), line) ? 1 : 0;
                            }
                            if (flowFlag) {
                                break check;
                            }
                        }
                        // For a start-prefixed target line, every record whose stored startLine
                        // equals the line is written out in full, with newlines, and marked
                        // written. A match also sets present and clears go, so the old record's
                        // lines are not copied.
                        if (condition != 0) {
                            int i = 0;
                            int step;
                            if (flowFlag) {
                                step = 0;
                            } else {
                                step = 1;
                            }
                            while (true) {
                                if (step != 0) {
                                    if (i >= records.size()) {
                                        break;
                                    }
                                    step = 0;
                                } else {
                                    ProdSnippetInfo tempRec = (ProdSnippetInfo) records.elementAt(i);
                                    // The comparison uses the stored startLine, which already has
                                    // the decoded string in front, so the target line has to
                                    // contain that text too.
                                    int matches = tempRec.startLine.equals(line) ? 1 : 0;
                                    match: {
                                        if (!flowFlag) {
                                            if (matches == 0) {
                                                break match;
                                            }
                                            present = 1;
                                            matches = 0;
                                        }
                                        go = matches;
                                        tempRec.startLine = tempRec.startLine + "\n";
                                        tempRec.secondLine = tempRec.secondLine + "\n";
                                        tempRec.thirdLine = tempRec.thirdLine + "\n";
                                        tempRec.fourthLine = tempRec.fourthLine + "\n";
                                        tempRec.endLine = tempRec.endLine + "\n";
                                        tempbw.write(tempRec.startLine, 0, tempRec.startLine.length());
                                        tempbw.write(tempRec.secondLine, 0, tempRec.secondLine.length());
                                        tempbw.write(tempRec.thirdLine, 0, tempRec.thirdLine.length());
                                        tempbw.write(tempRec.fourthLine, 0, tempRec.fourthLine.length());
                                        tempbw.write(tempRec.endLine, 0, tempRec.endLine.length());
                                        tempRec.written = true;
                                    }
                                    i++;
                                    step = 1;
                                }
                            }
                        }
                        condition = line.equals(decryptString("")) ? 1 : 0;
                        if (flowFlag) {
                            break afterEnd;
                        }
                    }
                    // At a line equal to the end marker, if no record has matched yet, every
                    // record whose written flag is still false is written here, ahead of the
                    // marker line, which is copied next.
                    if (condition != 0) {
                        condition = present;
                        if (flowFlag) {
                            break afterEnd;
                        }
                        if (condition == 0) {
                            // no existing record matched: append all records not yet written
                            int i = 0;
                            int step;
                            if (flowFlag) {
                                step = 0;
                            } else {
                                step = 1;
                            }
                            while (true) {
                                if (step != 0) {
                                    if (i >= records.size()) {
                                        break;
                                    }
                                    step = 0;
                                } else {
                                    ProdSnippetInfo tempRec = (ProdSnippetInfo) records.elementAt(i);
                                    if (!flowFlag) {
                                        if (!tempRec.written) {
                                            tempRec.startLine = tempRec.startLine + "\n";
                                            tempRec.secondLine = tempRec.secondLine + "\n";
                                            tempRec.thirdLine = tempRec.thirdLine + "\n";
                                            tempRec.fourthLine = tempRec.fourthLine + "\n";
                                            tempRec.endLine = tempRec.endLine + "\n";
                                            tempbw.write(tempRec.startLine, 0, tempRec.startLine.length());
                                            tempbw.write(tempRec.secondLine, 0, tempRec.secondLine.length());
                                            tempbw.write(tempRec.thirdLine, 0, tempRec.thirdLine.length());
                                            tempbw.write(tempRec.fourthLine, 0, tempRec.fourthLine.length());
                                            tempbw.write(tempRec.endLine, 0, tempRec.endLine.length());
                                        }
                                    } else {
                                        tempbw.write(tempRec.endLine, 0, tempRec.endLine.length());
                                    }
                                    i++;
                                    step = 1;
                                }
                            }
                        }
                    }
                    condition = go;
                    if (flowFlag) {
                        break written;
                    }
                }
                // The current target line is copied only while go is 1. So a replaced start line,
                // and the old lines after it, are left out of the output.
                if (condition != 0) {
                    line = line + "\n";
                    tempbw.write(line, 0, line.length());
                }
                condition = go;
            }
            // While go is 0, each dropped line is compared with the end marker. A match sets go
            // back to 1, so the old record is skipped through that marker line and copying resumes
            // on the next line.
            reset: {
                if (!flowFlag) {
                    if (condition != 0) {
                        break reset;
                    }
                    condition = line.equals(decryptString("")) ? 1 : 0;
                }
                if (!flowFlag) {
                    if (condition != 0) {
                        condition = 1;
                        go = condition;
                    }
                } else {
                    go = condition;
                }
            }
            lineNumber++;
        } while (!flowFlag);
        // The writer is flushed first because fos is closed ahead of its wrappers. Both readers
        // are closed so that the target file can then be deleted and the temp file renamed over
        // it.
        tempbw.flush();
        adjacentbr.close();
        adjacentbis.close();
        adjacentis.close();
        fos.close();
        bos.close();
        tempbw.close();
        origbr.close();
        origbis.close();
        origis.close();
        adjacentbr = null;
        adjacentbis = null;
        adjacentis = null;
        fos = null;
        bos = null;
        tempbw = null;
        origbr = null;
        origbis = null;
        origis = null;
        records = null;
        System.gc();
        adjacentFile.delete();
        tempFile.renameTo(adjacentFile);
    }

    /**
     * Returns true only when line is strictly longer than prefix and begins with it. For prefix
     * "ab", the line "abc" gives true, but "ab" and "a" give false, because the length test
     * rejects them before substring could throw.
     */
    private boolean hasPrefix(String prefix, String line) {
        if (prefix.length() >= line.length()) {
            return false;
        }
        String test = line.substring(0, prefix.length());
        if (line.substring(0, prefix.length()).equals(prefix)) {
            return true;
        }
        return false;
    }

    private void extractJarEntry(String fileName) throws Exception {
        try {
            String fullName;
            // The jar is located through JintegraHelpers.findFilePath; if it cannot be found, four
            // messages are printed and the JVM exits with status 0.
            fullName = JintegraHelpers.findFilePath(fileName);
            if (fullName == null) {
                System.err.println(decryptString("") + fileName + decryptString(""));
                System.err.println(decryptString("") + fileName + decryptString(""));
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.exit(0);
            }
            File jarFile = new File(fullName);
            JarFile jf = new JarFile(jarFile);
            // A jar without the decoded license entry prints three messages and exits with status
            // 0, so no empty output file is created.
            JarEntry licEntry = jf.getJarEntry(decryptString(""));
            if (licEntry == null) {
                System.err.println(decryptString("") + fileName);
                System.err.println(decryptString(""));
                System.err.println(decryptString(""));
                System.exit(0);
            }
            // The entry is written to a fixed decoded name under homeDir, replacing any earlier
            // file of that name. It is copied in chunks of up to 1024 bytes until read returns -1.
            String tempFileName = homeDir + JintegraHelpers.fileSeparator + decryptString("");
            File tempFile = new File(tempFileName);
            FileOutputStream fos = new FileOutputStream(tempFile);
            InputStream is = jf.getInputStream(licEntry);
            byte buf[] = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            jf.close();
            jf = null;
            is.close();
            is = null;
            fos.flush();
            fos.close();
            fos = null;
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes up to two files, each located by a decoded name. A name that cannot be located, or a
     * file that is not there, is skipped without error.
     */
    private void deleteTempFiles() {
        String tempFileName = JintegraHelpers.findFilePath(decryptString(""));
        if (tempFileName != null) {
            File f1 = new File(tempFileName);
            if (f1.exists()) {
                f1.delete();
            }
        }
        String otherFileName = JintegraHelpers.findFilePath(decryptString(""));
        if (otherFileName != null) {
            File f1 = new File(otherFileName);
            if (f1.exists()) {
                f1.delete();
            }
        }
    }

    private void deleteTempFile() {
        // Deletes the single file located by a decoded name, if it exists. dispatchCommand calls
        // this after a successful add.
        String tempFileName = JintegraHelpers.findFilePath(decryptString(""));
        if (tempFileName != null) {
            File f1 = new File(tempFileName);
            if (f1.exists()) {
                f1.delete();
            }
        }
    }

    private void processJar(String fileName) throws Exception {
        try {
            // A jar that already holds the license entry is refused with two messages and an exit
            // with status 0, so the entry is never added twice.
            if (hasLicenseEntry(fileName)) {
                System.err.println(decryptString("") + fileName);
                System.err.println(decryptString(""));
                System.exit(0);
            }
            appendToJar(fileName);
            return;
        } catch (ZipException ze) {
            System.err.print(decryptString("") + fileName + decryptString(""));
            System.err.println(decryptString(""));
            throw ze;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns true only when the jar can be opened and holds the decoded entry. Any exception
     * while opening, including a corrupt archive, gives false. A jar name that cannot be located
     * ends the JVM instead.
     */
    private boolean hasLicenseEntry(String jarName) {
        String fullName;
        try {
            fullName = JintegraHelpers.findFilePath(jarName);
            if (fullName == null) {
                System.err.println(decryptString("") + jarName + decryptString(""));
                System.err.println(decryptString("") + jarName + decryptString(""));
                System.exit(0);
            }
            File jarFile = new File(fullName);
            if (new JarFile(jarFile).getJarEntry(decryptString("")) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a new jar next to the original, named by adding a decoded suffix to the full path.
     * The updated license file is written first as the decoded license entry, then the original's
     * entries are copied after it. replaceFile then copies the new jar back over the original.
     */
    private void appendToJar(String fileName) throws Exception {
        boolean flowFlag = LicenseException.controlFlag;
        try {
            System.gc();
            String fullName;
            fullName = JintegraHelpers.findFilePath(fileName);
            if (!flowFlag) {
                if (fullName == null) {
                    System.err.println(decryptString("") + fileName + decryptString(""));
                    System.err.println(decryptString("") + fileName + decryptString(""));
                    System.exit(0);
                }
            } else {
                System.exit(0);
            }
            File jarFile = new File(fullName);
            File newJar = new File(fullName + decryptString(""));
            // The license content comes from a file located by a decoded name. If it cannot be
            // found, two messages are printed and the JVM exits with status 0 before any jar is
            // opened.
            String updatedLicensesPath = JintegraHelpers.findFilePath(decryptString(""));
            if (!flowFlag) {
                if (null == updatedLicensesPath) {
                    System.err.println(decryptString(""));
                    System.err.println(decryptString(""));
                    System.exit(0);
                }
            } else {
                System.exit(0);
            }
            File updatedLicensesFile = new File(updatedLicensesPath);
            JarFile jf = new JarFile(jarFile);
            jf.getManifest();
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(newJar));
            byte buf[] = new byte[1024];
            FileInputStream licensesis = new FileInputStream(updatedLicensesFile);
            // The new license entry goes in first. An entry with the skipped name is left out when
            // the old entries are copied, because JarOutputStream throws ZipException for a
            // duplicate entry name.
            jos.putNextEntry(new JarEntry(decryptString("")));
            int len;
            while ((len = licensesis.read(buf)) != -1) {
                jos.write(buf, 0, len);
            }
            licensesis.close();
            Enumeration jar_enum = jf.entries();
            int state;
            // A two-state loop: state 1 asks whether more entries remain, and state 0 takes the
            // next one. With the flag clear it starts with that check, so an archive with no
            // entries goes straight to closing.
            if (flowFlag) {
                state = 0;
            } else {
                state = 1;
            }
            entries: while (true) {
                if (state == 0) {
                    ZipEntry copyEntry = (JarEntry) jar_enum.nextElement();
                    // copy every entry except the old license entry
                    while (!copyEntry.getName().equals(decryptString(""))) {
                        InputStream copyis = jf.getInputStream(copyEntry);
                        jos.putNextEntry(copyEntry);
                        if (!flowFlag) {
                            int step;
                            if (flowFlag) {
                                step = 0;
                            } else {
                                step = 1;
                            }
                            while (true) {
                                if (step != 0) {
                                    if ((len = copyis.read(buf)) == -1) {
                                        state = 1;
                                        continue entries;
                                    }
                                    step = 0;
                                    continue;
                                }
                                jos.write(buf, 0, len);
                                step = 1;
                            }
                        }
                    }
                    state = 1;
                    continue;
                }
                if (!jar_enum.hasMoreElements()) {
                    // The new jar must be closed before replaceFile reads it. Clearing the
                    // references lets both archives be collected before the original is
                    // overwritten.
                    jos.close();
                    if (!flowFlag) {
                        jos = null;
                        buf = null;
                        licensesis = null;
                        jar_enum = null;
                        jf.close();
                        jf = null;
                        jarFile = null;
                        replaceFile(fileName);
                        return;
                    }
                    state = 1;
                } else {
                    state = 0;
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Copies the suffixed file over the original byte for byte, then deletes the suffixed file.
     * Both paths are located through findFilePath. Opening the output stream truncates the
     * original, so if the copy stops early the original holds only the bytes copied so far.
     */
    private void replaceFile(String fileName) throws Exception {
        try {
            System.gc();
            String oldFile = JintegraHelpers.findFilePath(fileName);
            String newFile = JintegraHelpers.findFilePath(fileName + decryptString(""));
            FileInputStream fis = new FileInputStream(newFile);
            FileOutputStream fos = new FileOutputStream(oldFile);
            byte[] buf = new byte[1024];
            while (true) {
                FileOutputStream out;
                int len;
                // At end of input, both streams are closed before the suffixed file is deleted.
                // Otherwise the last chunk read is written and the loop reads again.
                if ((len = fis.read(buf)) == -1) {
                    fis.close();
                    out = fos;
                    if (!LicenseException.controlFlag) {
                        out.close();
                        fis = null;
                        fos = null;
                        System.gc();
                        File fDel = new File(newFile);
                        fDel.delete();
                        return;
                    }
                } else {
                    out = fos;
                }
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds a copy of the jar with every entry except the decoded license entry, then copies it
     * back over the original through replaceFile. A jar without that entry is rewritten with the
     * same entries.
     */
    private void rewriteJarWithoutEntry(String fileName) throws Exception {
        boolean flowFlag = LicenseException.controlFlag;
        try {
            System.gc();
            String fullName;
            fullName = JintegraHelpers.findFilePath(fileName);
            if (!flowFlag) {
                if (fullName == null) {
                    System.err.println(decryptString("") + fileName + decryptString(""));
                    System.err.println(decryptString("") + fileName + decryptString(""));
                    System.exit(0);
                }
            } else {
                System.exit(0);
            }
            File jarFile = new File(fullName);
            JarFile jf = new JarFile(jarFile);
            File newFile = new File(fullName + decryptString(""));
            jf.getManifest();
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(newFile));
            byte buf[] = new byte[1024];
            Enumeration jar_enum = jf.entries();
            int state;
            // The same two-state loop as appendToJar: state 1 checks for more entries and closes
            // the output when none remain, and state 0 takes the next entry.
            if (flowFlag) {
                state = 0;
            } else {
                state = 1;
            }
            entries: while (true) {
                if (state == 0) {
                    ZipEntry tempJarEntry = (JarEntry) jar_enum.nextElement();
                    // copy every entry except the license entry
                    while (!tempJarEntry.getName().equals(decryptString(""))) {
                        InputStream tempis = jf.getInputStream(tempJarEntry);
                        jos.putNextEntry(tempJarEntry);
                        if (!flowFlag) {
                            int len;
                            while ((len = tempis.read(buf)) != -1) {
                                jos.write(buf, 0, len);
                            }
                            state = 1;
                            continue entries;
                        }
                    }
                    state = 1;
                    continue;
                }
                if (!jar_enum.hasMoreElements()) {
                    // The output jar is closed, and the source archive released, before
                    // replaceFile overwrites the original.
                    jos.close();
                    if (!flowFlag) {
                        jos = null;
                        buf = null;
                        jf.close();
                        jf = null;
                        jarFile = null;
                        newFile = null;
                        replaceFile(fileName);
                        return;
                    }
                    state = 1;
                } else {
                    state = 0;
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * XORs each character with a mask picked by its index modulo 5, so the mask pattern repeats
     * every five characters. For example, index 7 gives 7 % 5 = 2 and uses 72. Applying it twice
     * restores the input, because XOR with the same mask undoes itself, and the length never
     * changes.
     */
    private static String decryptString(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 39;
                break;
            case 1:
                mask = 17;
                break;
            case 2:
                mask = 72;
                break;
            case 3:
                mask = 76;
                break;
            default:
                mask = 39;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }

    /**
     * One record gathered by updateLicenseRecords: a start line, three field lines and an end
     * line. written is set once the record has replaced a matching start line, so the append pass
     * at an end marker skips it.
     */
    class ProdSnippetInfo {
        String startLine = "";
        String secondLine = "";
        String thirdLine = "";
        String fourthLine = "";
        String endLine = "";
        boolean written = false;
    }
}
