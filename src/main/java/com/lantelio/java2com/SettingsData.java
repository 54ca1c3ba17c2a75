/*
 * A Serializable holder of project settings. All fields are package-visible and start null, and
 * whatever the tables and vectors hold must itself be serializable for serialization to succeed.
 */
package com.lantelio.java2com;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings of a project, as the windows save and load them.
 */
class SettingsData implements Serializable {
  String classes;
  String typelibName;
  String idlName;
  String outputDir;
  Hashtable typeNames;
  Hashtable options;
  Hashtable extraOptions;
  Vector entries;
  Vector loadedEntries;
}
