/*
 * Serializable holder for an array of ProcessDirectEventObject values, stored and returned by
 * reference, with no checks; it is null until the setter runs.
 */
package com.brivolor.process;

import java.io.Serializable;

public class ProgramObject implements Serializable
{
  private ProcessDirectEventObject[] programEvents=null;
  
  public ProgramObject()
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
  
}
