/*
 * Checks the config file name rule of DBConfigFiles, and checks that refused inserts and an
 * unreachable database both yield no names, using an H2 file database in a temporary folder.
 */
package oracle.lbs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBConfigFilesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void namesReachingOutsideConfAreRefused()
  {
    assertFalse(DBConfigFiles.isValidConfigFileName("../conf"));
    assertFalse(DBConfigFiles.isValidConfigFileName(""));
    assertFalse(DBConfigFiles.isValidConfigFileName(null));
    assertTrue(DBConfigFiles.isValidConfigFileName("wms-Config_2"));
  }

  @Test
  public void refusedInsertsStoreNothingAndUnreadableDatabaseGivesNoNames()
  {
    // A refused insert stores nothing, so the zero count after both refusals shows that neither
    // reached the table.
    DBConfigFiles db = new DBConfigFiles("jdbc:h2:" + new File(tmp.getRoot(), "db").getPath());
    assertFalse(db.insertConfigFile(null, "wmsConfig"));
    assertFalse(db.insertConfigFile("<x/>", "../wmsConfig"));
    assertEquals(0, db.getMVConfigFileNames().length);
    // No driver accepts this URL, so getConnection throws, the constructor only logs, and the name
    // query's catch returns an empty array.
    assertEquals(0, new DBConfigFiles("jdbc:nosuchdriver:x").getMVConfigFileNames().length);
  }
}
