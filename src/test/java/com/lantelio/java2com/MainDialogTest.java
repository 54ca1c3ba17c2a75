package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Swing window, started through Main and driven through its own buttons and menus (needs a display). */
public class MainDialogTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeWindows() throws Exception {
    Fixtures.disposeWindows();
  }

  /** Opens the window as `Main` with no argument does. */
  static MainDialog open() throws Exception {
    return Fixtures.openMain(new String[0], MainDialog.class);
  }

  /** Presses the button (or menu item) that opens a file chooser, then picks the file in it. */
  static void choose(javax.swing.AbstractButton opener, File file) throws Exception {
    EventQueue.invokeLater(opener::doClick);
    JFileChooser fc = Fixtures.find(Fixtures.waitForWindow(JDialog.class).getContentPane(), JFileChooser.class);
    Fixtures.onEdt(() -> {
      fc.setSelectedFile(file);
      fc.approveSelection();
    });
    Fixtures.waitClosed(JDialog.class);
    Fixtures.onEdt(() -> { });
  }

  /** Clicks the check box of a class in the class tree. */
  static void click(JTree tree, String className) throws Exception {
    Fixtures.onEdt(() -> {
      for (int row = 0; row < tree.getRowCount(); row++) {
        TreePath p = tree.getPathForRow(row);
        if (className.equals(((SelectableTreeNode)p.getLastPathComponent()).className)) {
          Rectangle r = tree.getRowBounds(row);
          tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 4, r.y + 4, 1, false));
          return;
        }
      }
      throw new AssertionError(className + " not in the tree");
    });
  }

  /** A window with the sample jar and class directory added, Counter and CounterListener selected. */
  MainDialog prepare(String libName, File out) throws Exception {
    File[] sample = Fixtures.sampleJarAndDir(tmp.getRoot());
    MainDialog md = open();
    choose(md.addClassesButton, sample[0]);
    choose(md.addClassesButton, sample[1]);
    click(md.classTreeView.tree, Fixtures.COUNTER);
    click(md.classTreeView.tree, Fixtures.LISTENER);
    Fixtures.onEdt(() -> {
      md.typelibNameField.setText(libName);
      md.outputDirField.setText(out.getPath());
    });
    return md;
  }

  @Test(timeout = 60000)
  public void generateWritesTheSelectedClasses() throws Exception {
    File out = tmp.newFolder("out");
    MainDialog md = prepare("Lib", out);
    assertEquals(Fixtures.COUNTER + " " + Fixtures.LISTENER, md.classTreeView.getSelectedClassesCommaSeparatedList());
    Fixtures.onEdt(md.generateButton::doClick);
    assertEquals("Lib", md.statusField.getText());
    assertTrue(new File(out, "Lib").isFile());
    String decls = Fixtures.read(new File(out, Main.typelibUuid.replace('-', '_')));
    assertTrue(decls.contains(Fixtures.COUNTER) && decls.contains(Fixtures.LISTENER));
    assertTrue(decls.contains(Fixtures.SHAPE)); // queued as a parameter type
  }

  @Test(timeout = 60000)
  public void emptyBlankOrSpacedLibraryNameIsRefused() throws Exception {
    File out = tmp.newFolder("out");
    MainDialog md = prepare("", out);
    for (String name : new String[] {"", "  ", "a b"}) {
      Fixtures.onEdt(() -> {
        md.typelibNameField.setText(name);
        md.statusField.setText("x");
        md.generateButton.doClick();
      });
      assertEquals("", md.statusField.getText()); // the refusal message is hidden text
    }
    assertEquals(0, out.list().length);
  }

  @Test(timeout = 60000)
  public void namesDialogRenamesWhatGenerateWrites() throws Exception {
    File out = tmp.newFolder("out");
    MainDialog md = prepare("Lib", out);
    EventQueue.invokeLater(md.showNamesItem::doClick);
    NameMappingsDialog nmd = Fixtures.waitForWindow(NameMappingsDialog.class);
    Fixtures.onEdt(() -> {
      ClassPropertyPanel panel = nmd.propertyPanel;
      for (int row = 0; row < panel.tree.getRowCount(); row++) {
        Object node = panel.tree.getPathForRow(row).getLastPathComponent();
        if (("class " + Fixtures.COUNTER).equals(((ComTypeNode)node).getFullClassname())) panel.tree.setSelectionRow(row);
      }
      MappingEditorPanel editor = panel.editor;
      editor.comNameField.setText("Tally");
      editor.comNameField.postActionEvent();
      for (int row = 0; row < editor.table.getRowCount(); row++) {
        if (editor.table.getValueAt(row, MappingTableModel.COLUMN_NAME).toString().startsWith("add")
            && !editor.table.getValueAt(row, MappingTableModel.COLUMN_NAME).toString().startsWith("addC")) {
          editor.table.setValueAt("Plus", row, MappingTableModel.COLUMN_MAPPED);
        }
      }
      try {
        ((javax.swing.JButton)Fixtures.field(nmd, "okButton")).doClick();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Fixtures.waitClosed(NameMappingsDialog.class);
    Fixtures.onEdt(md.generateButton::doClick);
    String idl = Fixtures.read(new File(out, "Lib"));
    assertTrue(idl, idl.contains("Tally") && idl.contains("Plus"));
  }

  @Test(timeout = 60000)
  public void savedSettingsLoadIntoAFreshWindow() throws Exception {
    File out = tmp.newFolder("out");
    MainDialog md = prepare("Lib", out);
    md.typeNames.put("class " + Fixtures.COUNTER, "Tally");
    File saved = new File(tmp.getRoot(), "project.settings");
    choose(md.saveSettingsItem, saved);
    assertTrue(saved.isFile());
    Fixtures.onEdt(md::dispose);

    MainDialog fresh = open();
    choose(fresh.loadSettingsItem, saved);
    assertEquals(Fixtures.COUNTER + " " + Fixtures.LISTENER, fresh.classTreeView.getSelectedClassesCommaSeparatedList());
    assertEquals("Lib", fresh.typelibNameField.getText());
    assertEquals(out.getPath(), fresh.outputDirField.getText());
    assertNotSame(md.typeNames, fresh.typeNames);
    assertEquals("Tally", fresh.typeNames.get("class " + Fixtures.COUNTER));
  }

  @Test(timeout = 60000)
  public void outputDirectoryStartsAsTheWorkingDirectory() throws Exception {
    MainDialog md = open();
    assertEquals(new File("").getAbsolutePath(), md.outputDirField.getText());
  }

  @Test(timeout = 60000)
  public void aboutOpensAndCloses() throws Exception {
    MainDialog md = open();
    EventQueue.invokeLater(md.aboutItem::doClick);
    AboutDialog ad = Fixtures.waitForWindow(AboutDialog.class);
    Fixtures.onEdt(() -> Fixtures.press(ad.okButton));
    Fixtures.waitClosed(AboutDialog.class);
  }

  @Test(timeout = 60000)
  public void licenceDialogOfTheAboutBoxRefusesCodesThatDoNotMatch() throws Exception {
    MainDialog md = open();
    EventQueue.invokeLater(md.aboutItem::doClick);
    AboutDialog ad = Fixtures.waitForWindow(AboutDialog.class);
    Fixtures.onEdt(() -> Fixtures.press(ad.licenseButton));
    Fixtures.onEdt(() -> {
      for (Window w : Window.getWindows()) {
        java.awt.Button b = w instanceof MainDialog ? null : Fixtures.find(w, java.awt.Button.class);
        if (w.isShowing() && b != null && b.getActionListeners()[0] instanceof LicenseDialog) {
          LicenseDialog ld = (LicenseDialog)b.getActionListeners()[0];
          for (String[] in : new String[][] {{"Company", "x@y.z", "0123456789abcdef0123456789abcdef"}, {"Company", "x@y.z", "00"}}) {
            ld.companyField.setText(in[0]);
            ld.emailField.setText(in[1]);
            ld.codeField.setText(in[2]);
            ld.textValueChanged(null);
            assertFalse(ld.saveButton.isEnabled());
          }
          return;
        }
      }
      throw new AssertionError("no licence window");
    });
  }

  @Test(timeout = 60000)
  public void quitExits() throws Exception {
    Object[] r = Fixtures.run(System.getProperty("java.class.path"), QuitDriver.class.getName());
    assertEquals(r[1].toString(), 0, r[0]);
  }

  /** Opens the window through Main and presses Quit: the process ends with 0 only if Quit exits it. */
  public static class QuitDriver {
    public static void main(String[] args) throws Exception {
      try {
        MainDialog md = open();
        EventQueue.invokeLater(md.quitButton::doClick);
        Thread.sleep(20000);
      } finally {
        System.exit(3);
      }
    }
  }
}
