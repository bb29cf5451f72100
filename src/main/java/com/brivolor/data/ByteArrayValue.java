package com.brivolor.data;

/** Value that represents a byte array object.
 * 
 * @see Value 
 */
public class ByteArrayValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 8940642659623077182L;
    
    /*The byte array object.*/   
    private byte[] value = null;
    /** Creates an instance of the class with the default parameters set (data type 6 and a null value). */
    public ByteArrayValue()
    {
        this(null);
    }
    /** Creates a byte array value.
     * @param value The byte array being stored.
     */
    public ByteArrayValue(byte [] value)
    {
        // The array is kept by reference, so later changes the caller makes to it show up in this
        // value.
        setType(6);
        setValue(value);
    }
    /** Creates a byte array value.
     * @param name Name of the ByteArrayValue instance
     * @param value The byte array being stored.
     */
    public ByteArrayValue(String name, byte [] value)
    {
        setType(6);
        setValue(value);
        setName(name);
    }    
    /** Returns the byte array being stored.
     * @return The byte array being stored.
     */   
    public byte [] getValue()
    {
        return value;
    }
    /** Sets the byte array being stored.
     * @param value The byte array being stored.
     */
    public void setValue(byte [] value)
    {
        this.value = value;
    }
    /** Returns "true" if the object being passed in is a ByteArrayValue holding the same bytes.
     * @return "true" if the byte array being passed in is <code>equal</code> to this value.
     * @param value The value to compare.
     */
    public boolean equals(Object value)
    {
        if (value == this)
            return true;

        else if (value instanceof ByteArrayValue)
        {
            ByteArrayValue sv = (ByteArrayValue) value;
            byte [] s1 = sv.getValue(), s2 = getValue();
            // The same reference, including both being null, counts as equal. After this check,
            // one null side means not equal.
            if (s1 == s2)
                return true;
            
            boolean same = false;
            
            if(s1 == null || s2 == null || (s1.length != s2.length))
            {
                return same;
            }
            else
            {
                same = true;
            }
            
            // The lengths already match here, so indexing s2 within s1's bounds stays in range.
            for(int i = 0; i < s1.length; i++)
            {
                if(s1[i] != s2[i])
                {
                    same = false;
                    break;
                }
            }
            
            return same;
        }
        else
            return false;
    }
    /** In this class, returns the representation of the value.
     * @return The bytes as a String, or "null" if there is no value.
     */
    public String toString()
    {
        if(value!=null)
        {
            // The bytes are decoded with the platform default charset, so the text for non-ASCII
            // bytes can differ between machines.
            return new String(value);
        }
        else
        {
            return "null";
        }
    }
}
