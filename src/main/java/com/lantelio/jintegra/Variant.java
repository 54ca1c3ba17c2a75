/*
 * Marshals and unmarshals one OLE Automation VARIANT in NDR, including SAFEARRAYs of one or two
 * dimensions, and maps between Java types and VT codes through the parallel tables javaTypes and
 * javaVts. write first renders the value into a child writer so the header can carry the body's
 * length in 8-byte units. read consumes the same header and dispatches on the type it finds.
 * Strings, interfaces, arrays and values flagged 0x4000 send a referent id before their data, and
 * a null is sent as id 0. A Variant holds name (a label for the writers and error messages), vt,
 * value and scode, which is used only for type 10.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An OLE Automation VARIANT as it travels in NDR: a 16-byte header with the
 * type, the type again as the union switch, then the value; pointers (BSTR,
 * interfaces, arrays, by-ref values) are followed by what they point at.
 */
public class Variant
{
    /**
     * Parallel to javaVts: entry i of one matches entry i of the other. Boxed and primitive forms
     * come in pairs with the primitive at the odd index, and Date and Object also sit at odd
     * indexes; classOf scans only those.
     */
    static final Class[] javaTypes = { Boolean.class, boolean.class, Byte.class, byte.class, Short.class,
            short.class, Integer.class, int.class, Long.class, long.class, Float.class, float.class,
            Double.class, double.class, String.class, Date.class, BigDecimal.class, Object.class };
    static final int[] javaVts = { 11, 11, 17, 17, 2, 2, 3, 3, 20, 20, 4, 4, 5, 5, 8, 7, 14, 12 };

    String name;
    int vt;
    Object value;
    /**
     * Holds the number for type 10, kept apart from value. read stores it here and leaves value
     * null.
     */
    long scode;

    public Variant(String name)
    {
        this.name = name;
    }

    // vt 12 (VARIANT) takes the type of the value
    public Variant(String name, int vt, Object value)
    {
        this.name = name;
        this.value = value;
        // Type 12 is replaced by the type of the value, so this constructor never keeps 12: an
        // Integer gives 3, null gives 1, and EmptyVariant.TYPE gives 0.
        this.vt = vt == 12 ? vtOfValue(value) : vt;
        // A Variant given as the value is flattened. Its own type, value and scode replace the 9
        // that vtOfValue produced for the Variant class.
        if (vt == 12 && value instanceof Variant)
        {
            this.vt = ((Variant) value).vt;
            this.value = ((Variant) value).value;
            this.scode = ((Variant) value).scode;
        }
    }

    /**
     * Puts the number in scode, not value. writeValue sends scode only for type 10.
     */
    public Variant(String name, int vt, long value)
    {
        this.name = name;
        this.vt = vt;
        this.scode = value;
    }

    public int getVT()
    {
        return vt;
    }

    public Object getVARIANT()
    {
        return value;
    }

    /**
     * Arrays OR 0x2000 onto their element type, recursively, so int[] gives 0x2003 and int[][]
     * also gives 0x2003. Classes not in the table give 9.
     */
    static int vtOf(Class c)
    {
        if (c.isArray())
            return vtOf(c.getComponentType()) | 0x2000;
        for (int i = 0; i < javaTypes.length; i++)
            if (javaTypes[i] == c)
                return javaVts[i];
        return 9;
    }

    static int vtOfValue(Object v)
    {
        // null maps to 1 and the EmptyVariant.TYPE marker to 0; anything else goes by its class.
        return v == null ? 1 : v == EmptyVariant.TYPE ? 0 : vtOf(v.getClass());
    }

    static Class classOf(int vt)
    {
        // A vt found at an odd index maps to the primitive form (3 gives int.class), or to Date or
        // Object. Other types fall through to the switch, and unknown ones become Object.
        for (int i = 1; i < javaTypes.length; i += 2)
            if (javaVts[i] == vt)
                return javaTypes[i];
        switch (vt)
        {
            case 16: return byte.class;
            case 18: return short.class;
            case 10: case 19: case 22: case 23: return int.class;
            case 6: case 21: return long.class;
            case 7: return Date.class;
            case 8: return String.class;
            case 14: return BigDecimal.class;
            default: return Object.class;
        }
    }

    static void writeEmpty(MarshalWriter w) throws IOException
    {
        // Type 0 writes a header and an empty body.
        new Variant(null, 0, null).write(w);
    }

    //--------------------------------------------------------------------
    void write(MarshalWriter w) throws IOException
    {
        // The header starts on an 8-byte boundary. The child writer's position is set 20 bytes
        // further on, so alignment inside the body matches where the body will really land after
        // the 20-byte header.
        w.align(8);
        MarshalWriter body = w.createChild();
        body.position = w.position + 20;
        writeValue(body, vt, value);
        byte[] b = body.toByteArray();
        w.beginGroup(name);
        // Size in 8-byte units, rounded up: a 4-byte body gives (20 + 4 + 7) / 8 = 3.
        w.writeUnsignedInt((20 + b.length + 7) / 8, null, null);
        w.writeUnsignedInt(0, null, null);
        w.writeShort(vt, null, null);
        // These three zero shorts complete the 16 bytes before the union switch.
        w.writeShort(0, null, null);
        w.writeShort(0, null, null);
        w.writeShort(0, null, null);
        w.writeUnsignedInt(vt, null, null);
        w.writeBytes(b, 0, b.length, name);
        w.endGroup();
    }

    void read(UnmarshalReader r) throws IOException
    {
        // Mirrors write. The size, the reserved word, the three shorts and the switch are read and
        // discarded, and only the header type decides how the value is read.
        r.align(8);
        r.beginGroup(name);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        vt = r.readUnsignedShort(null, null);
        r.readShort(null, null);
        r.readShort(null, null);
        r.readShort(null, null);
        r.readUnsignedInt(null, null);
        value = readValue(r, vt);
        r.endGroup();
    }

    private void writeValue(MarshalWriter w, int vt, Object v) throws IOException
    {
        // Array types go through a fresh Variant with this name, which writes the SAFEARRAY
        // pointer and data.
        if ((vt & 0x2000) != 0)
        {
            new Variant(name, vt, v).writeArray(w, name);
            return;
        }
        // With 0x4000 set, a referent id comes first and the base type follows, even when v is
        // null. A flagged VARIANT is written as a whole nested Variant with its own header.
        if ((vt & 0x4000) != 0)
        {
            w.writeUnsignedInt(w.nextPointerId(), null, null);
            vt &= ~0x4000;
            if (vt == 12)
            {
                new Variant(name, 12, v).write(w);
                return;
            }
        }
        // Non-numbers become 0 for the numeric cases, so a null there sends zero. The cases
        // needing other types cast v themselves.
        Number n = v instanceof Number ? (Number) v : new Long(0);
        switch (vt)
        {
            case 0:
            case 1:
                return;
            case 2:
            case 18:
                w.writeShort(n.shortValue(), null, name);
                return;
            case 11:
                // true is sent as -1 (all bits set) and false as 0. readValue takes any nonzero
                // value as true.
                w.writeShort(((Boolean) v).booleanValue() ? -1 : 0, null, name);
                return;
            case 3:
            case 19:
            case 22:
            case 23:
                w.writeInt(n.intValue(), null, name);
                return;
            case 10:
                w.writeUnsignedInt(scode, null, name);
                return;
            case 4:
                w.writeFloat(n.floatValue(), null, name);
                return;
            case 5:
                w.writeDouble(n.doubleValue(), null, name);
                return;
            case 6:
            case 20:
            case 21:
                w.writeLong(n.longValue(), null, name);
                return;
            case 7:
                w.writeDate((Date) v, name);
                return;
            case 8:
                // A null string goes out as referent id 0 with no BSTR behind it.
                w.writeUnsignedInt(v == null ? 0 : w.nextPointerId(), null, name);
                if (v != null)
                    w.writeBstr((String) v, name);
                return;
            case 14:
                w.writeDecimal((BigDecimal) v, name);
                return;
            case 16:
            case 17:
                w.writeByte(n.byteValue(), null, name);
                return;
            case 9:
            case 13:
            {
                // A null interface is id 0 with no data. Otherwise the object becomes an object
                // reference marshalled for the IDispatch IID when the type is 9, or the IUnknown
                // IID when it is 13.
                w.writeUnsignedInt(v == null ? 0 : w.nextPointerId(), null, name);
                Uuid iid = vt == 9 ? ComClassInfo.IID_IDISPATCH : ComClassInfo.IID_IUNKNOWN;
                if (v != null)
                    LicenseRegistry.toObjRef(v, iid, null).marshal(w, iid, false);
                return;
            }
            default:
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
        }
    }

    private Object readValue(UnmarshalReader r, int vt) throws IOException
    {
        // A zero pointer id yields a null array; otherwise readArray also sets this.vt.
        if ((vt & 0x2000) != 0)
            return r.readUnsignedInt(null, name) == 0 ? null : readArray(r, vt);
        if ((vt & 0x4000) != 0)
        {
            // A flagged value with id 0 reads as null, and no body is consumed.
            if (r.readUnsignedInt(null, name) == 0)
                return null;
            vt &= ~0x4000;
        }
        switch (vt)
        {
            case 0:
                return EmptyVariant.TYPE;
            case 1:
                return null;
            case 2:
            case 18:
                return new Short(r.readShort(null, name));
            case 11:
                return new Boolean(r.readShort(null, name) != 0);
            case 3:
            case 19:
            case 22:
            case 23:
                return new Integer(r.readInt(null, name));
            case 10:
                // The number for type 10 lands in scode, and the returned value is null.
                scode = r.readUnsignedInt(null, name);
                return null;
            case 4:
                return new Float(r.readFloatValue(null, name));
            case 5:
                return new Double(r.readDoubleValue(null, name));
            case 6:
            case 20:
            case 21:
                return new Long(r.readAlignedLong(null, name));
            case 7:
                return r.readDate(name);
            case 8:
                // Referent id 0 means a null string.
                return r.readUnsignedInt(null, name) == 0 ? null : r.readBstr(name);
            case 14:
                return r.readDecimal(name);
            case 16:
            case 17:
                return new Byte((byte) r.readByte(null, name));
            case 9:
            case 13:
            {
                if (r.readUnsignedInt(null, name) == 0)
                    return null;
                // The reference is read from the stream. When unwrapRef gives nothing back, a
                // proxy for the reference's IID is made instead.
                StdObjRef ref = new StdObjRef(false, r);
                Object result = LicenseRegistry.unwrapRef(ref);
                return result == null ? InterfaceDesc.createProxy(ref, ref.iid) : result;
            }
            // Reached for values flagged 0x4000 over type 12: the nested VARIANT is read with its
            // own header, and only its value is kept.
            case 12:
            {
                Variant inner = new Variant(name);
                inner.read(r);
                return inner.value;
            }
            default:
                throw new IOException(ErrorMessages.translate(ErrorMessages.CANNOT_READ_VT, Integer.toString(vt)));
        }
    }

    //--------------------------------------------------------------------
    // SAFEARRAY: the pointer, then the descriptor with its bounds, then the
    // elements (pointer-valued elements: all referent ids, then the data).
    //--------------------------------------------------------------------
    void writeArray(MarshalWriter w, String label) throws IOException
    {
        // A null array is a zero pointer with no descriptor.
        w.writeUnsignedInt(value == null ? 0 : w.nextPointerId(), null, label);
        if (value != null)
            writeArrayData(w, label);
    }

    void writeArrayData(MarshalWriter w, String label) throws IOException
    {
        // The value must be a Java array. elemVt keeps the low 12 bits, dropping the 0x2000 and
        // 0x4000 flags.
        if (!value.getClass().isArray())
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY, value));
        int elemVt = vt & 0xfff;
        int[] dims = { Array.getLength(value), 1 };
        int cDims = 1;
        // The dimension count comes from the first element only. If it is a non-null array, the
        // value is treated as 2-D with every row as long as row 0, so new int[3][4] gives dims {3,
        // 4}. A third level is refused.
        if (Array.getLength(value) > 0 && Array.get(value, 0) != null && Array.get(value, 0).getClass().isArray())
        {
            cDims = 2;
            dims[1] = Array.getLength(Array.get(value, 0));
            if (dims[1] > 0 && Array.get(Array.get(value, 0), 0) != null
                    && Array.get(Array.get(value, 0), 0).getClass().isArray())
                throw new RuntimeException(ErrorMessages.ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED);
        }
        // count is rows times columns; a 1-D array keeps dims[1] = 1.
        int count = dims[0] * dims[1];
        int[] sizes = sizesOf(elemVt);
        w.beginGroup(label);
        // Written in order: the conformant dimension count, cDims again, a zero short, the element
        // size, a zero word, the union switch from sizesOf, the count, and a referent id for the
        // data.
        w.writeUnsignedInt(cDims, null, null);
        w.writeShort(cDims, null, null);
        w.writeShort(0, null, null);
        w.writeUnsignedInt(sizes[1], null, null);
        w.writeUnsignedInt(0, null, null);
        w.writeUnsignedInt(sizes[0], null, null);
        w.writeUnsignedInt(count, null, null);
        w.writeUnsignedInt(w.nextPointerId(), null, null);
        // Bounds go last dimension first, each as a count and a lower bound of 0; readArray reads
        // them in the same reversed order.
        for (int d = cDims - 1; d >= 0; d--)
        {
            w.writeUnsignedInt(dims[d], null, null);
            w.writeInt(0, null, null);
        }
        w.writeUnsignedInt(count, null, null);
        Object[] flat = new Object[count];
        for (int i = 0; i < count; i++)
            flat[i] = cDims == 1 ? Array.get(value, i) : Array.get(Array.get(value, i % dims[0]), i / dims[0]);
        // For pointer-typed elements, all referent ids are sent before any data. A null string or
        // interface gets id 0 and no data, while a VARIANT element always gets an id because a
        // null is written as a type-1 Variant.
        boolean pointers = elemVt == 8 || elemVt == 9 || elemVt == 12 || elemVt == 13;
        for (int i = 0; pointers && i < count; i++)
            w.writeUnsignedInt(flat[i] == null && elemVt != 12 ? 0 : w.nextPointerId(), null, null);
        for (int i = 0; i < count; i++)
        {
            // Element data follows in flat order; VARIANT elements are full nested Variants, each
            // with its own header.
            if (elemVt == 12)
                new Variant(label, 12, flat[i]).write(w);
            else if (pointers && flat[i] == null)
                continue;
            else if (elemVt == 8)
                w.writeBstr((String) flat[i], label);
            else if (pointers)
                LicenseRegistry.toObjRef(flat[i], elemVt == 9 ? ComClassInfo.IID_IDISPATCH : ComClassInfo.IID_IUNKNOWN, null)
                        .marshal(w, elemVt == 9 ? ComClassInfo.IID_IDISPATCH : ComClassInfo.IID_IUNKNOWN, false);
            else
                writeValue(w, elemVt, flat[i]);
        }
        w.endGroup();
    }

    Object readArray(UnmarshalReader r, int vt) throws IOException
    {
        this.vt = vt | 0x2000;
        int elemVt = vt & 0xfff;
        r.beginGroup(name);
        long conformance = r.readUnsignedInt(null, null);
        int cDims = r.readUnsignedShort(null, null);
        r.readUnsignedShort(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        // Only 1 or 2 dimensions are accepted, and the conformance word must equal cDims; anything
        // else raises an IOException.
        if (cDims < 1 || cDims > 2 || conformance != cDims)
            throw new IOException(ErrorMessages.translate(ErrorMessages.TOO_MANY_DIMENSIONS, Integer.toString(cDims)));
        int[] dims = { 1, 1 };
        for (int d = cDims - 1; d >= 0; d--)
        {
            dims[d] = (int) r.readUnsignedInt(null, null);
            r.readInt(null, null);
        }
        int count = dims[0] * dims[1];
        // Fails on a bound that turned negative in the cast to int, or on a conformant count other
        // than rows times columns.
        if (dims[0] < 0 || dims[1] < 0 || r.readUnsignedInt(null, null) != count)
            throw new IOException(ErrorMessages.translate(ErrorMessages.TOO_MANY_DIMENSIONS, Integer.toString(count)));
        boolean pointers = elemVt == 8 || elemVt == 9 || elemVt == 12 || elemVt == 13;
        // ids is filled only for pointer types. Elsewhere it stays zero and is never consulted,
        // because pointers is false.
        long[] ids = new long[count];
        for (int i = 0; pointers && i < count; i++)
            ids[i] = r.readUnsignedInt(null, null);
        Class elem = classOf(elemVt);
        // The element class comes from classOf, so a type-3 array returns as int[] or
        // int[rows][cols], and unknown types give Object arrays.
        value = cDims == 1 ? Array.newInstance(elem, count) : Array.newInstance(elem, new int[] { dims[0], dims[1] });
        for (int i = 0; i < count; i++)
        {
            Object v = null;
            if (elemVt == 12)
            {
                Variant inner = new Variant(name);
                inner.read(r);
                v = inner.value;
            }
            else if (pointers && ids[i] == 0)
                continue;
            else if (elemVt == 8)
                v = r.readBstr(name);
            else
                v = readValue(r, elemVt);
            // Same column-major mapping as writeArrayData: element i goes to [i % rows][i / rows].
            Array.set(cDims == 1 ? value : Array.get(value, i % dims[0]), cDims == 1 ? i : i / dims[0], v);
        }
        r.endGroup();
        return value;
    }

    // the SAFEARRAY union switch and the element size of an element type
    private int[] sizesOf(int elemVt)
    {
        // The first entry is the union switch sent in the descriptor and the second the byte size
        // per element. Int elements (3) give {3, 4}, and VARIANT elements (12) give {12, 16}.
        switch (elemVt)
        {
            case 16: case 17: return new int[] { 16, 1 };
            case 2: case 11: case 18: return new int[] { 2, 2 };
            case 3: case 4: case 10: case 19: case 22: case 23: return new int[] { 3, 4 };
            case 5: case 6: case 7: case 20: case 21: return new int[] { 20, 8 };
            case 14: return new int[] { 20, 16 };
            case 8: case 9: case 13: return new int[] { elemVt, 4 };
            case 12: return new int[] { 12, 16 };
            default:
                throw new RuntimeException(ErrorMessages.translate(ErrorMessages.SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION, Integer.toString(elemVt)));
        }
    }

    // An array of elem (or of arrays of elem) holding the elements of a.
    static Object coerceArray(Object a, Class elem)
    {
        // Copies element by element into a new array of elem, recursing when elem is itself an
        // array type so inner rows are rebuilt too; null rows stay null. Array.set unboxes into
        // primitive arrays, so an Object[] of Integers with elem int.class gives an int[].
        int n = Array.getLength(a);
        Object result = Array.newInstance(elem, n);
        for (int i = 0; i < n; i++)
        {
            Object v = Array.get(a, i);
            Array.set(result, i, elem.isArray() && v != null ? coerceArray(v, elem.getComponentType()) : v);
        }
        return result;
    }
}
