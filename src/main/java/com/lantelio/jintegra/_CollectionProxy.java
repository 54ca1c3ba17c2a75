/*
 * Describes a dispatch interface by a static InterfaceDesc, built at class load from names
 * produced by decodeXor and registered under its IID. findCollectionable tries a fixed list of
 * class names in order and returns the first Collectionable instance that accepts the target.
 * wrapEnumeration then wraps that instance's _NewEnum result in an EnumerationWrapper inside a
 * Variant. Static initializers run in the order written, so the class caches and the descriptor
 * exist before the registration block runs.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

public class _CollectionProxy extends Dispatch {
    private static final String[] collectionableClassNames = {
        decodeXor(""),
        decodeXor("")
    };

    /**
     * Creates a new instance on every call through the no-argument constructor; any Throwable,
     * such as a missing class, a failed cast or a failing constructor, moves on to the next name,
     * and null comes back when none accepts the target.
     */
    static Collectionable findCollectionable(Object target) {
        for (int i=0; i<collectionableClassNames.length; i++) {
            try {
                Collectionable collectionable =
                    (Collectionable) Class.forName(collectionableClassNames[i]).newInstance();
                if (collectionable.canHandle(target)) {
                    return collectionable;
                }
            } catch (Throwable justIgnore) {
            }
        }
        return null;
    }

    // Returns a Variant wrapping the enumeration of the first Collectionable
    // that can handle the target, or null if none can.
    static Variant wrapEnumeration(Object target) throws IOException {
        Collectionable collectionable = findCollectionable(target);
        if (collectionable != null) {
            Enumeration enumeration = collectionable._NewEnum();
            // Logs the target and the enumeration chosen for it at debug level.
            Log.log(Log.LEVEL_DEBUG, decodeXor("") + target + decodeXor("") + enumeration);
            return new Variant(decodeXor(""), 9,
                    new EnumerationWrapper(enumeration));
        } else {
            return null;
        }
    }

    protected String getJintegraVersion() {
        return ErrorMessages.CONFIG_VERSION;
    }

    public _CollectionProxy(Object obj) throws IOException {
        // Binds the proxy to the IID of the shared descriptor, passed as text and formatted by
        // Uuid.toString.
        super(obj, interfaceDesc.iid.toString());
    }

    static Class targetClassCache;
    static Class interfaceClassCache;
    static Class variantClassCache;
    /**
     * Returns null instead of throwing when the class is absent, so a descriptor entry can hold a
     * null class.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * These cache fields are declared above and are still null when this runs, so this always
     * takes the assignment branch.
     */
    public static final Class targetClass = targetClassCache == null
            ? (targetClassCache = _CollectionProxy.class)
            : targetClassCache;

    /**
     * The first variantClassCache test that runs loads the class and stores it, and later entries
     * reuse it; in each MemberDesc the Param list has exactly one entry more than its Class list.
     */
    static InterfaceDesc interfaceDesc = new InterfaceDesc(
        new Uuid(decodeXor("")), // iid

        interfaceClassCache == null
            ? (interfaceClassCache = loadClass(decodeXor("")))
            : interfaceClassCache
,
        null,
        7,   // numMembers
        new MemberDesc[] {
            new MemberDesc(decodeXor(""), 
                new Class[] {
                    variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                : variantClassCache
                },
                new Param[] {
                    new Param(decodeXor(""), 0x400C, 2, 8, null, null ),
                    new Param(decodeXor(""), 12, 20, 8, null, null )
                }
            ),

            new MemberDesc(decodeXor(""), 
                new Class[] {
                    variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                : variantClassCache, 
                    variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                : variantClassCache, 
                    variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                : variantClassCache, 
                    variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                : variantClassCache
                },
                new Param[] {
                    new Param(decodeXor(""), 0x400C, 2, 8, null, null ),
                    new Param(decodeXor(""), 0x400C, 10, 8, null, null ),
                    new Param(decodeXor(""), 0x400C, 10, 8, null, null ),
                    new Param(decodeXor(""), 0x400C, 10, 8, null, null ),
                    new Param("", 0x18, 8, -842150451, null, null)
                }
            ),
            new MemberDesc(decodeXor(""), 
                new Class[] {

                },
                new Param[] {
                    new Param(decodeXor(""), 3,
                        20, 8, null, null )
                }
            ),

                new MemberDesc(decodeXor(""), 
                    new Class[] {
                        variantClassCache == null ? (variantClassCache = loadClass(decodeXor("")))
                    : variantClassCache
                    },
                    new Param[] {
                        new Param(decodeXor(""), 0x400C, 2, 8, null, null ),
                        new Param("", 0x18, 8, -842150451, null, null)
                    }
                ),


                new MemberDesc(decodeXor(""), 
                    new Class[] {

                    },
                    new Param[] {
                        new Param(decodeXor(""), 0x0D,
                            20, 8, null, null )
                    }
                )
        }
    );

    static {
        // This must stay after the interfaceDesc initializer; moved above it, the block would see
        // a null descriptor.
        InterfaceDesc.descriptorsByIid.put(interfaceDesc.iid, interfaceDesc);
        InterfaceDesc.registerIid(interfaceDesc.iid);
    }
    /**
     * Same XOR scheme as the other classes, with this class's own five-value key; it is its own
     * inverse.
     */
    private static String decodeXor(String temp) {
        char[] s = temp.toCharArray();
        int length = s.length;

        for(int i = 0; i < length; i++) {
            s[i] = (char)(s[i] ^ (i % 5 == 0 ? 79 : (i % 5 == 1 ? 58 : (i % 5 == 2 ? 80 : (i % 5 == 3 ? 10 : 32)))));
            // (79, 58, 80, 10, 32)
        }

        return new String(s);
    }
}
