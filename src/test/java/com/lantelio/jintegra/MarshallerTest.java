/*
 * Round-trips method calls through Marshaller without a connection. A client Marshaller builds the
 * request for a MemberDesc and its args, and serve reads that request back with a second
 * Marshaller, as a server would. The server's writeArgs reply is then fed to the client's
 * readResults, so out values and the return value land in the client's args. Padding depends on
 * where a stream starts, so each UnmarshalReader is given the origin its writer counted from. The
 * Param type codes pair one to one with the Java values in args.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import org.junit.Test;

public class MarshallerTest
{
    /**
     * A plain class with public fields, marshalled as the record parameter of the first test.
     */
    public static class Point
    {
        public int x;
        public double y;
        public String label;
    }

    /**
     * Only its Field is used: the fixed-size array test names it through getField.
     */
    public static int[] fixed;

    static Param param(int vt, int flags)
    {
        return new Param("p" + vt, vt, flags, 8, null, null);
    }

    static UnmarshalReader reader(MarshalWriter w, int origin)
    {
        // The reader is little-endian with alignment on. Its position is set to origin, so padding
        // is counted as the writer counted it.
        UnmarshalReader r = new UnmarshalReader(true, new ByteArrayInputStream(w.toByteArray()), null);
        r.setAligning(true);
        r.position = origin;
        return r;
    }

    static MemberDesc member(Param[] params)
    {
        // The last Param gets no Java parameter type, so each list here ends with one extra entry.
        // Out params get String[], the rest Object.
        Class[] types = new Class[params.length - 1];
        for (int i = 0; i < types.length; i++)
            types[i] = params[i].isOut() ? String[].class : Object.class;
        return new MemberDesc("m", types, params);
    }

    static Marshaller client(MemberDesc md, Object[] args) throws IOException
    {
        Marshaller m = new Marshaller(md);
        m.args = args;
        m.setCausalityId(new Uuid());
        m.setVersion(5, 7);
        return m;
    }

    // the request as the server's Marshaller sees it: stub after the 40-byte header and ORPCTHIS
    static Marshaller serve(MemberDesc md, Marshaller client) throws IOException
    {
        // Position 40 lines padding up as if the header preceded the stub, and readFully then
        // drops the 32 bytes ahead of the arguments.
        UnmarshalReader in = reader(client.buildRequest(), 40);
        in.readFully(new byte[32], null);
        Marshaller server = new Marshaller(md);
        server.readArgs(in);
        return server;
    }

    @Test
    public void callArgumentsAndResultsRoundTrip() throws Exception
    {
        Param sized = param(3, Param.IN);
        // Index 14 is the plain int param whose value, 3, gives this array's length, so {4, 5, 6}
        // travels with its size taken from that argument.
        sized.arraySizeParamIndex = 14;
        sized.assocClass = int.class;
        // The Point class is given so the unmarshalled fields can be put into a new Point.
        Param struct = new Param("s", 36, Param.IN, 1, Point.class, null);
        Param[] params = { param(11, Param.IN), param(17, Param.IN), param(2, Param.IN), param(3, Param.IN),
                param(20, Param.IN), param(4, Param.IN), param(5, Param.IN), param(8, Param.IN),
                param(7, Param.IN), param(12, Param.IN), param(0x2003, Param.IN), param(6, Param.IN),
                param(14, Param.IN), param(31, Param.IN), param(3, Param.IN), sized, struct,
                param(8, Param.IN | Param.OUT), param(12, Param.OUT | Param.RETVAL) };
        Point p = new Point();
        p.x = 7;
        p.y = -2.5;
        p.label = "pt";
        // Each value matches the type code at the same index of params. The last is null because
        // the result slot has no input.
        Object[] args = { Boolean.TRUE, new Byte((byte) -3), new Short((short) 300), new Integer(-70000),
                new Long(1L << 40), new Float(1.5f), new Double(Math.PI), "bstr", new Date(1234567890000L),
                "in a variant", new int[] { 1, -2, 3 }, new Long(123450000L), new BigDecimal("-12.345"), "wide",
                new Integer(3), new int[] { 4, 5, 6 }, p, new String[] { "io" }, null };
        MemberDesc md = member(params);
        Marshaller client = client(md, args);
        Marshaller server = serve(md, client);
        Object[] got = server.args;

        // Only the arrays and Point need element-wise checks. Every other value, including the
        // Date, the Long at index 11 and the BigDecimal, must compare equal.
        for (int i = 0; i < 10; i++)
            assertEquals(args[i], got[i]);
        assertArrayEquals((int[]) args[10], (int[]) got[10]);
        for (int i = 11; i < 15; i++)
            assertEquals(args[i], got[i]);
        assertArrayEquals((int[]) args[15], (int[]) got[15]);
        Point q = (Point) got[16];
        assertEquals(7, q.x);
        assertEquals(-2.5, q.y, 0);
        assertEquals("pt", q.label);
        assertEquals("io", ((String[]) got[17])[0]);

        ((String[]) got[17])[0] = "out";
        MarshalWriter reply = new MarshalWriter(true, null);
        reply.setAligning(true);
        double[][] grid = { { 1, 2, 3 }, { 4, 5, 6 } };
        // grid is passed as the return value, and the client reads the reply from origin 8.
        server.writeArgs(reply, grid);
        client.readResults(reader(reply, 8));
        // Out values land in the client's own holder array. The result arrives as element 0 of an
        // Object[] stored in the retval's arg slot.
        assertEquals("out", ((String[]) args[17])[0]);
        double[][] back = (double[][]) ((Object[]) args[18])[0];
        assertEquals(2, back.length);
        assertArrayEquals(grid[1], back[1], 0);
    }

    @Test
    public void typesTheCodeCannotMarshalEndInItsOwnException() throws Exception
    {
        // The cases are an unsupported type code, an array type with a non-array value, and a
        // three-level nested int array for an array type.
        Object[][] cases = { { param(72, Param.IN), "x" }, { param(0x2003, Param.IN), "not an array" },
                { param(0x200C, Param.IN), new int[1][1][1] } };
        for (int i = 0; i < cases.length; i++)
        {
            MemberDesc md = member(new Param[] { (Param) cases[i][0], param(24, 8) });
            try
            {
                client(md, new Object[] { cases[i][1], null }).buildRequest();
                fail();
            }
            catch (RuntimeException expected)
            {
                // The exact class is checked, so a subclass such as ClassCastException or
                // IllegalArgumentException from deeper code fails the test.
                assertEquals(RuntimeException.class, expected.getClass());
            }
        }
    }

    @Test
    public void safeArrayBoundsAndSpecialVariants() throws Exception
    {
        MarshalWriter w = new MarshalWriter(true, null);
        w.setAligning(true);
        new Variant("a", 0x2003, new int[] { 1, 2 }).writeArrayData(w, "a");
        byte[] b = w.toByteArray();
        // The offsets depend on the layout writeArrayData produces. Changing the byte at 32 must
        // not affect reading, while the byte at 28 must make the read fail.
        b[32] = 1;
        assertArrayEquals(new int[] { 1, 2 }, (int[]) new Variant("a").readArray(
                new UnmarshalReader(true, new ByteArrayInputStream(b), null), 3));
        b[28] = 3;
        try
        {
            new Variant("a").readArray(new UnmarshalReader(true, new ByteArrayInputStream(b), null), 3);
            fail();
        }
        catch (IOException expected)
        {
        }

        Param holder = param(0x2003, Param.OUT);
        Param[] params = { param(12, Param.IN), param(12, Param.IN), holder, param(24, 8) };
        Integer[][] out = new Integer[1][];
        // A null and the empty-variant marker must stay distinct: the server gets null for one and
        // the same EmptyVariant.TYPE instance for the other.
        Object[] args = { null, EmptyVariant.TYPE, out, null };
        MemberDesc md = member(params);
        // member gave this out param String[]. Integer[][] makes the server fill an Integer[] slot
        // instead.
        md.paramTypes[2] = Integer[][].class;
        Marshaller client = client(md, args);
        Marshaller server = serve(md, client);
        assertNull(server.args[0]);
        assertSame(EmptyVariant.TYPE, server.args[1]);
        ((Integer[][]) server.args[2])[0] = new Integer[] { 8, 9 };
        MarshalWriter reply = new MarshalWriter(true, null);
        reply.setAligning(true);
        // There is no return value here, so null is passed where the first test passed grid.
        server.writeArgs(reply, null);
        client.readResults(reader(reply, 8));
        assertArrayEquals(new Integer[] { 8, 9 }, out[0]);
    }

    @Test
    public void fixedSizeArrayParameterIsReadOnce() throws Exception
    {
        Param array = param(3, Param.IN);
        // A fixed dimension of 2 makes the array take exactly two ints. The next int, 6, must
        // therefore land in args[1] and not be read as part of the array.
        array.fixedArrayDimensions = new int[] { 2 };
        array.field = MarshallerTest.class.getField("fixed");
        MemberDesc md = member(new Param[] { array, param(3, Param.IN), param(24, 8) });
        Marshaller server = serve(md, client(md, new Object[] { new int[] { 4, 5 }, new Integer(6), null }));
        assertArrayEquals(new int[] { 4, 5 }, (int[]) server.args[0]);
        assertEquals(new Integer(6), server.args[1]);
    }
}
