package com.brivolor.data;

/** The id of an object that has not been saved yet.
 */
public class EmptyId extends Id
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    public String toString()
    {
        return "";
    }
}
