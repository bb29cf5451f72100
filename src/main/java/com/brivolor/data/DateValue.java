package com.brivolor.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Value that represents a date, written as mm/dd/yyyy.
 * 
 * @see Value 
 */
public class DateValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The date value.*/
    private Date value = null;
    /** Creates a value holding no date. */
    public DateValue()
    {
        setType(7);
    }
    /** Creates a date value from its text.
     * @param text The date as mm/dd/yyyy; text that is not a date leaves the value null.
     */
    public DateValue(String text)
    {
        this();
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
        f.setLenient(false);
        try
        {
            value = f.parse(text);
        }
        catch (ParseException pe)
        {
            value = null;
        }
    }
    /** Returns the date being stored.
     * @return The date, or null.
     */
    public Date getValue()
    {
        return value;
    }
    /** In this class, returns the date as mm/dd/yyyy.
     * @return The representation of the value, or null.
     */
    public String toString()
    {
        return (value == null) ? null : new SimpleDateFormat("MM/dd/yyyy").format(value);
    }
    /**
     * Used for getting the mask that restricts what characters can be typed into a Field.
     * @return The mask for this data type.
     */
    public String getMask()
    {
        return "##~##~####";
    }
    /**
     * Used for getting the mask that declares how fixed width data should be formatted.
     * @return A sample data mask/format for this data type.
     */
    public String getDisplayMask()
    {
        return "__/__/____";
    }
}
