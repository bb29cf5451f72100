package com.brivolor.data;

import java.io.Serializable;

/** A value object designed to represent a conjunction operator ("AND", "OR").
 */
public final class Conjunction implements Serializable
{
    /**
     * The AND conjunction constant.
     */
    public final static transient Conjunction AND = new Conjunction("AND");  

    /**
     * The OR conjunction constant.
     */    
    public final static transient Conjunction OR = new Conjunction("OR");  
    
    /* serialVersionUID declared for Serializable */
	static final long serialVersionUID = -8177144922724286794L;  
	
    /**
     * The underlying value of the object (and the only instance variable).
     */
    private String stringRep = null;

    /**
     * Empty constructor to make this a proper bean.
     */
    public Conjunction()
    {
    	
    }	
    
    /** Protected constructor that takes in a value. 
     * @param value The value to use for this object.
     */
    protected Conjunction(String value)
    {
        // Only AND and OR are built with a value. The public no-argument constructor leaves
        // stringRep null.
        stringRep = value;
    }
    /** Returns the constant matching the given value. 
     * "AND" and "OR" are supported with casing being irrelevant.  
     * @param value The "AND" or "OR" value.
     * @return The appropriate constant value.
     * @throws NullPointerException Thrown if the value is null or not a valid conjunction.
     */ 
    public static Conjunction getConjunction(String value)
    {
        // Invalid text also raises NullPointerException, so callers catching that one type see
        // both cases.
        if(value==null)
        {
            throw new NullPointerException("A valid value must be provided to obtain a conjunction.");
        }
        else if(value.equalsIgnoreCase(AND.toString()))
        {
            return AND;
        }
        else if(value.equalsIgnoreCase(OR.toString()))
        {
            return OR;
        }
        else
        {
            throw new NullPointerException("The value of '" + value + "' is not a valid conjunction.");
        }
    }
    /** Returns "AND"/"OR" based on what object this is.
     * @return "AND"/"OR" based on what object this is.
     */ 
    public String toString()
    {
        return stringRep;
    }
	/**
	 * Compares text case-insensitively rather than by identity, so a deserialized copy, which is a
	 * new instance, still equals AND or OR. A plain String such as "or" also matches OR.
	 */
	public boolean equals( Object obj )
	{
		if ( obj == this )
		{
			return true;
		}
		else if (obj instanceof com.brivolor.data.Conjunction && toString().equalsIgnoreCase(obj.toString()) )
		{
			return true;
		}   
		else if (obj instanceof String && toString().equalsIgnoreCase(obj.toString()) )
		{
			return true;
		}   		
		else
		{
			return false;
		}
	}	   
	/**
	 * Hashes the upper-case text, so conjunctions that are equal ignoring case hash alike.
	 */
	public int hashCode()
	{
		return (stringRep == null) ? 0 : stringRep.toUpperCase().hashCode();
	}
}
