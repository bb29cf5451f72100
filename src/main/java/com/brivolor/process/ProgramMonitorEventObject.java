/*
 * Holds an array of ProcessDirectEventObject values behind a getter and a setter, and compares two
 * holders by their arrays element by element. The array is stored and returned as given, without
 * being copied.
 */
package com.brivolor.process;

import java.io.Serializable;

public class ProgramMonitorEventObject implements Serializable
{
  private ProcessDirectEventObject[] programEvents=null;
  
  public ProgramMonitorEventObject()
  {
  }
  
  public ProcessDirectEventObject[] getProgramEvents()
  {
    return programEvents;
  }
  
  public void setProgramEvents(ProcessDirectEventObject[] values)
  {
    programEvents=values;
  }
  
  public boolean equals(Object val)
  {
    boolean result=false;
    if(val == this)
    {
      result=true;
    }
    else if(val instanceof ProgramMonitorEventObject)
    {
      ProgramMonitorEventObject po=(ProgramMonitorEventObject)val;
      ProcessDirectEventObject[] pd1=getProgramEvents();
      ProcessDirectEventObject[] pd2=po.getProgramEvents();
      // The same array on both sides, including both null, counts as equal. If only one side is
      // null, the result stays false.
      if(pd1 == pd2)
      {
        return true;
      }
      if((pd1 != null) && (pd2 != null))
      {
        // Arrays of different length stay unequal. For example, arrays of length 2 and 3 never
        // reach the loop.
        if(pd1.length == pd2.length)
        {
          result=true;
          for(int i=0; i < pd1.length; i++)
          {
            boolean match=false;
            // Elements match when they are the same reference, including both null, or when both
            // are non-null and equals holds. The first mismatch sets false and stops the loop.
            if(pd1[i] == pd2[i])
            {
              match=true;
            }
            else if((pd1[i] != null) && (pd2[i] != null) && (pd1[i].equals(pd2[i])))
            {
              match=true;
            }
            if(!match)
            {
              result=false;
              break;
            }
          }
        }
      }
    }
    return result;
  }
  
}
