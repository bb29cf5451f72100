/*
 * Keeps one JDBC connection to an HSQLDB file database named "database" in the engine's working
 * directory. initializeCallback opens it, and shutDownCallback closes it with a SHUTDOWN
 * statement. execute runs any SQL on that shared connection under the object's lock and turns each
 * result row into a ValueSet, with toValue mapping each JDBC type code to a Value subclass. A
 * statement without a result set gives an empty array, and SQL failures become exceptions that
 * carry the statement text.
 */
package com.brivolor.data;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/** The embedded database (HSQLDB), kept in the engine's working directory.
 */
public class InternalDatabaseEngine extends DatabaseEngine
{
    /*The connection to the database; set while the super constructor runs, so it has no initializer.*/
    private Connection connection;

    public InternalDatabaseEngine(String name) throws InitializeException
    {
        super(name);
    }
    /** Opens the database, creating it when it does not exist yet.
     */
    protected void initializeCallback() throws InitializeException
    {
        try
        {
            String db = new File(getWorkingDirectory(), "database").getPath();
            // With ";shutdown=true", HSQLDB shuts the database down when its last connection
            // closes; the user is SA with an empty password.
            connection = DriverManager.getConnection("jdbc:hsqldb:file:" + db + ";shutdown=true", "SA", "");
        }
        catch (SQLException sqle)
        {
            throw new InitializeException("The database of '" + getName() + "' cannot be opened: " + sqle.getMessage(), sqle);
        }
    }
    /** Runs an SQL statement.
     * @param sql The statement.
     * @return The rows of its result, each column a Value of its SQL type named after the column.
     * @throws DataResourceException if the statement fails.
     */
    public synchronized ValueSet[] execute(String sql) throws DataResourceException
    {
        ArrayList rows = new ArrayList();
        try
        {
            Statement st = connection.createStatement();
            try
            {
                // This is true only when the first result is a result set, so updates and DDL
                // leave rows empty and a zero-length array is returned.
                if (st.execute(sql))
                {
                    ResultSet rs = st.getResultSet();
                    try
                    {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next())
                        {
                            // There is one Value per column; JDBC columns count from 1, hence i +
                            // 1.
                            Value[] vs = new Value[md.getColumnCount()];
                            for (int i = 0; i < vs.length; i++)
                            {
                                vs[i] = toValue(rs, i + 1, md.getColumnType(i + 1));
                                // An SQL NULL gives a null entry with no name, so three columns
                                // with a NULL in the middle give [v1, null, v3]. Labels are
                                // lowercased, so "NAME" becomes "name".
                                if (vs[i] != null)
                                    vs[i].setName(md.getColumnLabel(i + 1).toLowerCase());
                            }
                            rows.add(new ValueSet(vs));
                        }
                    }
                    finally
                    {
                        // The finally blocks close the result set and statement even when reading
                        // a row throws.
                        rs.close();
                    }
                }
            }
            finally
            {
                st.close();
            }
        }
        catch (SQLException sqle)
        {
            throw new DataResourceException("'" + sql + "' failed: " + sqle.getMessage(), sqle);
        }
        return (ValueSet[]) rows.toArray(new ValueSet[rows.size()]);
    }
    private static Value toValue(ResultSet rs, int column, int sqlType) throws SQLException
    {
        // This check comes first because getInt, getFloat and the like return 0 or false for NULL.
        if (rs.getObject(column) == null)
            return null;
        switch (sqlType)
        {
            case Types.TINYINT:
                return new ByteValue(rs.getByte(column));
            case Types.SMALLINT:
            case Types.INTEGER:
                return new IntValue(rs.getInt(column));
            case Types.BIGINT:
                return new LongValue(rs.getLong(column));
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                // All these are held as float, so a DECIMAL of 123456789 comes back as
                // 1.23456792E8.
                return new FloatValue(rs.getFloat(column));
            case Types.BOOLEAN:
            case Types.BIT:
                return new BooleanValue(rs.getBoolean(column));
            case Types.TIMESTAMP:
            case Types.DATE:
                // A DATE is read as a timestamp at midnight.
                return new TimestampValue(rs.getTimestamp(column));
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.BLOB:
                return new ByteArrayValue(rs.getBytes(column));
            default:
                // Every other type, such as VARCHAR or CHAR, is kept as its text.
                return new StringValue(rs.getString(column));
        }
    }
    /** Closes the database.
     */
    protected void shutDownCallback() throws DataResourceException
    {
        try
        {
            // The connection is null when initializeCallback never ran or failed to open the
            // database.
            if (connection != null)
            {
                Statement st = connection.createStatement();
                try
                {
                    // SHUTDOWN closes the database files before the connection itself is closed.
                    st.execute("SHUTDOWN");
                }
                finally
                {
                    st.close();
                }
                connection.close();
            }
        }
        catch (SQLException sqle)
        {
            throw new DataResourceException(sqle.getMessage(), sqle);
        }
    }
}
