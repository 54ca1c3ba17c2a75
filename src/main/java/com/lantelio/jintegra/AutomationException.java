/*
 * A checked IOException carrying a COM HRESULT as a long, with the description also used as the
 * exception message. The constructors shown never set source, so getSource returns null unless
 * package code assigns it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error as the caller sees it: the HRESULT, with the source and
 * description of the error info when the peer sent one.
 */
public class AutomationException extends IOException
{
    long code;
    String source;
    String description;

    public AutomationException(long code)
    {
        // Without a description, the exception message is null.
        this(code, null);
    }

    public AutomationException(long code, String description)
    {
        super(description);
        this.code = code;
        this.description = description;
    }

    public long getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSource()
    {
        return source;
    }

    static AutomationException wrap(AutomationException e)
    {
        // Returns the same instance, unchanged.
        return e;
    }
}
