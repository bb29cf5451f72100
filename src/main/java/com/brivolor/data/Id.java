package com.brivolor.data;

import java.io.Serializable;

/** The identifier of an object; toString gives the id text.
 */
public abstract class Id implements Serializable
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The object type.*/
    private int type = 0;
    /** Returns the type of the object identified.
     * @return The object type code.
     */
    public int getType()
    {
        return type;
    }
}
