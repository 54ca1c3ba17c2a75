/*
 * Describes a public method or field by name and parameter types, and resolve() binds it by
 * reflection to a class supplied later. For a method whose only parameter has a non-primitive
 * type, resolve() can also find a one-argument constructor on that type and the first public
 * method on it with a given name. toString() renders the name followed by the separated parameter
 * types.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class MemberDesc {

    String name;
    Class[] paramTypes;
    Param[] params;
    /**
     * Stays null until resolve() succeeds; it holds a Method or a Field, depending on the field
     * flag.
     */
    Member member;
    boolean field;
    int modifiers;
    /**
     * method and constructor are set only by the determineConstructor branch of resolve().
     */
    Method method;
    Constructor constructor;

    public MemberDesc(String name, Class[] paramTypes, Param[] params) {
        this(name, 0, paramTypes, params, false);
    }

    public MemberDesc(String name, Class[] paramTypes, Param[] params, boolean field) {
        this(name, 0, paramTypes, params, field);
    }

    public MemberDesc(String name, int modifiers, Class[] paramTypes, Param[] params) {
        this(name, modifiers, paramTypes, params, false);
    }
    
    /**
     * The other constructors delegate here, defaulting modifiers to 0 and field to false.
     */
    public MemberDesc(String name, int modifiers, Class[] paramTypes, Param[] params, boolean field) {
        this.name = name;
        this.paramTypes = paramTypes;
        this.params = params;
        this.field = field;
        this.modifiers = modifiers;
    }

    /**
     * getMethod and getField find only public members, inherited ones included; a failed lookup
     * throws and leaves member unchanged.
     */
    public synchronized void resolve(Class cls, boolean determineConstructor) throws NoSuchMethodException, NoSuchFieldException {
		if (! field) {
			member = cls.getMethod(name, paramTypes);
			// Primitive classes have no constructors, so they are skipped.
			if (determineConstructor && paramTypes.length == 1 && !(paramTypes[0].isPrimitive())) {
				// look up a one-argument constructor and a named method on the single parameter type
				try {
					// The argument class is loaded once and cached in a static field. If no
					// matching constructor exists, the method search is skipped and both stay
					// null.
					constructor = paramTypes[0].getConstructor(constructorArgClass == null ? (constructorArgClass = loadClass(decode(""))) : constructorArgClass);
					Method[] methods = paramTypes[0].getMethods();
					// The first public method with a matching name wins, and later overloads are
					// ignored.
					for (int i = 0; i < methods.length; ++i) {
						if (methods[i].getName().equals(decode(""))) {
							method = methods[i];
							break;
						}
					}
				}
				catch (NoSuchMethodException e) {
					return;
				}
				catch (LinkageError e) {
					return;
				}
			}
			return;
		}
        member = cls.getField(name);
    }

    public String toString() {
        // With paramTypes null, only the name is used. Otherwise each Class prints by its own
        // toString, such as "int" or "class java.lang.String", with a separator before every entry
        // except the first.
        if (paramTypes == null) {
            return new StringBuffer().append(this.name).append("").toString();
        }
        else {
            String s = new StringBuffer().append(this.name).append("").toString();
            for (int i = 0; i < this.paramTypes.length; ++i) {
                if (i != 0) {
                    s = new StringBuffer().append(s).append(decode("")).toString();
                }
                s = new StringBuffer().append(s).append(this.paramTypes[i]).toString();
            }
            return new StringBuffer().append(s).append("").toString();
        }
    }

    static Class constructorArgClass;
    
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Rethrown as an unchecked error so callers need not declare ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

    // XOR-decodes an encoded string constant with a repeating five-value key
    private static String decode(String s) {
        // Uses the same scheme as Log's decode but with different key values, so text encoded for
        // one cannot be read by the other.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
