package oracle.lbs.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Config files held in the database that a JDBC URL names, in one table of names and
 * contents. A connection is opened for each call and closed after it.
 */
public class DBConfigFiles
{
  private static Logger log = Logger.getLogger("oracle.mapviewer.DBConfigFiles");

  private String url;

  /**
   * Creates the config files table when the database lacks it.
   */
  public DBConfigFiles(String url)
  {
    this.url = url;
    try (Connection conn = DriverManager.getConnection(url);
         Statement stmt = conn.createStatement())
    {
      try
      {
        stmt.executeQuery("SELECT NAME FROM MV_CONFIG_FILES WHERE 1 = 0").close();
      }
      catch (SQLException missing)
      {
        stmt.executeUpdate("CREATE TABLE MV_CONFIG_FILES (NAME VARCHAR(128) PRIMARY KEY, CONTENTS CLOB)");
        log.info("Created table MV_CONFIG_FILES.");
      }
    }
    catch (SQLException e)
    {
      log.warning("Cannot create the config files table: " + e.getMessage());
    }
  }

  /**
   * Returns the names stored, or an empty array when there are none or the database cannot be
   * read.
   */
  public String[] getMVConfigFileNames()
  {
    List<String> names = new ArrayList<>();
    try (Connection conn = DriverManager.getConnection(url);
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT NAME FROM MV_CONFIG_FILES"))
    {
      while (rs.next())
        names.add(rs.getString(1));
    }
    catch (SQLException e)
    {
      log.warning("Cannot read config file names: " + e.getMessage());
    }
    return names.toArray(new String[0]);
  }

  /**
   * Stores one config file. Returns false, with nothing stored, for null contents, an invalid
   * name or a failed insert.
   */
  public boolean insertConfigFile(String contents, String name)
  {
    if (contents == null || !isValidConfigFileName(name))
    {
      log.warning("Config file not stored: " + name);
      return false;
    }
    try (Connection conn = DriverManager.getConnection(url);
         PreparedStatement stmt = conn.prepareStatement("INSERT INTO MV_CONFIG_FILES (NAME, CONTENTS) VALUES (?, ?)"))
    {
      stmt.setString(1, name);
      stmt.setString(2, contents);
      stmt.executeUpdate();
      log.info("Stored config file " + name + " in the database.");
      return true;
    }
    catch (SQLException e)
    {
      log.warning("Cannot store config file " + name + ": " + e.getMessage());
      return false;
    }
  }

  /**
   * True for a non-empty name of letters, digits, '_' and '-' only.
   */
  public static boolean isValidConfigFileName(String name)
  {
    return name != null && name.matches("[A-Za-z0-9_-]+");
  }
}
