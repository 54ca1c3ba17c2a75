/*
 * Single-method interface that gives the Dispatch behind a wrapper of a remote COM object.
 */
package com.lantelio.jintegra;

/**
 * Implemented by generated wrappers of remote COM objects: gives the Dispatch that they call through.
 */
public interface RemoteObjRef
{
    Dispatch getJintegraDispatch();
}
