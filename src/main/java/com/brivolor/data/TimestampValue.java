package com.brivolor.data;

import java.sql.Timestamp;

/** Value that represents a timestamp, written as yyyy-mm-dd hh:mm:ss.fff.
 * 
 * @see Value 
 */
public class TimestampValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The timestamp value.*/
    private Timestamp value = null;
    /** Creates a value holding no timestamp. */
    public TimestampValue()
    {
        this(null);
    }
    /** Creates a timestamp value.
     * @param value The timestamp being stored.
     */
    public TimestampValue(Timestamp value)
    {
        setType(8);
        setValue(value);
    }
    /** Returns the timestamp being stored.
     * @return The timestamp, or null.
     */
    public Timestamp getValue()
    {
        return value;
    }
    /** Sets the timestamp being stored.
     * @param value The timestamp.
     */
    public void setValue(Timestamp value)
    {
        this.value = value;
    }
    /** In this class, returns the timestamp as yyyy-mm-dd hh:mm:ss.fff, the form parsedTimestamp reads.
     * @return The representation of the value, or null.
     */
    public String toString()
    {
        return (value == null) ? null : value.toString();
    }
    /**
     * Used for getting the mask that restricts what characters can be typed into a Field.
     * @return The mask for this data type.
     */
    public String getMask()
    {
        return "####~##~##~##~##~##~###";
    }
    /**
     * Used for getting the mask that declares how fixed width data should be formatted.
     * @return A sample data mask/format for this data type.
     */
    public String getDisplayMask()
    {
        return "____-__-__ __:__:__.___";
    }
    /** Parses a timestamp written as yyyy-mm-dd, yyyy-mm-dd hh:mm[:ss[.f...]] or as milliseconds.
     * @param text The text to parse.
     * @return The timestamp, or null when the text is none of these.
     */
    public static Timestamp parsedTimestamp(String text)
    {
        if (text == null)
            return null;
        String t = text.trim();
        try
        {
            if (t.matches("-?\\d+"))
                return new Timestamp(Long.parseLong(t));
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
                t = t + " 00:00:00";
            else if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}"))
                t = t + ":00";
            return Timestamp.valueOf(t);
        }
        catch (IllegalArgumentException iae)
        {
            return null;
        }
    }
}
