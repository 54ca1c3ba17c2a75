/*
 * Takes a parsed settings root and keeps its first five child elements, plus an optional sixth, as
 * named sections. It then turns the classes and members sections into two lookup tables. Attribute
 * names are decoded with a local XOR routine before being passed to XmlElement.attribute together
 * with a fallback position.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and stores references to the sections of a settings document.
 */
class SettingsReader {

	/**
	 * The first five children must exist, in this order. If there are fewer, elementAt throws
	 * ArrayIndexOutOfBoundsException out of the constructor.
	 */
	SettingsReader(XmlElement settings) {
		info = (XmlElement)settings.children.elementAt(0);
		options = (XmlElement)settings.children.elementAt(1);
		general = (XmlElement)settings.children.elementAt(2);
		classes = (XmlElement)settings.children.elementAt(3);
		members = (XmlElement)settings.children.elementAt(4);
		// The sixth child is optional; a missing one is caught and recorded as null.
		try {
 		    extra = (XmlElement)settings.children.elementAt(5);
		} catch (Exception e) {
			// do nothing: supress optional extra
			extra = null;
		}
		for (Enumeration e = classes.children.elements();
             e.hasMoreElements();) {
            XmlElement classElement = (XmlElement)e.nextElement();
            // Hashtable.put throws NullPointerException if either attribute is absent. A later
            // entry with the same key replaces the earlier one.
            classNameMap.put(
                classElement.attribute(decryptString(""), 0),
                classElement.attribute(decryptString(""), 1));
        }
		for (Enumeration e = this.members.children.elements();
             e.hasMoreElements();) {
            XmlElement memberElement = (XmlElement)e.nextElement();
            // Appending "" turns a missing attribute (null) into the text "null", so put never
            // receives a null value.
            String classJavaName =
                memberElement.attribute(decryptString(""), 0) + "";
            String memberOldName =
                memberElement.attribute(decryptString(""), 1) + "";
            String memberId =
                memberElement.attribute(decryptString(""), 2) + "";
            String memberNewName =
                memberElement.attribute(decryptString(""), 3) + "";
            String[] nameMapping = {
                memberOldName, 
                memberId,
                memberNewName
            };
            // Entries are keyed by class name alone, so a later member entry for the same class
            // replaces the earlier one. Only one mapping per class survives.
            memberNameMap.put(classJavaName, nameMapping);
        }
	}

	Hashtable classNameMap = new Hashtable(); // String -> String
	Hashtable memberNameMap = new Hashtable(); // String -> { String, String, String }

	XmlElement info;
	XmlElement options;
	XmlElement general;
	XmlElement classes;
	XmlElement members;
	XmlElement extra;
    
    /**
     * Same position-mod-5 XOR scheme as in Messages, with a different key set.
     */
    private static String decryptString(String string) {
        char[] value = string.toCharArray();
        for (int i = 0, n = value.length; i < n; i++) {
            int c = 0;
            switch (i % 5) {
                case 0: c = 48; break;
                case 1: c = 47; break;
                case 2: c = 14; break;
                case 3: c = 13; break;
                default: c = 67; break;
            }
            value[i] ^= c;
        }
        return new String(value);
    }	
}
