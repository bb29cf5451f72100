package com.brivolor.data;

/** Value that represents a phone number, written as ___-___-____ with digits.
 * 
 * @see Value 
 */
public class PhoneNumberValue extends FormattedTextValue
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /** Creates a value.
     * @param value The text being stored.
     */
    public PhoneNumberValue(String value)
    {
        super(9, value);
    }
    /**
     * Used for getting the mask that restricts what characters can be typed into a Field.
     * @return The mask for this data type.
     */
    public String getMask()
    {
        return "###~###~####";
    }
    /**
     * Used for getting the mask that declares how fixed width data should be formatted.
     * @return A sample data mask/format for this data type.
     */
    public String getDisplayMask()
    {
        return "___-___-____";
    }
}
