package com.brivolor.data;

import java.util.ArrayList;

/** Value that represents a string; also holds the string helpers of the framework.
 * 
 * @see Value 
 */
public class StringValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = -1583934128357384208L;

    /*The string value.*/
    private String value = null;
    /** Creates a string value.
     * @param value The string being stored.
     */
    public StringValue(String value)
    {
        setType(0);
        setValue(value);
    }
    /** Creates a string value.
     * @param name Name of the StringValue instance
     * @param value The string being stored.
     */
    public StringValue(String name, String value)
    {
        this(value);
        setName(name);
    }
    /** Returns the string being stored.
     * @return The string being stored.
     */
    public String getValue()
    {
        return value;
    }
    /** Sets the string being stored.
     * @param value The string being stored.
     */
    public void setValue(String value)
    {
        this.value = value;
    }
    /** In this class, returns the string being stored.
     * @return The string being stored.
     */
    public String toString()
    {
        return value;
    }
    /** Expands each %NAME% from the environment, then from the system properties; names that are
     * in neither stay as they are.
     * @param value The text to expand.
     * @param ignoreCase true to look the names up ignoring case.
     * @param environment Unused.
     * @param properties Unused.
     * @return The expanded text.
     */
    public static String expandString(String value, boolean ignoreCase, Object environment, Object properties)
    {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true)
        {
            int start = value.indexOf('%', pos);
            int end = (start < 0) ? -1 : value.indexOf('%', start + 1);
            if (end < 0)
                break;
            String name = value.substring(start + 1, end);
            String rep = lookUp(name, ignoreCase);
            sb.append(value, pos, start);
            if (rep == null)
            {
                sb.append('%').append(name);
                pos = end;
                continue;
            }
            sb.append(rep);
            pos = end + 1;
        }
        sb.append(value.substring(pos));
        return sb.toString();
    }
    private static String lookUp(String name, boolean ignoreCase)
    {
        if (name.length() == 0)
            return null;
        String v = System.getenv(name);
        if (v == null)
            v = System.getProperty(name);
        if ((v == null) && ignoreCase)
        {
            for (java.util.Map.Entry en : System.getenv().entrySet())
                if (((String) en.getKey()).equalsIgnoreCase(name))
                    return (String) en.getValue();
            for (String p : System.getProperties().stringPropertyNames())
                if (p.equalsIgnoreCase(name))
                    return System.getProperty(p);
        }
        return v;
    }
    /** Replaces every occurrence of a text, literally.
     * @return The new text.
     */
    public static String replaceAll(String source, String find, String replacement)
    {
        if ((source == null) || (find == null) || (find.length() == 0))
            return source;
        return source.replace(find, replacement);
    }
    /** Splits a text on a literal delimiter.
     * @return The parts, empty ones included.
     */
    public static String[] splitIntoSubstrings(String source, String delimiter)
    {
        ArrayList al = new ArrayList();
        int pos = 0;
        int i;
        while ((i = source.indexOf(delimiter, pos)) >= 0)
        {
            al.add(source.substring(pos, i));
            pos = i + delimiter.length();
        }
        al.add(source.substring(pos));
        return (String[]) al.toArray(new String[al.size()]);
    }
}
