package com.brivolor.data;

/** An id holding a GUID.
 */
public class GUIDId extends Id
{
    /*Generated serial ID*/
    static final long serialVersionUID = 1L;

    /*The GUID text.*/
    private String guid;
    /** Creates an id.
     * @param guid The GUID text.
     */
    public GUIDId(String guid)
    {
        this.guid = guid;
    }
    public String toString()
    {
        return guid;
    }
    public boolean equals(Object value)
    {
        return (value instanceof GUIDId) && String.valueOf(guid).equals(value.toString());
    }
    public int hashCode()
    {
        return String.valueOf(guid).hashCode();
    }
}
