package com.brivolor.data;

/** Value that represents a byte object.
 * 
 * @see Value 
 */
public class ByteValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = -303571373769150435L;
    
    /*The byte value.*/
    private byte value = 0;
    /** Creates an instance of the class with the default parameters set (data type 1 and a value of 0). */
    public ByteValue()
    {
        this((byte)0);
    }
    /** Creates a ByteValue value.
     * @param value The byte being stored.
     */
    public ByteValue(byte value)
    {
        // The type code is set first. The no-argument constructor reaches here with 0, so every
        // instance gets type 1.
        setType(1);
        setValue(value);
    }
    /** Creates a ByteValue value.
     * @param name Name of the ByteValue instance
     * @param value The byte being stored.
     */
    public ByteValue(String name, byte value)
    {
        setType(1);
        setValue(value);
        setName(name);
    }   
    /** Returns the byte being stored.
     * @return The byte being stored.
     */   
    public byte getValue()
    {
        return value;
    }
    /** Sets the byte being stored.
     * @param value The byte being stored.
     */
    public void setValue(byte value)
    {
        this.value = value;
    }
    /** Returns "true" if the object being passed in is a ByteValue holding the same byte.
     * @return "true" if the byte being passed in is <code>equal</code> to this value.
     * @param value The value to compare.
     */
    public boolean equals(Object value)
    {
        if (value == this)
            return true;

        else if (value instanceof ByteValue)
        {
            ByteValue sv = (ByteValue) value;
            byte s1 = sv.getValue(), s2 = getValue();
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
        // This is the decimal text of the signed byte, so a byte of 0xFF prints as "-1".
        return String.valueOf(value);
    }
    /**
     * Indicates whether the context sensitive masking capabilities should be used.
     * @return Always true for this data type.
     * @see #isContextSensitiveValid(String, char, int)
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return true;
    }
    /**
     * Checks whether the given text is acceptable for this data type.
     * @param text The text to be validated.
     * @param newChar The character being typed.
     * @param newPosition The new position of the text in the text component.
     * @return <code>true</code> if the text parses as a byte.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition)
    {
        // A lone "-" starts a negative byte; any other text must parse as a whole.
        if(text == null)
        {
            return false;
        }
        else if(text.equals("-") || ByteValue.isValid(text))
        {
            return true;
        }
        return false;
    }    
    /** Returns whether the given string can be parsed as a byte.
     * @param value The string to check.
     * @return <code>true</code> if the string parses as a byte.
     */
    public static boolean isValid(String value)
    {
        try
        {
            // Parses decimal text in the range -128 to 127. "127" passes, while "128", "1.0" and
            // null fail.
            new Byte(value).byteValue();
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }
}
