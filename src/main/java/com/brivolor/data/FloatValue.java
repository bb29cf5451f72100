package com.brivolor.data;

/** Value that represents a float.
 * 
 * @see Value 
 */
public class FloatValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The value.*/
    private float value = 0f;
    /** Creates a value.
     * @param value The number being stored.
     */
    public FloatValue(float value)
    {
        setType(4);
        setValue(value);
    }
    /** Returns the number being stored.
     * @return The number being stored.
     */
    public float getValue()
    {
        return value;
    }
    /** Sets the number being stored.
     * @param value The number being stored.
     */
    public void setValue(float value)
    {
        this.value = value;
    }
    /** Returns "true" if the object being passed in is a FloatValue holding the same number.
     * @param value The value to compare.
     */
    public boolean equals(Object value)
    {
        return (value instanceof FloatValue) && (((FloatValue) value).getValue() == getValue());
    }
    /** In this class, returns the decimal text of the number.
     * @return The representation of the value.
     */
    public String toString()
    {
        return String.valueOf(value);
    }
    /**
     * Indicates whether the context sensitive masking capabilities should be used.
     * @return Always true for this data type.
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return true;
    }
    /**
     * Checks whether the given text is acceptable for this data type while it is typed: a number,
     * or a lone minus sign.
     * @return <code>true</code> if the text can still become a number.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition)
    {
        return (text != null) && (text.equals("-") || text.equals(".") || text.equals("-.") || isValid(text));
    }
    /** Returns whether the given string can be parsed as this type.
     * @param value The string to check.
     * @return <code>true</code> if the string parses.
     */
    public static boolean isValid(String value)
    {
        try
        {
            // Plain decimal text only, such as "-12.5"; "1e3", "NaN" and "1f" fail.
            return value.trim().matches("-?[0-9]*\\.?[0-9]*") && !Float.isNaN(Float.parseFloat(value.trim()));
        }
        catch(Throwable t)
        {
            return false;
        }
    }
}
