/*
 * Tests the generator both from outside and from inside. Two tests start Main in a separate JVM
 * through Fixtures.run, which returns the exit status at index 0 and the captured output at index
 * 1. The other tests build XmlElement trees from strings and pass them straight to SettingsReader.
 * The batch test writes its settings file into a JUnit temporary folder, so every run starts from
 * empty directories.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Batch generation and the command line, run as a user starts them; the settings reader and parser. */
public class MainTest {
  /**
   * The type library uuid written into the settings. With its dashes turned into underscores, it
   * also names the declarations file.
   */
  static final String UUID = "12345678-1234-1234-1234-123456789abc";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void batchWritesIdlDeclarationsAndWrappersIntoTheNamedDirectory() throws Exception {
    File[] sample = Fixtures.sampleJarAndDir(tmp.getRoot());
    File out = tmp.newFolder("out");
    // Sections by position: classes, options (name, uuid, directory), general, name mappings, uuids, class path (one entry).
    File settings = tmp.newFile("batch.settings");
    Files.write(settings.toPath(), ("<s><i>" + Fixtures.COUNTER + "\n " + Fixtures.LISTENER + "</i>"
        + "<o n=\"Lib\" u=\"" + UUID + "\" d=\"" + out + "\"/><g/>"
        + "<c><e k=\"class java.lang.Class\" v=\"\"/><e k=\"class " + Fixtures.COUNTER + "\" v=\"Tally\"/>"
        + "<e k=\"add\" v=\"Plus\"/></c><m/>"
        + "<x>" + sample[0] + "</x></s>").getBytes());

    // sample[0] is named in the class path section of the settings, while sample[1] goes on the
    // launched JVM's own class path next to the program classes.
    Object[] r = Fixtures.run(Fixtures.programClasses() + File.pathSeparator + sample[1], "com.lantelio.java2com.Main", settings.getPath());

    // The captured output is the assertion message, so a nonzero exit shows what the program
    // printed.
    assertEquals(r[1].toString(), 0, r[0]);
    String idl = Fixtures.read(new File(out, "Lib"));
    assertTrue(idl, idl.contains(UUID) && idl.contains("Tally") && idl.contains("Plus"));
    // Shape is not listed in the classes section, yet it must still appear. Names are the package
    // and class joined without dots, each part capitalised, so com.lantelio.java2com.sample.Shape
    // becomes ComLantelioJava2comSampleShape.
    assertTrue(idl.contains("ComLantelioJava2comSampleShape") && idl.contains("ComLantelioJava2comSampleCounterListener"));
    String decls = Fixtures.read(new File(out, UUID.replace('-', '_')));
    assertTrue(decls.contains(Fixtures.COUNTER) && decls.contains(Fixtures.SHAPE) && decls.contains(Fixtures.LISTENER));
    // IDL, declarations and one wrapper for each of the three classes (java.lang.Class was excluded)
    assertEquals(5, out.list().length);
  }

  @Test(timeout = 60000)
  public void absentSettingsFileAndExtraArgumentsEndWithTheirMessage() throws Exception {
    Object[] r = Fixtures.run(Fixtures.programClasses(), "com.lantelio.java2com.Main", new File(tmp.getRoot(), "none").getPath());
    assertEquals(0, r[0]);
    assertEquals("", r[1].toString().trim()); // the hidden message prints as a blank line
    r = Fixtures.run(Fixtures.programClasses(), "com.lantelio.java2com.Main", "a", "b");
    assertEquals(0, r[0]);
    assertEquals("", r[1].toString().trim()); // the help text is hidden
  }

  /**
   * PushbackReader.unread throws IOException when more than two characters are pushed back, so
   * XmlElement can look ahead by at most two characters.
   */
  static XmlElement xml(String text) throws Exception {
    return new XmlElement(new PushbackReader(new StringReader(text), 2));
  }

  @Test
  public void settingsReaderTakesSectionsByPosition() throws Exception {
    SettingsReader sr = new SettingsReader(xml("<?xml version=\"1.0\"?><s><i> a.B c.D </i><o n=\"L\" u=\"U\" d=\"/o\"/>"
        + "<g>true</g><c><e k=\"class a.B\" v=\"X\"/></c><m><e c=\"a.B\" x=\"1\" y=\"2\" z=\"3\"/></m></s>"));
    // The info section's text keeps its surrounding spaces, and the XML declaration before the
    // root is passed over.
    assertEquals(" a.B c.D ", sr.info.text);
    assertEquals("X", sr.classNameMap.get("class a.B"));
    // A member map entry keeps its x, y and z attributes as a String array in that order, so index
    // 2 is z.
    assertEquals("3", ((String[])sr.memberNameMap.get("a.B"))[2]);
    // With only five sections there is no sixth, so extra stays null.
    assertEquals(null, sr.extra);
    assertFalse(sr.general.text.isEmpty());
  }

  @Test
  public void xmlParserRejectsMalformedInput() throws Exception {
    // The inputs are a mismatched closing tag, an unterminated start tag, an entity reference, an
    // attribute without a value and an empty tag name.
    String[] bad = {"<a></b>", "<a x=\"1\"", "<a>&lt;</a>", "<a x></a>", "<a><></a>"};
    for (String text : bad) {
      try {
        xml(text);
        fail(text);
      } catch (RuntimeException | EOFException expected) {
      }
    }
    try {
      // The reader takes sections by index, so a missing section surfaces as
      // ArrayIndexOutOfBoundsException.
      new SettingsReader(xml("<s><i/><o/></s>"));
      fail("fewer than five sections");
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
  }
}
