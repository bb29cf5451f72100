package com.brivolor.data;

/** Value that represents a text written in a fixed format; each subclass gives its masks.
 * 
 * @see Value 
 */
abstract class FormattedTextValue extends Value
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The text value.*/
    private String value = null;
    /** Creates a value.
     * @param type The type code.
     * @param value The text being stored.
     */
    FormattedTextValue(int type, String value)
    {
        setType(type);
        this.value = value;
    }
    /** Returns the text being stored.
     * @return The text being stored.
     */
    public String getValue()
    {
        return value;
    }
    /** In this class, returns the text being stored.
     * @return The representation of the value.
     */
    public String toString()
    {
        return value;
    }
}
