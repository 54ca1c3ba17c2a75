/*
 * Collects, for one reflected Java class or interface, the public methods, fields and constants
 * that can be mapped, and writes them out as IDL text, paired declaration streams and generated
 * wrapper files named after the type's uuids. The constructor does the analysis: it reuses or
 * registers three uuids in the shared uuidsByClass table, decides whether the type is
 * instantiable, derives the IDL names, and filters members, pushing each newly seen parameter,
 * return or field type onto Main.classesToAnalyze so that type gets its own instance later. The
 * write methods then read the collected vectors and look other types up in Main.classesAnalyzed,
 * where getIdlTypeName throws for any type not yet analysed. Static state (nameOverrides,
 * methodIds and the two id counters) is shared by every instance, and nameOverrides must be set
 * before any instance is built.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the data needed to write wrappers for a single
 * Java class or interface.
 */
class ComClassInfo {
	/**
	 * Dispatch ids are one of these bases plus a small counter, written in hex; for example
	 * FIELD_ID_BASE with member index 3 gives 40030003. Class methods, interface methods and
	 * fields use separate bases 0x10000000 apart, so their ids stay distinct while each counter
	 * stays below that gap.
	 */
	static final int CLASS_METHOD_ID_BASE = 0x60030000;
	static final int INTERFACE_METHOD_ID_BASE = 0x50030000;
	static final int FIELD_ID_BASE = 0x40030000;
	/**
	 * When true, the constructor and the analysis steps print each class, method, field and newly
	 * queued type to standard output.
	 */
	static boolean debug = false;
	/**
	 * Chooses between the two layouts generateWrapper writes: when true, interface methods forward
	 * through writeEventMethod and a member table follows; when false, every method and field gets
	 * its own numbered block instead.
	 */
	static boolean generateEvents = true;
	// Set when a wrapper for an interface will not compile because of
	// methods that could not be mapped.
	static boolean wrappersWillNotCompile = false;
	/**
	 * These defaults are kept only when uuidsByClass has no entry for this class; otherwise the
	 * constructor replaces the first three with the stored values. libraryUuid is never replaced
	 * in this class.
	 */
	private Uuid classUuid = new Uuid();
	private Uuid iid = new Uuid();
	private Uuid eventIid = new Uuid();
	private Uuid libraryUuid = new Uuid();
	/**
	 * Set by computeNames from the Java name with every dot removed, e.g. PkgSubFoo for
	 * pkg.sub.Foo; used when writing string constants.
	 */
	private String simpleName;
	/**
	 * The Java class name with '$' as '.', wrapped in fixed text by computeNames and written in
	 * the interface, event interface and coclass headers.
	 */
	private String qualifiedName;
	// true if this class is an interface, an abstract class or has no
	// public parameterless constructor
	private boolean interfaceOrAbstract;
	/**
	 * Lower-cased mapped field names already written by writeFieldDecl; replaced with a new table
	 * at the start of each field pass, so fields that differ only in case produce a single
	 * declaration.
	 */
	private Hashtable fieldNamesSeen = new Hashtable();
	// Stores the number of times each method name is used in this class.
	// This hashtable maps (String->Integer), which are the method name and
	// the number of times it has been used (if no overloads, these values
	// will all be 1).
	private Hashtable methodNameCounts = new Hashtable();
	/**
	 * Methods accepted by analyzeMethod, in MethodComparator order; their positions decide
	 * overload suffixes, slot numbers and event ids in every later pass.
	 */
	private Vector methods = new Vector();
	/**
	 * Public fields that are not int constants; String constants are added here as well as to
	 * stringConstants.
	 */
	private Vector fields = new Vector();
	/**
	 * Static final Integer, Long, Short or Byte fields whose value fits in an int; these are kept
	 * out of fields.
	 */
	private Vector intConstants = new Vector();
	private Vector stringConstants = new Vector();
	/**
	 * Null for interface-like types (see interfaceOrAbstract); writeIdlHeader and getIdlTypeName
	 * branch on that.
	 */
	private String idlClassName;
	private String idlInterfaceName;
	// true if the wrapped interface is a subclass of listenerBaseClass
	private boolean hasEvents;
	private String outputPrefix;
	/**
	 * Keys are a member's toString, a member's bare name, or a class's toString; an empty value
	 * marks that item as ignored. Must be set through setNameOverrides before any instance is
	 * built, because computeNames and getMappedName read it without a null check.
	 */
	private static Hashtable nameOverrides;
	/**
	 * Keys are class names with '$' as '.'; each value is a String[3] holding the class uuid, the
	 * iid and the event iid in that order.
	 */
	private static Hashtable uuidsByClass = new Hashtable();
	static String headerText = "";
	boolean processed = false;
	/**
	 * Parameter types of single-argument methods matching the second name pattern in
	 * analyzeMethod, newest first; writeIdlInterface requires each one to have been analysed.
	 */
	private Vector eventTypes = new Vector();

	static {
		try {
			// The header comes from a system property; any failure reading it, such as a
			// SecurityException, is swallowed and headerText keeps its default.
			String header = System.getProperty(transformLiteral(""));
			if (header != null) {
				headerText = header;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the caller's table itself, so overrides added later by saveNameMappings are visible
	 * to the caller.
	 */
	static void setNameOverrides(Hashtable nameOverrides) {
		ComClassInfo.nameOverrides = nameOverrides;
	}

	/**
	 * Replaces the shared table; set it before constructing instances so stored uuids are reused
	 * instead of new ones being registered.
	 */
	static void setUuidsByClass(Hashtable uuidsByClass) {
		ComClassInfo.uuidsByClass = uuidsByClass;
	}

	/**
	 * Returns the live table, including entries added by constructors, so the caller can persist
	 * them for later runs.
	 */
	static Hashtable getUuidsByClass() {
		return uuidsByClass;
	}

	// Method names skipped when writing the event file.
	private static Vector excludedMethodNames = new Vector();

	// Classes that are never queued for analysis.
	private static Vector knownTypes = new Vector();
	/**
	 * Fixed IDL type text for primitives, String, the array class, Object and Exception;
	 * getIdlTypeName consults it before anything else.
	 */
	private static Hashtable idlTypeNames = new Hashtable();
	/**
	 * Type codes shared by parameters and return values; formatTypeRef, writeDeclarations and the
	 * event file read them, and void is the only key absent from idlTypeNames.
	 */
	private static Hashtable typeCodes = new Hashtable();
	/**
	 * Loaded once during class initialisation; null when the class cannot be loaded, which turns
	 * events off for every type.
	 */
	private final static Class listenerBaseClass = loadListenerClass();

	/**
	 * Has no entries for String, Object, arrays or Exception, so those fall back to
	 * getReturnTypeCode's default.
	 */
	private static Hashtable returnTypeCodes = new Hashtable();

	// for prototyping function signatures
	private static Hashtable paramTypeNames = new Hashtable();

	/**
	 * Output-side declaration text per type, read first by formatOutParamDecl.
	 */
	private static Hashtable outParamTypeNames = new Hashtable();

	/**
	 * Primitive types only; getDeclaredTypeName and writeEventMethod use it for primitive
	 * parameters.
	 */
	private static Hashtable primitiveNames = new Hashtable();

	// Method names that don't trigger the warning about wrappers that
	// will not compile.
	private static Vector okNonCompilingNames = new Vector();
	static {
		// Compared in the constructor against method names with '$' replaced by '.'.
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
		okNonCompilingNames.addElement(transformLiteral(""));
	}

	/**
	 * The reflected type this instance describes; set once in the constructor.
	 */
	Class wrappedClass;

	/**
	 * Filled lazily by the 'x == null ? (x = ...) : x' expressions used throughout; arrayClass,
	 * baseClass and eventSourceClass hold Unresolved when loadClass cannot find the named class.
	 */
	static Class stringClass;
	static Class objectClass;
	static Class exceptionClass;
	static Class baseClass;
	static Class eventSourceClass;
	static Class arrayClass;

	static {
		// queueForAnalysis never queues any type listed here.
		knownTypes.addElement(stringClass == null ? (stringClass = String.class) : stringClass);
		knownTypes.addElement(objectClass == null ? (objectClass = Object.class) : objectClass);
		// If the named class is absent, arrayClass becomes Unresolved, which no reflected type
		// equals.
		knownTypes.addElement(arrayClass == null ? (arrayClass = loadClass(transformLiteral(""))) : arrayClass);
		knownTypes.addElement(exceptionClass == null ? (exceptionClass = Exception.class) : exceptionClass);

		idlTypeNames.put(boolean.class, transformLiteral(""));
		idlTypeNames.put(byte.class, transformLiteral(""));
		idlTypeNames.put(short.class, transformLiteral(""));
		idlTypeNames.put(char.class, transformLiteral(""));
		idlTypeNames.put(int.class, transformLiteral(""));
		idlTypeNames.put(long.class, transformLiteral(""));
		idlTypeNames.put(float.class, transformLiteral(""));
		idlTypeNames.put(double.class, transformLiteral(""));
		idlTypeNames.put(stringClass == null ? (stringClass = String.class) : stringClass, transformLiteral(""));
		idlTypeNames.put(arrayClass == null ? (arrayClass = loadClass(transformLiteral(""))) : arrayClass, transformLiteral(""));
		idlTypeNames.put(objectClass == null ? (objectClass = Object.class) : objectClass, transformLiteral(""));
		idlTypeNames.put(exceptionClass == null ? (exceptionClass = Exception.class) : exceptionClass, transformLiteral(""));

		paramTypeNames.put(boolean.class, transformLiteral(""));
		paramTypeNames.put(byte.class, transformLiteral(""));
		paramTypeNames.put(short.class, transformLiteral(""));
		paramTypeNames.put(char.class, transformLiteral(""));
		paramTypeNames.put(int.class, transformLiteral(""));
		paramTypeNames.put(long.class, transformLiteral(""));
		paramTypeNames.put(float.class, transformLiteral(""));
		paramTypeNames.put(double.class, transformLiteral(""));
		paramTypeNames.put(stringClass == null ? (stringClass = String.class) : stringClass, transformLiteral(""));
		paramTypeNames.put(arrayClass == null ? (arrayClass = loadClass(transformLiteral(""))) : arrayClass, transformLiteral(""));
		paramTypeNames.put(objectClass == null ? (objectClass = Object.class) : objectClass, transformLiteral(""));
		paramTypeNames.put(exceptionClass == null ? (exceptionClass = Exception.class) : exceptionClass, transformLiteral(""));

		//
		// Data type codes, used for both parameters and return values.
		typeCodes.put(void.class, transformLiteral(""));
		typeCodes.put(boolean.class, transformLiteral(""));
		typeCodes.put(byte.class, transformLiteral(""));
		typeCodes.put(short.class, "");
		typeCodes.put(char.class, "");
		typeCodes.put(int.class, "");
		typeCodes.put(long.class, "");
		typeCodes.put(float.class, "");
		typeCodes.put(double.class, "");
		typeCodes.put(stringClass == null ? (stringClass = String.class) : stringClass, "");
		typeCodes.put(arrayClass == null ? (arrayClass = loadClass(transformLiteral(""))) : arrayClass, transformLiteral(""));
		typeCodes.put(objectClass == null ? (objectClass = Object.class) : objectClass, "");
		typeCodes.put(exceptionClass == null ? (exceptionClass = Exception.class) : exceptionClass, transformLiteral(""));

		primitiveNames.put(boolean.class, transformLiteral(""));
		primitiveNames.put(byte.class, transformLiteral(""));
		primitiveNames.put(short.class, transformLiteral(""));
		primitiveNames.put(char.class, transformLiteral(""));
		primitiveNames.put(int.class, transformLiteral(""));
		primitiveNames.put(long.class, transformLiteral(""));
		primitiveNames.put(float.class, transformLiteral(""));
		primitiveNames.put(double.class, transformLiteral(""));

		outParamTypeNames.put(boolean.class, transformLiteral(""));
		outParamTypeNames.put(byte.class, transformLiteral(""));
		outParamTypeNames.put(short.class, transformLiteral(""));
		outParamTypeNames.put(char.class, transformLiteral(""));
		outParamTypeNames.put(int.class, transformLiteral(""));
		outParamTypeNames.put(long.class, transformLiteral(""));
		outParamTypeNames.put(float.class, transformLiteral(""));
		outParamTypeNames.put(double.class, transformLiteral(""));
		outParamTypeNames.put(stringClass == null ? (stringClass = String.class) : stringClass, transformLiteral(""));
		outParamTypeNames.put(arrayClass == null ? (arrayClass = loadClass(transformLiteral(""))) : arrayClass, transformLiteral(""));
		outParamTypeNames.put(objectClass == null ? (objectClass = Object.class) : objectClass, transformLiteral(""));
		outParamTypeNames.put(exceptionClass == null ? (exceptionClass = Exception.class) : exceptionClass, transformLiteral(""));

		// Missing keys here are handled by getReturnTypeCode's default rather than by a null.
		returnTypeCodes.put(boolean.class, transformLiteral(""));
		returnTypeCodes.put(byte.class, "");
		returnTypeCodes.put(short.class, "");
		returnTypeCodes.put(char.class, "");
		returnTypeCodes.put(int.class, "");
		returnTypeCodes.put(long.class, "");
		returnTypeCodes.put(float.class, transformLiteral(""));
		returnTypeCodes.put(double.class, transformLiteral(""));
		returnTypeCodes.put(void.class, "");
	}

	/**
	 * Global counter for class-declared methods, never reset in this class, so their ids are
	 * unique across all analysed classes; each value is cached in methodIds.
	 */
	static int nextMethodId = 1;
	/**
	 * Reset to 1 by writeIdlInterface and generateWrapper before each pass over methods, so
	 * interface-declared methods are numbered 1, 2, ... again and get the same ids whenever
	 * methods is walked in the same order.
	 */
	static int nextInterfaceMethodId = 1;

	/**
	 * True for abstract classes and for classes without a public no-argument constructor as well,
	 * not only for Java interfaces.
	 */
	public boolean isInterface() {
		return interfaceOrAbstract;
	}

	public Uuid getIid() {
		return iid;
	}

	public String getIdlClassName() {
		return idlClassName;
	}

	public String getIdlInterfaceName() {
		return idlInterfaceName;
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector getMethods() {
		return methods;
	}

	public Vector getFields() {
		return fields;
	}

	/**
	 * Records a unique name in nameOverrides, keyed by method.toString(), for each method without
	 * one. The first method with a base name keeps it; each later one tries name+N, starting one
	 * above the current count and skipping any N another method of this class already maps to.
	 * Example: a(int), a(String) and a2(): a(int) keeps "a", a(String) tries "a2", finds a2()
	 * mapped there, and gets "a3"; the count for "a" becomes 3.
	 */
	public void saveNameMappings() {
		//Fill in nameOverrides for methods that need unique names.
		for (Enumeration methodsEnum = methods.elements(); methodsEnum
				.hasMoreElements();) {
			Method method = (Method) methodsEnum.nextElement();

			String name = getMappedName(method);

			//If no nameOverride already exists, generate one.
			if ((nameOverrides.get(method.toString()) == null)) {
				//Look up base method name.

				Integer num = ((Integer) methodNameCounts.get(name));
				if (num == null) {
					methodNameCounts.put(name, new Integer(1));
					nameOverrides.put(method.toString(), name);
					continue;
				}

				//Begin with method_n, then increase n until unique.
				num = new Integer(num.intValue() + 1);
				String uniqueName;
				search_loop: for (;;) {
					uniqueName = name + num;

					//Iterate over current methods and check if the
					//uniqueName matches an existing method name.
					for (Enumeration methods2 = methods.elements(); methods2
							.hasMoreElements();) {
						Method method2 = (Method) methods2.nextElement();
						if (getMappedName(method2).equals(uniqueName)) {
							num = new Integer(num.intValue() + 1);
							continue search_loop;
						} //end if(method matches unique name)
					} //end for (methods2)

					//Found a unique name--exit search_loop.
					break;
				}

				//Create new name.  Note method.toString() will be fully qualified.
				nameOverrides.put(method.toString(), uniqueName);

				// Storing num makes the next overload of the same name start its search above the
				// suffix just used, e.g. at a4 after a3.
				methodNameCounts.remove(name);
				methodNameCounts.put(name, num);
			} //end if(unique name must be assigned)
			else {
				methodNameCounts.put(name, new Integer(1));
			}
		} //end for (each method)
	}

	/**
	 * Writes one line for the interface name, a second only when the type has events, and a third
	 * only for instantiable types, which are the ones with an idlClassName.
	 */
	void writeIdlHeader(PrintStream pl) {

		pl.println(transformLiteral("") + idlInterfaceName + "");
		if (hasEvents) {
			pl.println(transformLiteral("") + idlInterfaceName + "");
		}
		if (idlClassName != null) {
			pl.println(transformLiteral("") + this.idlClassName
					+ "");
		}
	}

	/**
	 * Returns the mapped name for this class member method/field; if the name
	 * does not exist, it returns the unmodified name from member. Null is
	 * returned if the name was mapped to the empty string, as a marker for
	 * ignored members.
	 */
	static String getMappedName(Member member) {
		// Lookup order: the full member string (e.g. "public void pkg.Foo.run(int)") first, so a
		// single overload can be renamed, then the bare name with '$' as '.', which renames every
		// member of that name in every class. Override values also get '$' turned into '.'.
		String key, overrideName;

		key = member + "";
		overrideName = (String) nameOverrides.get(key);
		if (overrideName != null) {
			return (overrideName.length() == 0) ? null : overrideName.replace(
					'$', '.');
		}

		key = member.getName().replace('$', '.');
		overrideName = (String) nameOverrides.get(key);
		if (overrideName != null) {
			return (overrideName.length() == 0) ? null : overrideName.replace(
					'$', '.');
		}

		return member.getName().replace('$', '.');
	}

	/**
	 * Int constants first, then string constants; each block writes nothing when its vector is
	 * empty.
	 */
	void writeConstants(PrintStream pl) {
		writeIntConstants(pl);
		writeStringConstants(pl);
	}

	void writeIntConstants(PrintStream pl) {
		if (intConstants.size() == 0) {
			return;
		}

		pl.println(transformLiteral("") + idlInterfaceName
				+ transformLiteral(""));

		// Holds mapped names already written, so two fields mapping to the same name produce one
		// line, the first in intConstants order.
		Vector seen = new Vector();

		for (Enumeration e = intConstants.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			try {
				String name = getMappedName(field);
				if (name == null || seen.indexOf(name) != -1) {
					continue;
				}

				// The field is static, so the receiver is null; analyzeField admits only Integer,
				// Long, Short or Byte values within int range, so longValue() is exact.
				Number value = (Number) field.get(null);
				pl.println(transformLiteral("") + idlInterfaceName
						+ "" + name + transformLiteral("")
						+ value.longValue() + "");
				seen.addElement(name);
			} catch (Exception ex) {
				System.out.println(Messages.translate(
						Messages.UNEXPECTED_EXCEPTION, ex));
			} //endCatch
		} //end for(each field)

		pl.println(transformLiteral("")
				+ idlInterfaceName + transformLiteral(""));
		pl.println("");
	}

	void writeStringConstants(PrintStream pl) {
		if (stringConstants.size() == 0) {
			return;
		}

		pl.println(transformLiteral("") + idlInterfaceName
				+ transformLiteral(""));

		Vector seen = new Vector();

		for (Enumeration e = stringConstants.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			try {
				String name = getMappedName(field);
				if (name == null || seen.indexOf(name) != -1) {
					continue;
				}

				String value = (String) field.get(null);
				// The value is copied one character at a time, replacing newline, tab, carriage
				// return, form feed and backslash with escape text for each; every other character
				// passes through unchanged.
				String embedded = "";
				char[] c = value.toCharArray();
				for (int i = 0; i < c.length; i++) {
					switch (c[i]) {
					case '\n':
						embedded = embedded + transformLiteral("");
						break;
					case '\t':
						embedded = embedded + transformLiteral("");
						break;
					case '\r':
						embedded = embedded + transformLiteral("");
						break;
					case '\f':
						embedded = embedded + transformLiteral("");
						break;
					case '\\':
						embedded = embedded + transformLiteral("");
						break;
					default:
						embedded = embedded + c[i];
						break;
					}
				}

				// Uses simpleName here, whereas the int block uses idlInterfaceName.
				pl.println(transformLiteral("") + simpleName + "" + name + transformLiteral("") + embedded + transformLiteral(""));
				seen.addElement(name);
			} catch (Exception ex) {
				System.out.println(Messages.translate(
						Messages.UNEXPECTED_EXCEPTION, ex));
			} //endCatch
		} //end for(each field)

		pl.println(transformLiteral(""));
		pl.println("");
	}

	/**
	 * Writes the Java-side text to javaStream and matching native declarations to nativeStream,
	 * one entry per field with a usable type code. The library uuid and the given typelibUuid head
	 * the Java stream, and the native stream closes with idlClassName.
	 */
	void writeDeclarations(PrintStream javaStream, PrintStream nativeStream,
			String typelibUuid) {

		javaStream.println(transformLiteral(""));
		javaStream.println(transformLiteral("") + (libraryUuid) + transformLiteral(""));
		javaStream.println(transformLiteral("") + typelibUuid + transformLiteral(""));
		javaStream.println(transformLiteral(""));
		javaStream.println(transformLiteral(""));
		javaStream.println(transformLiteral("") + wrappedClass.getName().replace('$', '.') + transformLiteral(""));
		javaStream.println(transformLiteral(""));

		nativeStream.println(transformLiteral(""));
		nativeStream.println("");
		nativeStream.println(transformLiteral("") + (libraryUuid) + "");
		nativeStream.println("");

		nativeStream.println(transformLiteral(""));
		nativeStream.println("");

		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			// The type code is looked up before the array test, but array fields are skipped
			// either way.
			String typeCode = (String) typeCodes.get(field.getType());

			//Array fields are skipped.
			if (field.getType().isArray()) {
				continue;
			}

			//Skip types without a type code and unsupported ones.
			if (typeCode == null || typeCode.equals(transformLiteral(""))) {
				continue;
			}

			// The native side uses the mapped name while the Java side uses the raw field name.
			String name = getMappedName(field);

			nativeStream.println(transformLiteral("") + getIdlTypeName(field.getType()) + " " + name + "");
			javaStream.println(transformLiteral("") + field.getName().replace('$', '.') + transformLiteral("") + typeCode + transformLiteral(""));
		} //end for (each field)

		javaStream.println(transformLiteral(""));
		nativeStream.println(transformLiteral("") + idlClassName + transformLiteral(""));

	} //end writeDeclarations()

	/**
	 * Writes the text for one wrapper interface, formatted as IDL.
	 */
	void writeIdlInterface(PrintStream idlStream) {
		// Writes, in order, the interface with its method and field members, then the event
		// interface when hasEvents, then a coclass for instantiable types. Method ids come from
		// getMethodId; field ids come from writeFieldDecl with a running index starting at 1.
		idlStream.println("");
		idlStream.println(transformLiteral(""));
		idlStream.println(transformLiteral("") + iid + transformLiteral(""));
		idlStream.println(transformLiteral("") + qualifiedName + transformLiteral(""));
		idlStream.println(transformLiteral(""));

		idlStream.println(transformLiteral(""));
		idlStream.println("");

		//
		// The interface's members
		//
		idlStream.println(transformLiteral("")
				+ idlInterfaceName + transformLiteral(""));
		// Seeding these two names with count 1 makes writeMethodDecl give any method mapped to
		// either name a suffix of 2 or more, so it cannot clash with them.
		methodNameCounts.put(transformLiteral(""),
				new Integer(1));
		methodNameCounts.put(transformLiteral(""),
				new Integer(1));

		int fieldIndex = 1;
		// Restarts interface-declared method ids at INTERFACE_METHOD_ID_BASE + 1 for this pass;
		// class-declared methods keep their cached ids.
		nextInterfaceMethodId = 1;

		for (Enumeration e = methods.elements(); e.hasMoreElements();) {
			Method method = (Method) e.nextElement();
			writeMethodDecl(idlStream, method,
					getMethodId(method));
		}

		// fieldIndex still advances for a field skipped as a case duplicate, so each field's id
		// matches the fields.indexOf(field) + 1 used in generateWrapper.
		fieldNamesSeen = new Hashtable();
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			writeFieldDecl(idlStream, field, fieldIndex++);
		}

		idlStream.println(transformLiteral(""));
		if (hasEvents) {
			idlStream.println("");
			idlStream.println(transformLiteral("") + eventIid + transformLiteral(""));

			idlStream.println(transformLiteral("") + qualifiedName
					+ transformLiteral(""));
			idlStream.println("");

			idlStream.println(transformLiteral("")
					+ idlInterfaceName + transformLiteral(""));
			idlStream.println(transformLiteral(""));
			idlStream.println(transformLiteral(""));
			// A fresh count table with the same two seeds, plus the id counter reset below, makes
			// the event interface assign the same suffixes and ids as the main interface, since
			// both passes walk methods in the same order.
			methodNameCounts = new Hashtable();

			methodNameCounts.put(transformLiteral(""),
					new Integer(1));
			methodNameCounts.put(transformLiteral(""),
					new Integer(1));

			nextInterfaceMethodId = 1;
			for (Enumeration e = methods.elements(); e.hasMoreElements();) {
				Method method = (Method) e.nextElement();
				writeMethodDecl(idlStream, method, getMethodId(method));
			}
			idlStream.println(transformLiteral(""));
		}
		// Interface-like types stop here; only instantiable types get a coclass.
		if (interfaceOrAbstract) {
			idlStream.println("");
			return;
		}

		//
		// Here we create one coclass for each object that can
		// be instantiated.
		//
		idlStream.println("");
		idlStream.println(transformLiteral("") + classUuid + transformLiteral(""));
		idlStream.println(transformLiteral("") + qualifiedName + transformLiteral(""));
		idlStream.println("");
		idlStream.println(transformLiteral("") + idlClassName + transformLiteral(""));
		idlStream.println(transformLiteral("") + idlInterfaceName + "");

		//
		// The source interfaces, if we have any
		//
		for (Enumeration e = eventTypes.elements(); e.hasMoreElements();) {
			Class eventType = (Class) e.nextElement();
			ComClassInfo source = (ComClassInfo) Main.classesAnalyzed
					.get(eventType);
			if (source == null) {
				throw new RuntimeException(Messages.translate(
						Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE,
						eventType));
			}
			idlStream.println(transformLiteral("") + source.idlInterfaceName
					+ "");
		} //end foreach event type

		idlStream.println(transformLiteral(""));
		idlStream.println("");
	} //end writeIdlInterface()

	/**
	 * Writes up to three members sharing the id FIELD_ID_BASE + memberId: a first entry always, a
	 * second for non-final fields, and a third only when the non-final field's type is wrappable.
	 * Example: memberId 2 gives the id text 40030002 on each. A field whose lower-cased mapped
	 * name was already seen in this pass writes nothing.
	 */
	void writeFieldDecl(PrintStream pl, Field field, int memberId) {
		String fieldName = field.toString();
		// The full field description is cut to 200 characters with fixed text appended before it
		// is embedded.
		if (fieldName.length() > 200) //Guard against long identifier names!
		{
			fieldName = fieldName.substring(0, 200) + transformLiteral("");
		}

		// Never null here, because analyzeField drops fields whose name is mapped to null.
		String modifiedFieldName = getMappedName(field);

		//Disambiguate repeated names like obj.a and obj.A.
		String lowerName = modifiedFieldName.toLowerCase();
		if (fieldNamesSeen.get(lowerName) != null) {
			return;
		}
		fieldNamesSeen.put(lowerName, new Integer(1));

		pl.println(transformLiteral("") + Integer.toHexString(FIELD_ID_BASE + memberId)
				+ transformLiteral("") + fieldName + transformLiteral(""));
		pl.println(transformLiteral("") + modifiedFieldName
				+ transformLiteral("")
				+ getIdlTypeName(field.getType()) + transformLiteral(""));

		pl.println("");

		if (!Modifier.isFinal(field.getModifiers())) {
			pl.println(transformLiteral("") + Integer.toHexString(FIELD_ID_BASE + memberId)
					+ transformLiteral("") + fieldName + transformLiteral(""));

			pl.println(transformLiteral("") + modifiedFieldName + transformLiteral("")
					+ getIdlTypeName(field.getType()) + transformLiteral(""));

			pl.println("");

			if (isWrappableType(field.getType())) {
				pl.println(transformLiteral("") + Integer.toHexString(FIELD_ID_BASE + memberId)
						+ transformLiteral("") + fieldName
						+ transformLiteral(""));

				pl.println(transformLiteral("") + modifiedFieldName
						+ transformLiteral("")
						+ getIdlTypeName(field.getType()) + transformLiteral(""));

				pl.println("");
			} //end if (field.getType() is wrappable)
		} //end if (field is mutable)
	} //end writeFieldDecl()

	/**
	 * Writes one method member with its id in hex, its mapped name, one line per parameter
	 * numbered from 1, and the return type last when it is not void. Continuation lines are
	 * indented by as many spaces as the opening text, so the parameters line up.
	 */
	void writeMethodDecl(PrintStream pl, Method method, int methodId) {
		String methodName = method.toString();
		if (methodName.length() > 200) {
			methodName = methodName.substring(0, 200) + transformLiteral("");
		}

		pl.println(transformLiteral("") + Integer.toHexString(methodId)
				+ transformLiteral("") + methodName + transformLiteral(""));

		String mapped = getMappedName(method);

		// Unless Main.mapAll is set, repeated mapped names in one pass get a count suffix: the
		// first "add" stays "add", the second becomes "add2", the third "add3". The counts live in
		// methodNameCounts, which writeIdlInterface seeds and resets.
		if (!Main.mapAll) {
			Integer num = (Integer) methodNameCounts.get(mapped);
			if (num == null) {
				methodNameCounts.put(mapped, new Integer(1));
			} else {
				num = new Integer(num.intValue() + 1);

				methodNameCounts.remove(mapped);
				methodNameCounts.put(mapped, num);
				mapped += num;
			}
		}

		String declString = transformLiteral("") + mapped + "";

		final String endln = "";
		pl.print(declString);
		String indent = "";
		for (int i = 0; i < declString.length(); i++) {
			indent = indent + " ";
		}

		Class[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++) {
			if (i != 0) {
				pl.println(endln);
				pl.print(indent);
			}

			pl.print(transformLiteral("")
					+ getIdlTypeName(params[i]) + transformLiteral("") + (i + 1));
		} //end foreach param

		Class returnType = method.getReturnType();
		// A line break precedes the return type only when at least one parameter was written.
		if (returnType != void.class) {
			if (params.length != 0) {
				pl.println(endln);
				pl.print(indent);
			}
			pl.print(transformLiteral("") + getIdlTypeName(returnType)
					+ transformLiteral(""));
		} //end if (not void)

		pl.println(transformLiteral(""));
		pl.println(endln);
	} //end writeMethodDecl()

	/**
	 * Analyze the parameter to determine whether it is a type that we can
	 * "smart map", or is one the types for which we generate a wrapper
	 */
	private boolean isWrappableType(Class cls) {
		// Types handled directly by the fixed tables are excluded; any other class, analysed or
		// not, counts as wrappable and gets the extra member in writeFieldDecl and
		// generateWrapper.
		if (cls.isPrimitive() || cls.isArray() || cls == stringClass
				|| cls == objectClass || cls == exceptionClass) {
			return false;
		}

		return true;
	}

	/**
	 * Order: the fixed table, then one shared name for every array, then the analysed wrapper's
	 * class name, or its interface name when idlClassName is null. A type not yet in
	 * Main.classesAnalyzed throws, so writing must follow analysis.
	 */
	private String getIdlTypeName(Class clazz) {
		String result = (String) idlTypeNames.get(clazz);
		if (result != null) {
			return result;
		}

		if (clazz.isArray()) {
			return transformLiteral("");
		}

		ComClassInfo info = (ComClassInfo) Main.classesAnalyzed.get(clazz);
		if (info == null) {
			throw new RuntimeException(Messages.translate(
					Messages.CANNOT_FIND_WRAPPER_FOR, clazz));
		}
		return info.idlClassName == null ? (info.idlInterfaceName + "")
				: (info.idlClassName + "");
	} //end getIdlTypeName()

	/**
	 * Formats the uuid with a prefix and converts its separators to
	 * underscores.
	 */
	static String formatUuid(Uuid id) {
		// The four offsets count from the end, so the prefix length does not move them; in an
		// 8-4-4-4-12 text the 28th, 23rd, 18th and 13th characters from the end are the four
		// separators.
		StringBuffer s = new StringBuffer(transformLiteral("") + id);

		s.setCharAt(s.length() - 28, '_');
		s.setCharAt(s.length() - 23, '_');
		s.setCharAt(s.length() - 18, '_');
		s.setCharAt(s.length() - 13, '_');

		return s.toString();
	}

	/**
	 * Writes the parameter and return type references for the given method.
	 */
	void writeMethodSignature(Method mi, int methodId, PrintStream jniStream) {
		// Parameters are written as non-return type references named with their 0-based index,
		// then the return type with isReturn true.
		jniStream.println(transformLiteral(""));
		Class[] paramTypes = mi.getParameterTypes();

		for (int i = 0; i < paramTypes.length; i++) {
			jniStream.print(transformLiteral(""));
			jniStream.print(formatTypeRef(paramTypes[i], transformLiteral("") + i, false));
			jniStream.println(transformLiteral(""));
		}

		jniStream.print(transformLiteral(""));
		jniStream.print(formatTypeRef(mi.getReturnType(),
				transformLiteral(""), true));
		jniStream.println("");

		jniStream.println(transformLiteral(""));
	}

	/**
	 * Writes the code that forwards a call of the given method, using the
	 * given method number.
	 */
	void writeEventMethod(Method mi, int methodNumber, PrintStream jniStream) {
		// A non-void method first declares a result using its Java type name and the code from
		// getReturnTypeCode. Primitive parameters are passed through the name from primitiveNames,
		// others by index; the call names the method and methodNumber, failures write the
		// unexpected-exception text, and non-void methods end by returning the result.
		Class returnType = mi.getReturnType();

		if (returnType != void.class) {
			jniStream.println(transformLiteral("") + getBaseTypeName(returnType)
					+ transformLiteral("")
					+ getReturnTypeCode(returnType) + transformLiteral(""));
		} else {
			jniStream.println(transformLiteral(""));
		}

		Class[] params = mi.getParameterTypes();

		jniStream.print(transformLiteral(""));

		for (int i = 0; i < params.length; i++) {
			if (params[i].isPrimitive()) {
				jniStream.print(transformLiteral("") + primitiveNames.get(params[i])
						+ transformLiteral("") + i + transformLiteral(""));
			} else {
				jniStream.print("" + i + transformLiteral(""));
			}
		} //end for (each parameter)
		jniStream.println(transformLiteral(""));
		jniStream.println(transformLiteral(""));
		jniStream.println(transformLiteral("")
				+ mi.getName().replace('$', '.') + transformLiteral("") + (methodNumber)
				+ transformLiteral(""));
		jniStream.println(transformLiteral(""));

		jniStream.println(transformLiteral("") + Messages.UNEXPECTED_EXCEPTION_TEXT
				+ transformLiteral(""));
		jniStream.println(transformLiteral(""));

		if (returnType != void.class) {
			jniStream.println(transformLiteral("") + getBaseTypeName(returnType) +
					transformLiteral(""));
		}
	} //end writeEventMethod(...)

	/**
	 * Returns true if the given class or interface is treated as a COM class,
	 * for which no wrapper is generated.
	 */
	static boolean isComClass(Class clz) {
		// These println calls only report names containing fixed text and do not affect the
		// result.
		if (clz.toString().indexOf(transformLiteral("")) !=
				-1) {
			System.out.println(Messages.translate(
					Messages.WAS_GENERATED_BY_COM2JAVA, clz));
		}
		// An interface counts when it has a public field of a given name whose type is String;
		// NoSuchFieldException or any other Throwable from getField yields false.
		if (clz.isInterface()) {
			try {
				if (clz.toString().indexOf(transformLiteral(""))
						!= -1) {
					System.out.println(""
							+ (clz.getField(transformLiteral("")).getType()
									== (stringClass == null ? (stringClass = String.class)
											: stringClass)));
				}
				return clz.getField(transformLiteral("")).getType()
						== (stringClass == null ? (stringClass = String.class)
								: stringClass);
			} catch (Throwable t) {
			}
			return false;
		}

		// Only the direct superclass is compared, so a class two levels below baseClass is not
		// matched by this test; if baseClass could not be loaded it is Unresolved, which no real
		// superclass equals.
		if (clz.getSuperclass() == (baseClass == null ? (baseClass = loadClass(transformLiteral("")))
				: baseClass)) {
			return true;
		}
		// An Unresolved eventSourceClass is assignable from no analysed type, so this test then
		// never matches.
		if ((eventSourceClass == null ? (eventSourceClass = loadClass(transformLiteral("")))
				: eventSourceClass).isAssignableFrom(clz)) {

			if (clz.toString().indexOf(transformLiteral("")) !=
					-1) {
				System.out.println(Messages.YES);
			}
			return true;
		}
		return false;
	}

	/**
	 * Generates the wrapper file for this class and, if the class has events,
	 * the event file.
	 */
	void generateWrapper(TextField statusText, String prefixDirName)
			throws IOException {
		//Do not recreate wrappers for COM classes.
		if (isComClass(wrappedClass)) {
			return;
		}

		// Progress goes to the text field when one is given, otherwise to standard output.
		if (statusText != null) {
			statusText.setText(Messages.translate(
					Messages.CREATING_WRAPPER_FOR, wrappedClass));
		} else {
			System.out.println(Messages.translate(
					Messages.CREATING_WRAPPER_FOR, wrappedClass));
		}

		// Uses the Java interface test rather than interfaceOrAbstract, so abstract classes get
		// the class layout.
		boolean isInterface = wrappedClass.isInterface();

		// The file name comes from formatUuid(iid), so it stays the same across runs when the iid
		// is reused from uuidsByClass; FileOutputStream overwrites any existing file, and an
		// IOException propagates before anything is written.
		String javaFileName = formatUuid(iid)
				+ transformLiteral("");

		String pdFileName = javaFileName + transformLiteral("");
		File propDeclFile = new File(prefixDirName, pdFileName);

		PrintStream pd = new PrintStream(new FileOutputStream(propDeclFile));

		if (headerText.length() != 0) {
			pd.println(transformLiteral("") + headerText + "");
		}
		pd.println(transformLiteral(""));

		pd.print(transformLiteral("") + javaFileName
				+ transformLiteral(""));
		if (isInterface) {
			pd.print(transformLiteral("") + wrappedClass.getName().replace('$', '.'));
		}
		pd.println(transformLiteral(""));

		pd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
				+ transformLiteral(""));
		pd.println("");
		pd.println(transformLiteral("") + Version.getVersion()
				+ transformLiteral(""));
		pd.println("");

		if (isInterface) {
			pd.println(transformLiteral("")
					+ javaFileName + transformLiteral(""));
			pd.println(transformLiteral("") + iid + transformLiteral(""));
			pd.println(transformLiteral(""));
			pd.println("");
		}

		// slot advances once per method, including methods skipped below, and then once per field
		// member; member numbers are slot + 7, so the first method is 7, the second 8, and fields
		// continue after the last method.
		Vector seen = new Vector();
		int slot = 0;
		for (Enumeration e = methods.elements(); e.hasMoreElements(); slot++) {

			Method method = (Method) e.nextElement();
			Class[] paramTypes = method.getParameterTypes();
			Class returnType = method.getReturnType();

			// Without generateEvents, every method of a class or interface gets its own numbered
			// block: each parameter declared with formatParamDecl, a call by name with parameters
			// 0 to n-1, and the result written with formatOutParamDecl when not void.
			if (!generateEvents) {
				pd.print(transformLiteral("") + (slot + 7)
						+ transformLiteral(""));
				pd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
						+ transformLiteral(""));

				for (int p = 0; p < paramTypes.length; p++) {
					pd.print(transformLiteral("") + getBaseTypeName(paramTypes[p])
							+ transformLiteral("") + p + transformLiteral(""));
					pd.println(formatParamDecl(paramTypes[p], "" + p) + "");
				}

				pd.println(transformLiteral(""));
				if (returnType != void.class) {
					pd.println(transformLiteral("") + getBaseTypeName(returnType)
							+ transformLiteral("") + getReturnTypeCode(returnType) + "");
				}
				pd.println(transformLiteral(""));
				if (returnType != void.class) {
					pd.print(transformLiteral(""));
				} else {
					pd.print(transformLiteral(""));
				}
				pd.print(transformLiteral("") + method.getName().replace('$', '.') + "");
				for (int p = 0; p < paramTypes.length; p++) {
					if (p != 0) {
						pd.print(transformLiteral(""));
					}
					pd.print("" + p);
				}
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
				if (returnType != void.class) {
					pd.println(transformLiteral("")
							+ formatOutParamDecl(returnType, transformLiteral("")) + "");
				}
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
			}

			// The rest of the loop applies only to Java interfaces, which also get one Java method
			// per distinct signature.
			if (!isInterface) {
				continue;
			}

			//Skip methods whose signature was already written.
			String proto = method.toString();
			// Takes the toString from the method name through ')', e.g. "public abstract void
			// pkg.L.run(int)" yields "run(int)", so the same name and parameters inherited from
			// several interfaces are written once.
			String protoFromName = proto.substring(proto.indexOf(method
					.getName().replace('$', '.')));
			String nameAndParams = protoFromName.substring(0,
					protoFromName.indexOf(')') + 1);
			if (seen.contains(nameAndParams)) {
				continue;
			}
			seen.addElement(nameAndParams);

			// Keeps the text from ')' onward, which carries any throws clause.
			String protoTail = proto.substring(proto.indexOf(')'));
			pd.print(transformLiteral("") + (getBaseTypeName(returnType)) + " "
					+ (method.getName().replace('$', '.')) + "");

			for (int p = 0; p < paramTypes.length; p++) {
				if (p != 0) {
					pd.print(transformLiteral(""));
				}
				pd.print(getBaseTypeName(paramTypes[p]) + transformLiteral("") + p);
			} //end foreachParam

			pd.println(protoTail + transformLiteral(""));

			if (generateEvents) {
				writeEventMethod(method, slot + 7, pd);
			} else {
				pd.println(transformLiteral(""));
				pd.println(transformLiteral("") + (method.getName().replace('$', '.'))
						+ transformLiteral(""));
				for (int p = 0; p < paramTypes.length; p++) {
					pd.println(transformLiteral("")
							+ (formatOutParamDecl(paramTypes[p], "" + p)) + "");
				}

				pd.println(transformLiteral("") + (method.getName().replace('$', '.'))
						+ transformLiteral("") + (slot + 7) + transformLiteral(""));

				if (returnType != void.class) {
					pd.print(transformLiteral("") + getBaseTypeName(returnType)
							+ transformLiteral(""));
					pd.println(formatParamDecl(returnType, transformLiteral("")) + "");
				}
				pd.println(transformLiteral(""));
				if (returnType != void.class) {
					pd.println(transformLiteral(""));
				}
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
			}

			pd.println(transformLiteral(""));
		} //end foreachMethod

		// Fields produce blocks only without generateEvents; with it they appear in the member
		// table below. Each field uses one slot, one more when non-final and another when that
		// type is wrappable, mirroring writeFieldDecl.
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			if (generateEvents) {
				continue;
			}
			String fieldName = field.getName().replace('$', '.');

			pd.print(transformLiteral("") + (slot + 7)
					+ transformLiteral(""));
			pd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
					+ transformLiteral(""));
			pd.println(transformLiteral("")
					+ formatOutParamDecl(field.getType(), transformLiteral("") + fieldName) + "");
			pd.println(transformLiteral(""));
			pd.println(transformLiteral(""));
			slot++;

			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}

			pd.print(transformLiteral("") + (slot + 7)
					+ transformLiteral(""));
			pd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
					+ transformLiteral(""));
			pd.println(transformLiteral("") + fieldName + transformLiteral("")
					+ formatParamDecl(field.getType(), fieldName) + "");
			pd.println(transformLiteral(""));
			pd.println(transformLiteral(""));
			slot++;

			if (isWrappableType(field.getType())) {
				pd.print(transformLiteral("") + (slot + 7)
						+ transformLiteral(""));
				pd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
						+ transformLiteral(""));
				pd.println(transformLiteral("") + fieldName + transformLiteral("")
						+ formatParamDecl(field.getType(), fieldName) + "");
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
				slot++;
			}
		} //end foreachField

		if (generateEvents) {
			pd.println(transformLiteral(""));
			String prefix = headerText == "" ? "" : headerText + "";
			pd.println(transformLiteral("") + iid + transformLiteral("") + prefix
					+ javaFileName + transformLiteral(""));

			// memberIndex + 7 numbers methods exactly as slot + 7 did above, since both count
			// methods in the same order; interface method ids restart at 1 as in
			// writeIdlInterface.
			int memberIndex = 0;
			nextInterfaceMethodId = 1;
			for (Enumeration e = methods.elements(); e.hasMoreElements();) {
				Method method = (Method) e.nextElement();
				pd.println(transformLiteral("") + method.getName().replace('$', '.')
						+ transformLiteral(""));
				pd.println(transformLiteral("")
						+ Integer.toHexString(getMethodId(method)) + "");
				pd.print(transformLiteral(""));
				Class[] paramTypes = method.getParameterTypes();
				for (int p = 0; p < paramTypes.length; p++) {
					pd.print(getDeclaredTypeName(paramTypes[p]) + transformLiteral(""));
				}
				pd.println(transformLiteral(""));
				writeMethodSignature(method, memberIndex + 7, pd);
				memberIndex++;
			}

			for (Enumeration e = fields.elements(); e.hasMoreElements();) {
				Field field = (Field) e.nextElement();
				String fieldName = field.getName().replace('$', '.');

				pd.println(transformLiteral("") + fieldName + transformLiteral(""));
				// fields.indexOf(field) + 1 equals the memberId writeFieldDecl got for this field,
				// so these ids match the IDL; the first field gives 40030001.
				pd.println(transformLiteral("")
						+ Integer.toHexString(FIELD_ID_BASE + fields.indexOf(field) + 1) + "");
				pd.println(transformLiteral(""));
				pd.println(transformLiteral(""));
				pd.print(transformLiteral(""));
				pd.print(formatTypeRef(field.getType(), transformLiteral(""), true));
				pd.println(transformLiteral(""));
				memberIndex++;

				if (!Modifier.isFinal(field.getModifiers())) {
					pd.println(transformLiteral("") + fieldName + transformLiteral(""));
					pd.println(transformLiteral("")
							+ Integer.toHexString(FIELD_ID_BASE + fields.indexOf(field) + 1) + "");
					pd.println(transformLiteral("")
							+ getDeclaredTypeName(field.getType()) + transformLiteral(""));
					pd.println(transformLiteral(""));
					pd.print(transformLiteral(""));
					pd.print(formatTypeRef(field.getType(), transformLiteral(""), false));
					pd.println(transformLiteral(""));
					pd.print(transformLiteral(""));
					pd.print(formatTypeRef(void.class, transformLiteral(""), true));
					pd.println(transformLiteral(""));
					memberIndex++;

					if (isWrappableType(field.getType())) {
						pd.println(transformLiteral("") + fieldName + transformLiteral(""));
						pd.println(transformLiteral("")
								+ Integer.toHexString(FIELD_ID_BASE + fields.indexOf(field) + 1) + "");
						pd.println(transformLiteral("")
								+ getDeclaredTypeName(field.getType()) + transformLiteral(""));
						pd.println(transformLiteral(""));
						pd.print(transformLiteral(""));
						pd.print(formatTypeRef(field.getType(), transformLiteral(""), false));
						pd.println(transformLiteral(""));
						pd.println(transformLiteral(""));
						pd.print(formatTypeRef(void.class, transformLiteral(""), true));
						pd.println(transformLiteral(""));
						memberIndex++;
					}
				}
			}

			pd.println(transformLiteral(""));
			pd.println(transformLiteral(""));
		}

		pd.println("");
		pd.close();

		// Only types with hasEvents get the second file, named from formatUuid(eventIid).
		if (!hasEvents) {
			return;
		}

		String eventJavaFileName = formatUuid(eventIid)
				+ transformLiteral("");

		String eventPdFileName = eventJavaFileName + transformLiteral("");
		File eventPropDeclFile = new File(prefixDirName, eventPdFileName);

		PrintStream epd = new PrintStream(new FileOutputStream(
				eventPropDeclFile));

		if (headerText.length() != 0) {
			epd.println(transformLiteral("") + headerText + "");
		}

		epd.println(transformLiteral(""));

		epd.println(transformLiteral("") + eventJavaFileName
				+ transformLiteral("") + wrappedClass.getName().replace('$', '.')
				+ transformLiteral(""));
		epd.println(transformLiteral("") + wrappedClass.getName().replace('$', '.')
				+ transformLiteral(""));
		epd.println("");

		epd.println("");
		epd.println(transformLiteral("") + Version.getVersion()
				+ transformLiteral(""));
		epd.println("");

		epd.println(transformLiteral("")
				+ eventJavaFileName + transformLiteral(""));
		epd.println(transformLiteral("") + eventIid + transformLiteral(""));
		epd.println(transformLiteral(""));
		epd.println("");

		Method[] publicMethods;
		// Walks the type's public methods directly, in Class.getMethods order rather than the
		// sorted analysed order, so methods rejected by analyzeMethod appear here too.
		publicMethods = wrappedClass.getMethods();
		nextInterfaceMethodId = 1;

		for (int mi = 0; mi < publicMethods.length; mi++) {
			String methodName = publicMethods[mi].getName().replace('$', '.');

			if (excludedMethodNames.contains(methodName)) {
				continue;
			}

			String proto = publicMethods[mi].toString();
			String protoTail = proto.substring(proto.indexOf(')'));

			Class[] paramTypes = publicMethods[mi].getParameterTypes();

			//Event methods are expected to return void
			if (!publicMethods[mi].getReturnType().equals(Void.TYPE)) {
				// A non-void method is reported on standard error and gets a stub that only writes
				// a fixed message, then the loop moves on.
				System.err
						.println(Messages.translate(
								Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD,
								proto));

				epd.print(transformLiteral("") + (getBaseTypeName(publicMethods[mi].getReturnType())) + " "
						+ publicMethods[mi].getName().replace('$', '.') + "");
				for (int p = 0; p < paramTypes.length; p++) {
					if (p != 0) {
						epd.print(transformLiteral(""));
					}
					epd.print(getBaseTypeName(paramTypes[p]) + transformLiteral("") + p);
				}
				epd.println(protoTail + transformLiteral(""));
				epd.println(transformLiteral("")
						+ Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC
						+ transformLiteral(""));
				epd.println(transformLiteral(""));
				continue;
			}

			// Parameters are named from 1 here, while the other wrapper blocks name them from 0.
			epd.print(transformLiteral("") + methodName + "");

			for (int p = 0; p < paramTypes.length; p++) {
				epd.print(getJavaTypeName(paramTypes[p]) + transformLiteral("") + (p + 1));
				if (p != paramTypes.length - 1) {
					epd.print("");
				}
			}
			epd.println(protoTail + transformLiteral(""));
			epd.println(transformLiteral(""));
			epd.print(transformLiteral(""));

			for (int p = 0; p < paramTypes.length; p++) {
				// Arrays take their component's code, a component missing from typeCodes uses 9,
				// and arrays then add 8192. Example: a parameter whose class is not in typeCodes
				// gives 9, and a one-dimensional array of it gives 9 + 8192 = 8201.
				int typeCode;
				Class componentType;

				//Arrays use the type code of their component type
				if (paramTypes[p].isArray()) {
					componentType = paramTypes[p].getComponentType();
				} else {
					componentType = paramTypes[p];
				}
				String typeCodeString = (String) typeCodes.get(componentType);

				if (typeCodeString == null) {
					typeCode = 9;
				} else {
					typeCode = Integer.parseInt(typeCodeString);
				}

				if (paramTypes[p].isArray()) {
					typeCode += 8192;
					epd.print(transformLiteral("")
							+ (p + 1) + transformLiteral("") + typeCode
							+ transformLiteral("")
							+ (getJavaTypeName(paramTypes[p])) + transformLiteral("")
							+ (p + 1) + transformLiteral(""));
				} //  end if
				else {
					epd.print(transformLiteral("")
							+ (p + 1) + transformLiteral("") + typeCode
							+ transformLiteral("") + (p + 1) +
							transformLiteral(""));
				} //end else
			} //  end for (param dec types)

			epd.println(transformLiteral(""));
			//The id that the IDL event interface gives the method (numbered from one in analysed order).
			epd.println(transformLiteral("") + methodName + transformLiteral("")
					+ (INTERFACE_METHOD_ID_BASE + this.methods.indexOf(publicMethods[mi]) + 1) + transformLiteral(""));
			epd.println(transformLiteral(""));
			epd.println(transformLiteral(""));
			epd.println(transformLiteral(""));
			epd.println(transformLiteral(""));
			epd.println("");

		} // end for methods

		epd.println("");
		epd.close();
	}

	/**
	 * Returns the java type name
	 */
	String getJavaTypeName(Class clz) {
		// Only one array level is removed before the element name is used.
		if (!clz.isArray()) {
			return clz.getName().replace('$', '.');
		} else {

			return clz.getComponentType().getName().replace('$', '.')
					+ transformLiteral("");
		}
	} //   end of getJavaTypeName()

	/*
	 * Loads the listener base class.
	 *
	 * @return the listener base class, or <code>null</code> if a loading
	 * error occurred
	 */
	private static Class loadListenerClass() {
		// Any Exception, including ClassNotFoundException, yields null; Errors such as
		// LinkageError are not caught.
		try {
			return Class
					.forName(transformLiteral(""));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Objects use getBaseTypeName and primitives the name from primitiveNames, each with fixed
	 * text appended.
	 */
	static String getDeclaredTypeName(Class clazz) {
		if (!clazz.isPrimitive()) {
			return getBaseTypeName(clazz) + transformLiteral("");
		}
		return primitiveNames.get(clazz) + transformLiteral("");
	}

	static String formatTypeRef(Class type, String namespacePrefix,
			boolean isReturn) {
		// transferDirection is 2 for parameters, 8 for a void return and 20 for any other return.
		// Once arrays are folded into arrayClass, a type with a code gets the code form, an
		// analysed wrapper type gets a form carrying its iid both raw and through formatUuid, and
		// any other type a form with only the direction.
		int transferDirection = 2;
		if (isReturn) {
			if (type.equals(void.class)) {
				transferDirection = 8;
			} else {
				transferDirection = 20;
			}
		}

		// arrays use the type code of arrayClass
		if (type.isArray()) {
			type = arrayClass == null ? (arrayClass = loadClass(transformLiteral("")))
					: arrayClass;
		}

		String typeCode = (String) typeCodes.get(type);
		if (typeCode != null) {
			return namespacePrefix + transformLiteral("")
					+ typeCode + transformLiteral("") + transferDirection
					+ transformLiteral("");
		}

		ComClassInfo info = (ComClassInfo) Main.classesAnalyzed.get(type);
		if (info == null) {
			return namespacePrefix + transformLiteral("")
					+ transferDirection + transformLiteral("");
		}

		return namespacePrefix + transformLiteral("")
				+ transferDirection + transformLiteral("") + info.iid
				+ transformLiteral("") + formatUuid(info.iid)
				+ transformLiteral("") + transformLiteral("");
	}

	static String formatParamDecl(Class type, String namespacePrefix) {
		// Table types are declared straight from paramTypeNames; other non-arrays by class name,
		// plus the wrapper's formatted iid when analysed. For arrays, elements that are primitive,
		// String, Object or Exception, and two-dimensional arrays by their inner element, take a
		// short form; arrays of any other class repeat the element class name.
		String typeName = (String) paramTypeNames.get(type);
		if (typeName != null) {
			return new StringBuffer().append(typeName).append("").append(namespacePrefix).append(
					transformLiteral("")).toString();
		}
		if (!type.isArray()) {
			ComClassInfo info = (ComClassInfo) Main.classesAnalyzed.get(type);
			if (info == null) {
				return new StringBuffer().append("").append(type.getName().replace(
						'$', '.')).append(transformLiteral("")).append(
						namespacePrefix).append(transformLiteral("")).toString();
			}

			return new StringBuffer().append("").append(type.getName().replace(
					'$', '.')).append(transformLiteral("")).append(namespacePrefix)
					.append(transformLiteral("")).append(
							formatUuid(info.iid)).append(transformLiteral("")).append(
							transformLiteral("")).toString();
		} else {
			Class baseType = type.getComponentType();
			if (baseType.isPrimitive() || baseType == stringClass
					|| baseType == objectClass || baseType == exceptionClass) {

				return new StringBuffer().append("").append(baseType
						.getName().replace('$', '.')).append(transformLiteral(""))
						.append(namespacePrefix).append(transformLiteral("")).toString();
			}

			if (baseType.isArray()) {
				Class innerBase = baseType.getComponentType();
				return new StringBuffer().append("").append(innerBase
						.getName().replace('$', '.')).append(transformLiteral(""))
						.append(namespacePrefix).append(transformLiteral("")).toString();
			} else {
				return new StringBuffer().append("").append(baseType
						.getName().replace('$', '.')).append(transformLiteral(""))
						.append(transformLiteral("")).append(namespacePrefix)
						.append(transformLiteral("")).append(baseType.getName().replace('$', '.')).append(
								transformLiteral("")).toString();
			}
		}
	}

	/**
	 * Returns the output parameter declaration for the given java type
	 */
	static String formatOutParamDecl(Class type, String namespacePrefix) {
		// Mirrors formatParamDecl on the output side: table types first, then analysed wrapper
		// types carrying their raw iid, then unanalysed objects, while all arrays share one form
		// whatever their element type.
		String typeName = (String) outParamTypeNames.get(type);
		if (typeName != null) {
			return new StringBuffer().append(typeName).append(namespacePrefix)
					.append(transformLiteral("")).append(
							namespacePrefix).append(transformLiteral("")).toString();
		}
		if (!type.isArray()) {
			ComClassInfo info = (ComClassInfo) Main.classesAnalyzed.get(type);
			if (info == null) {
				return new StringBuffer().append(transformLiteral("")).append(namespacePrefix).append(
						transformLiteral("")).append(namespacePrefix).append(transformLiteral("")).toString();
			}

			return new StringBuffer().append(transformLiteral("")).append(namespacePrefix)
					.append(transformLiteral("")).append(
							namespacePrefix).append(transformLiteral(""))
					.append(info.iid).append(transformLiteral("")).toString();
		} else {
			return new StringBuffer().append(transformLiteral("")).append(namespacePrefix)
					.append(transformLiteral("")).append(
							namespacePrefix).append(transformLiteral(""))
					.toString();
		}
	} //end formatOutParamDecl

	static String getReturnTypeCode(Class returnType) {
		// String, arrays, Object, Exception and wrapper types are missing from returnTypeCodes and
		// take this default.
		String returnString = (String) returnTypeCodes.get(returnType);
		if (returnString == null) {
			returnString = transformLiteral("");
		}

		return returnString;
	}

	ComClassInfo(Class forWrappedClass, String output) {
		if (debug) {
			System.out.println(forWrappedClass);
		}

		wrappedClass = forWrappedClass;
		outputPrefix = output;
		// Stored uuids are reused so regenerated output keeps the same identifiers; otherwise the
		// three fresh ones are recorded in the order class uuid, iid, event iid, which the else
		// branch reads back.
		String uuids[] = (String[]) uuidsByClass.get(wrappedClass.getName()
				.replace('$', '.'));
		if (uuids == null) {
			uuids = new String[] { classUuid + "", iid + "",
					eventIid + "" };
			uuidsByClass.put(wrappedClass.getName().replace('$', '.') + "",
					uuids);
		} else {

			classUuid = new Uuid(uuids[0]);
			iid = new Uuid(uuids[1]);
			eventIid = new Uuid(uuids[2]);
		}
		// Interfaces, abstract classes and, below, classes without a public no-argument
		// constructor are treated alike: no idlClassName and no coclass.
		interfaceOrAbstract = wrappedClass.isInterface();
		if (!interfaceOrAbstract) {
			interfaceOrAbstract = (wrappedClass.getModifiers() &
					Modifier.ABSTRACT) !=
					0;
		}
		if (!interfaceOrAbstract) {
			try {
				wrappedClass.getConstructor();
			} catch (NoSuchMethodException exc) {
				//No parameterless public constructor => treat class as an interface.
				interfaceOrAbstract = true;
			}
		}
		// Must follow the interfaceOrAbstract checks, because computeNames picks the naming layout
		// from that flag.
		computeNames();

		Method[] publicMethods = wrappedClass.getMethods();
		// The sort fixes the order of methods that every later pass relies on for suffixes, slots
		// and ids.
		Arrays.sort(publicMethods, new MethodComparator());

		boolean warnedNotCompilable = false;
		for (int i = 0; i < publicMethods.length; i++) {
			//
			// Note that most excluded methods are done
			// by the analyzeMethod() method.
			//
			Method method = publicMethods[i];
			boolean methodIsCompilable = analyzeMethod(method);
			// At most one warning per type, and only for a Java interface whose rejected method
			// name is not in okNonCompilingNames; the static flag then stays set for the rest of
			// the run.
			if (warnedNotCompilable == false
					&& wrappedClass.isInterface() && !methodIsCompilable &&
					//Also, ignore methods that we know don't compile...
					okNonCompilingNames.contains(publicMethods[i].getName()
							.replace('$', '.')) ==
					false) {
				System.err
						.println(Messages
								.translate(
										Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE,
										publicMethods[i]));
				warnedNotCompilable = true;
				wrappersWillNotCompile = true;
			}
		}

		// Fields are analysed after methods, in Class.getFields order.
		Field[] publicFields = wrappedClass.getFields();
		for (int i = 0; i < publicFields.length; i++) {
			analyzeField(publicFields[i]);
		}
	}

	/**
	 * Derives simpleName, qualifiedName, hasEvents and the IDL names. Each dot is removed and the
	 * next character upper-cased, then the first character: pkg.sub.Foo$Bar becomes
	 * pkg.sub.Foo.Bar, then pkgSub.Foo.Bar, pkgSubFoo.Bar, pkgSubFooBar and finally PkgSubFooBar.
	 */
	private void computeNames() {
		String separatedName = wrappedClass.getName().replace('$', '.');

		//Names of the form X.y.z are converted to XYZ.
		int dotLoc;
		for (dotLoc = separatedName.indexOf('.'); dotLoc != -1; dotLoc = separatedName
				.indexOf('.')) {
			String firstPart = separatedName.substring(0, dotLoc);
			String lastPart = separatedName.substring(dotLoc + 1);
			lastPart = lastPart.substring(0, 1).toUpperCase()
					+ lastPart.substring(1);

			separatedName = firstPart + lastPart;
			dotLoc = separatedName.indexOf('.');
		}

		//Make the name start with an upper case letter
		simpleName = separatedName.substring(0, 1).toUpperCase()
				+ separatedName.substring(1);

		qualifiedName = transformLiteral("")
				+ wrappedClass.getName().replace('$', '.') + transformLiteral("");

		//Only interfaces assignable to the listener base class have events.
		hasEvents = wrappedClass.isInterface() && listenerBaseClass != null
				&& listenerBaseClass.isAssignableFrom(wrappedClass);

		//Use the overridden name for the class, if there is one.
		String key = (wrappedClass + "");
		// The class override is keyed by Class.toString, e.g. "class pkg.Foo" or "interface
		// pkg.Bar", unlike the member keys getMappedName uses.
		String modifiedName = (String) nameOverrides.get(key);

		if (modifiedName == null) {
			modifiedName = simpleName;
		}
		// Interface-like types get only an interface name; instantiable types use the same base
		// name for both the class and the interface, and never have events.
		if (interfaceOrAbstract) {
			idlClassName = null;
			idlInterfaceName = modifiedName;
			idlInterfaceName = idlInterfaceName.replace('$', '.');

		} else {

			idlClassName = modifiedName;
			idlInterfaceName = (modifiedName + "");

			idlClassName = idlClassName.replace('$', '.');
			idlInterfaceName = idlInterfaceName.replace('$', '.');
			hasEvents = false;
		}
	} //end computeNames()

	/**
	 * Adds the method to the methods of this class if it can be mapped, and
	 * returns whether it was added.
	 */
	private boolean analyzeMethod(Method member) {
		// Rejects, in order: a name mapped to null; on classes, a name matching the first prefix
		// and suffix pattern; on classes, a single-parameter name matching the second pattern,
		// whose parameter type is still queued and recorded in eventTypes; an ignored return type;
		// any ignored parameter type. Accepted methods queue their return and parameter types.
		if (debug) {
			System.out.println(transformLiteral("") + member);
		}

		//Ignore methods we've been told to map to null...
		if (getMappedName(member) == null) {
			return false;
		}

		String name = member.getName().replace('$', '.');
		Class[] params = member.getParameterTypes();

		// The length check keeps a pattern with no characters from matching every name, since
		// startsWith and endsWith of such a pattern are always true.
		if (transformLiteral("").length() > 0 && name.startsWith(transformLiteral("")) && name
				.endsWith(transformLiteral(""))
				&& !wrappedClass.isInterface()) {
			return false;
		}

		//The parameter type of matching single-parameter methods is queued;
		//for classes it is also recorded as an event type.
		if (transformLiteral("").length() > 0 && name.startsWith(transformLiteral("")) && name
				.endsWith(transformLiteral("")) && params.length ==
				1) {
			queueForAnalysis(params[0]);

			if (!wrappedClass.isInterface()) {
				// Inserting at 0 keeps the most recently found type first, so coclass source lines
				// come out in reverse method order.
				eventTypes.insertElementAt(params[0], 0);
				return false;
			}
		}

		if (isIgnoredType(member.getReturnType())) {
			return false;
		}

		for (int p = 0; p < params.length; p++) {
			if (isIgnoredType(params[p])) {
				return false;
			}
		}

		methods.addElement(member);

		// void and primitive types are dropped by queueForAnalysis, so queueing the return type
		// unconditionally is harmless.
		queueForAnalysis(member.getReturnType());
		for (int p = 0; p < params.length; p++) {
			queueForAnalysis(params[p]);
		}

		return true;
	}

	/**
	 * Sorts the field into the int constants, the string constants or the
	 * fields of this class; ignored fields are skipped.
	 */
	private void analyzeField(Field field) {
		// Ignored fields are dropped; static final integer-like values within int range become int
		// constants only, String values become both string constants and ordinary fields, and
		// everything else becomes an ordinary field.
		if (debug) {
			System.out.println(transformLiteral("") + field);
		}

		//Ignore fields we've been told to map to null...
		if (getMappedName(field) == null) {
			return;
		}

		if (isIgnoredType(field.getType())) {
			return;
		}

		//Check for static, final fields.
		//Integer types are added to the intConstants vector, String types to the stringConstants vector.
		if (Modifier.isFinal(field.getModifiers())
				&& Modifier.isStatic(field.getModifiers())) {
			try {
				Object obj = field.get(null);
				if (obj instanceof Integer || obj instanceof Long
						|| obj instanceof Short || obj instanceof Byte) {
					long value = (((Number) obj).longValue());
					// Example: a Long constant of 5000000000 exceeds Integer.MAX_VALUE
					// (2147483647), so it falls through and becomes an ordinary field.
					if (value >= Integer.MIN_VALUE
							&& value <= Integer.MAX_VALUE) {
						intConstants.addElement(field);
						queueForAnalysis(field.getType());
						return;
					}
				} else if (obj instanceof String) {
					stringConstants.addElement(field);
				}
			} catch (Exception e) {
				// A failure reading the value is reported, and the field is still added as an
				// ordinary field.
				System.err.println(Messages.translate(
						Messages.UNEXPECTED_EXCEPTION, e));
			}
		} //end if (field is final)

		fields.addElement(field);

		queueForAnalysis(field.getType());
	}

	/**
	 * Returns the fully qualified name of the specified class, using '.' to
	 * separate nested classes.
	 */
	static String getBaseTypeName(Class clz) {
		// Arrays use the element name with fixed text appended; only two array levels are
		// unwrapped, taking the innermost element of a two-dimensional array.
		if (clz.isArray()) {
			Class baseClz = clz.getComponentType();
			if (baseClz.isArray()) {
				Class innerBase = baseClz.getComponentType();
				return new StringBuffer().append(innerBase.getName().replace(
						'$', '.')).append(transformLiteral("")).toString();
			} else {
				return new StringBuffer().append(baseClz.getName().replace(
						'$', '.')).append(transformLiteral("")).toString();
			}
		} else {
			return clz.getName().replace('$', '.');
		}
	}

	/**
	 * @param type
	 *            type to compare against list of ignored classes
	 * @return boolean if type is one the known ignored classes
	 */
	static boolean isIgnoredType(Class type) {
		// isComClass is applied to the type as given, arrays included; the override check then
		// uses the innermost element type's toString, so an empty override for "class pkg.Foo"
		// also ignores Foo[] and Foo[][].
		if (isComClass(type)) {

			return true;
		}

		while (type.isArray()) {
			type = type.getComponentType();
		}

		String override = (String) nameOverrides.get(type + "");
		if (override != null && override.length() == 0) {
			return true;
		}

		return false;
	}

	static void queueForAnalysis(Class type) {
		// The outer loop body always returns, so it runs once. The type is reduced to its element
		// type, then dropped when ignored, primitive (void included), already queued, already
		// analysed or in knownTypes; anything else is appended to Main.classesToAnalyze exactly
		// once.
		while (true) {
			while (type.isArray()) {
				type = type.getComponentType();
			}

			if (isIgnoredType(type)) {
				return;
			}

			if (type.isPrimitive() || Main.classesToAnalyze.contains(type)
					|| Main.classesAnalyzed.containsKey(type)
					|| knownTypes.contains(type)) {
				return;
			}

			if (debug) {
				System.out.println(transformLiteral("")
						+ Messages.translate(Messages.ADDING_TYPE, type));
			}

			Main.classesToAnalyze.addElement(type);
			return;
		}

	}

	/**
	 * Shared by all instances: maps the topmost public declaration of a class method to its id, so
	 * a method and each override of it share one id.
	 */
	static Hashtable methodIds = new Hashtable();

	/**
	 * Returns the appropriate method id for the given method so that
	 * overriding methods will use the same method id.
	 */
	static int getMethodId(Method method) {
		// Interface-declared methods take the next interface counter value, so their id depends on
		// call order and on the caller's reset. Class methods walk up superclasses, replacing
		// method with the superclass's public one of the same signature while it exists; the walk
		// stops at the first superclass lacking it, at null, or at arrayClass. Example: B and A
		// both declare run() and B extends A, so B.run resolves to A.run and both share one cached
		// id.
		String methodName = method.getName().replace('$', '.');
		Class[] params = method.getParameterTypes();
		Class clz = method.getDeclaringClass();

		if (clz.isInterface()) {
			return INTERFACE_METHOD_ID_BASE + nextInterfaceMethodId++;
		}

		try {
			Class superclass = clz.getSuperclass();

			while (superclass != null
					&& superclass != (arrayClass == null ? (arrayClass = loadClass(transformLiteral("")))
							: arrayClass)) {
				method = superclass.getMethod(methodName, params);
				superclass = superclass.getSuperclass();
			}
		} catch (NoSuchMethodException exc) {
			//No overridden method further up the hierarchy.
		}
		Integer result = (Integer) methodIds.get(method);
		if (result == null) {
			result = new Integer(CLASS_METHOD_ID_BASE + nextMethodId++);
			methodIds.put(method, result);
		}
		return result.intValue();
	}

	/**
	 * Loads a class by name.
	 */
	static Class loadClass(String className) {
		// Only ClassNotFoundException is caught; the Unresolved result is a private class that no
		// reflected type in this program equals or extends.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			return Unresolved.class; // no such class: matches no type
		}
	}

	private static class Unresolved {
	}

	/**
	 * Each character is XORed with one of five fixed values chosen by its index mod 5, so the
	 * pattern repeats every five characters; the length is kept, and since XOR undoes itself,
	 * applying the method twice returns the input.
	 */
	private static String transformLiteral(String literal) {
		char[] data = literal.toCharArray();

		for (int index = 0, length = data.length; index < length; index++) {
			int position = index;
			char value = data[position];

			char key = 0;

			switch (index % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 82;
				break;
			case 2:
				key = 37;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 107;
				break;
			}

			data[position] = (char) (value ^ key);
		}

		return new String(data);
	}
}
