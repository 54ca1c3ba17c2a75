/*
 * Holds one interface reference of a COM object and converts it to and from wire form: an
 * MInterfacePointer wrapping a full OBJREF, an OBJREF after a byte count, or a bare STDOBJREF. A
 * reference read from the wire, unless it names an object of this runtime, is bound through
 * OxidResolverClient to the RemoteObjectExporter for its OXID. That exporter receives its public
 * references, carries its calls and QueryInterface requests, and takes the references back on
 * release. A local reference has no exporter: lookups go to the ComObjectStub that LicenseRegistry
 * finds by IPID, and release returns the counts to that stub. release takes effect once, and call
 * fails after it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A reference to one interface of a COM object (an OBJREF, MS-DCOM 2.2.18): the
 * object's OXID, OID and IPID, the bindings of its OXID resolver and the public
 * references it carries. A reference that a peer sent is bound to the
 * RemoteObjectExporter of its OXID, which counts, pings and releases it.
 */
class StdObjRef
{
    private static final long OBJREF_SIGNATURE = 0x574f454dL; // "MEOW"
    private static final int FLAGS_STANDARD = 1;
    private static final int FLAGS_CUSTOM = 4;

    Uuid iid;
    int flags;
    int cPublicRefs;
    long oxid;
    long oid;
    Uuid ipid;
    NameTable resolverBindings;
    RemoteObjectExporter exporter;
    private boolean released;
    private AutomationException error; // the error info that a custom OBJREF carried

    /**
     * A reference to a local object that this runtime exports.
     */
    StdObjRef(long oid, long oxid, NameTable resolverBindings, Uuid ipid)
    {
        this.oid = oid;
        this.oxid = oxid;
        this.resolverBindings = resolverBindings;
        this.ipid = ipid;
        // Starts with five public references, which marshal writes into the STDOBJREF.
        this.cPublicRefs = 5;
    }

    /**
     * Reads an MInterfacePointer (MS-DCOM 2.2.14) whose referent the caller has read.
     */
    StdObjRef(boolean unused, UnmarshalReader r) throws IOException
    {
        r.readUnsignedInt(null, null); // conformance
        // The first word is the conformance and the next is the OBJREF's byte length; the OBJREF
        // is then parsed from a reader over those bytes alone.
        byte[] data = new byte[(int) r.readUnsignedInt(null, null)];
        r.readFully(data, null);
        readObjRef(r.withBytes(data));
        // A reference to an object exported by this runtime is not bound, so no resolver is
        // contacted for it.
        if (getLocalObject() == null) bind(null);
    }

    /**
     * Reads an OBJREF that follows its byte count (as the error-info extent of a reply carries it).
     */
    StdObjRef(boolean unused, boolean unused2, UnmarshalReader r) throws IOException
    {
        r.readUnsignedInt(null, null);
        readObjRef(r);
    }

    /**
     * Reads a bare STDOBJREF (MS-DCOM 2.2.18.2), as RemQueryInterface returns it; attach binds it.
     */
    StdObjRef(UnmarshalReader r) throws IOException
    {
        readStd(r);
    }

    private void readObjRef(UnmarshalReader r) throws IOException
    {
        r.setAligning(true);
        // Any first word other than the OBJREF signature ends the read with an IOException.
        if (r.readUnsignedInt(null, null) != OBJREF_SIGNATURE)
        {
            throw new IOException(ErrorMessages.OBJ_REF_MEOW_NOT_FOUND);
        }
        int objRefFlags = (int) r.readUnsignedInt(null, null);
        iid = r.readUuid(null, null);
        if (objRefFlags == FLAGS_CUSTOM)
        {
            r.readUuid(null, null); // clsid
            r.readUnsignedInt(null, null); // cbExtension
            r.readUnsignedInt(null, null); // size
            error = new AutomationException(r.readUnsignedInt(null, null));
            error.source = r.readBstr(null);
            error.description = r.readBstr(null);
            return;
        }
        readStd(r);
        resolverBindings = new NameTable(r);
    }

    private void readStd(UnmarshalReader r) throws IOException
    {
        // Field order follows the STDOBJREF layout: flags, public reference count, the 64-bit OXID
        // and OID, then the IPID.
        flags = (int) r.readUnsignedInt(null, null);
        cPublicRefs = (int) r.readUnsignedInt(null, null);
        oxid = r.readAlignedLong(null, null);
        oid = r.readAlignedLong(null, null);
        ipid = r.readUuid(null, null);
    }

    /**
     * Binds this reference to the exporter of its OXID, which then holds its public references.
     */
    void bind(AuthInfo authInfo) throws IOException
    {
        // Gets or creates the exporter entry for this OXID from the resolver client of these
        // bindings.
        attach(resolverBindings, OxidResolverClient.forEndpoint(resolverBindings, authInfo).getOrCreateEntry(oxid), iid);
    }

    void attach(NameTable resolverEndpoint, RemoteObjectExporter exporter, Uuid iid)
    {
        this.resolverBindings = resolverEndpoint;
        this.exporter = exporter;
        this.iid = iid;
        // The exporter's OXID replaces the one read, and exporter.addRef takes this reference's
        // whole cPublicRefs count.
        this.oxid = exporter.getOxid();
        exporter.addRef(ipid, oid, cPublicRefs);
    }

    int getCPublicRefs()
    {
        return cPublicRefs;
    }

    Uuid getIpid()
    {
        return ipid;
    }

    NameTable getResolverEndpoint()
    {
        return resolverBindings;
    }

    AutomationException getAutomationException()
    {
        return error;
    }

    /**
     * The Java object behind this reference, if this runtime exports it.
     */
    Object getLocalObject()
    {
        if (oxid != LicenseRegistry.getStartTime()) return null;
        ComObjectStub stub = LicenseRegistry.getEntryByUuid(ipid);
        return stub == null ? null : stub.getTarget();
    }

    StdObjRef forIid(Uuid iid, AuthInfo authInfo) throws IOException
    {
        // Only an unbound reference whose OXID belongs to this runtime is answered by its local
        // stub without a network call; every other reference goes through RemQueryInterface.
        ComObjectStub stub = exporter == null && oxid == LicenseRegistry.getStartTime() ? LicenseRegistry.getEntryByUuid(ipid) : null;
        return stub != null ? stub.createRefForIid(iid) : queryInterface(iid, authInfo);
    }

    /**
     * RemQueryInterface on the object; null if it does not support the interface.
     */
    StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException
    {
        // Binds on first use when no exporter is attached yet.
        if (exporter == null) bind(authInfo);
        return exporter.queryInterface(ipid, iid, authInfo);
    }

    void call(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
    {
        // A released reference refuses calls before any binding or network traffic.
        if (released) throw new IOException(ErrorMessages.ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ);
        if (exporter == null) bind(authInfo); // a reference to a local object, called over the wire too
        exporter.callRemote(ipid, rpc, iid, authInfo);
        // An error the reply carried is rethrown here, so callers see remote failures as
        // exceptions.
        if (rpc.getException() != null) throw rpc.getException();
    }

    /**
     * Gives back the public references of this reference.
     */
    void release(AuthInfo authInfo)
    {
        synchronized (this)
        {
            // The flag is set under the lock so that concurrent callers give the references back
            // only once; the giving back itself runs outside the lock.
            if (released) return;
            released = true;
        }
        if (exporter == null)
        {
            ComObjectStub stub = LicenseRegistry.getEntryByUuid(ipid);
            // A local reference returns its count to the stub found by IPID; if no stub is
            // registered, nothing happens.
            if (stub != null) stub.releaseRefs(cPublicRefs);
            return;
        }
        try
        {
            exporter.releaseRemote(ipid, oid, cPublicRefs, false, authInfo);
        }
        catch (IOException e)
        {
            // A failed remote release is logged and not thrown, so release never fails its caller.
            Log.logError(ErrorMessages.translate(ErrorMessages.FAILED_TO_RELEASE, this, e));
        }
    }

    /**
     * Writes the MInterfacePointer of this reference; the caller has written its referent.
     */
    void marshal(MarshalWriter w, Uuid iid, boolean unused) throws IOException
    {
        // The OBJREF is built in its own writer first, so its byte length is known before the two
        // count fields are written.
        MarshalWriter data = new MarshalWriter(true, null);
        data.setAligning(true);
        data.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        data.writeUnsignedInt(FLAGS_STANDARD, null, null);
        // A null iid falls back to the interface this reference was read or built for.
        data.writeUuid(iid == null ? this.iid : iid, null);
        marshal(data);
        resolverBindings.writeTo(data);
        byte[] bytes = data.toByteArray();
        w.writeUnsignedInt(bytes.length, null, null); // conformance
        w.writeUnsignedInt(bytes.length, null, null); // ulCntData
        w.writeBytes(bytes, 0, bytes.length, null);
    }

    /**
     * Writes the bare STDOBJREF.
     */
    void marshal(MarshalWriter w) throws IOException
    {
        w.writeUnsignedInt(flags, null, null);
        w.writeUnsignedInt(cPublicRefs, null, null);
        w.writeHyper(oxid, null, null);
        w.writeHyper(oid, null, null);
        w.writeUuid(ipid, null);
    }

    /**
     * Writes the byte count and the custom OBJREF that carries an error's info
     * (its HRESULT, source and description); the count leaves out its own four
     * bytes, and the whole is padded to eight.
     */
    static void writeErrorCustomObjRef(MarshalWriter out, AutomationException e) throws IOException
    {
        MarshalWriter data = new MarshalWriter(true, null);
        data.setAligning(true);
        data.writeUnsignedInt(e.getCode(), null, null);
        data.writeBstr(e.getSource(), null);
        data.writeBstr(e.getDescription(), null);
        byte[] bytes = data.toByteArray();
        // 52 bytes of fixed fields (the byte count, signature, flags, two 16-byte UUIDs,
        // cbExtension and size) plus the error data; e.g. 30 data bytes give length 82, padding 6
        // and a count of 84.
        int length = 52 + bytes.length;
        int padding = (8 - length % 8) % 8;
        out.writeUnsignedInt(length - 4 + padding, null, null);
        out.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        out.writeUnsignedInt(FLAGS_CUSTOM, null, null);
        out.writeUuid(ComClassInfo.IID_IUNKNOWN, null);
        out.writeUuid(ComClassInfo.ERROR_HANDLER_CLSID, null);
        out.writeUnsignedInt(0, null, null); // cbExtension
        // The size counts the padding too, so the byte count, fixed fields and data together fill
        // a multiple of 8 bytes.
        out.writeUnsignedInt(bytes.length + padding, null, null);
        out.writeBytes(bytes, 0, bytes.length, null);
        out.writeBytes(new byte[padding], 0, padding, null);
    }

    public String toString()
    {
        return ErrorMessages.translate(ErrorMessages.COM_OBJ_REFERENCE_VIA_IID, ipid, iid);
    }
}
