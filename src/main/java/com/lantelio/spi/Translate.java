/*
 * Localisation hook: given a message field's name and its current text, returns the text to show.
 */
package com.lantelio.spi;

/** Gives the localised text of a message constant. */
public interface Translate {

  String textOf(String fieldName, String currentText);
}
