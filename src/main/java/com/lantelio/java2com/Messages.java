/*
 * Supplies the tool's user-visible texts as public static String fields, each produced at class
 * load by running its stored literal through decryptString. The translate overloads fill those
 * texts in as MessageFormat patterns. Class initialization runs in a fixed order: every text field
 * first, then the translator lookup through Manager, then the static block. When a translator
 * exists, that block rewrites each String field with the translator's text for the field's name.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * String constants used by the application.
 *
 * When a translator is available the constants are replaced through
 * com.lantelio.spi.Translate.textOf
 */
class Messages {

    /**
     * The key argument is itself the MessageFormat pattern, not a lookup key: "{0}" is replaced by
     * arg. For example, the pattern "{0} failed" with "x" yields "x failed".
     */
    public static String translate(String key, Object arg) {
        return MessageFormat.format(key, new Object[] {arg});
    }
    public static String translate(String key, boolean arg) {
        // The primitive is boxed so it can fill the pattern's "{0}" slot like any other object.
        return MessageFormat.format(key, new Object[] {new Boolean(arg)});
    }
    public static String translate(String key, int arg) {
        return MessageFormat.format(key, new Object[] {new Integer(arg)});
    }
    public static String translate(String key, int arg1, int arg2) {
        // Fills "{0}" and "{1}" in order; for example "{0} of {1}" with 3 and 7 gives "3 of 7".
        return MessageFormat.format(key, new Object[] {new Integer(arg1), new Integer(arg2)});
    }
    public static String translate(String key, Object arg1, Object arg2) {
        return MessageFormat.format(key, new Object[] {arg1, arg2});
    }
    public static String translate(String key, Object[] arg) {
        // The array is passed straight through, so its element count decides which numbered slots
        // get values.
        return MessageFormat.format(key, arg);
    }    

    /**
     * Every constant is assigned here during static initialization, in declaration order. That
     * happens before the translator field and the static block below run, so the block sees
     * decoded values.
     */
    public static String PRODUCT_VERSION = decryptString("");

    public static String NAME_OF_GENERATED_IDL_FILE = decryptString("");

    public static String JAVA_CLASS_INTERFACE = decryptString("");

    public static String ANALYZING_CLASS = decryptString("");

    public static String OK = decryptString("");

    public static String CANCEL = decryptString("");

    public static String YES = decryptString("");

    public static String CLOSE = decryptString("");

    public static String ADD = decryptString("");

    public static String REMOVE = decryptString("");

    public static String REMOVE_SELECTED = decryptString("");

    public static String LOAD = decryptString("");

    public static String SAVE = decryptString("");

    public static String LOAD_SETTINGS = decryptString("");

    public static String SAVE_SETTINGS = decryptString("");

    public static String OUTPUT_DIRECTORY = decryptString("");

    public static String GENERATE = decryptString("");

    public static String LICENSE_INFORMATION = decryptString("");

    public static String COM_NAME = decryptString("");

    public static String THERE_WERE_WARNINGS = decryptString("");

    public static String NAMES = decryptString("");

    public static String EXISTING_CLASSES_INTERFACES = decryptString("");

    public static String EXISTING_NAME_CHANGES = decryptString("");

    public static String NEW_NAME = decryptString("");

    public static String JAVA_CLASSES_AND_INTERFACES = decryptString("");

    public static String LICENSE_CODE = decryptString("");

    public static String AUTO_SAVE_SETTINGS_ON_EXIT = decryptString("");

    public static String SAVE_SETTINGS_DIALOG_TITLE = decryptString("");

    public static String LOAD_SETTINGS_DIALOG_TITLE = decryptString("");

    public static String OUTPUT_DIRECTORY_DIALOG_TITLE = decryptString("");

    public static String NAMES_DIALOG_TITLE = decryptString("");

    public static String MAIN_DIALOG_TITLE = decryptString("");

    public static String CLASS_DIALOG_TITLE = decryptString("");

    public static String LOAD_LICENSE_DIALOG_TITLE = decryptString("");

    public static String SAVE_LICENSE_DIALOG_TITLE = decryptString("");

    public static String TYPE_LIBRARY_NAME_NOT_SPECIFIED = decryptString("");

    public static String ABOUT_PRODUCT_NAME = decryptString("");

    public static String ABOUT_COPYRIGHT_1 = decryptString("");

    public static String ABOUT_COPYRIGHT_2 = decryptString("");

    public static String COMPANY = decryptString("");

    public static String ABOUT_DIALOG_TITLE = decryptString("");

    public static String NAME_EXPECTED = decryptString("");

    public static String CHAR_EXPECTED = decryptString("");

    public static String CLOSE_TAG_NAME_NOT_MATCHED = decryptString("");

    public static String ABOUT_TOOL_NAME = decryptString("");

    public static String CONTACT_EMAIL = decryptString("");

    public static String ADD_MEMBER_NAME_MAP = decryptString("");

    public static String MEMBER = decryptString("");

    public static String ADD_CLASS_NAME_MAP = decryptString("");

    public static String MAIN_HELP_MESSAGE = decryptString("");

    public static String SETTINGS_SAVED_TO = decryptString("");

    public static String UNKNOWN_TH = decryptString("");

    public static String SETTINGS_LOADED_FROM = decryptString("");

    public static String SETTINGS_FILE_NOT_EXIST = decryptString("");

    public static String ABOUT = decryptString("");

    public static String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decryptString("");

    public static String CANNOT_FIND_WRAPPER_FOR = decryptString("");

    public static String TYPE_LIBRARY_NAME_NO_WHITESPACE = decryptString("");

    public static String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decryptString("");

    public static String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decryptString("");

    public static String ADDING_TYPE = decryptString("");

    public static String UNEXPECTED_EXCEPTION_TEXT = decryptString("");

    public static String UNEXPECTED_EXCEPTION = decryptString("");

    public static String CREATING_TYPE_LIB = decryptString("");

    public static String CREATING_WRAPPER_FOR = decryptString("");

    public static String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decryptString("");

    public static String INTERNAL_ERROR_TRANSLATING = decryptString("");

    public static String GENERATED_WRAPPERS_WILL_NOT_COMPILE = decryptString("");

    public static String WAS_GENERATED_BY_COM2JAVA = decryptString("");

    public static String DUMP_ANALYSIS = decryptString("");

    /*
     * If a Translate object is obtained, every String constant of the loaded class
     * is replaced by the text the translator returns for the constant's name.
     * This must run after the string fields above are initialized.
     */


    private static Translate translator = (Translate) Manager.get(Messages.class, Translate.class);

    static {
        // When Manager supplies no translator, every constant keeps its decoded value and the
        // block does nothing.
        if (translator != null) try {
            // getDeclaredFields also returns the translator field. The instanceof test skips it
            // because it is not a String, and it also skips any field whose value is null.
            Field[] fields = Messages.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                // Passing null as the target reads the static field; set(null, ...) on the next
                // line writes it the same way.
                Object v = fields[i].get(null);
                // textOf gets both the field name and the current text, and its result replaces
                // the field's value.
                if (v instanceof String)
                    fields[i].set(null, translator.textOf(fieldName, (String)v));
            }
            
        } catch (Exception x) {
            // Any reflection or translator failure stops class initialization. Because it is
            // thrown from a static initializer, the JVM wraps it in ExceptionInInitializerError,
            // and later uses of Messages fail.
            throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + x);
        }
    }

    
    // needed for initializing fields with encrypted data
    private static String decryptString(String string) {
        // Each character is XORed with a key picked by its index mod 5. For example, index 7 gives
        // 7 % 5 = 2, so key 88. Applying the same XOR twice restores the input.
        char[] value = string.toCharArray();
        for (int i = 0, n = value.length; i < n; i++) {
            int c = 0;
            switch (i % 5) {
                case 0: c = 104; break;
                case 1: c = 30; break;
                case 2: c = 88; break;
                case 3: c = 14; break;
                default: c = 6; break;
            }
            value[i] ^= c;
        }
        return new String(value);
    }

    
}
