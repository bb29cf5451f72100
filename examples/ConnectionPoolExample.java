/*
 * Opens a connection pool on an in-memory HSQLDB database, takes a connection, hands it back with
 * close, takes one again and prints whether the pool gave out the same object.
 */
import com.brivolor.data.ConnectionPool;

import java.sql.Connection;

/**
 * Takes a connection from a pool, returns it and takes it again.
 */
public class ConnectionPoolExample
{
    public static void main(String[] args) throws Exception
    {
        ConnectionPool pool = new ConnectionPool("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:example", "SA", "", 5);
        Connection first = pool.getConnection();
        System.out.println("taken: " + first);
        pool.close(first);
        Connection again = pool.getConnection();
        // The comparison is by reference, so " (the same connection)" is printed only for the very
        // object returned above.
        System.out.println("taken again: " + again + (again == first ? " (the same connection)" : " (a new connection)"));
        pool.close(again);
    }
}
