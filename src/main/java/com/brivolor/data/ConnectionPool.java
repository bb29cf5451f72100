package com.brivolor.data;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceSQLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/** A simple pool of JDBC connections obtained through the DriverManager.
 */
public final class ConnectionPool
{
	private int maxConnections 					= 0;
    private int initialConnections 				= 0;
    /**
     * The default retry window is 30000 ms. It is used only while the database reports it is
     * already in use by another process.
     */
    private long maxWaitTimeForConnectionsInUse = 30000;    
    
    public static final int DEFAULT_MAX_CONNECTIONS = 100;
    public static final int DEFAULT_INITIAL_CONNECTIONS = 0;
    
    private boolean initialized = false;
	private ArrayList cons 						= null;
	private String driverUrl					= null;
	private String userName						= null;
	private String password						= null;
	private String databaseDriverClassName		= null;
	/**
	 * Creates a new pool with a maximum of 0 pooled connections.
	 */
	public ConnectionPool(String databaseDriverClassName, String driverUrl, String userName, String password)
	{		
		// With a maximum of 0, close() never pools anything, so every released connection is
		// closed.
		this(databaseDriverClassName, driverUrl, userName, password, 0);		
	}
	/** Creates the new pool with no initial connections.
	 * @param _maxConnections The maximum number of connections kept in the pool. Negative values are treated as 0.
	 */
	public ConnectionPool(String databaseDriverClassName, String driverUrl, String userName, String password, int _maxConnections)
	{	
		this.databaseDriverClassName = databaseDriverClassName;
		this.driverUrl = driverUrl;
		this.userName = userName;
		this.password = password;	
		if(_maxConnections < 0)
		{
			_maxConnections = 0;
		}
		this.maxConnections = _maxConnections;
	}
	/** Creates the new pool and loads the initial connections up front. If the initial connection 
	 * parameter is 0 or less, no connections are loaded.
	 * @param _maxConnections The maximum number of connections kept in the pool. Negative values are treated as 0.
	 * @param _initialConnections The initial amount of connections to acquire at the time of creation.
	 * @throws DataResourceSQLException Thrown if the driver can't be loaded or a connection can't be obtained.
	 * @throws SQLException Thrown when the database stays in use longer than the maximum wait time.
	 */	
	public ConnectionPool(String databaseDriverClassName, String driverUrl, String userName, String password, int _maxConnections, int _initialConnections) throws DataResourceSQLException, SQLException
	{		
		this.databaseDriverClassName = databaseDriverClassName;
		this.driverUrl = driverUrl;
		this.userName = userName;
		this.password = password;		
		this.initialConnections = _initialConnections;
		if(_maxConnections < 0)
		{
			_maxConnections = 0;
		}
		this.maxConnections = _maxConnections;
		if(initialConnections>0)
		{
			preLoadConnections();
		}
	}	
	/** Creates the new pool and loads the initial connections up front. If the initial connection 
	 * parameter is 0 or less, no connections are loaded. If the database is already in use by another process,
	 * connecting is retried for up to the given wait time.
	 * @param _maxConnections The maximum number of connections kept in the pool. Negative values are treated as 0.
	 * @param _initialConnections The initial amount of connections to acquire at the time of creation.
	 * @param _maxWaitTimeForConnectionsInUse The time in milliseconds to keep retrying while the database is in use.
	 * @throws DataResourceSQLException Thrown if the driver can't be loaded or a connection can't be obtained.
	 * @throws SQLException Thrown when the database stays in use longer than the maximum wait time.
	 */	
	public ConnectionPool(String databaseDriverClassName, String driverUrl, String userName, String password, int _maxConnections, int _initialConnections, long _maxWaitTimeForConnectionsInUse) throws DataResourceSQLException, SQLException
	{		
		this.databaseDriverClassName = databaseDriverClassName;
		this.driverUrl = driverUrl;
		this.userName = userName;
		this.password = password;		
		this.initialConnections = _initialConnections;
		if(_maxConnections < 0)
		{
			_maxConnections = 0;
		}
		this.maxConnections = _maxConnections;
		this.maxWaitTimeForConnectionsInUse = _maxWaitTimeForConnectionsInUse;
		if(initialConnections>0)
		{
			preLoadConnections();
		}
	}		
	/** Sets the user name used for new connections.
	 * @param value The user name.
	 */
	public void setUserName(String value)
	{
		this.userName = value;
	}	
	/** Sets the password used for new connections.
	 * @param value The password.
	 */
	public void setPassword(String value)
	{
		this.password = value;
	}	
	/** Preloads the initial connections.
	 * @throws DataResourceSQLException Thrown by #getNewConnection()
	 * @throws SQLException Thrown by #getNewConnection()
	 */
	private void preLoadConnections() throws DataResourceSQLException, SQLException
	{
		synchronized(this)
		{
			// This replaces any existing list. It is reached only from the constructors.
			cons = new ArrayList(this.initialConnections);
			for(int i = 0; i < initialConnections; i++)
			{
				this.cons.add(getNewConnection());
			}
		}
	}
    /** Returns an open connection to the pool if it has room,
     * otherwise closes it.
     * @param connection The connection to release.
     */
    public final void close(Connection connection)
    {
		try
		{
			// Closed connections are not kept, so only connections that are open at release time
			// enter the pool.
			if(connection!=null && !connection.isClosed())
			{
				synchronized(this)
				{
    				// The size check and the add share the lock with getConnection, so close()
    				// adds only while the pool is below maxConnections, even with concurrent
    				// releases.
    				if(cons.size()<maxConnections)
    				{
    					cons.add(connection);
						/*The pool now owns the connection, so it must not be closed below.*/
						connection = null;
    				}
				}
			}
		}
		catch(SQLException sqe)
		{
			
		}
		finally
		{
			// If isClosed threw, connection is still set and is closed here. A pooled connection
			// was nulled above and survives.
			if(connection!=null)
			{
				try
				{
					connection.close();
				}
				catch(SQLException sqe)
				{
					sqe.printStackTrace();
				}
			}
		}
    }
	/** Takes the last connection from the pool, or creates a new one if the pool is empty.
	 * Closed pooled connections are skipped.
	 * @return A connection.
	 * @throws SQLException Thrown by #getNewConnection()
	 * @throws DataResourceSQLException Thrown by #getNewConnection()
	 * @see #getNewConnection()
	 */
	public Connection getConnection() throws SQLException, DataResourceSQLException
	{
		synchronized(this)
		{
			Connection conn = null;		
			if(cons==null)
			{
				cons = new ArrayList();
			}
			if(cons.size()<=0)
			{
				conn = getNewConnection();
			}
			else
			{
				// Taking from the end means the most recently returned connection is reused first,
				// and the removal shifts no elements.
				conn = (Connection) cons.get(cons.size()-1);	
				cons.remove(cons.size()-1);
				if(conn==null)
				{
					return getNewConnection();
				}
				else if(conn.isClosed())
				{
					// Recurses to discard closed entries until it finds an open one or the pool
					// empties and a new connection is made. The monitor is reentrant, and the
					// depth is at most the pool size.
					conn = getConnection();
				}
			}
			return conn;
		}
	}
	/** Creates a new connection from the DriverManager, loading the driver first if needed.
	 * @return The new connection.
	 * @throws SQLException Thrown when the database stays in use longer than the maximum wait time.
	 * @throws DataResourceSQLException Thrown if the driver can't be loaded or the connection can't be obtained.
	 * @see #loadDatabaseDriver(String)
	 */
	private Connection getNewConnection() throws SQLException, DataResourceSQLException
	{	
		synchronized(this)
		{
			// The driver is loaded once per pool. initialized is set only after a successful load,
			// so a failed load is retried on the next call.
			if(!initialized)
			{
				loadDatabaseDriver(databaseDriverClassName);
			}
			Connection conn = null;
			long timerStart = 0;
			// The lock is held through all retries, so other threads calling getConnection or
			// close wait until this loop ends.
			while(true)
			{
				try
				{
					conn = DriverManager.getConnection(driverUrl, userName, password);
					break;
				}
				catch(SQLException se)
				{
					String v = se.getMessage();
					/*If the database is already in use, keep retrying up to the maximum wait time.*/
					if(v!=null && v.toLowerCase().indexOf("the database is already in use by another process")>=0)
					{
						// The window starts at the first in-use failure. With 30000 ms and
						// one-second sleeps, roughly 30 attempts are made before giving up.
						if(timerStart==0)
						{
							timerStart = System.currentTimeMillis();
							Engine.log("The database is already in use for '" + driverUrl + "'. Will retry for " + maxWaitTimeForConnectionsInUse + " ms.");
						} 
						/*Sleep for a second*/
						try
						{
							// An interrupt is logged and retrying continues. InterruptedException
							// clears the thread's interrupt status.
							Thread.sleep(1000);
						}
						catch(Throwable t)
						{
							Engine.log("Error trying to get database connection.  Trying again.  Detailed message: " + t.getMessage());
						}
						
						/*If the wait time was exceeded, give up with the original exception*/
						if(System.currentTimeMillis()-timerStart > maxWaitTimeForConnectionsInUse)
						{
							// The original SQLException is rethrown unwrapped, so callers can tell
							// a timeout apart from a DataResourceSQLException.
							throw se;
						}
						continue;
					}
					/*Else, throw the general exception that happened*/
					else
					{
						DataResourceSQLException des = new DataResourceSQLException("Error trying to get database connection.  Detailed message: " + se.getMessage(), se) ;
						throw des;
					}
				}
			}
			return conn;
		}
	}
	/** Loads the JDBC driver class.
	 * @param driver The driver class name.
	 * @throws DataResourceSQLException Thrown if the driver class can't be found.
	 * @see #getNewConnection()
	 */
	private void loadDatabaseDriver(String driver) throws DataResourceSQLException
	{		
		loadDatabaseDriver(driver,true);
	}
	/** Loads the JDBC driver class.
	 * @param driver The driver class name.
	 * @param tryDataSource Not used.
	 * @throws DataResourceSQLException Thrown if the driver class can't be found.
	 * @see #getNewConnection()
	 */
	private void loadDatabaseDriver(String driver, boolean tryDataSource) throws DataResourceSQLException
	{
		try
		{
			// Loading the class runs its static initializer, which is how JDBC drivers register
			// with DriverManager.
			Class.forName(driver);
			initialized = true;
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new DataResourceSQLException("Database class '" + driver + "' does not exist.  Driver load failed.");
		}
	}	
    /** Closes all pooled connections.
     */    
    protected void finalize() throws Throwable 
    {
		if(cons!=null)
		{
			/*Cycle through and close the connections*/
			Connection conn = null;
			// Only connections still in the pool are closed; those handed out by getConnection
			// belong to their callers. Failures are ignored so one bad close does not stop the
			// rest.
			for(int i = 0; i < this.cons.size(); i++)
			{
				conn = (Connection) this.cons.get(i);
				try{conn.close();}
				catch(Throwable t){}
			}
		}
    }		
}
