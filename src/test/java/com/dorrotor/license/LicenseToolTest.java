package com.dorrotor.license;

import static org.junit.Assert.*;

import com.lantelio.jintegra.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The licence tool as started from the command line (it ends with System.exit, so in a child JVM). */
public class LicenseToolTest {

  private String output;

  private int run(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
        new File(JintegraLicenseTool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
        JintegraLicenseTool.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    for (int n; (n = in.read()) != -1; ) {
      buf.write(n);
    }
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    output = buf.toString();
    return p.exitValue();
  }

  @Test(timeout = 60000)
  public void showPrintsTheVersionAndReportsNoLicence() throws Exception {
    // the show command is hidden text, so it is the empty argument
    assertEquals(0, run(""));
    String[] lines = output.split("\\R", -1);
    assertEquals(Version.getVersion(), lines[0]);
    assertEquals("no jar is opened and no licence is loaded", 5, lines.length);
    assertFalse(output.contains("Exception"));
  }

  @Test(timeout = 60000)
  public void usageWithoutArgumentAndUnknownCommandReported() throws Exception {
    assertEquals(0, run());
    assertEquals(System.lineSeparator(), output);
    assertEquals(0, run("frobnicate"));
    assertEquals("frobnicate" + System.lineSeparator() + System.lineSeparator(), output);
  }
}
