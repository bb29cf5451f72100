package com.brivolor.process;

import java.io.Serializable;

public class ProgramObject implements Serializable
{
  private ProgramDirectEventObject[] programEvents=null;
  
  public ProgramObject()
  {
  }
  
  public ProgramDirectEventObject[] getProgramEvents()
  {
    return programEvents;
  }
  
  public void setProgramEvents(ProgramDirectEventObject[] values)
  {
    programEvents=values;
  }
  
}
