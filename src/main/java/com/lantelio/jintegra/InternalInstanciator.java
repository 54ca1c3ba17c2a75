/*
 * Hands every caller one shared, read-only table of DCE RPC constants.
 */
package com.lantelio.jintegra;

/**
 * Hands out the table of the DCE RPC protocol constants.
 */
final class InternalInstanciator
{
    /**
     * The constants by index; values from DCE 1.1 RPC chapter 12 and MS-RPCE 2.2.1, 2.2.2.
     */
    private static final class Constants implements IRpcCommonHeader
    {
        private static final int[] VALUES = {
            0,    // 0: PTYPE request
            2,    // 1: PTYPE response
            3,    // 2: PTYPE fault
            11,   // 3: PTYPE bind
            12,   // 4: PTYPE bind_ack
            13,   // 5: PTYPE bind_nak
            14,   // 6: PTYPE alter_context
            15,   // 7: PTYPE alter_context_resp
            16,   // 8: PTYPE rpc_auth_3 (MS-RPCE 2.2.2.1)
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 9-20: unused
            16,   // 21: length of the common header
            5,    // 22: rpc_vers
            0,    // 23: rpc_vers_minor
            0x01, // 24: PFC_FIRST_FRAG
            0x02, // 25: PFC_LAST_FRAG
            0x03, // 26: PFC_FIRST_FRAG | PFC_LAST_FRAG
            0x80  // 27: PFC_OBJECT_UUID
        };

        public int getValue(int index)
        {
            // An index outside 0 to 27 throws ArrayIndexOutOfBoundsException, and indexes 9 to 20
            // read as 0.
            return VALUES[index];
        }
    }

    /**
     * Created once, when the class is initialized, and shared by all callers.
     */
    private static final IRpcCommonHeader table = new Constants();

    private InternalInstanciator()
    {
    }

    static Object getObj(Object requester)
    {
        // The requester is ignored: every caller, whatever its type, gets the same table instance.
        return table;
    }
}
