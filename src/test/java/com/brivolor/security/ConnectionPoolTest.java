/*
 * Tests ConnectionPool on an in-memory HSQLDB database, with pool(max) setting how many returned
 * connections are kept. The tests check that a returned connection is reused, that returns past
 * the maximum are closed, that a pooled connection closed meanwhile is passed over, and that
 * driver or URL errors become DataResourceSQLException.
 */
package com.brivolor.security;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.ConnectionPool;
import com.brivolor.exception.DataResourceSQLException;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * ConnectionPool on an in-memory HSQLDB database.
 */
class ConnectionPoolTest
{
    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    ConnectionPool pool(int max)
    {
        return new ConnectionPool(DRIVER, "jdbc:hsqldb:mem:pool", "SA", "", max);
    }

    @Test
    void aReturnedConnectionIsReusedAndOnesPastTheMaximumAreClosed() throws Exception
    {
        ConnectionPool p = pool(1);
        Connection a = p.getConnection();
        Connection b = p.getConnection();
        assertNotSame(a, b);
        p.close(a);
        // With a maximum of 1, a already fills the pool, so returning b closes it.
        p.close(b);
        assertFalse(a.isClosed());
        assertTrue(b.isClosed());
        assertSame(a, p.getConnection());
    }

    @Test
    void aPooledConnectionClosedMeanwhileIsSkipped() throws Exception
    {
        ConnectionPool p = pool(2);
        Connection a = p.getConnection();
        p.close(a);
        // a is closed behind the pool's back, so the next getConnection has to give out another,
        // open one.
        a.close();
        Connection c = p.getConnection();
        assertNotSame(a, c);
        assertFalse(c.isClosed());
    }

    @Test
    void aMissingDriverOrABadUrlIsADataResourceSQLException()
    {
        assertThrows(DataResourceSQLException.class, () -> new ConnectionPool("org.example.NoDriver", "jdbc:hsqldb:mem:x", "SA", "", 1).getConnection());
        assertThrows(DataResourceSQLException.class, () -> new ConnectionPool(DRIVER, "jdbc:nosuchdb:x", "SA", "", 1).getConnection());
    }
}
