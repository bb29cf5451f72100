package com.brivolor.data;

import java.io.Serializable;

/** Typed, named data. Each subclass keeps its own value and states the input mask that fits it.
 * <p>Mask characters: '#' a digit, 'A' a letter or digit, 'U' an uppercase letter, 'L' a lowercase
 * letter, '?' a letter, 'H' a hexadecimal digit, '*' anything, '~' a literal that the caret skips
 * and '_' a position that always shows the display mask's character.</p>
 */
public abstract class Value implements Serializable
{
    /*Generated serial ID*/
    static final long serialVersionUID = 7150419245290916347L;

    /** The string type. */
    public static Value STRING_VALUE = new StringValue("");
    /** The date type. */
    public static Value DATE_VALUE = new DateValue();
    /** The int type. */
    public static Value INT_VALUE = new IntValue(0);
    /** The boolean type. */
    public static Value BOOLEAN_VALUE = new BooleanValue();
    /** The phone number type. */
    public static Value PHONE_NUMBER_VALUE = new PhoneNumberValue("");
    /** The timestamp type. */
    public static Value TIMESTAMP_VALUE = new TimestampValue();
    /** The float type. */
    public static Value FLOAT_VALUE = new FloatValue(0f);
    /** The social security number type. */
    public static Value SSN_VALUE = new SSNValue("");

    /*The type code.*/
    private int type = 0;
    /*The name, such as a column name.*/
    private String name = null;

    /** Returns the type code: 0 string, 1 byte, 2 int, 3 long, 4 float, 5 boolean, 6 byte array,
     * 7 date, 8 timestamp, 9 phone number, 10 social security number.
     * @return The type code.
     */
    public int getType()
    {
        return type;
    }
    /** Sets the type code.
     * @param value The type code.
     */
    protected void setType(int value)
    {
        type = value;
    }
    /** Returns the name of the value.
     * @return The name, or null.
     */
    public String getName()
    {
        return name;
    }
    /** Sets the name of the value.
     * @param value The name.
     */
    protected void setName(String value)
    {
        name = value;
    }
    /**
     * Used for getting the mask that restricts what characters can be typed into a Field.
     * @return The mask, or null when the type has none.
     */
    public String getMask()
    {
        return null;
    }
    /**
     * Used for getting the text shown in the positions not typed yet.
     * @return The display mask, or null when the type has none.
     */
    public String getDisplayMask()
    {
        return null;
    }
    /**
     * Returns the complete values that can be typed, or null when any value can.
     * @return The available mask values, or null.
     */
    public String[] getAvailableMaskValues()
    {
        return null;
    }
    /**
     * Indicates whether isContextSensitiveValid is consulted while typing.
     * @return false for this class.
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return false;
    }
    /**
     * Checks whether the given text is acceptable for this data type.
     * @param text The text to be validated.
     * @param newChar The character being typed.
     * @param newPosition The new position of the text in the text component.
     * @return true for this class.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition)
    {
        return true;
    }
    /** Returns a new value of the given type parsed from the text.
     * @param type A value of the wanted type, such as STRING_VALUE.
     * @param text The text to parse.
     * @return The new value; a text that does not parse gives the type's default value.
     */
    public static Value getValue(Value type, String text)
    {
        String t = (text == null) ? "" : text.trim();
        switch (type.getType())
        {
            case 1:
                return new ByteValue(ByteValue.isValid(t) ? Byte.parseByte(t) : 0);
            case 2:
                return new IntValue(IntValue.isValid(t) ? Integer.parseInt(t) : 0);
            case 4:
                return new FloatValue(FloatValue.isValid(t) ? Float.parseFloat(t) : 0f);
            case 5:
                return new BooleanValue(t.equalsIgnoreCase("true") || t.equals("1"));
            case 6:
                return new ByteArrayValue(text == null ? null : text.getBytes());
            case 7:
                return new DateValue(t);
            case 8:
                return new TimestampValue(TimestampValue.parsedTimestamp(t));
            case 9:
                return new PhoneNumberValue(text);
            case 10:
                return new SSNValue(text);
            default:
                return new StringValue(text);
        }
    }
}
