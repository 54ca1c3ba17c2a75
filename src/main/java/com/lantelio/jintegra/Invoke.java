/*
 * Marshals an IDispatch::Invoke request and unmarshals its reply. writeBody sends the dispid, the
 * locale, the flags and then DISPPARAMS. In DISPPARAMS each by-ref argument is sent as an empty
 * placeholder in rgvarg, and again with its real value in the trailing by-ref section. readBody
 * reads the result and EXCEPINFO, and copies the returned by-ref values into the same Variant
 * objects the caller passed. A nonzero HRESULT becomes an AutomationException carrying the source
 * and description.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IDispatch::Invoke (opnum 6, MS-OAUT 3.1.4.4), written as ComObjectStub.handleInvoke
 * reads it and read as ComObjectStub.writeInvokeResult writes the reply.
 */
class Invoke extends Rpc
{
    int dispid;
    long flags;
    Variant[] args; // in their natural order; by-ref ones (VT_BYREF) come back with the callee's values
    /**
     * Dispids of the named arguments, written after the VARIANTs; an empty array sends a null
     * pointer for rgdispidNamedArgs.
     */
    int[] namedArgs;
    /**
     * Filled by readBody from the reply; null until then.
     */
    Variant result;

    Invoke(int dispid, long flags, Variant[] args, int[] namedArgs)
    {
        this.dispid = dispid;
        this.flags = flags;
        this.args = args;
        this.namedArgs = namedArgs;
    }

    String getName()
    {
        return "";
    }

    void writeBody(MarshalWriter w) throws IOException
    {
        writeRequestHeader(w);
        w.writeInt(dispid, null, null);
        w.writeUuid(ComClassInfo.NULL_UUID, null);
        w.writeUnsignedInt(1033, null, null); // lcid, as GetIdsOfNames sends it
        w.writeUnsignedInt(flags, null, null);
        // DISPPARAMS: the pointers and counts, then the VARIANTs (rgvarg[0] is the last argument)
        w.writeUnsignedInt(args.length == 0 ? 0 : w.nextPointerId(), null, null);
        w.writeUnsignedInt(namedArgs.length == 0 ? 0 : w.nextPointerId(), null, null);
        w.writeUnsignedInt(args.length, null, null);
        w.writeUnsignedInt(namedArgs.length, null, null);
        // Conformance of the rgvarg array, followed by one referent id per VARIANT pointer.
        w.writeUnsignedInt(args.length, null, null);
        for (int i = 0; i < args.length; i++)
        {
            w.writeUnsignedInt(w.nextPointerId(), null, null);
        }
        // Counts the by-ref arguments while rgvarg is written in reverse, so the last element of
        // args is rgvarg[0].
        int byRef = 0;
        for (int i = args.length - 1; i >= 0; i--)
        {
            if ((args[i].getVT() & 0x4000) != 0) byRef++;
            ((args[i].getVT() & 0x4000) != 0 ? new Variant("", 0, null) : args[i]).write(w); // by-ref ones follow apart
        }
        // the stub aligns to 4 when at least 4 bytes past an 8-boundary, otherwise to 8
        w.writePadding(w.alignmentRemainder(8) >= 4 ? 4 : 8);
        if (namedArgs.length > 0)
        {
            w.writeUnsignedInt(namedArgs.length, null, null);
            for (int i = 0; i < namedArgs.length; i++)
            {
                // The mask sends a negative dispid as its unsigned 32-bit form, e.g. -3 becomes
                // 0xFFFFFFFD.
                w.writeUnsignedInt(namedArgs[i] & 0xFFFFFFFFL, null, null);
            }
        }
        w.writeUnsignedInt(byRef, null, null); // cVarRef
        w.writeUnsignedInt(byRef, null, null); // rgVarRefIdx: positions in rgvarg
        for (int i = 0; i < args.length; i++)
        {
            // Index in the reversed rgvarg of argument i: with 3 arguments, args[0] is rgvarg[2].
            if ((args[i].getVT() & 0x4000) != 0) w.writeUnsignedInt(args.length - 1 - i, null, null);
        }
        w.writeUnsignedInt(byRef, null, null); // rgVarRef
        for (int i = 0; i < byRef; i++)
        {
            w.writeUnsignedInt(w.nextPointerId(), null, null);
        }
        for (int i = 0; i < args.length; i++)
        {
            if ((args[i].getVT() & 0x4000) != 0) args[i].write(w);
        }
    }

    void readBody(UnmarshalReader r) throws IOException
    {
        readResponse(r);
        r.readUnsignedInt(null, null); // pVarResult
        result = new Variant("");
        result.read(r);
        r.readUnsignedInt(null, null);
        // EXCEPINFO, as the stub writes it
        r.readShort(null, null);
        r.readShort(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null); // scode
        String source = r.readBstr(null);
        String description = r.readBstr(null);
        r.readBstr(null);
        r.readUnsignedInt(null, null); // puArgErr
        // Each by-ref Variant reads its new value in place, so the caller's args array ends up
        // holding the callee's values.
        if (r.readUnsignedInt(null, null) > 0) // the by-ref VARIANTs, in the order sent
        {
            for (int i = 0; i < args.length; i++)
            {
                if ((args[i].getVT() & 0x4000) != 0) args[i].read(r);
            }
        }
        // Read after EXCEPINFO and the by-ref values; any nonzero HRESULT throws, with the source
        // and description read above.
        long hr = r.readUnsignedInt(null, null);
        if (hr != 0)
        {
            AutomationException e = new AutomationException(hr, description);
            e.source = source;
            throw e;
        }
    }

    int getOpnum()
    {
        return 6;
    }
}
