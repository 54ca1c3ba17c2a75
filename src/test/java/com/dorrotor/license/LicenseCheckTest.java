/*
 * JUnit tests that licence checking refuses use when no valid licence is present. Before each
 * test, the tests' entry is taken out of Container's private static values table (reached by
 * reflection), and afterwards it is restored. Each test therefore starts with an empty store and
 * leaves it as it found it. The tests go through the factory and manager, the XML parser and the
 * checker, and assert that every path ends in null or an exception and stores nothing.
 */
package com.dorrotor.license;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The licence check as the program calls it: without a valid licence every way in is refused. */
public class LicenseCheckTest {

  /**
   * The entry present before the test, or null if there was none.
   */
  private Object saved;

  private static Hashtable store() throws Exception {
    Field f = Container.class.getDeclaredField("values");
    f.setAccessible(true);
    return (Hashtable) f.get(null);
  }

  @Before
  public void emptyStore() throws Exception {
    saved = store().remove("");
  }

  @After
  public void restoreStore() throws Exception {
    // Whatever a test stored is dropped first; only then does the saved entry, if any, go back.
    store().remove("");
    if (saved != null) {
      store().put("", saved);
    }
  }

  @Test
  public void programGetsNoLicenceWithoutLicenceResource() {
    assertNull(LicenseFactory.getLicense(JintegraLicenseTool.class));
    LicenseManager lm = LicenseManagerFactory.getManager("");
    try {
      lm.initialize();
      fail();
    } catch (NoClassDefFoundError expected) {
      // the class beside which the licence resource lies is hidden text: no resource is found
    }
    try {
      lm.createLicense();
      fail();
    } catch (LicenseException expected) {
    }
    // None of the failed calls may have stored anything.
    assertNull(Container.getValue(""));
  }

  @Test
  public void parserRefusesMalformedXmlAndTakesNothingFromUnknownElements() {
    JintegraLicParser parser = new JintegraLicParser();
    try {
      // Mismatched tags must make the parser throw LicenseException.
      parser.loadLicense("bad", new ByteArrayInputStream("<a><b></a>".getBytes()));
      fail();
    } catch (LicenseException expected) {
    }
    // Well-formed XML with elements the parser does not know loads without error but stores
    // nothing.
    parser.loadLicense("good", new ByteArrayInputStream("<a><b>c</b><d e=\"f\"/></a>".getBytes()));
    assertNull(Container.getValue(""));
  }

  /**
   * Builds a product licence with the given owner and company; the date set here makes it expired.
   */
  private static JintegraProductSpecificLicenseImpl product(String owner, String company) {
    JintegraProductSpecificLicenseImpl p = new JintegraProductSpecificLicenseImpl();
    p.owner = owner;
    p.company = company;
    p.licenseData.licenseDate = "0"; // issued 1970, no days granted: expired
    return p;
  }

  private static void assertRefused(JintegraProductSpecificLicenseImpl p) {
    JintegraLicenseChecker checker = new JintegraLicenseChecker();
    SecureVector products = new SecureVector();
    products.addElement(checker, p);
    // The one-element list goes under the same entry that the fixtures save and restore.
    Container.put("", products);
    StringBuffer licence = new StringBuffer();
    try {
      checker.doCheck(new StringBuffer(), licence);
      fail();
    } catch (LicenseException expected) {
    }
    // The refusal must also have written a reason into the second buffer.
    assertTrue(licence.length() > 0);
  }

  @Test
  public void checkRefusesEachLicenceItCannotTakeAsValid() {
    // no primary licence, and none bound to the calling application
    assertRefused(product("x", ""));
    // expired trial, and no licence bound to the calling application
    assertRefused(product("", "no.such.Caller"));
    // expired trial, and the bound licence has the refused owner
    assertRefused(product("", ""));
  }
}
