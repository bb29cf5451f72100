package com.brivolor.data;

/** Value that represents a boolean.
 * 
 * @see Value 
 */
public class BooleanValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 3298194902840815135L;
    
    /*The boolean value.*/
    private boolean value = false;
    /** Creates an instance of the class with the default parameters set (data type 5 and a false value). */
    public BooleanValue()
    {
        this(false);
    }
    /** Creates a boolean value.
     * @param value The value being stored.
     */
    public BooleanValue(boolean value)
    {
        // The type code is set before the value; the no-argument constructor delegates here, so
        // every instance gets type 5.
        setType(5);
        setValue(value);
    }
    /** Creates a boolean value.
     * @param name Name of the BooleanValue instance
     * @param value The value being stored.
     */
    public BooleanValue(String name, boolean value)
    {
        setType(5);
        setValue(value);
        setName(name);
    }    
    /** Returns the boolean being stored.
     * @return The boolean being stored.
     */    
    public boolean getValue()
    {
        return value;
    }
    /** Sets the boolean being stored.
     * @param value The boolean being stored.
     */
    public void setValue(boolean value)
    {
        this.value = value;
    }
    /** Returns "true" if the object being passed in is a BooleanValue holding the same value.
     * @return "true" if the object being passed in is <code>equal</code> to this value.
     * @param value The value to compare.
     */
    public boolean equals(Object value)
    {
        // Only the stored boolean is compared and the name is ignored, so two differently named
        // values holding true are equal.
        if (value == this)
            return true;

        else if (value instanceof BooleanValue)
        {
            BooleanValue sv = (BooleanValue) value;
            boolean s1 = sv.getValue(), s2 = getValue();
            if (s1 == s2)
                return true;
            else
                return false;
        }
        else
            return false;
    }
    /** In this class, returns the representation of the value.
     * @return The representation of the value.
     */
    public String toString()
    {
        if(value)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }
    /**
     * Used for getting the mask that restricts what characters can be typed into a Field.
     * @return The mask for this data type.
     * @see #getAvailableMaskValues
     */
    public String getMask()
    {
        // Five characters, the length of "false", the longer of the two values returned by
        // getAvailableMaskValues.
        return "?????";
    }
    /**
     * Used for getting the mask that declares how fixed width data should be formatted.
     * @return A sample data mask/format for this data type.
     */
    public String getDisplayMask()
    {
        // Five blanks, matching the five-character width of getMask.
        return "     ";
    }
    /**
     * Returns the values that can be selected for this data type.
     * @return The available mask values, "true" and "false".
     */
    public String[] getAvailableMaskValues()
    {
        String[] s = new String[]{"true","false"};
        return s;
    }     
    /** Converts the given object to a BooleanValue. A StringValue of "1" gives true; anything else not already
     * a BooleanValue gives false.
     * @param val The object to convert.
     * @return The resulting BooleanValue.
     */
    public static BooleanValue getSafeBoolean(Object val)
    {
        BooleanValue bv = null;
        if(val instanceof BooleanValue)
        {
            // The argument itself is returned, not a copy, so later setValue calls on the result
            // change the caller's object.
            bv = (BooleanValue)val;
        }
        else if(val instanceof StringValue)
        {
            StringValue sv = (StringValue) val;
            String v = sv.getValue();
            bv = new BooleanValue();
            // Only the exact text "1" gives true, so "true", " 1" or a null string give false. A
            // null argument falls to the last branch and also gives false.
            if(v!=null && v.equals("1"))
            {
                bv.setValue(true);
            }
        }
        else
        {
            bv = new BooleanValue(false);
        }
        return bv;
    }    
}
