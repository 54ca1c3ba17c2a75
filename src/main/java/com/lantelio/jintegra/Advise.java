/*
 * Sends an Advise request and reads its reply: the constructor turns the sink into an object
 * reference for IUnknown, writeBody marshals the header, a new call id and that reference, and
 * readBody reads the reply, keeping the returned cookie. writeBody must run before readBody.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class Advise extends Rpc {

    StdObjRef stdObjRef;
    long hresult = 0;
    /**
     * Stays 0 until readBody or setCookie assigns it.
     */
    long cookie;

    public StdObjRef getObjRef() {
        return stdObjRef;
    }

    long getCookie() {
        return cookie;
    }
    
    public void setCookie(long newCookie) {
        cookie = newCookie;
    }

    Advise(Object sink) throws IOException {
        this.stdObjRef = LicenseRegistry.toObjRef(sink,
            ComClassInfo.IID_IUNKNOWN, null);
    }

    String getName() {
        return decrypt("");
    }
    
    void writeBody(MarshalWriter ndr) throws IOException {
        ndr.begin(decrypt(""));
        writeRequestHeader(ndr);
        ndr.writeInt(ndr.nextCallId(), decrypt(""), decrypt(""));
        stdObjRef.marshal(ndr,
            ComClassInfo.IID_IUNKNOWN, false);
        ndr.end();
    }

    void readBody(UnmarshalReader ndr) throws IOException {
        ndr.begin(decrypt(""));

        readResponse(ndr);

        cookie = ndr.readInt(decrypt(""), decrypt(""));
        hresult = ndr.readInt(decrypt(""), decrypt(""));
        // A nonzero hresult throws before ndr.end() runs, yet cookie already holds the value read
        // above.
        if (hresult != 0)
            throw new AutomationException(hresult);
        ndr.end();
    }

    // Operation number of this call.
    int getOpnum() {
        return 5;
    }
    
    // Decodes an XOR-obfuscated string.
    private static String decrypt(String s) {
        // Each character is XORed with one of five key characters picked by its index mod 5, so
        // applying this twice gives back the input.
        char[] chars = s.toCharArray();
        int count = chars.length;
        for (int i = 0; i < count; ++i) {
            switch (i%5) {
            case 0:
                chars[i] ^= 'L';
                break;
            case 1:
                chars[i] ^= 'e';
                break;
            case 2:
                chars[i] ^= '\u001b';
                break;
            case 3:
                chars[i] ^= '}';
                break;
            default:
                chars[i] ^= '<';
            }
        }
        return new String(chars);
    }

}
