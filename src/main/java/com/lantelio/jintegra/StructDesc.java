/*
 * Builds and caches, per class, a list of Params describing the class's public instance fields, so
 * a structure can be marshalled field by field. forClass is the cached entry point, and
 * getAlignment folds the fields' alignments into one value for the whole structure.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The NDR layout of a structure class: one Param per public instance field,
 * in declaration order, typed by the field's Java type.
 */
class StructDesc
{
    /**
     * Cache shared by all callers and keyed by Class. It is written only inside the synchronized
     * forClass, so each class gets one StructDesc.
     */
    static Hashtable descs = new Hashtable();

    Class targetClass;
    // null when the class has no public instance fields
    Param[] fields;

    StructDesc(Class c)
    {
        targetClass = c;
        Vector v = new Vector();
        Field[] f = c.getDeclaredFields();
        for (int i = 0; i < f.length; i++)
        {
            int m = f[i].getModifiers();
            // Private, protected, package-level and static fields are skipped, so they never
            // travel.
            if (!Modifier.isPublic(m) || Modifier.isStatic(m))
                continue;
            Class t = f[i].getType();
            int vt = Variant.vtOf(t);
            // A field type that vtOf does not know (result 9) gets a Param built with other
            // arguments. Array fields also record their component type.
            Param p = vt == 9 ? new Param(f[i].getName(), 36, 0, 1, t, null)
                    : new Param(f[i].getName(), vt, 0, 8, t.isArray() ? t.getComponentType() : null, null);
            p.field = f[i];
            v.addElement(p);
        }
        // With no fields the array stays null, and getAlignment then gives 1.
        if (!v.isEmpty())
        {
            fields = new Param[v.size()];
            v.copyInto(fields);
        }
    }

    static synchronized StructDesc forClass(Class c)
    {
        StructDesc d = (StructDesc) descs.get(c);
        if (d == null)
            descs.put(c, d = new StructDesc(c));
        return d;
    }

    // the largest alignment of the fields
    int getAlignment()
    {
        int a = 1;
        for (int i = 0; fields != null && i < fields.length; i++)
            a = Math.max(a, fields[i].isArray() ? 4 : Marshaller.alignmentOf(fields[i]));
        return a;
    }

    static int alignmentOf(Class c)
    {
        return forClass(c).getAlignment();
    }
}
