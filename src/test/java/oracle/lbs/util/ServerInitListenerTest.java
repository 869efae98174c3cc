/*
 * Runs ServerInitListener's startup and shutdown against a proxy ServletContext whose real path
 * and init parameter each test sets, then reads back the attributes the listener records, the
 * lines it logs and its static getters. setUp resets the listener's static fields and writes a
 * minimal WEB-INF, and tearDown clears both system properties and runs shutdown, because static
 * state and logger handlers outlive each test instance. Several tests call start twice to check
 * that a second startup sees what the first one left behind.
 */
package oracle.lbs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.timer.Timer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives ServerInitListener as the servlet container does, on a web-app folder made for each test.
 */
public class ServerInitListenerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  /**
   * Answers getRealPath; setting it to null makes startup report MAPVIEWER-00071.
   */
  private String realPath;
  /**
   * Answers getInitParameter whatever name is asked; null means no parameter was given.
   */
  private String initParam;
  /**
   * Holds what setAttribute records; a later start in the same test overwrites the same keys.
   */
  private final Map<String, Object> attributes = new HashMap<>();
  private final ByteArrayOutputStream logText = new ByteArrayOutputStream();
  private final StreamHandler logged = new StreamHandler(logText, new SimpleFormatter());
  /**
   * setUp adds the capturing handler here, and shutdownUnregistersAndClears expects shutdown to
   * remove it.
   */
  private final Logger listenerLog = Logger.getLogger("oracle.mapviewer.ServerInitListener");
  private final ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ServletContext.class }, (proxy, method, args) ->
      {
        // Dispatches on the method name alone, so overloads share one answer, and any other call
        // returns null.
        switch (method.getName())
        {
          case "getRealPath":
            return realPath;
          case "getInitParameter":
            return initParam;
          case "setAttribute":
            attributes.put((String) args[0], args[1]);
            return null;
          default:
            return null;
        }
      });

  @Before
  public void setUp() throws IOException
  {
    // Static fields keep their values between tests, so they go back to what a fresh start
    // expects.
    ServerInitListener.configFilesStoredInDB = false;
    ServerInitListener.dbConfigFiles = null;
    ServerInitListener.buildInfo = "Build Info: not found.";
    root = tmp.newFolder("webapp").getCanonicalFile();
    realPath = root.getPath();
    // These three files are the names configIsSeededIntoTheDatabaseOnce expects in the database.
    write(new File(root, "WEB-INF/conf/mapViewerConfig.xml"), "<mapViewerConfig/>");
    write(new File(root, "WEB-INF/conf/wmsConfig.xml"), "<wmsConfig/>");
    write(new File(root, "WEB-INF/conf/wmtsConfig.xml"), "<wmtsConfig/>");
    // Empty rule lists, so a plain start neither force-replaces nor restructures any catalog
    // entry.
    write(new File(root, "WEB-INF/catalogs/mvsuggest_config.json"),
        "{\"update_rules\": {\"overwrite\": [], \"upgrade_folder_structure\": []}}");
    // The trailing newline does not show in the build info, as buildInfoComesFromVersionFile
    // expects "Build Info: 1.0.0".
    write(new File(root, "WEB-INF/version.txt"), "1.0.0\n");
    listenerLog.addHandler(logged);
  }

  @After
  public void tearDown()
  {
    System.clearProperty(ServerInitListener.ORACLE_MAPS_CONFIG);
    System.clearProperty(ServerInitListener.ORACLE_MAPS_WORKSPACE);
    // Shutdown also removes the handler added in setUp, so captured text never carries into
    // another test.
    new ServerInitListener().contextDestroyed(new ServletContextEvent(ctx));
  }

  @Test
  public void startsWithBundledConfig()
  {
    start();
    String webInf = realPath + File.separator + "WEB-INF" + File.separator;
    assertEquals(webInf + "conf" + File.separator + "mapViewerConfig.xml", attributes.get("oracle.maps.config"));
    // root is canonical, so this expected path has the same form as the canonical workspace path
    // that chosenWorkspaceIsCreatedAndRecorded shows the listener records.
    assertEquals(root.getPath() + File.separator + "WEB-INF", attributes.get("oracle.maps.workspace"));
    assertEquals(webInf + "conf" + File.separator, ServerInitListener.getConfigHomeFolder());
    assertEquals(webInf, ServerInitListener.getPrivateRootFolder());
    assertEquals(webInf + "templates" + File.separator, ServerInitListener.getTemplatesFolder());
    assertTrue(logged(Level.INFO, "Config file to be loaded"));
  }

  @Test
  public void deployerChosenConfigWinsAndBlankParameterCountsAsAbsent() throws IOException
  {
    File byProperty = write(tmp.newFile("byProperty.xml"), "<mapViewerConfig/>");
    File byParameter = write(tmp.newFile("byParameter.xml"), "<mapViewerConfig/>");
    System.setProperty(ServerInitListener.ORACLE_MAPS_CONFIG, byProperty.getPath());
    // A blank parameter counts as absent, so the system property decides; on the next start a
    // non-blank parameter wins over the property.
    initParam = "  ";
    start();
    assertEquals(byProperty.getPath(), attributes.get("oracle.maps.config"));
    initParam = byParameter.getPath();
    start();
    assertEquals(byParameter.getPath(), attributes.get("oracle.maps.config"));
  }

  @Test
  public void missingConfigOrRootIsReported()
  {
    // Without the bundled config, startup logs MAPVIEWER-00072 and records no config attribute.
    new File(root, "WEB-INF/conf/mapViewerConfig.xml").delete();
    start();
    assertTrue(logged(Level.SEVERE, "MAPVIEWER-00072:"));
    assertFalse(attributes.containsKey("oracle.maps.config"));
    realPath = null;
    start();
    assertTrue(logged(Level.SEVERE, "MAPVIEWER-00071:"));
  }

  @Test
  public void chosenWorkspaceIsCreatedAndRecorded() throws IOException
  {
    // Neither folder exists yet, so startup must create both levels.
    File workspace = new File(tmp.getRoot(), "ws/nested");
    System.setProperty(ServerInitListener.ORACLE_MAPS_WORKSPACE, workspace.getPath());
    start();
    assertTrue(workspace.isDirectory());
    assertEquals(workspace.getCanonicalPath(), attributes.get("oracle.maps.workspace"));
  }

  @Test
  public void catalogsAreCopiedByTheUpdateRules() throws IOException
  {
    File src = new File(root, "WEB-INF/catalogs");
    // data.txt is listed under overwrite, and the tenants folder is listed under
    // upgrade_folder_structure.
    write(new File(src, "mvsuggest_config.json"),
        "{\"update_rules\": {\"overwrite\": [\"data.txt\"], \"upgrade_folder_structure\": [\"tenants\"]}}");
    write(new File(src, "data.txt"), "bundled data");
    write(new File(src, "keep.txt"), "bundled keep");
    write(new File(src, "tenants/t1/_index_/segment"), "index");
    write(new File(src, "tenants/t1/meta.txt"), "meta");
    File dest = new File(tmp.getRoot(), "ws/catalogs");
    write(new File(dest, "data.txt"), "old data");
    write(new File(dest, "keep.txt"), "workspace keep");
    // The workspace is dest's parent, so the catalogs land in dest.
    System.setProperty(ServerInitListener.ORACLE_MAPS_WORKSPACE, dest.getParent());
    start();
    assertEquals("bundled data", read(new File(dest, "data.txt")));
    // A file not listed under overwrite keeps its workspace text.
    assertEquals("workspace keep", read(new File(dest, "keep.txt")));
    // Under a listed folder, each tenant's files move into a subfolder named 1, and the _index_
    // folder is dropped.
    assertEquals("meta", read(new File(dest, "tenants/t1/1/meta.txt")));
    assertFalse(new File(dest, "tenants/t1/meta.txt").exists());
    assertFalse(new File(dest, "tenants/t1/_index_").exists());
  }

  @Test
  public void catalogUpdatesApplyOnceWhenNewer() throws IOException
  {
    // Bundled update version 2 against workspace version 1, so startup applies the bundled
    // updates.
    write(new File(root, "WEB-INF/catalogs/_updates_/_version.txt"), "2\n");
    write(new File(root, "WEB-INF/catalogs/_updates_/core.txt"), "core 2");
    File workspace = tmp.newFolder("ws");
    // With only the config property set, the catalogs folder used is the sibling of the config's
    // conf folder, as the assertions on dest show.
    File config = write(new File(workspace, "conf/mapViewerConfig.xml"), "<mapViewerConfig/>");
    File dest = new File(workspace, "catalogs");
    write(new File(dest, "_updates_/_version.txt"), "1");
    write(new File(dest, "core.txt"), "core 1");
    System.setProperty(ServerInitListener.ORACLE_MAPS_CONFIG, config.getPath());
    start();
    assertEquals("core 2", read(new File(dest, "core.txt")));
    // The version file is copied byte for byte into _updates_, trailing newline included, and
    // never to the catalog root.
    assertEquals("2\n", read(new File(dest, "_updates_/_version.txt")));
    assertFalse(new File(dest, "_version.txt").exists());
    // After the first start both versions match, so the second start leaves this edit alone.
    write(new File(dest, "core.txt"), "core edited");
    start();
    assertEquals("core edited", read(new File(dest, "core.txt")));
    File chosen = tmp.newFolder("chosen");
    // A chosen workspace with an older version and no core.txt still receives the bundled updates.
    write(new File(chosen, "catalogs/_updates_/_version.txt"), "1");
    System.clearProperty(ServerInitListener.ORACLE_MAPS_CONFIG);
    System.setProperty(ServerInitListener.ORACLE_MAPS_WORKSPACE, chosen.getPath());
    start();
    assertEquals("core 2", read(new File(chosen, "catalogs/core.txt")));
  }

  @Test
  public void configIsSeededIntoTheDatabaseOnce() throws IOException
  {
    System.setProperty(ServerInitListener.ORACLE_MAPS_CONFIG, "jdbc:h2:" + new File(tmp.getRoot(), "mvconf").getPath());
    start();
    // A second start against the same database must not add names, since exactly three are
    // expected.
    start();
    String[] names = ServerInitListener.getDbConfigFiles().getMVConfigFileNames();
    Arrays.sort(names);
    assertEquals(Arrays.asList("mapViewerConfig", "wmsConfig", "wmtsConfig"), Arrays.asList(names));
    assertTrue(ServerInitListener.isConfigFilesStoredInDB());
    assertTrue(((String) attributes.get("oracle.maps.config")).endsWith("mapViewerConfig.xml"));
  }

  @Test
  public void buildInfoComesFromVersionFile()
  {
    start();
    assertEquals("Build Info: 1.0.0", ServerInitListener.getBuildInfo());
  }

  @Test
  public void readyOnlyWhenAllEightServersAreReady()
  {
    int[] ids = { ServerInitListener.INIT_READY_OMS, ServerInitListener.INIT_READY_FOI, ServerInitListener.INIT_READY_MCS,
        ServerInitListener.INIT_READY_MDS, ServerInitListener.INIT_THREAD_READY_OMS, ServerInitListener.INIT_THREAD_READY_FOI,
        ServerInitListener.INIT_THREAD_READY_MCS, ServerInitListener.INIT_THREAD_READY_MDS };
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      // Marking one server not ready first guarantees that not all eight are ready, whatever
      // earlier tests left in the static status.
      ServerInitListener.updateStatus(ids[0], false);
      assertTrue(printed.toString().contains("WebLogic server state: NOT READY"));
      printed.reset();
      // Seven of eight ready prints nothing, because the first is still not ready.
      for (int i = 1; i < ids.length; i++)
        ServerInitListener.updateStatus(ids[i], true);
      assertEquals("", printed.toString());
      // The eighth ready status completes the set, so READY is printed.
      ServerInitListener.updateStatus(ids[0], true);
      assertTrue(printed.toString().contains("WebLogic server state: READY"));
    }
    finally
    {
      // Restored in finally so that a failed assertion does not leave standard output captured.
      System.setOut(out);
    }
  }

  @Test
  public void shutDownUnregistersAndClears() throws Exception
  {
    start();
    MBeanServer server = ServerInitListener.getMbeanServer();
    // Timer serves only as an MBean that can be registered under the name that shutdown is
    // expected to unregister.
    ObjectName name = new ObjectName(server.getDefaultDomain() + ":name=OMSConfig");
    server.registerMBean(new Timer(), name);
    new ServerInitListener().contextDestroyed(new ServletContextEvent(ctx));
    assertFalse(server.isRegistered(name));
    assertNull(ServerInitListener.getConfigHomeFolder());
    assertNull(ServerInitListener.getPrivateRootFolder());
    assertEquals(0, listenerLog.getHandlers().length);
  }

  @Test
  public void folderHelpersFollowTheirRules()
  {
    String sep = File.separator;
    // The private root is the parent of the given folder: /opt/mv/config/ gives /opt/mv/, and
    // templates sits below that.
    ServerInitListener.setPrivateRootFolder(sep + "opt" + sep + "mv" + sep + "config" + sep);
    assertEquals(sep + "opt" + sep + "mv" + sep, ServerInitListener.getPrivateRootFolder());
    assertEquals(sep + "opt" + sep + "mv" + sep + "templates" + sep, ServerInitListener.getTemplatesFolder());
    // A missing trailing separator is added, as it is for the logs folder.
    ServerInitListener.setConfigHomeFolder(sep + "opt" + sep + "conf");
    assertEquals(sep + "opt" + sep + "conf" + sep, ServerInitListener.getConfigHomeFolder());
    ServerInitListener.setLogsFolder(sep + "logs");
    assertEquals(sep + "logs" + sep, ServerInitListener.getLogsFolder());
    String home = tmp.getRoot().getPath() + sep + "conf" + sep;
    // A relative location is resolved against home and normalized: tmp/conf/ with ../catalogs
    // gives tmp/catalogs, with no trailing separator.
    assertEquals(tmp.getRoot().getPath() + sep + "catalogs", ServerInitListener.resolveFileLocation(home, ".." + sep + "catalogs"));
    // An absolute location comes back unchanged.
    assertEquals(sep + "abs", ServerInitListener.resolveFileLocation(home, sep + "abs"));
  }

  private void start()
  {
    // Each start uses a new listener, so only static state links one start to the next.
    new ServerInitListener().contextInitialized(new ServletContextEvent(ctx));
  }

  private boolean logged(Level level, String text)
  {
    // StreamHandler buffers its output, so flush before reading the text.
    logged.flush();
    // SimpleFormatter puts a record's level and message on the second of its two lines, for
    // example "SEVERE: MAPVIEWER-00072: ...".
    return Arrays.stream(logText.toString().split("\n")).anyMatch(l -> l.startsWith(level + ": ") && l.contains(text));
  }

  private static File write(File file, String text) throws IOException
  {
    // Creates missing parent folders, so any nested path can be written.
    file.getParentFile().mkdirs();
    // Replaces an existing file's whole content, as the workspace edits rely on.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
