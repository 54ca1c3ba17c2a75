package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * Error message texts. When a com.lantelio.spi.Translate provider is available, each
 * message is replaced at class load by the provider's text for the field's name.
 */

class ErrorMessages {

  public static String RPC_PROTOCOL_ERROR = decodeString("");
  public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decodeString("");
  public static String SECURITY_EXCEPTION_OPENING_SOCKET = decodeString("");
  public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decodeString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decodeString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decodeString("");
  public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decodeString("");
  public static String STRUCTURE_NULL_ON_SECOND_PASS = decodeString("");
  public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decodeString("");
  public static String TERMINATING_WITH_EXCEPTION = decodeString("");
  public static String THREW_NULL_POINTER_EXCEPTION = decodeString("");
  public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decodeString("");
  public static String TKIND_NOT_SUPPORTED = decodeString("");
  public static String TOO_MANY_DIMENSIONS = decodeString("");
  public static String TOO_MANY_SECURITY_BINDINGS = decodeString("");
  public static String TOO_MANY_STRING_BINDINGS = decodeString("");
  public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decodeString("");
  public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decodeString("");
  public static String UNABLE_TO_CREATE_LOG_FILE = decodeString("");
  public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decodeString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decodeString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decodeString("");
  public static String UNABLE_TO_RECEIVE_CALLS = decodeString("");
  public static String UNADVISE_ON_AND_GAVE_ERROR = decodeString("");
  public static String UNCLAIMED_POINTER_IDS = decodeString("");
  public static String UNEXPECTED = decodeString("");
  public static String UNEXPECTED_ERROR_AT_STAGE = decodeString("");
  public static String UNEXPECTED_ERROR_INVOKING = decodeString("");
  public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decodeString("");
  public static String UNEXPECTED_INVOKING = decodeString("");
  public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decodeString("");
  public static String UNEXPECTED_USING = decodeString("");
  public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decodeString("");
  public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decodeString("");
  public static String UNIMPLEMENTED = decodeString("");
  public static String UNIMPLEMENTED_INVOCATION = decodeString("");
  public static String UNKNOWN_ALIGNMENT_FOR = decodeString("");
  public static String UNKNOWN_COM_INTERFACE = decodeString("");
  public static String UNKNOWN_STRUCT_CLASS = decodeString("");
  public static String UNKNOWN_STRUCT_UUID = decodeString("");
  public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decodeString("");
  public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decodeString("");
  public static String VARIANT_NOT_SUPPORTED = decodeString("");
  public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decodeString("");
  public static String WRAPPER_AROUND = decodeString("");
  public static String EXECUTOR_UNEXPECTED_ERROR = decodeString("");

  static Class resourceClass;

  static Class translatorImplClass;

  private static Translate translator = (Translate)Manager.get(resourceClass != null ? resourceClass : (resourceClass = classForName(decodeString(""))), translatorImplClass != null ? translatorImplClass : (translatorImplClass = classForName(decodeString(""))));

  static {
    if (translator != null) {
      try {
        Class check = resourceClass != null ? resourceClass : (resourceClass = classForName(decodeString("")));

        /*
        * Get all declared (public, private or protected) fields
        * of that class (by Reflection)
        */
        Field[] fields = check.getDeclaredFields();

        /*
        * Loop through all of the declared (non inherited) fields of
        * that class and replace each message with its translation.
        */
        for (int i = 0; i < fields.length; i++) {
          String name = fields[i].getName();
          Object obj = fields[i].get(null);
          if (obj instanceof String) {
            fields[i].set(null, translator.textOf(name, (String)obj));
          }
        }
      }
      catch (Exception e) {
        throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
      }
    }
  }

  public static String translate(String message, Object parameter) {
    try {
      return (MessageFormat.format(message, parameter));
    }
    catch (Exception e) {
      // Retry with an empty string in place of the parameter
      String dummyString = new String("");
      return (MessageFormat.format(message, dummyString));
    }
  }

  public static String translate(String message, boolean parameter) {
    return (MessageFormat.format(message, new Boolean(parameter)));
  }

  public static String translate(String message, int parameter) {
    return (MessageFormat.format(message, new Integer(parameter)));
  }

  public static String translate(String message, int parameter1, int parameter2) {
    return (MessageFormat.format(message, new Integer(parameter1), new Integer(parameter2)));
  }

  public static String translate(String message, Object parameter1, Object parameter2) {
    return MessageFormat.format(message, parameter1, parameter2);
  }

  public static String translate(String message, Object[] parameters) {
    return MessageFormat.format(message, parameters);
  }

  static Class classForName(String name) {
    try {
      return (Class.forName(name));
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private static String decodeString(String source) {
    char[] s = source.toCharArray();
    int slen = s.length;

    for (int i=0; i<slen; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 43;
          break;
      }
      s[i] = (char) (s[i] ^ key);
    }
    return new String(s);
  }
}
