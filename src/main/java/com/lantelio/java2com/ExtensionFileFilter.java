/*
 * Filters a Swing file chooser by a case-insensitive name suffix. Directories always pass, so the
 * user can still navigate.
 */
package com.lantelio.java2com;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and the files with the given extension (all files when it is empty).
 */
class ExtensionFileFilter extends FileFilter {
  private String extension;
  private String description;

  ExtensionFileFilter(String extension, String description) {
    // Lower-cased once here, with the name lower-cased at each check, so "X.JAR" matches "jar".
    this.extension = extension.toLowerCase();
    this.description = description;
  }

  public boolean accept(File f) {
    // The suffix is matched as given, with no dot added, so "jar" also matches "myjar".
    return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }
}
