/*
 * Points the XML directory at a fresh temporary directory and starts a SecurityEngine there. It
 * then writes two rows into es_functions through a separate JDBC connection to the engine's
 * database file, asks the engine about both functions and all permissions for the user ann, and
 * shuts the engine down.
 */
import com.brivolor.engine.XMLEngine;
import com.brivolor.security.SecurityEngine;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Starts a SecurityEngine under a temporary XML directory, adds a permitted and a refused function
 * and prints what the engine answers.
 */
public class SecurityExample
{
    public static void main(String[] args) throws Exception
    {
        XMLEngine.setXMLDirectory(Files.createTempDirectory("security").toString());
        SecurityEngine security = new SecurityEngine("Security Engine");
        // This path is the same "database" file that an InternalDatabaseEngine opens in its
        // working directory.
        File db = new File(security.getDatabaseEngine().getWorkingDirectory(), "database");
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db, "SA", "");
            PreparedStatement ps = c.prepareStatement("insert into es_functions (name, permission) values (?, ?)"))
        {
            // The one prepared statement is reused: the parameters are reset and it is run once
            // per row, with permission 1 for backup and 0 for delete.
            ps.setString(1, "backup");
            ps.setInt(2, 1);
            ps.executeUpdate();
            ps.setString(1, "delete");
            ps.setInt(2, 0);
            ps.executeUpdate();
        }
        System.out.println("hasPermission(backup): " + security.hasPermission("ann", "backup"));
        System.out.println("hasPermission(delete): " + security.hasPermission("ann", "delete"));
        System.out.println("getPermissions: " + security.getPermissions("ann"));
        security.shutDown();
    }
}
