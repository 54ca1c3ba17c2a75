package com.lantelio.jintegra;

/**
 * Asks for the DCE RPC protocol constants where no PDU object is at hand.
 */
final class RpcHeaderFactory implements RpcPacket
{
}
