package com.lantelio.java2com;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Sample classes on disk, a runner for Main as a user starts it, and helpers to drive the windows. */
class Fixtures {
  static final String PKG = "com.lantelio.java2com.sample.";
  static final String COUNTER = PKG + "Counter", SHAPE = PKG + "Shape", LISTENER = PKG + "CounterListener";

  /** A jar holding Counter and Shape, and a class directory holding CounterListener, under dir. */
  static File[] sampleJarAndDir(File dir) throws Exception {
    File jar = new File(dir, "sample.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : new String[] {COUNTER, SHAPE}) {
        out.putNextEntry(new ZipEntry(path(name)));
        out.write(bytes(name));
      }
    }
    File classes = new File(dir, "classes");
    File f = new File(classes, path(LISTENER));
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes(LISTENER));
    return new File[] {jar, classes};
  }

  private static String path(String name) {
    return name.replace('.', '/') + ".class";
  }

  private static byte[] bytes(String name) throws Exception {
    try (InputStream in = Fixtures.class.getClassLoader().getResourceAsStream(path(name))) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      in.transferTo(b);
      return b.toByteArray();
    }
  }

  /** Runs java [mainClass] args with the given class path; returns {exit code, output}. */
  static Object[] run(String classpath, String mainClass, String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    cmd[1] = "-cp";
    cmd[2] = classpath;
    cmd[3] = mainClass;
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream()) {
      in.transferTo(out);
    }
    assertTrue("process timed out", p.waitFor(60, TimeUnit.SECONDS));
    return new Object[] {p.exitValue(), out.toString()};
  }

  /** The directory (or jar) the program's classes come from, as on the README's class path. */
  static String programClasses() throws Exception {
    return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  static void onEdt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  /** Opens a window as `Main args` does, and waits for it. */
  static <T extends Window> T openMain(String[] args, Class<T> type) throws Exception {
    EventQueue.invokeLater(() -> {
      try {
        Main.main(args);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return waitForWindow(type);
  }

  static void disposeWindows() throws Exception {
    onEdt(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  /** Waits until a showing window of the given type is open. */
  static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) return type.cast(w);
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " opened");
  }

  /** Waits until no showing window of the given type is left. */
  static void waitClosed(Class<? extends Window> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      boolean open = false;
      for (Window w : Window.getWindows()) {
        open |= type.isInstance(w) && w.isShowing();
      }
      if (!open) return;
      Thread.sleep(50);
    }
    throw new AssertionError(type.getSimpleName() + " still open");
  }

  /** The first component of the given type inside c. */
  static <T> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container)k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Presses an AWT component (button, text field) the way a click or Enter does: an action event to its listeners. */
  static void press(Component c) {
    String command = c instanceof java.awt.Button ? ((java.awt.Button)c).getActionCommand() : "";
    c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, command));
  }

  static <T> T field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T)f.get(o);
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }
}
