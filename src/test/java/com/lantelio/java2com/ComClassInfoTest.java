package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantelio.jintegra.Uuid;
import com.lantelio.java2com.sample.Counter;
import com.lantelio.java2com.sample.CounterListener;
import com.lantelio.java2com.sample.Shape;

import java.io.File;
import java.lang.reflect.Member;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Type and name mapping of the analysis. */
public class ComClassInfoTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static Hashtable analyze(Hashtable names) throws Exception {
    names.put("class java.lang.Class", "");
    return Main.analyzeClasses(Fixtures.COUNTER, null, "", names);
  }

  static Vector names(Vector members) {
    Vector v = new Vector();
    for (Object m : members) v.add(((Member)m).getName());
    return v;
  }

  @Test
  public void analysisQueuesReferencedTypesAndMapsClassesAndInterfaces() throws Exception {
    Hashtable infos = analyze(new Hashtable());
    // parameter types are queued; known and primitive types and excluded classes are not
    assertEquals(3, infos.size());
    ComClassInfo counter = (ComClassInfo)infos.get(Counter.class);
    ComClassInfo shape = (ComClassInfo)infos.get(Shape.class);
    assertTrue(infos.containsKey(CounterListener.class));
    assertFalse(counter.isInterface());
    assertEquals("ComLantelioJava2comSampleCounter", counter.getIdlClassName());
    assertTrue(shape.isInterface());
    assertNull(shape.getIdlClassName());
    assertEquals("ComLantelioJava2comSampleShape", shape.getIdlInterfaceName());
    // methods of a plain class are kept; methods using an excluded type (getClass) are dropped
    Vector methods = names(counter.getMethods());
    assertTrue(methods.contains("add") && methods.contains("measure") && methods.contains("addCounterListener"));
    assertFalse(methods.contains("getClass"));
    // public constants are not properties
    assertEquals(names(counter.getFields()).toString(), "[total]");
  }

  @Test
  public void nameMappingsRenameOrExcludeClassesAndMembers() throws Exception {
    Hashtable names = new Hashtable();
    names.put("class " + Fixtures.COUNTER, "Tally");
    names.put(Counter.class.getMethod("add", int.class).toString(), "Plus");
    names.put("area", "Size");
    names.put("measure", "");
    ComClassInfo counter = (ComClassInfo)analyze(names).get(Counter.class);
    assertEquals("Tally", counter.getIdlClassName());
    assertEquals("Plus", ComClassInfo.getMappedName(Counter.class.getMethod("add", int.class)));
    assertEquals("Size", ComClassInfo.getMappedName(Shape.class.getMethod("area")));
    assertEquals("total", ComClassInfo.getMappedName(Counter.class.getField("total")));
    assertNull(ComClassInfo.getMappedName(Counter.class.getMethod("measure", Shape.class)));
    assertFalse(names(counter.getMethods()).contains("measure"));
    names.put("interface " + Fixtures.SHAPE, "");
    assertTrue(ComClassInfo.isIgnoredType(Shape[].class));
  }

  @Test
  public void formattedUuidsAreIdentifiers() {
    assertEquals("12345678_1234_1234_1234_123456789abc", ComClassInfo.formatUuid(new Uuid(MainTest.UUID)));
  }

  /** The field property ids (hex, at the start of a line) written to a file. */
  static TreeSet fieldIds(File f) throws Exception {
    TreeSet ids = new TreeSet();
    Matcher m = Pattern.compile("(?m)^4003[0-9a-f]{4}(?![-_0-9a-f])").matcher(Fixtures.read(f));
    while (m.find()) ids.add(m.group());
    return ids;
  }

  @Test
  public void wrapperUsesTheFieldIdsOfTheIdl() throws Exception {
    File out = tmp.newFolder("out");
    Hashtable names = new Hashtable();
    names.put("class java.lang.Class", "");
    Main.writeTypeLibrary(out.getPath(), Fixtures.COUNTER, "Lib", null, names);
    ComClassInfo counter = (ComClassInfo)Main.classesAnalyzed.get(Counter.class);
    TreeSet idl = fieldIds(new File(out, "Lib"));
    assertEquals("[40030001]", idl.toString()); // total, read and written under one id
    assertEquals(idl, fieldIds(new File(out, ComClassInfo.formatUuid(counter.getIid()))));
  }
}
