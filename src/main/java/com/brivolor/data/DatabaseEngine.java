package com.brivolor.data;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

/** An engine that runs SQL.
 */
public abstract class DatabaseEngine extends Engine
{
    public DatabaseEngine(String name) throws InitializeException
    {
        super(name);
    }
    /** Runs an SQL statement.
     * @param sql The statement.
     * @return The rows of its result; none for a statement that returns no result set.
     * @throws DataResourceException if the statement fails.
     */
    public abstract ValueSet[] execute(String sql) throws DataResourceException;
}
