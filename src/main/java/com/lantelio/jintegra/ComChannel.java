/*
 * Pools client connections to DCE RPC servers and matches their replies to calls. forEndpoint
 * turns an endpoint's string bindings into a host and port, then asks get for a free pooled
 * channel, which opens a new one when none matches; callers hand it back with release. Before
 * calling an interface, a caller binds it with bindInterface and sends request PDUs with send. It
 * then blocks in getResponses until newPDU, fed by the connection, has stored the call's last
 * fragment. connectionClosed marks the channel closed, wakes every waiter and drops the channel
 * from the pool unless a caller still holds it.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client side of one connection to a DCE RPC server (ncacn_ip_tcp): it
 * binds the interfaces called over it, sends the request fragments and
 * collects the fragments of each response by call id.
 */
final class ComChannel implements PDUFeedable
{
    /**
     * Upper bound on the fragment size. bindInterface keeps the smaller of this and the server's
     * maxRecvFrag, so an offer of 4280 gives 4280 and an offer of 65535 gives 5840.
     */
    private static final int MAX_FRAGMENT = 5840;

    // the channels open, used or free
    private static Vector channels = new Vector();

    // endpoint -> the address through which its server was reached (copyAddress); the
    // bindings that the server sends for its objects are equal to it (NameTable.equals)
    private static Hashtable addresses = new Hashtable();

    /**
     * Set and cleared only under the class lock (get, release, connectionClosed), so a channel in
     * use is never handed to a second caller.
     */
    boolean inUse;

    private String host;
    private int port;
    private AuthProvider auth;
    private OutputStream out;
    private boolean closed;
    /**
     * The last call id handed out; nextCallId pre-increments it, so the first call id is 1.
     */
    private long callId;
    /**
     * Association group id taken from the bind_ack of the first bind; it stays zero until then.
     */
    private long associationGroup;
    /**
     * Stays MAX_FRAGMENT until the first bind is acknowledged.
     */
    private int maxFragmentSize = MAX_FRAGMENT;
    private Uuid interfaceId;

    // iid -> Integer presentation context id
    private Hashtable contexts = new Hashtable();

    // Long call id -> Vector of the fragments received
    private Hashtable responses = new Hashtable();

    // call ids whose responses are dropped
    private Vector discarded = new Vector();

    /**
     * Opens the transport at once and registers this channel as the receiver of its PDUs and of
     * its closing (newPDU, connectionClosed); if opening fails the IOException propagates and
     * nothing is pooled.
     */
    private ComChannel(String host, int port, AuthProvider auth) throws IOException
    {
        this.host = host;
        this.port = port;
        this.auth = auth;
        PDUManager manager = (PDUManager) Manager.get(ComChannel.class, PDUManager.class);
        out = manager.openConnection(host, port, -1, 0, this);
    }

    /**
     * Gets a free channel to one of the endpoint's string bindings, opening
     * one if none is free, and marks it in use by the caller.
     */
    static ComChannel forEndpoint(NameTable ep, Uuid iid, AuthInfo ai) throws IOException
    {
        AuthProvider auth = AuthProvider.create(ai);
        // Thrown only if the endpoint yields no string bindings; otherwise it is replaced by the
        // connect failure of the last binding tried.
        IOException failure = new IOException(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING);
        String[] own = ConnectionManager.getStringBindings();
        String address = (String) addresses.get(ep);
        // Restarts the endpoint's string iteration, so the bindings are tried from the first one.
        ep.rewind();
        for (String binding = ep.nextString(); binding != null; binding = ep.nextString())
        {
            // MS-DCOM 2.2.19.3: a network address, then the port in brackets; no port means 135
            String bindHost = binding;
            int bindPort = 135;
            int open = binding.indexOf('[');
            // For example "srv[1234]" yields host "srv" and port 1234, while "srv" alone keeps
            // host "srv" and port 135.
            if (open != -1)
            {
                bindHost = binding.substring(0, open);
                bindPort = Integer.parseInt(binding.substring(open + 1, binding.indexOf(']', open)));
            }
            // a binding of a server reached through an address (copyAddress) carries its port after that address
            else if (address != null && binding.startsWith(address) && binding.length() > address.length())
            {
                bindHost = address;
                bindPort = Integer.parseInt(binding.substring(address.length()));
            }
            // this runtime's own server writes its bindings without separators: reach it over loopback
            for (int i = 0; own != null && i < own.length; i++)
            {
                // Checked after the parsing above, so a match overrides whatever host and port
                // that parsing produced.
                if (binding.equals(own[i]))
                {
                    bindHost = InetAddress.getLoopbackAddress().getHostAddress();
                    bindPort = ConnectionManager.getLocalPort();
                }
            }
            try
            {
                // The first binding that connects wins; a failure moves on to the next binding.
                return get(bindHost, bindPort, auth);
            }
            catch (IOException e)
            {
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * Gets a free channel to host and port with this authentication, opening
     * one if none is free, and marks it in use by the caller.
     */
    static synchronized ComChannel get(String host, int port, AuthProvider auth) throws IOException
    {
        // Linear scan of the pool; auth must match by equals, so channels opened with different
        // credentials are never shared.
        for (int i = 0; i < channels.size(); i++)
        {
            ComChannel channel = (ComChannel) channels.elementAt(i);
            if (!channel.inUse && !channel.closed && channel.port == port && channel.host.equals(host)
                && channel.auth.equals(auth))
            {
                channel.inUse = true;
                return channel;
            }
        }
        // Added to the pool only after the connection opened successfully.
        ComChannel channel = new ComChannel(host, port, auth);
        channel.inUse = true;
        channels.addElement(channel);
        return channel;
    }

    /**
     * Keeps, for an endpoint that a resolver returned (dst), the address of the
     * host through which that resolver was reached (src): its bindings are
     * reached at that address.
     */
    static void copyAddress(NameTable dst, NameTable src) throws IOException
    {
        // The key of src is resolved through InetAddress, so a host name is stored as its IP text;
        // an unknown host throws UnknownHostException, which is an IOException.
        addresses.put(dst, InetAddress.getByName(src.getKey()).getHostAddress());
    }

    static synchronized void release(ComChannel channel)
    {
        channel.inUse = false;
        // A channel that closed while in use stays pooled until this release removes it, because
        // connectionClosed skips channels that are in use.
        if (channel.closed)
            channels.removeElement(channel);
    }

    void setInterfaceId(Uuid iid)
    {
        interfaceId = iid;
    }

    /**
     * Binds the interface on this connection if it is not bound yet: the
     * first interface with a bind (and auth3 when authenticated), later ones
     * with an alter-context.
     */
    void bindInterface(Uuid iid) throws IOException
    {
        if (contexts.get(iid) != null)
            return;
        boolean first = contexts.isEmpty();
        // Context ids follow binding order: the first interface gets 0, the second 1, and so on.
        // The entry is added before the exchange and removed again on a bind_nak, so a later call
        // can try again.
        contexts.put(iid, new Integer(contexts.size()));
        // The bind takes a fresh call id, and its reply is awaited under that id.
        nextCallId();
        RpcBind bind = first ? new RpcBind(iid, 0, this, auth) : new RpcAlterContext(iid, 0, this);
        MarshalWriter writer = newOutputStream();
        bind.writeBind(writer);
        byte[] pdu = writer.toByteArray();
        // The lengths are written into the finished bytes, once the whole PDU length is known.
        AuthTrailer.writeLengths(pdu, pdu.length, bind.getEncodedLength(), true);
        send(pdu);
        byte[] reply = (byte[]) getResponses(new Long(callId)).firstElement();
        UnmarshalReader reader = newReader(reply);
        AuthTrailer header = new AuthTrailer(reader);
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(new RpcHeaderFactory());
        // Index 5 of the constants table is bind_nak.
        if (header.getPacketType() == constants.getValue(5))
        {
            contexts.remove(iid);
            // The nak's body is read before the error is thrown.
            new ContextPdu(reader);
            throw new IOException(ErrorMessages.RPC_BIND_ERROR);
        }
        if (!first)
        {
            // A later interface gets its reply read here, but nothing from it is kept.
            new BindAckPdu(reader, header);
            return;
        }
        BindPdu ack = new BindPdu(reader, header, auth);
        associationGroup = ack.getAssocGroupId();
        maxFragmentSize = Math.min(MAX_FRAGMENT, ack.maxRecvFrag);
        // Without authentication the bind_ack ends the exchange; otherwise an auth3 follows, and
        // no reply to it is read.
        if (auth instanceof NullAuth)
            return;
        PduMessage auth3 = new PduMessage(auth, getAuthContextId());
        writer = newOutputStream();
        auth3.writeTo(writer);
        pdu = writer.toByteArray();
        AuthTrailer.writeLengths(pdu, pdu.length, auth3.getSize(), true);
        send(pdu);
    }

    MarshalWriter newOutputStream()
    {
        return new MarshalWriter(true, null);
    }

    UnmarshalReader newReader(byte[] pdu)
    {
        // The byte order comes from the PDU itself, so replies in either data representation
        // decode.
        return newOrderedReader(pdu, AuthTrailer.isLittleEndian(pdu));
    }

    UnmarshalReader newOrderedReader(byte[] bytes, boolean littleEndian)
    {
        return new UnmarshalReader(littleEndian, new ByteArrayInputStream(bytes), null);
    }

    int getMaxFragmentSize()
    {
        return maxFragmentSize;
    }

    AuthProvider getAuth()
    {
        return auth;
    }

    long getAuthContextId()
    {
        return 0;
    }

    synchronized long nextCallId()
    {
        return ++callId;
    }

    long getCallId()
    {
        return callId;
    }

    /**
     * Precondition: iid was bound by bindInterface; otherwise the lookup gives null and intValue
     * throws NullPointerException.
     */
    int getContextId(Uuid iid)
    {
        return ((Integer) contexts.get(iid)).intValue();
    }

    long getAssociationGroup()
    {
        return associationGroup;
    }

    void send(byte[] pdu) throws IOException
    {
        // A closed channel fails before anything is written.
        if (closed)
            throw new IOException(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND);
        // Locking on the stream keeps the PDUs of concurrent callers from interleaving.
        synchronized (out)
        {
            out.write(pdu);
            out.flush();
        }
    }

    synchronized void discardResponse(Long id)
    {
        // If fragments for the call have already arrived they are dropped here; otherwise the id
        // is remembered so that newPDU drops them on arrival.
        if (responses.remove(id) == null)
            discarded.addElement(id);
    }

    /**
     * Waits for the last fragment of the call's response and gives all its
     * fragments in the order received.
     */
    synchronized Vector getResponses(Long id) throws IOException
    {
        Vector fragments;
        // Loops until the latest stored fragment carries the last-fragment flag; newPDU and
        // connectionClosed wake it through notifyAll.
        while ((fragments = (Vector) responses.get(id)) == null
            || !AuthTrailer.isLastFragment((byte[]) fragments.lastElement()))
        {
            // Closure is checked only while the response is still incomplete, so a response that
            // has fully arrived is returned even after closing.
            if (closed)
                throw new IOException(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE);
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt becomes InterruptedIOException, and the fragments received so far
                // stay stored.
                throw new InterruptedIOException();
            }
        }
        // Removing the entry keeps the table from growing with finished calls.
        responses.remove(id);
        return fragments;
    }

    public synchronized void newPDU(InputStream in) throws IOException
    {
        // Each call reads the stream to its end, so the stream must hold exactly one PDU.
        byte[] pdu = in.readAllBytes();
        // The call id is read in the PDU's own byte order.
        Long id = new Long(AuthTrailer.readCallId(pdu, AuthTrailer.isLittleEndian(pdu)));
        if (discarded.contains(id))
        {
            // The id stays marked until the last fragment of that response has passed, and is then
            // forgotten.
            if (AuthTrailer.isLastFragment(pdu))
                discarded.removeElement(id);
            return;
        }
        Vector fragments = (Vector) responses.get(id);
        if (fragments == null)
            responses.put(id, fragments = new Vector());
        fragments.addElement(pdu);
        // Wakes every waiter in getResponses; each one rechecks its own call id.
        notifyAll();
    }

    public void connectionClosed()
    {
        // The two locks are taken one after the other and never nested: first the waiters are
        // woken, then the pool is updated.
        synchronized (this)
        {
            closed = true;
            notifyAll();
        }
        synchronized (ComChannel.class)
        {
            // A channel still held by a caller is removed later, by release.
            if (!inUse)
                channels.removeElement(this);
        }
    }
}
