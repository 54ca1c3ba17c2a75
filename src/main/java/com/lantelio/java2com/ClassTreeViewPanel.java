/*
 * Builds a checkable tree of the class files found in jars and directories. Each source path gets
 * one top node, with package nodes beneath it and class leaves under those. A file counts as a
 * class only when its first four bytes are the class-file magic number, whatever its name. paths
 * records each added source in order, stops it from being added twice, and supplies the classpath.
 * Clicking toggles a node and everything below it, and the selection is read or restored as a
 * blank-separated list of class names.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the classes of the added jars and directories, by package, with check boxes.
 */
class ClassTreeViewPanel extends JPanel {
  /**
   * Every class file starts with these four bytes, which DataInputStream.readInt reads big-endian.
   */
  private static final int CLASS_FILE_MAGIC = 0xCAFEBABE;

  private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
  private DefaultTreeModel model = new DefaultTreeModel(root);
  JTree tree = new JTree(model);
  private Vector paths = new Vector();

  ClassTreeViewPanel() {
    super(new BorderLayout());
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new ClassTreeCellRenderer());
    tree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        TreePath p = tree.getPathForLocation(e.getX(), e.getY());
        // A press outside any row, or on a node of another type, does nothing.
        if (p == null || !(p.getLastPathComponent() instanceof SelectableTreeNode)) return;
        SelectableTreeNode node = (SelectableTreeNode)p.getLastPathComponent();
        // setSelected cascades to children, so toggling a package or top node flips every class
        // below it.
        node.setSelected(!node.isSelected());
        // The selection flag is not a model change, so the tree has to be repainted by hand.
        tree.repaint();
      }
    });
    add(new JScrollPane(tree));
  }

  void addJar(String archivePath, String displayName) {
    // A path that was already added is ignored, so loading the same classpath twice adds no second
    // top node.
    if (paths.contains(archivePath)) return;
    try {
      ZipFile zip = new ZipFile(archivePath);
      // Maps each package name to its node within this archive only, so every archive gets its own
      // package nodes.
      Hashtable packages = new Hashtable();
      SelectableTreeNode top = new SelectableTreeNode(displayName, null);
      for (Enumeration e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = (ZipEntry)e.nextElement();
        // Every non-directory entry is opened and probed, and isClassFile closes each stream.
        if (!entry.isDirectory() && isClassFile(zip.getInputStream(entry))) {
          addClass(top, packages, entry.getName());
        }
      }
      zip.close();
      // Reached only if the whole scan succeeded. Any exception, such as a bad zip or an
      // unreadable entry, drops the archive silently and leaves paths unchanged.
      addTop(archivePath, top);
    } catch (Exception e) {
    }
  }

  void addPath(String dirPath, String displayName) {
    File dir = new File(dirPath);
    // A plain file is taken to be an archive and handed to addJar.
    if (dir.isFile()) {
      addJar(dirPath, displayName);
      return;
    }
    // Missing paths, non-directories and repeated paths add nothing.
    if (!dir.isDirectory() || paths.contains(dirPath)) return;
    SelectableTreeNode top = new SelectableTreeNode(displayName, null);
    // The scan starts with an empty prefix, so names are relative to dir: dir/com/x/A.class
    // becomes com/x/A.class.
    scan(dir, "", top, new Hashtable());
    addTop(dirPath, top);
  }

  private void scan(File dir, String prefix, SelectableTreeNode top, Hashtable packages) {
    // list returns null for an unreadable directory, and the loop condition then skips it.
    String[] names = dir.list();
    // Sorting gives a stable, alphabetical order within each directory level.
    if (names != null) Arrays.sort(names);
    for (int i = 0; names != null && i < names.length; i++) {
      File f = new File(dir, names[i]);
      if (Files.isSymbolicLink(f.toPath())) continue; // no loops
      if (f.isDirectory()) {
        // The prefix grows with '/' to match zip entry names, so addClass treats both kinds of
        // source alike.
        scan(f, prefix + names[i] + "/", top, packages);
      } else {
        try {
          // Files that cannot be opened or read are skipped.
          if (isClassFile(new FileInputStream(f))) addClass(top, packages, prefix + names[i]);
        } catch (Exception e) {
        }
      }
    }
  }

  private static boolean isClassFile(InputStream in) throws Exception {
    try {
      // A file shorter than four bytes makes readInt throw EOFException, which counts as not a
      // class.
      return new DataInputStream(in).readInt() == CLASS_FILE_MAGIC;
    } catch (Exception e) {
      return false;
    } finally {
      // The stream is closed in every case, including when the result is false.
      in.close();
    }
  }

  // Adds the class stored under the given path (with '/' separators) below its package node.
  private void addClass(SelectableTreeNode top, Hashtable packages, String path) {
    // Whatever follows the last dot is cut off as the extension. For example, com/x/Foo.class
    // becomes com.x.Foo, then dot finds package com.x and leaf label Foo.
    String name = path.substring(0, path.lastIndexOf('.')).replace('/', '.');
    int dot = name.lastIndexOf('.');
    SelectableTreeNode parent = top;
    // A class in the default package, with no dot in its name, goes straight under the top node.
    if (dot != -1) {
      String pkg = name.substring(0, dot);
      // Package nodes are flat, so com.x and com.x.y are siblings under the top node, not nested.
      parent = (SelectableTreeNode)packages.get(pkg);
      if (parent == null) {
        parent = new SelectableTreeNode(pkg, null);
        packages.put(pkg, parent);
        top.add(parent);
      }
    }
    // Leaves carry the full class name and group nodes carry null, which is how the other methods
    // tell them apart.
    parent.add(new SelectableTreeNode(name.substring(dot + 1), name));
  }

  private void addTop(String path, SelectableTreeNode top) {
    paths.addElement(path);
    root.add(top);
    model.reload();
    // getRowCount grows as rows expand, so the loop also opens rows revealed by earlier
    // expansions, leaving the whole tree open.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  String[] getSaneClasspath() {
    String[] result = new String[paths.size()];
    // The entries come back in the order they were added.
    paths.copyInto(result);
    return result;
  }

  String getSaneClasspathString() {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < paths.size(); i++) {
      // File.pathSeparator is ';' on Windows and ':' elsewhere.
      if (i > 0) s.append(File.pathSeparator);
      s.append(paths.elementAt(i));
    }
    return s.toString();
  }

  void setClasspath(String classpath) {
    // StringTokenizer skips empty segments, so a doubled separator adds nothing, and each path
    // doubles as its own display name.
    StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
    while (st.hasMoreTokens()) {
      String path = st.nextToken().trim();
      addPath(path, path);
    }
  }

  // The selected class names, separated by blanks (the class list form Main.analyzeClasses splits).
  String getSelectedClassesCommaSeparatedList() {
    Vector names = new Vector();
    // The enumeration is post-order, so names come out in tree order, with each leaf visited
    // before its package.
    for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
      Object n = e.nextElement();
      // Only leaves count, and a class found under two sources is listed once.
      if (n instanceof SelectableTreeNode && ((SelectableTreeNode)n).className != null
          && ((SelectableTreeNode)n).isSelected() && !names.contains(((SelectableTreeNode)n).className)) {
        names.addElement(((SelectableTreeNode)n).className);
      }
    }
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      // For example, two selected leaves give "com.x.A com.x.B".
      if (i > 0) s.append(' ');
      s.append(names.elementAt(i));
    }
    return s.toString();
  }

  void setClassesSelected(String classList) {
    Vector names = new Vector();
    // A null list clears every selection. The default tokenizer splits on any whitespace.
    StringTokenizer st = new StringTokenizer(classList == null ? "" : classList);
    while (st.hasMoreTokens()) {
      names.addElement(st.nextToken());
    }
    for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
      Object n = e.nextElement();
      // Every leaf is set, so classes missing from the list become unselected.
      if (n instanceof SelectableTreeNode && ((SelectableTreeNode)n).className != null) {
        ((SelectableTreeNode)n).setSelected(names.contains(((SelectableTreeNode)n).className));
      }
    }
    tree.repaint();
  }
}
