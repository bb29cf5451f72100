package com.brivolor.data;

/** Value that represents a long.
 * 
 * @see Value 
 */
public class LongValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The value.*/
    private long value = 0L;
    /** Creates a value.
     * @param value The number being stored.
     */
    public LongValue(long value)
    {
        setType(3);
        setValue(value);
    }
    /** Returns the number being stored.
     * @return The number being stored.
     */
    public long getValue()
    {
        return value;
    }
    /** Sets the number being stored.
     * @param value The number being stored.
     */
    public void setValue(long value)
    {
        this.value = value;
    }
    /** In this class, returns the decimal text of the number.
     * @return The representation of the value.
     */
    public String toString()
    {
        return String.valueOf(value);
    }
}
