package com.brivolor.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Root of the checked exceptions of the framework.
 */
public class BaseException extends Exception
{
    static final long serialVersionUID = 2904577062357741201L;

    public BaseException()
    {
        super();
    }

    public BaseException(String message)
    {
        super(message);
    }

    public BaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Returns the text of a throwable: its class name and message, then each cause's class name
     * and message, then the stack trace.
     * @param t The throwable to render.
     * @return The text, or an empty string for a null throwable.
     */
    public static String getStringFromThrowable(Throwable t)
    {
        if (t == null)
            return "";

        StringBuffer sb = new StringBuffer();
        for (Throwable c = t; c != null; c = c.getCause())
        {
            if (c != t)
                sb.append("Caused by: ");
            sb.append(c.getClass().getName());
            sb.append(": ");
            sb.append(c.getMessage());
            sb.append("\n");
            if (c.getCause() == c)
                break;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        sb.append(sw.toString());
        return sb.toString();
    }
}
