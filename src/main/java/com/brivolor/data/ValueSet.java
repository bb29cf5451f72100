package com.brivolor.data;

import java.io.Serializable;

/** One row of named values, such as a row of a query result.
 */
public class ValueSet implements Serializable
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The values of the row.*/
    private Value[] values;
    /** Creates a row.
     * @param values The values of the row.
     */
    public ValueSet(Value[] values)
    {
        this.values = values;
    }
    /** Returns all the values of the row.
     * @return The values.
     */
    public Value[] getValues()
    {
        return values;
    }
    /** Returns the value with the given name, ignoring case.
     * @param name The name, such as a column name.
     * @return The value, or null when the row has none of that name.
     */
    public Value getValue(String name)
    {
        for (int i = 0; i < values.length; i++)
        {
            if ((values[i] != null) && (values[i].getName() != null) && values[i].getName().equalsIgnoreCase(name))
                return values[i];
        }
        return null;
    }
}
