/*
 * Serves IEnumVARIANT::Next over a Java Enumeration. interfaceDesc maps vtable slot 3 to Next, and
 * each call pulls up to celt values from the wrapped enumeration.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Exports a Java Enumeration as an IEnumVARIANT.
 */
public class EnumerationWrapper {

    /** IEnumVARIANT: Next at vtable slot 3, after the IUnknown members. */
    static InterfaceDesc interfaceDesc = new InterfaceDesc(ComClassInfo.IID_IENUM_VARIANT,
        EnumerationWrapper.class, null, 3, new MemberDesc[] {
            nextDesc()
        });

    static {
        interfaceDesc.vtable = interfaceDesc; // not a dispatch interface: calls go by vtable slot
    }

    // Next(celt, [out, size_is(celt), length_is(*pCeltFetched)] rgVar, [out] pCeltFetched)
    private static MemberDesc nextDesc() {
        Param rgVar = new Param("", 12, Param.OUT, 8, Object.class, null);
        // Index 2 is pCeltFetched, so the marshalled length of rgVar is taken from the fetched
        // count.
        rgVar.arraySizeParamIndex = 2;
        return new MemberDesc("Next", new Class[] { int.class, Object[].class, int[].class },
            new Param[] {
                new Param("", 19, Param.IN, 8, null, null),
                rgVar,
                new Param("", 19, Param.OUT, 8, null, null),
                new Param("", 0x18, Param.OPTIONAL, 8, null, null)
            });
    }

    private Enumeration enumeration;

    public EnumerationWrapper(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    public void Next(int celt, Object[] rgVar, int[] pCeltFetched) {
        Vector values = new Vector();
        // Stops at celt values or at the end of the enumeration, and a celt of 0 or less yields an
        // empty array; for example, celt 3 with 2 values left gives 2 values and pCeltFetched 2.
        while (values.size() < celt && enumeration.hasMoreElements()) {
            values.addElement(enumeration.nextElement());
        }
        Object[] fetched = new Object[values.size()];
        values.copyInto(fetched);
        // The whole array goes into slot 0, the out holder, rather than being spread element by
        // element over rgVar.
        rgVar[0] = fetched;
        pCeltFetched[0] = fetched.length;
    }
}
