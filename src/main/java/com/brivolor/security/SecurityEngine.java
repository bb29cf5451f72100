/*
 * Distributed engine that keeps security objects in the inherited cache and answers permission
 * questions from an es_functions table held in a database engine. During initialization,
 * initializeCallback creates an InternalDatabaseEngine under the configured database engine name
 * and runs the bundled schema on it. Later queries look the engine up again through EngineRegistry
 * under that same name. getData is the shared path for SQL reads used by executeSql, outputData,
 * hasPermission and getPermissions. Saving and deleting accept only id types 0 and 1: saving gives
 * new entries a GUID and puts them in the cache, and deleting removes them.
 */
package com.brivolor.security;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.EmptyId;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DispatchPacket;
import com.brivolor.distributed.DispatchType;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.NetworkEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLUtility;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class SecurityEngine extends DistributedEngine
{
    // Set by initializeCallback while the super constructor runs, so it has no initializer.
    DatabaseEngine databaseEngine;

    /**
     * Used by getStaticInitializerString to reach the default initializer.
     */
    public SecurityEngine()
    {
    }

    public SecurityEngine(String name) throws InitializeException
    {
        super(name);
    }

    public SecurityEngine(String name,String xmlString) throws InitializeException
    {
        super(name,xmlString);
    }

    public SecurityEngine(String name,DistributedEngineInitializer dei) throws InitializeException
    {
        super(name,dei);
    }

    /**
     * Writes into the initializer from getProperties, which must be a SecurityEngineInitializer or
     * the cast throws ClassCastException. The name chooses the engine that initializeCallback
     * creates and that getDatabaseEngine looks up.
     */
    public void setDatabaseEngineName(String value)
    {
        ((SecurityEngineInitializer) getProperties()).setDatabaseEngineName(value);
    }

    public String getDatabaseEngineName()
    {
        return ((SecurityEngineInitializer) getProperties()).getDatabaseEngineName();
    }
    
    /**
     * Renders each row as name: 'value' pairs joined by " | ", one line per row. Rows without
     * values and null values are left out. A DataResourceException is returned as text instead of
     * being thrown. For example, a row with name=read and permission=1 becomes name: 'read' |
     * permission: '1'.
     */
    public String executeSql(String sql)
    {
        ValueSet[] vs;
        StringBuffer result=new StringBuffer("");
        try
        {
            vs=getData(sql); 
            // No rows gives an empty string.
            if(vs.length > 0)
            {
              for(int i=0; i < vs.length; i++)
              {
                Value[] vv=vs[i].getValues();
                StringBuffer row=new StringBuffer("");
                if((vv != null) && (vv.length > 0))
                {
                  for(int j=0; j < vv.length; j++)
                  {
                    if(vv[j] != null)
                    {
                      if(j > 0)
                      {
                        row.append(" | ");
                      }
                      row.append(vv[j].getName());
                      row.append(": '");
                      row.append(vv[j].toString());
                      row.append("'");
                    }
                  }
                  result.append(row.toString());
                  result.append("\n");
                }
              }
            }
        }
        catch(DataResourceException t)
        {
          result.append(t.toString());
        }
        return result.toString();
    }

    protected void initializeCallback() throws InitializeException
    {
        try
        {
          // The field must be set first, because createTables executes on it.
          databaseEngine=new InternalDatabaseEngine(getDatabaseEngineName());
          createTables();     
        }
        catch(Throwable dre)
        {
          // Any failure, such as an unreadable schema resource or a failing statement, becomes an
          // InitializeException that keeps the cause.
          throw new InitializeException(dre.getMessage(),dre);
        }
    }
    
    public DatabaseEngine getDatabaseEngine()
    {
        // The field is replaced on each call by whatever EngineRegistry holds under the configured
        // name. A registration that is not a DatabaseEngine fails the cast.
        databaseEngine=(DatabaseEngine)EngineRegistry.getEngine(getDatabaseEngineName());
        return databaseEngine;
    }

    /**
     * Creates the table es_functions (name, permission) from the schema that ships with this
     * class, when it does not exist yet.
     */
    private void createTables() throws DataResourceException
    {
        // The resource bytes are decoded as UTF-8 and sent to the database engine as one SQL
        // string.
        String sql=new String(new ResourceReader("/com/brivolor/security/es_functions.sql").getBytes(),StandardCharsets.UTF_8);
        databaseEngine.execute(sql);
    }
    
    public Serializable callNetworkEngine(DispatchType dt,String methodName,Serializable[] pars) throws DataResourceException
    {
        // Resolves the engine's own network engine and delegates to the four-argument overload.
        NetworkEngine ne=getNetworkEngine();
        return callNetworkEngine(dt,methodName,pars,ne);
    }
    
    public Serializable callNetworkEngine(DispatchType dt,String methodName,Serializable[] pars,NetworkEngine ne) throws DataResourceException
    {
        // The packet carries the method name, the arguments, the dispatch type and this engine as
        // caller. The static NetworkEngine.callNetworkEngine sends it through ne.
        DispatchPacket dp=new DispatchPacket();
        dp.setMethodName(methodName);
        dp.setArguments(pars);
        dp.setDispatchType(dt);
        dp.setCallingEngine(this);
        return NetworkEngine.callNetworkEngine(dp,ne);
    }

    public HierarchyObject getObject(Id id) throws DataResourceException
    {
        return getObject(id,null);
    }
    
    /**
     * Looks only in the cache and ignores fields. A cached object is returned whatever its type.
     * On a miss, types 0 and 1 give null and any other type throws. Example: an uncached id of
     * type 2 throws, while an uncached id of type 1 returns null.
     */
    public HierarchyObject getObject(Id id,String[] fields) throws DataResourceException  
    {
        if(id == null)
        {
          throw new DataResourceException("A valid id must be supplied to obtain an object.");
        }
        HierarchyObject hf=getCacheObject(id);
        if(hf == null)
        {
          if((id.getType() != 0) && (id.getType() != 1))
          {
            throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '"+id.getType()+"'."); 
          }   
        }        
        return hf;
    }

    public HierarchyObject getObjectByName(String name,int type) throws DataResourceException
    {
        return getObjectByName(name,type,null);
    }

    /**
     * Nothing is looked up by name, and fields is ignored. Types 0 and 1 return null, and any
     * other type throws.
     */
    public HierarchyObject getObjectByName(String name,int type,String[] fields) throws DataResourceException
    {
        if(name == null)
        {
            throw new DataResourceException("A valid name must be supplied to obtain an object.");
        }
        HierarchyObject hf=null;
        if((hf == null) && (type != 0) && (type != 1))
        {
          throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '"+type+"' by name.");
        }   
        return hf;
    }

    protected void shutDownCallback() throws DataResourceException
    {
        // Shuts down whichever engine the field last held, either from initialization or from the
        // latest getDatabaseEngine lookup. The field is then cleared, so a second call does
        // nothing.
        if(databaseEngine != null)
        {
            databaseEngine.shutDown();
            databaseEngine=null;
        }
    }

    public boolean canSaveObject(HierarchyObject value) throws DataResourceException
    {
        if(isReadOnly())
        {
            return false;
        }
        return false;
    }

    public HierarchyObject saveObject(HierarchyObject value) throws DataResourceException
    {
        if(value == null)
        {
            throw new DataResourceException("A valid object must be supplied to save.");
        }
        Id id=value.getId();
        if(id == null)
        {
            throw new DataResourceException("A valid id must be supplied to save an object.");
        }
        // An EmptyId marks a new entry and gets a fresh GUIDId, set on value before the type
        // check. The check then uses the new id's type, and an object that is rejected still keeps
        // its new id.
        if(id instanceof EmptyId) //a new entry
        {
            id=new GUIDId(GUIDUtility.generateGUIDString());
            value.setId(id);
        }
        if((id.getType() == 0) || (id.getType() == 1))
        {
            // Accepted objects live only in the inherited cache, and the same instance is
            // returned.
            setCacheObject(value);
            return value;
        }
        throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '"+id.getType()+"'.");
    }
    
    public HierarchyObject deleteObject(HierarchyObject value) throws DataResourceException
    {
        if(value == null)
        {
            throw new DataResourceException("A valid object must be supplied to delete.");
        }
        Id id=value.getId();
        if(id == null)
        {
            throw new DataResourceException("A valid id must be supplied to delete an object.");
        }
        // Only GUIDId ids can be deleted. An EmptyId or any other id kind gets the same message as
        // a null id.
        if(!(id instanceof GUIDId))  
        {
          throw new DataResourceException("A valid id must be supplied to delete an object.");
        }
        if((id.getType() == 0)||(id.getType() == 1))
        {
            // Types 0 and 1 are removed from the cache, and the same object is returned
            // afterwards.
            removeCacheObject(value);
        }
        else
        {
            throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '"+id.getType()+"'.");
        }
        return value;
    }
    
    public boolean hasObject(Id value) throws DataResourceException  
    {
        return false;
    }
    
    public ValueSet[] getData(String sql) throws DataResourceException
    {
        // Each call resolves the database engine again, so results come from whatever engine is
        // registered under the configured name at that moment.
        ValueSet[] vs=getDatabaseEngine().execute(sql); 
        return vs;
    }
    
    /**
     * Uses the same row format as executeSql, but each row goes to Engine.log, and a
     * DataResourceException is passed on to the caller.
     */
    public void outputData(String sql) throws DataResourceException
    {
        ValueSet[] vs;
        try
        {
            vs=getData(sql); 
            if(vs.length > 0)
            {
              for(int i=0; i < vs.length; i++)
              {
                Value[] vv=vs[i].getValues();
                StringBuffer row=new StringBuffer("");
                if((vv != null) && (vv.length > 0))
                {
                  for(int j=0; j < vv.length; j++)
                  {
                    if(vv[j] != null)
                    {
                      if(j > 0)
                      {
                        row.append(" | ");
                      }
                      row.append(vv[j].getName());
                      row.append(": '");
                      row.append(vv[j].toString());
                      row.append("'");
                    }
                  }
                  Engine.log(row.toString());
                }
              }
            }
        }
        catch(DataResourceException t)
        {
          throw t;
        }
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        // By default the network engine is "Network Engine", and the database engine is named
        // after this engine plus " Database". For example, the name Security gives "Security
        // Database".
        SecurityEngineInitializer nei=new SecurityEngineInitializer(name);
        nei.setNetworkEngineName("Network Engine");
        nei.setDatabaseEngineName(name+" Database");
        return nei;
    }

    /**
     * Returns the raw rows, as getData does, and lets a DataResourceException reach the caller
     * instead of turning it into text.
     */
    public ValueSet[] executeSQL(String sql) throws DataResourceException
    {
        ValueSet[] vs=getDatabaseEngine().execute(sql);
        return vs;
    }
    
    public boolean hasPermission(String loginId,String functionName) throws DataResourceException
    {
        String s;
        // escape single quotes so the name cannot break out of the SQL literal
        String safeName=(functionName == null) ? null : functionName.replace("'","''");
        ValueSet[] vs=getData("select permission from es_functions where name='"+safeName+"'");
        if((vs != null)&&(vs.length > 0))
        {
          // Only the first row counts. The answer is true exactly when its permission value prints
          // as "1"; any other text, a missing column or no row gives false.
          Value v=vs[0].getValue("permission");
          if(v != null)
          {
              s=v.toString();
              if("1".equals(s))
              {
                  return true;
              }
          }
        }
        return false;  
    }
    
    /**
     * Returns the names of all functions as a comma separated list; the loginId is currently not used.
     */
    public String getPermissions(String loginId) throws DataResourceException
    {
        Value v;
        // Rows whose name value is null are skipped, and commas go only between entries. For
        // example, rows read and write give read,write.
        ValueSet[] vs=getData("select name from es_functions");
        StringBuffer sb=new StringBuffer();
        if((vs != null)&&(vs.length > 0))
        {
            for(int i=0;i<vs.length;i++)
            {
                v=vs[i].getValue("name");
                if(v != null)
                {
                    if(sb.length() > 0)
                    {
                        sb.append(",");
                    }
                    sb.append(v.toString());
                }
            }
        }
        return sb.toString();  
    }
    
    /**
     * Returns the default initializer encoded as XML.
     */
    public static String getStaticInitializerString() 
    {
        try
        {
            // Any BaseException from building or encoding the initializer yields null.
            EngineInitializer ei=(new SecurityEngine()).getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        }
        catch(BaseException ie)
        {
            return null;
        }
    }
    
    public static String getVersion()
    {
        return "1.0.0";
    }

}
