package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantelio.jintegra.Uuid;
import com.lantelio.java2com.sample.Counter;
import com.lantelio.java2com.sample.CounterListener;
import com.lantelio.java2com.sample.Shape;

import java.lang.reflect.Member;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Type and name mapping of the analysis. */
public class ComClassInfoTest {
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
}
