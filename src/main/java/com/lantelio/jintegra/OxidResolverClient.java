/*
 * Keeps one resolver client per remote endpoint and, through it, one RemoteObjectExporter per
 * OXID, and keeps the remote side's ping set in step with the OIDs those exporters hold. Clients
 * are created and shared through forEndpoint and forHost, which store them in a static table and,
 * when pinging is enabled, schedule each new one with the executor. remoteActivation and
 * resolveOxid send resolver requests over a ComChannel and rebind exporters with the IPID and
 * bindings that come back. Each scheduled execute call flushes batched references, and once
 * COMPLEX_PING_INTERVAL has passed it runs pingAll, which sends either a change request with added
 * and removed OIDs or a simple ping for an unchanged set.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolverClient implements Executable
{
    /**
     * Interval, in milliseconds, at which execute() is scheduled.
     */
    private static final int PING_INTERVAL = 10000;

    private NameTable endpoint;
    /**
     * Minor version given to each newly built client; remoteActivation lowers it when a server
     * reports an older minor version, so clients created later start at that lower value.
     */
    static int defaultMinorVersion = 4;
    /**
     * Read once when the class is initialized; when false, forEndpoint and forHost do not schedule
     * new clients with the executor.
     */
    static boolean pingEnabled = Dispatch.isPingingEnabled();
    /**
     * Shared by all clients: maps each endpoint NameTable to its client, and is filled only by
     * forEndpoint and forHost, which are synchronized on the class.
     */
    private static Hashtable instances = new Hashtable();
    private Object lock = new Object();
    /**
     * Maps each OXID, boxed as a Long, to its RemoteObjectExporter; execute, pingAll and shutdown
     * enumerate it.
     */
    private Hashtable refs = new Hashtable();

    // protocol versions we talk
    int majorVersion = 5;
    int minorVersion = 4;

    /**
     * Static, so setting it through any one client changes it for every client.
     */
    private static boolean shuttingDown = false;

    /**
     * Time against which the next ping cycle is scheduled. A cycle runs once the current
     * time is at least COMPLEX_PING_INTERVAL past this value.
     */
    long lastComplexPing = 0;

    /**
     * Minimum time between ping cycles.
     */
    private static final long COMPLEX_PING_INTERVAL = 120000;

    /**
     * Ping set identifier returned by the server; zero while no set is active.
     */
    private long pingSetId = 0;

    /**
     * This is the set of OIDs that we believe to be pinged between a complex ping cycle.
     */
    private Vector pingSet;

    /**
     * Sequence number sent with each change request to the server.
     */
    private int pingSetCounter;

    /**
     * Get the network address of this resolver.
     */
    NameTable getEndpoint()
    {
        return endpoint;
    }

    public String toString()
    {
        return ErrorMessages.translate(ErrorMessages.REM_OXID_RESOLVER_TO_STRING, endpoint);
    }

    private OxidResolverClient(NameTable endpoint)
    {
        Log.log(Log.LEVEL_DEBUG, decode("") + endpoint);
        this.endpoint = endpoint;
        // Starts from the shared default, which an earlier remoteActivation may already have
        // lowered.
        minorVersion = defaultMinorVersion;
    }

    static void dumpStatistics(PrintStream out)
    {
        out.println(decode("") + instances.size());
        int i = 0;
        // Prints one line per client with a running index and the number of exporters that client
        // holds.
        for (Enumeration e=instances.elements(); e.hasMoreElements(); )
        {
            OxidResolverClient cli = (OxidResolverClient)e.nextElement();
            out.println(decode("") + (i++) + decode("") + cli.refs.size());
        }
    }

    static synchronized OxidResolverClient forEndpoint(NameTable endpoint,
        AuthInfo authInfo)
        throws IOException
    {
        // Clients are shared: a later call with an equal endpoint table returns the instance
        // stored by the first call.
        OxidResolverClient cli = (OxidResolverClient)instances.get(endpoint);
        if (cli == null)
        {
            cli = new OxidResolverClient(endpoint);
            // Scheduled before it is stored, so its execute runs every PING_INTERVAL milliseconds,
            // that is every 10 seconds.
            if (pingEnabled)
                Dispatch.getExecutor().executeRepeatedly(cli, PING_INTERVAL);
            instances.put(endpoint, cli);
        }
        return cli;
    }

    static synchronized OxidResolverClient forHost(String host)
        throws IOException
    {
        if (host.indexOf("") == -1)
        {
            try
            {
                // If the lookup fails the error is ignored and the host string is used as given.
                host = InetAddress.getByName(host).getHostAddress();
            }
            catch (Throwable th)
            {
            }
            host += decode("");
        }

        // Wraps the host in a single string entry so it serves as the same kind of key that
        // forEndpoint uses.
        NameTable key = new NameTable();
        key.addEntry(NameTable.TAG_STRING, host);
        OxidResolverClient cli = (OxidResolverClient)instances.get(key);
        if (cli == null)
        {
            cli = new OxidResolverClient(key);
            if (pingEnabled)
                Dispatch.getExecutor().executeRepeatedly(cli, PING_INTERVAL);
            instances.put(key, cli);
        }
        return cli;
    }

    synchronized RemoteObjectExporter getOrCreateEntry(long oxid)
        throws IOException
    {
        // At most one exporter per OXID in this client; a repeated OXID returns the existing
        // exporter rather than a new one.
        RemoteObjectExporter entry = (RemoteObjectExporter)refs.get(
            new Long(oxid));
        if (entry != null)
            return entry;
        else
        {
            entry = new RemoteObjectExporter(oxid, this);
            refs.put(new Long(oxid), entry);
            return entry;
        }
    }

    synchronized void removeEntry(long oxid)
    {
        RemoteObjectExporter entry = (RemoteObjectExporter)refs.get(
            new Long(oxid));
        // The entry is fetched before removal only so that it can be logged.
        refs.remove(new Long(oxid));
        Log.logError(decode("") + entry);
    }

    void resolveOxid(RemoteObjectExporter exporter, AuthInfo authInfo)
        throws IOException
    {
        // Asks this endpoint's resolver about the exporter's OXID, then points the exporter at the
        // IPID and bindings in the reply.
        PingRequest request = new PingRequest(exporter.getOxid());
        ComChannel channel = ComChannel.forEndpoint(endpoint,
            ComClassInfo.IID_IOXID_RESOLVER, authInfo);
        request.sendRequest(channel, null, 0, ComClassInfo.IID_IOXID_RESOLVER);
        exporter.rebind(request.getIpid(), request.getBindings());
    }

    synchronized RemoteObjectExporter getOrCreateEntryFrom(long oxid, Uuid entryPoint,
        NameTable endpoint)
    {
        RemoteObjectExporter entry = (RemoteObjectExporter)refs.get(
            new Long(oxid));
        if (entry != null)
            return entry;
        else
        {
            // Unlike getOrCreateEntry, a new exporter here is built from the given entry point and
            // endpoint rather than from this client.
            entry = new RemoteObjectExporter(oxid, entryPoint, endpoint);
            refs.put(new Long(oxid), entry);
            return entry;
        }
    }

    int getMajorVersion()
    {
        return majorVersion;
    }

    int getMinorVersion()
    {
        return minorVersion;
    }

    StdObjRef remoteActivation(Uuid clsid, Uuid iid, AuthInfo authInfo)
        throws IOException, AutomationException
    {
        ComChannel channel = ComChannel.forEndpoint(endpoint,
            ComClassInfo.IID_IOXID_RESOLVER, authInfo);
        Log.log(Log.LEVEL_WARN, decode("") + endpoint + decode("") + clsid + "" + iid);
        ResolveOxidRequest resolveOxidRequest = new ResolveOxidRequest(clsid,
            iid);
        // The request goes out with minor version 1, whatever this client's current minorVersion
        // is.
        resolveOxidRequest.setVersion(majorVersion, 1);
        resolveOxidRequest.sendRequest(channel, null, 0,
            ComClassInfo.IID_IOXID_RESOLVER);

        // use the lower of the client and server minor versions
        if (resolveOxidRequest.serverMinorVersion < minorVersion)
        {
            // Example: client at 4, server reports 2, so both this client and the default for
            // later clients become 2; a server reporting 5 changes nothing.
            minorVersion = resolveOxidRequest.serverMinorVersion;
            defaultMinorVersion = minorVersion;
            Log.logError(decode("") + minorVersion);
        }

        // The object reference names the resolver that owns the object, which may differ from this
        // one; copyAddress is applied with this client's endpoint before the table is used as a
        // lookup key.
        NameTable endpoint = resolveOxidRequest.getObjRef().getResolverEndpoint();
        ComChannel.copyAddress(endpoint, this.endpoint);
        // Gets or creates the client for that resolver and gives it this client's negotiated
        // versions; its exporter for the returned OXID is then rebound to the IRemUnknown IPID and
        // bindings from the reply.
        OxidResolverClient resolver = forEndpoint(endpoint, authInfo);
        resolver.endpoint = endpoint;        
        resolver.majorVersion = majorVersion;
        resolver.minorVersion = minorVersion;

        RemoteObjectExporter entry = 
            resolver.getOrCreateEntry(resolveOxidRequest.getOxid());
        entry.rebind(resolveOxidRequest.getRemUnknownIpid(), resolveOxidRequest.getBindings());

        return resolveOxidRequest.getObjRef();
    }

    static void shutdownAll()
    {
        Enumeration e;

        Log.log(Log.LEVEL_DEBUG, decode(""));
        // Set before the clients are walked, so it is already true while each exporter releases
        // its references.
        shuttingDown = true;
        for (e=instances.elements(); e.hasMoreElements(); )
            ((OxidResolverClient)e.nextElement()).shutdown();
    }

    private void shutdown()
    {
        shuttingDown = true;
        // Releases the references of every exporter this client holds; the exporters themselves
        // stay in refs.
        Enumeration e = refs.elements();
        while (e.hasMoreElements())
            ((RemoteObjectExporter)e.nextElement()).releaseAll();
    }

    /**
     * Called periodically by the executor. Flushes every exporter and runs a
     * ping cycle once the ping interval has passed.
     */
    public void execute()
    {
        // flush any exports we got stored up into commit
        Enumeration exporters = refs.elements();
        // Runs on every scheduled call, so batched references are sent between ping cycles as
        // well.
        while (exporters.hasMoreElements())
        {
            ((RemoteObjectExporter) exporters.nextElement()).flushBatchedRefs();
        }

        // maintain full/simple pings
        long curTime = System.currentTimeMillis();
        // lastComplexPing starts at 0, so the first call runs a cycle at once; after that, with a
        // 10 s schedule, a cycle runs about every twelfth call, once 120000 ms have passed.
        if (curTime - lastComplexPing >= COMPLEX_PING_INTERVAL)
        {
            lastComplexPing = curTime;
            pingAll();
        }
    }
 
    /**
     * Collects the OIDs held by all exporters and brings the server's ping
     * set up to date, either with a change request or a simple ping.
     */
    private void pingAll()
    {
        // collect the OIDs currently held by the exporters
        Vector currentOidSet = new Vector();
        // The current set is rebuilt from scratch each cycle from what the exporters report now.
        Enumeration refEnum = refs.elements();
        while (refEnum.hasMoreElements())
        {
            RemoteObjectExporter curObj = (RemoteObjectExporter) 
                refEnum.nextElement();
            curObj.collectOids(currentOidSet);
        }

        // With no active set, the whole current list is sent as additions with nothing removed,
        // and the set id in the reply is used by later cycles.
        if (pingSetId == 0)
        {                                                    
            // we don't currently have an active set
            if (currentOidSet.size() == 0)
            {
                return; // no active OIDs
            }
          
            // create and transmit the new list
            RemChangeRefs changeCall = new RemChangeRefs(
                currentOidSet, new Vector(), pingSetId, pingSetCounter++);
                                                    
            try
            {
                // send off the request
                Log.log(Log.LEVEL_WARN, toString() + decode("") + currentOidSet);
                changeCall.sendRequest(ComChannel.forEndpoint(endpoint,
                    ComClassInfo.IID_IOXID_RESOLVER, null), null, 0,
                    ComClassInfo.IID_IOXID_RESOLVER);
                
                // A non-zero hresult becomes an exception, so the assignments below are skipped
                // and no set becomes active.
                if (changeCall.hresult != 0)
                    throw new AutomationException(changeCall.hresult);
                                                    
                // update all of our ids
                pingSet = currentOidSet;
                pingSetId = changeCall.getSetId();
                 
                Log.log(Log.LEVEL_WARN, toString() + decode("") + pingSetId);
             }
             catch (IOException e)
             {
                Log.logError(ErrorMessages.translate(
                    ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, e));
             }
        }
        else
        {            
            // create our list of ids to remove and ids to add
            Vector toRemove = new Vector();
            Vector toAdd = new Vector();
                               
            // determine the current OIDs that are not yet in the ping set
            Enumeration oids = currentOidSet.elements();
            // Example: pingSet {A, B} and current {B, C} give toAdd {C} and toRemove {A}, and
            // pingSet ends as {B, C}.
            while (oids.hasMoreElements())
            {
                Object value = oids.nextElement();
                if (!pingSet.contains(value))
                    toAdd.addElement(value);
            }

            // determine the items in the ping set that aren't current anymore
            Enumeration lastSet = pingSet.elements();
            while (lastSet.hasMoreElements())
            {
                Object value = lastSet.nextElement();
                if (!currentOidSet.contains(value))
                    toRemove.addElement(value);
            }

            // remove all items that we could be pinging
            Enumeration cycleEnum = toRemove.elements();
            // pingSet is edited in place only after both differences are computed, so neither
            // difference loop sees the other's changes.
            while (cycleEnum.hasMoreElements())
            {
                Object value = cycleEnum.nextElement();
                pingSet.removeElement(value);
            }
             
            // fill up the new ping set
            cycleEnum = toAdd.elements();
            while (cycleEnum.hasMoreElements())
            {
                Object value = cycleEnum.nextElement();
                pingSet.addElement(value);
            }

            // For an unchanged set, a simple ping with the set id keeps it alive; an empty set
            // sends nothing.
            if (toAdd.size() == 0 && toRemove.size() == 0)
            {
                // no complex ping, go with simple
                if (pingSet.size() == 0)
                {
                    return; // cycle already complete
                }
                 
                Rpc pingCall = new SimplePingRequest(pingSetId);

                try
                {
                    Log.log(Log.LEVEL_WARN, toString() + decode("") + pingSetId);
                    pingCall.sendRequest(ComChannel.forEndpoint(endpoint,
                        ComClassInfo.IID_IOXID_RESOLVER, null), null, 0,
                        ComClassInfo.IID_IOXID_RESOLVER);
                }
                catch(IOException e)
                {
                    // A failed ping drops the set id, so the next cycle starts over with a full
                    // change request.
                    pingSetId = 0;
                    Log.logError(ErrorMessages.translate(
                        ErrorMessages.ERROR_PERFORMING_SIMPLE_PING, this, e));
                }
            }
            else
            {
                // Only the differences are sent, with the next sequence number; pingSet already
                // holds the new contents before the request goes out.
                RemChangeRefs changeCall = new RemChangeRefs(
                    toAdd, toRemove, pingSetId, pingSetCounter++);

                try
                {
                    Log.log(Log.LEVEL_WARN, toString() + decode("") + pingSetId + decode("")+ toAdd + decode("") + toRemove);
                        
                    changeCall.sendRequest(ComChannel.forEndpoint(endpoint,
                        ComClassInfo.IID_IOXID_RESOLVER, null), null, 0,
                        ComClassInfo.IID_IOXID_RESOLVER);
                                                                                                                                
                    if (changeCall.hresult != 0)
                    {
                        pingSetId = 0;
                        throw new AutomationException(changeCall.hresult);
                    }
                }
                catch(IOException e)
                {
                    // Clearing the set id makes the next cycle send the full current list; pingSet
                    // keeps its edited contents until that request succeeds and replaces it.
                    pingSetId = 0;
                    Log.logError(ErrorMessages.translate(
                        ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, e));
                }
            }
        }
    }

    /**
     * Each character is XORed with one of five fixed keys, chosen by its position modulo 5.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i=0, s=chars.length; i<s; i++)
        {
            switch(i % 5)
            {
                case 0: chars[i] = (char)(chars[i]^'S'); break;
                case 1: chars[i] = (char)(chars[i]^0x7F); break;
                case 2: chars[i] = (char)(chars[i]^0x01); break;
                case 3: chars[i] = (char)(chars[i]^0x29); break;
                default: chars[i] = (char)(chars[i]^'x'); break;
            }
        }
        return new String(chars);
    }
}
