package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The classic AWT window, started through Main and driven through its own buttons (needs a display). */
public class ClassicMainDialogTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeWindows() throws Exception {
    Fixtures.disposeWindows();
  }

  /** Opens the window as `Main ""` (the hidden flag) does. */
  static ClassicMainDialog open() throws Exception {
    return Fixtures.openMain(new String[] {""}, ClassicMainDialog.class);
  }

  /** Edits the class list in its dialog, sets IDL name and output directory. */
  static ClassicMainDialog prepare(File out) throws Exception {
    ClassicMainDialog dlg = open();
    EventQueue.invokeLater(() -> Fixtures.press(dlg.browseClassesButton));
    TextEditDialog ed = Fixtures.waitForWindow(TextEditDialog.class);
    Fixtures.onEdt(() -> {
      for (String name : new String[] {Fixtures.COUNTER, "x.Wrong", Fixtures.LISTENER}) {
        ed.nameField.setText(name);
        Fixtures.press(ed.addButton);
      }
      ed.classList.select(1);
      Fixtures.press(ed.removeButton);
      Fixtures.press(ed.okButton);
    });
    Fixtures.waitClosed(TextEditDialog.class);
    Fixtures.onEdt(() -> {
      dlg.idlNameField.setText("Lib");
      dlg.outputDirField.setText(out.getPath());
    });
    return dlg;
  }

  @Test(timeout = 60000)
  public void generateWritesTheListedClasses() throws Exception {
    File out = tmp.newFolder("out");
    ClassicMainDialog dlg = prepare(out);
    assertEquals(Fixtures.COUNTER + " " + Fixtures.LISTENER, dlg.classesField.getText());
    Fixtures.onEdt(() -> Fixtures.press(dlg.generateButton));
    assertEquals("Lib", dlg.statusField.getText());
    String decls = Fixtures.read(new File(out, Main.typelibUuid.replace('-', '_')));
    assertTrue(decls.contains(Fixtures.COUNTER) && decls.contains(Fixtures.LISTENER) && decls.contains(Fixtures.SHAPE));
  }

  static void select(Choice c, String item) {
    c.select(item);
    c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
  }

  @Test(timeout = 60000)
  public void namesDialogAddsAndRemovesMappingsThatGenerateUses() throws Exception {
    File out = tmp.newFolder("out");
    ClassicMainDialog dlg = prepare(out);
    EventQueue.invokeLater(() -> Fixtures.press(dlg.namesButton));
    MappingEditorDialog med = Fixtures.waitForWindow(MappingEditorDialog.class);
    Fixtures.onEdt(() -> {
      try {
        Choice classes = Fixtures.field(med, "classChoice");
        Choice members = Fixtures.field(med, "memberChoice");
        TextField comName = Fixtures.field(med, "comNameField");
        TextField memberName = Fixtures.field(med, "memberNameField");
        select(classes, Fixtures.COUNTER);
        comName.setText("Tally");
        Fixtures.press(Fixtures.field(med, "addClassButton"));
        for (int i = 0; i < members.getItemCount(); i++) {
          if (members.getItem(i).startsWith("add") && !members.getItem(i).startsWith("addC")) members.select(i);
        }
        comName.setText("Plus");
        Fixtures.press(Fixtures.field(med, "addMemberButton"));
        select(classes, ""); // a global member mapping, added then removed again
        memberName.setText("total");
        comName.setText("Gone");
        Fixtures.press(Fixtures.field(med, "addMemberButton"));
        Fixtures.press(Fixtures.field(med, "removeButton"));
        Fixtures.press(Fixtures.field(med, "closeButton"));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Fixtures.waitClosed(MappingEditorDialog.class);
    assertEquals("Tally", dlg.options.get("class " + Fixtures.COUNTER));
    assertFalse(dlg.options.containsKey("total"));
    Fixtures.onEdt(() -> Fixtures.press(dlg.generateButton));
    String idl = Fixtures.read(new File(out, "Lib"));
    assertTrue(idl, idl.contains("Tally") && idl.contains("Plus") && !idl.contains("Gone"));
  }

  /** Presses the button that opens a file dialog, then picks the file in it. */
  static void choose(Button opener, File file) throws Exception {
    EventQueue.invokeLater(() -> Fixtures.press(opener));
    FileDialog fd = Fixtures.waitForWindow(FileDialog.class);
    Fixtures.onEdt(() -> {
      fd.setDirectory(file.getParent());
      fd.setFile(file.getName());
      // The plain X11 dialog approves with its first button; the GTK one keeps the file when it is hidden.
      Button approve = Fixtures.find(fd, Button.class);
      if (approve != null) Fixtures.press(approve);
      else fd.setVisible(false);
    });
    Fixtures.waitClosed(FileDialog.class);
    Fixtures.onEdt(() -> { });
  }

  @Test(timeout = 60000)
  public void savedSettingsLoadIntoAFreshWindow() throws Exception {
    File out = tmp.newFolder("out");
    ClassicMainDialog dlg = prepare(out);
    dlg.options = new Hashtable();
    dlg.options.put("class " + Fixtures.COUNTER, "Tally");
    File saved = new File(tmp.getRoot(), "project.settings");
    choose(dlg.saveSettingsButton, saved);
    assertTrue(saved.isFile());
    Fixtures.onEdt(dlg::dispose);

    ClassicMainDialog fresh = open();
    choose(fresh.loadSettingsButton, saved);
    assertEquals(Fixtures.COUNTER + " " + Fixtures.LISTENER, fresh.classesField.getText());
    assertEquals("Lib", fresh.idlNameField.getText());
    assertEquals(out.getPath(), fresh.outputDirField.getText());
    assertEquals("Tally", fresh.options.get("class " + Fixtures.COUNTER));
  }

  @Test(timeout = 60000)
  public void aboutOpensAndCloses() throws Exception {
    ClassicMainDialog dlg = open();
    EventQueue.invokeLater(() -> Fixtures.press(dlg.aboutButton));
    AboutDialog ad = Fixtures.waitForWindow(AboutDialog.class);
    Fixtures.onEdt(() -> Fixtures.press(ad.okButton));
    Fixtures.waitClosed(AboutDialog.class);
  }

  @Test(timeout = 60000)
  public void closeExits() throws Exception {
    Object[] r = Fixtures.run(System.getProperty("java.class.path"), CloseDriver.class.getName());
    assertEquals(r[1].toString(), 0, r[0]);
  }

  /** Opens the window through Main and presses Close: the process ends with 0 only if Close exits it. */
  public static class CloseDriver {
    public static void main(String[] args) throws Exception {
      try {
        ClassicMainDialog dlg = open();
        EventQueue.invokeLater(() -> Fixtures.press(dlg.closeButton));
        Thread.sleep(20000);
      } finally {
        System.exit(3);
      }
    }
  }
}
