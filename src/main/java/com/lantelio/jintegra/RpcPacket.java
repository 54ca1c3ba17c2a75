package com.lantelio.jintegra;

/**
 * Marks the classes that are a PDU or a part of one.
 */
interface RpcPacket
{
}
