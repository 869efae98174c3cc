/*
 * Sets up the map server's file locations when the web application starts. It finds the deployed
 * root and WEB-INF folder, reads the build info, then picks the config file. The choice comes
 * first from an init parameter, then from a JVM property, then from the bundled WEB-INF/conf file.
 * When the chosen value is a jdbc string, bundled config files the database lacks are inserted
 * first. Once an existing config file is found, recordConfigInfo publishes the config path and
 * workspace as context attributes, sets the config home and private root, and copies the bundled
 * catalogs into the workspace through CatalogsUpgradeInfo. updateStatus combines eight readiness
 * flags into the WebLogic ready state.
 */
package oracle.lbs.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.lbs.mapserver.core.MSBundle;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

import weblogic.application.ready.ReadyLifecycleManager;

public class ServerInitListener
  implements ServletContextListener
{
  /**
   * contextInitialized attaches a new ConsoleHandler at INFO on every call, so records at INFO and
   * above also reach the console.
   */
  private static Logger log = Logger.getLogger("oracle.mapviewer.ServerInitListener");

  public static String ORACLE_MAPS_CONFIG_ENV = "ORACLE_MAPS_CONFIG";
  /**
   * Used twice: as the JVM system property read for the config location, and as the servlet
   * context attribute that holds the config path finally chosen.
   */
  public static String ORACLE_MAPS_CONFIG = "oracle.maps.config";

  /**
   * Same double role as ORACLE_MAPS_CONFIG, for the workspace folder.
   */
  public static String ORACLE_MAPS_WORKSPACE = "oracle.maps.workspace";

  /**
   * JSON file at the top of the catalogs folder whose update_rules drive CatalogsUpgradeInfo;
   * copyCatalogFiles copies it ahead of every other entry.
   */
  private static String SUGGEST_CONFIG = "mvsuggest_config.json";

  /**
   * These statics are filled in by contextInitialized and its helpers and read through the static
   * getters, so the getters return null until a context has been initialized.
   */
  static ServletContext servletContext = null;
  static String configFile = null;
  static String workspaceDir = null;
  static String configHomeFolder = null;
  static String privateRootFolder = null;
  static String webInfFolder = null;
  static String publicRootFolder = null;

  static MBeanServer mbeanServer = null;

  static String logsFolder = null;
  static String templatesFolder = null;

  /**
   * Becomes true only when the mapViewerConfig record was already in the database or
   * insertConfigFile reported a successful insert.
   */
  static boolean configFilesStoredInDB = false;
  static DBConfigFiles dbConfigFiles = null;
  /**
   * Kept as is when WEB-INF/version.txt cannot be read.
   */
  static String buildInfo = "Build Info: not found.";

  // Server Ready status IDs
  public static final int INIT_READY_OMS = 1;
  public static final int INIT_READY_FOI = 2;
  public static final int INIT_READY_MCS = 3;
  public static final int INIT_READY_MDS = 4;
  /**
   * Each init-thread ID is its server's ID times ten plus one; updateStatus needs the flags for
   * all eight IDs set before it reports ready.
   */
  public static final int INIT_THREAD_READY_OMS = 11;
  public static final int INIT_THREAD_READY_FOI = 21;
  public static final int INIT_THREAD_READY_MCS = 31;
  public static final int INIT_THREAD_READY_MDS = 41;

  // Server Ready status flags
  private static boolean init_ready_oms = false;
  private static boolean init_ready_foi = false;
  private static boolean init_ready_mcs = false;
  private static boolean init_ready_mds = false;
  /**
   * These flags are written only inside the synchronized updateStatus.
   */
  private static boolean init_thread_ready_oms = false;
  private static boolean init_thread_ready_foi = false;
  private static boolean init_thread_ready_mcs = false;
  private static boolean init_thread_ready_mds = false;

  public ServerInitListener()
  {
  }

  /**
   * Clears the mbean server, private root and config home; templatesFolder, configFile,
   * webInfFolder and the other statics keep their values.
   */
  public void contextDestroyed(ServletContextEvent evt)
  {
    //do any thing for cleaning up.  For example remove mbeans.
    unregisterMBeans();
    mbeanServer = null;
    setPrivateRootFolder(null);
    setConfigHomeFolder(null);
    LogFactory.destroy();
    log.config("=====> Oracle MapViewer shutting down. <=====");
  }

  public void contextInitialized(ServletContextEvent evt)
  {
    ConsoleHandler handler = new ConsoleHandler();
    handler.setLevel(Level.INFO);
    log.addHandler(handler);

    // Kept in a static field so getServletContext can return it to code outside the listener.
    ServletContext ctx = servletContext = evt.getServletContext();

    // Besides returning the root, findWarRootFolder sets webInfFolder and buildInfo;
    // copyCatalogsFiles later depends on webInfFolder.
    String myRoot = findWarRootFolder(ctx);

    // A blank or whitespace-only init parameter counts as absent and falls back to the system
    // property; the workspace comes only from its system property.
    configFile = ctx.getInitParameter("MVS-CONFIG-DATASRC");
    if (configFile != null)
      configFile = configFile.trim();
    if (configFile == null || configFile.isEmpty())
      configFile = System.getProperty(ORACLE_MAPS_CONFIG);
    workspaceDir = System.getProperty(ORACLE_MAPS_WORKSPACE);

    DBConfigFiles dbcf = null;
    // OMS Config File(s) refers to the DB, need to initialize it
    if (configFile != null && configFile.startsWith("jdbc"))
    {
      log.config("[OMS] Loading db config per oracle.maps.config: " + configFile);
      dbcf = new DBConfigFiles(configFile);
      dbConfigFiles = dbcf;
      // Each lookup below compares names without regard to case, so a record named
      // "MAPVIEWERCONFIG" counts as present.
      String[] dbRecords = dbcf.getMVConfigFileNames();

      // MapViewer config file
      boolean configInDb = hasMVConfigFile(dbRecords, "mapViewerConfig");
      // A missing record is seeded from WEB-INF/conf/mapViewerConfig.xml; the DB flag is set only
      // when the record already existed or the insert returned true.
      if (!configInDb)
      {
        String mvConfigContents = getBundledConfigFileContents(myRoot, "mapViewerConfig");
        configInDb = dbcf.insertConfigFile(mvConfigContents, "mapViewerConfig");
      }
      if (configInDb)
        configFilesStoredInDB = true;

      // WMS Config File
      if (!hasMVConfigFile(dbRecords, "wmsConfig"))
      {
        // The WMS and WMTS inserts are made the same way, but their results are ignored and do not
        // affect configFilesStoredInDB.
        String wmsConfigContents = getBundledConfigFileContents(myRoot, "wmsConfig");
        dbcf.insertConfigFile(wmsConfigContents, "wmsConfig");
      }

      // WMTS Config File
      if (!hasMVConfigFile(dbRecords, "wmtsConfig"))
      {
        String wmtsConfigContents = getBundledConfigFileContents(myRoot, "wmtsConfig");
        dbcf.insertConfigFile(wmtsConfigContents, "wmtsConfig");
      }
    }

    // A jdbc string is normally not an existing file path, so the database case usually goes on to
    // the WEB-INF lookup below; any value naming an existing file ends the search here.
    if (configFile != null && (new File(configFile)).exists())
    {
      log.config("[OMS] Got MapViewer config file location from JVM option '-Doracle.maps.config'.");
      recordConfigInfo(ctx, configFile, workspaceDir);
      return;
    }

    // The public root is set to the war root, with a trailing separator, even when no config file
    // is found under it.
    if (myRoot != null && myRoot.length() > 0)
    {
      // get mv config file location
      if (!myRoot.endsWith(File.separator))
        myRoot += File.separator;

      // setting the default mapviewer root folder
      setPublicRootFolder(myRoot);

      // For a root of "/srv/app/" this gives "/srv/app/WEB-INF/conf/mapViewerConfig.xml".
      configFile = myRoot + "WEB-INF" + File.separator + "conf" + File.separator + "mapViewerConfig.xml";

      if (configFile != null && (new File(configFile)).exists())
      {
        log.config("[OMS] Got MapViewer config file location from deployed WEB-INF/conf folder.");
        recordConfigInfo(ctx, configFile, workspaceDir);
        return;
      }
    }

    // Reached only when no source names an existing file; then no context attributes are set and
    // no catalogs are copied.
    log.severe(MSBundle.getMsg("MAPVIEWER-00072")); //MapViewer config file not specified or does not exist
  }

  /**
   * Linear scan with a case-insensitive match; an empty array gives false.
   */
  private static boolean hasMVConfigFile(String[] configFileNames, String configToCheck)
  {
    for (int i = 0; i < configFileNames.length; i++)
    {
      if (configToCheck.equalsIgnoreCase(configFileNames[i]))
        return true;
    }
    return false;
  }

  /**
   * Returns the bundled WEB-INF/conf/<name>.xml as UTF-8 text. It returns null when
   * DBConfigFiles.isValidConfigFileName rejects the name, when the root is unknown, when the file
   * is absent or when reading fails.
   */
  private String getBundledConfigFileContents(String myRoot, String configFileName)
  {
    // The name is checked before it is joined into a file path.
    if (!DBConfigFiles.isValidConfigFileName(configFileName))
    {
      log.warning("Invalid config file name: " + configFileName);
      return null;
    }

    if (myRoot != null && myRoot.length() > 0)
    {
      // get mv config file location
      if (!myRoot.endsWith(File.separator))
        myRoot += File.separator;

      String configFile = myRoot + "WEB-INF" + File.separator + "conf" + File.separator + configFileName + ".xml";

      if (configFile != null && (new File(configFile)).exists())
      {
        log.info("Reading MapViewer config file: " + configFile);
        try
        {
          return new String(Util.readFile(configFile), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          //ignore, UTF-8 should always work
          return null;
        }
        catch (IOException e)
        {
          log.warning("Unexpected exception reading bundled MapViewer config file: " + e.toString());
          return null;
        }
      }
    }

    return null;
  }

  /**
   * The order matters: the config home must be set before the default workspace is derived from
   * it, and the workspace must be known before the catalogs are copied into it.
   */
  private void recordConfigInfo(ServletContext ctx, String configFile, String workspaceDir)
  {
    ctx.setAttribute(ORACLE_MAPS_CONFIG, configFile);

    // getConfigHome yields the canonical parent folder of the config file. Both setters receive
    // that value; only setPrivateRootFolder strips a trailing conf or config folder from it.
    String configHome = getConfigHome(configFile);
    setConfigHomeFolder(configHome);
    setPrivateRootFolder(configHome);
    String userDir = null;
    // mkdirs creates any missing folders; if anything in the block throws, userDir stays null and
    // the default below is used.
    if (workspaceDir != null)
    {
      try
      {
        File workspaceDirFile = new File(workspaceDir);
        workspaceDirFile.mkdirs();
        userDir = workspaceDirFile.getCanonicalPath();
      }
      catch (Exception e)
      {
        log.severe("Error reading workspaceDir. Using default.");
      }
    }
    // With no usable workspace, the parent of the config home is used: "/srv/app/WEB-INF/conf/"
    // plus "../" canonicalizes to "/srv/app/WEB-INF".
    if (userDir == null)
    {
      String thisDir = configHomeFolder;
      if (!thisDir.endsWith(File.separator))
        thisDir += File.separator;
      userDir = ServerInitListener.resolveFileLocation(thisDir, "../");
    }

    ctx.setAttribute(ORACLE_MAPS_WORKSPACE, userDir);
    
    log.info("=====> [OMS] Config file to be loaded: " + configFile + ". <=====");

    // copy catalogs folder into the workspace
    ctx.setAttribute("suggestCopyStarted", "true");
    copyCatalogsFiles("../catalogs", userDir+File.separator+"catalogs");
    ctx.setAttribute("suggestCopyFinished", "true");
  }

  /**
   * Copies WEB-INF/catalogs to the destination, then applies the _updates_ patch folder when its
   * version is newer. Returns only the result of the main copy, and false when webInfFolder is
   * unknown.
   */
  private boolean copyCatalogsFiles(String relDir, String destCatalogsDir)
  {
    log.info("=====> [Suggest] Copying /catalogs folder... <=====");

    if (webInfFolder != null)
    {
      // "/srv/app/WEB-INF/" plus "conf/" and "../catalogs" resolves to
      // "/srv/app/WEB-INF/catalogs". The check below compares plain strings against userDir plus
      // "/catalogs".
      String webInfCatalogsDir = resolveFileLocation(webInfFolder + "conf" + File.separator, relDir);

      boolean res = false;

      if (!webInfCatalogsDir.equals(destCatalogsDir))
      {

        log.info("Copying catalogs folder. Origin: " + webInfCatalogsDir + ", Destination: " + destCatalogsDir + ".");
        // The constructor reads the update rules from the source folder; the copy runs before the
        // upgrade, because the upgrade restructures folders that are already in the destination.
        CatalogsUpgradeInfo catalogsInfo = new CatalogsUpgradeInfo(webInfCatalogsDir, destCatalogsDir);
        res = catalogsInfo.copyCatalogFiles();
        catalogsInfo.upgradeFolderStructure();
      }
      else
        log.warning(
            "Origin and Destination folder are the same! Origin: " + webInfCatalogsDir + ", Destination: " + destCatalogsDir + ". No copy performed.");

      // copy new core records per the update catalog
      File srcUpdateDir = new File(resolveFileLocation(webInfFolder + "conf" + File.separator, "../catalogs/_updates_"));
      // The patch step runs even when the main copy was skipped because the source and destination
      // are the same.
      if (srcUpdateDir.exists())
      {
        String srcVersionFile = resolveFileLocation(webInfFolder + "conf" + File.separator,
            "../catalogs/_updates_/_version.txt");
        String dstVersionFile = resolveFileLocation(destCatalogsDir + File.separator, "_updates_/_version.txt");
        String srcVersion = FileIOUtil.readTextFileContent(srcVersionFile);
        String dstVersion = FileIOUtil.readTextFileContent(dstVersionFile);
        // A missing source version counts as 0 and a missing destination version as -1. A
        // destination without _version.txt therefore always gets the updates; source "4" against
        // destination "3" applies them, and "4" against "4" skips them.
        int srcVersionInt = 0;
        int dstVersionInt = -1;
        if (srcVersion == null)
        {
          log.warning("Missing _version.txt in source EAR archive's _updates_ folder!");
        } else
        {
          srcVersionInt = Integer.parseInt(srcVersion);
        }
        if (dstVersion != null)
          dstVersionInt = Integer.parseInt(dstVersion);
        if (srcVersionInt > dstVersionInt)
        {
          log.info("Updating destination catalogs folder with patched map data and config.");
          // The first call merges the update tree into the catalogs root, passing _version.txt as
          // its extra argument. The second copies the tree to catalogs/_updates_, which is where
          // dstVersionFile is read on the next start.
          FileIOUtil.overwriteFolderTree(srcUpdateDir, new File(destCatalogsDir), "_version.txt");
          FileIOUtil.overwriteFolderTree(srcUpdateDir, new File(destCatalogsDir+"/_updates_"), null);
        }
        else
        {
          log.info("Destination catalogs folder already has latest updates.");
        }
      }

      return res;
    }
    else
      log.info("webInfFolder is null. /catalogs folder not copied!");
    return false;
  }

  /**
   * Returns null for a null path, a path that does not exist, a directory, or a path that cannot
   * be canonicalized.
   */
  private String getConfigHome(String configFile)
  {
    if (configFile == null)
      return null;
    File file = new File(configFile);
    if (file.exists() && !file.isDirectory())
    { // mv config file
      try
      {
        // config home dir is the folder containing the config file
        return new File(file.getCanonicalPath()).getParent();
      }
      catch (Exception ex)
      {
      }
    }
    return null;
  }

  public static String getPrivateRootFolder()
  {
    return privateRootFolder;
  }

  /**
   * Example: "/srv/app/conf/" loses its trailing separator, ends in "/conf", so the parent
   * "/srv/app" is taken; this becomes "/srv/app/" and templates go to "/srv/app/templates/".
   */
  public static void setPrivateRootFolder(String configHomeDir)
  {
    if (configHomeDir == null)
    {
      privateRootFolder = null;
      return;
    }

    if (configHomeDir.endsWith(File.separator))
      configHomeDir = configHomeDir.substring(0, configHomeDir.length() - 1);

    // Only a last folder named exactly conf or config is stripped; any other folder becomes the
    // private root as it is.
    if (configHomeDir.endsWith(File.separator + "conf") || configHomeDir.endsWith(File.separator + "config"))
    {
      try
      {
        privateRootFolder = new File(configHomeDir).getParent();
      }
      catch (Exception ex)
      {
        log.warning("Cannot get parent folder of: " + configHomeDir);
        privateRootFolder = configHomeDir;
      }
    }
    else
      privateRootFolder = configHomeDir;

    if (!privateRootFolder.endsWith(File.separator))
      privateRootFolder += File.separator;

    templatesFolder = privateRootFolder + "templates" + File.separator;

    log.info("MapViewer private root folder is set to: " + privateRootFolder);
  }

  public static String getConfigHomeFolder()
  {
    return configHomeFolder;
  }

  /**
   * Stores the value with a trailing separator appended when missing; null clears it.
   */
  public static void setConfigHomeFolder(String configHomeFolder)
  {
    if (configHomeFolder == null)
    {
      ServerInitListener.configHomeFolder = null;
      return;
    }

    if (!configHomeFolder.endsWith(File.separator))
      configHomeFolder += File.separator;

    ServerInitListener.configHomeFolder = configHomeFolder;
    log.info("[OMS] MapViewer config home dir: " + ServerInitListener.configHomeFolder);
  }

  public static String getPublicRootFolder()
  {
    return publicRootFolder;
  }

  /**
   * Stored exactly as given; contextInitialized passes the war root with a trailing separator.
   */
  public static void setPublicRootFolder(String publicRootFolder)
  {
    ServerInitListener.publicRootFolder = publicRootFolder;
  }

  /**
   * Unregisters "<default domain>:name=OMSConfig". Any error is logged at INFO only, and the
   * finally block clears the field, so the next getMbeanServer creates a new server.
   */
  public static void unregisterMBeans()
  {
    try
    {
      if (mbeanServer == null)
      {
        log.warning("mbean server is null.");
        return;
      }
      log.info("mbean domain: " + mbeanServer.getDefaultDomain());

      ObjectName obj = new ObjectName(mbeanServer.getDefaultDomain() + ":name=OMSConfig");
      mbeanServer.unregisterMBean(obj);

      log.info("OMSConfig mbean unregistered.");
    }
    catch (Throwable ex)
    {
      log.log(Level.INFO, "Cannot unregister OMSConfig mbean: " + ex.getMessage());
    }
    finally
    {
      mbeanServer = null;
    }
  }

  /**
   * Lazily creates the server under the class lock. MBeanServerFactory.createMBeanServer makes a
   * new server rather than returning the platform one.
   */
  public static synchronized MBeanServer getMbeanServer()
  {
    if (mbeanServer != null)
      return mbeanServer;
    mbeanServer = MBeanServerFactory.createMBeanServer();
    return mbeanServer;
  }

  public static void setMbeanServer(MBeanServer mbeanServer)
  {
    ServerInitListener.mbeanServer = mbeanServer;
  }

  public static String getConfigFile()
  {
    return configFile;
  }

  public static void setConfigFile(String configFile)
  {
    ServerInitListener.configFile = configFile;
  }

  public static String getLogsFolder()
  {
    return logsFolder;
  }

  /**
   * Needs a non-null path; it appends a separator when one is missing.
   */
  public static void setLogsFolder(String logsFolder)
  {
    if (logsFolder.endsWith(File.separator))
      ServerInitListener.logsFolder = logsFolder;
    else
      ServerInitListener.logsFolder = logsFolder + File.separator;
  }

  public static ServletContext getServletContext()
  {
    return servletContext;
  }

  public static String getTemplatesFolder()
  {
    return templatesFolder;
  }

  /**
   * Records one readiness flag and then reports the combined state. A true update calls ready()
   * only when all eight flags are true, and calls it again on every later true update while they
   * stay true. Any false update calls notReady().
   */
  public static synchronized void updateStatus(int initID, boolean state)
  {
    // check if the class is available, if not, we will ignore the update since 
    // related resources may not be deployed
    try
    {
      // Loads the class without initializing it, only to test that it is present; when it is
      // absent, the flag is not recorded either.
      Class.forName("weblogic.application.ready.ReadyLifecycleManager", false, ServerInitListener.class.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      log.info("WebLogic Ready Lifecycle Manager not found in class path.");
      return;
    }

    // An ID not listed here changes no flag, but the state handling below still runs, so a false
    // value still reports not ready.
    switch (initID)
    {
      case INIT_THREAD_READY_OMS:
        init_thread_ready_oms = state;
        log.finest("Oracle map server (init thread) 'Ready' status: " + state);
        break;
      case INIT_THREAD_READY_FOI:
        init_thread_ready_foi = state;
        log.finest("FOI server (init thread) 'Ready' status: " + state);
        break;
      case INIT_THREAD_READY_MCS:
        init_thread_ready_mcs = state;
        log.finest("Map cache server (init thread) 'Ready' status: " + state);
        break;
      case INIT_THREAD_READY_MDS:
        init_thread_ready_mds = state;
        log.finest("Map data server (init thread) 'Ready' status: " + state);
        break;
      case INIT_READY_OMS:
        init_ready_oms = state;
        log.finest("Oracle map server 'Ready' status: " + state);
        break;
      case INIT_READY_FOI:
        init_ready_foi = state;
        log.finest("FOI server 'Ready' status: " + state);
        break;
      case INIT_READY_MCS:
        init_ready_mcs = state;
        log.finest("Map cache server 'Ready' status: " + state);
        break;
      case INIT_READY_MDS:
        init_ready_mds = state;
        log.finest("Map data server 'Ready' status: " + state);
        break;
    }

    if (state)
    {
      if (init_ready_oms && init_thread_ready_oms &&
          init_ready_foi && init_thread_ready_foi &&
          init_ready_mcs && init_thread_ready_mcs &&
          init_ready_mds && init_thread_ready_mds)
      {
        try
        {
          log.info("All MapViewer servers are ready!");
          ReadyLifecycleManager.getInstance().ready();
        }
        catch (Throwable e)
        {
          log.warning("Failed to update WebLogic server Ready status to 'Ready'. ");
        }
      }
    }
    else
    {
      try
      {
        log.fine("MapViewer servers are not ready.");
        if (ReadyLifecycleManager.getInstance() != null)
          ReadyLifecycleManager.getInstance().notReady();
        else
          log.warning("WebLogic instance is not accessible. Failed to update server Ready status to 'not Ready'. ");
      }
      catch (Throwable e)
      {
        log.warning("Failed to update server Ready status to 'not Ready'. ");
      }
    }
  }

  public static String getWebInfFolder()
  {
    return webInfFolder;
  }

  private static String findWarRootFolder(ServletContext ctx)
  {
    // getRealPath can return null for an unexploded war; the fallback derives the root as the
    // parent of the WEB-INF resource, and any failure in it is logged and leaves myRoot unset.
    String myRoot = ctx.getRealPath("/");
    // this may occur if the war file is not exploded, we need to
    // find the root dir by looking for the WEB-INF folder
    if (myRoot == null || myRoot.length() == 0)
    {
      try
      {
        URL webinfURL = ctx.getResource("/WEB-INF");
        File webinfFile = new File(webinfURL.toURI());
        myRoot = webinfFile.getParent();
      }
      catch (Exception ex)
      {
        log.severe(ex.getMessage());
        log.severe(MSBundle.getMsg("MAPVIEWER-00071")); //cannot determine MapViewer home
      }
    }
    if (myRoot != null && myRoot.length() > 0)
    {
      // get WEB-INF folder location
      if (!myRoot.endsWith(File.separator))
        myRoot += File.separator;
      // Set only when a root was found, and always ends with a separator, so callers can append
      // file names directly.
      webInfFolder = myRoot + "WEB-INF" + File.separator;
      log.info("Got MapViewer WEB-INF file location: " + webInfFolder);
    }

    // Must run after webInfFolder is set; it returns early when that folder is unknown.
    readBuildNumber();

    return myRoot;
  }

  private static void readBuildNumber()
  {
    if (webInfFolder == null)
      return;
    String fileName = webInfFolder + "version.txt";
    String build = FileIOUtil.readTextFileContent(fileName);
    if (build != null)
      buildInfo = "Build Info: " + build;
    else
      log.warning("Cannot read build info from WEB-INF/version.txt file.");
  }

  /**
   * An absolute f is returned unchanged. A relative f is appended to home by string concatenation,
   * so home needs a trailing separator; the result is canonicalized, which resolves "..". When
   * canonicalization fails, f is returned as given.
   */
  public static String resolveFileLocation(String home, String f)
  {
    File file = new File(f);
    if (file.isAbsolute())
      return f;
    file = new File(home + f);
    try
    {
      return file.getCanonicalPath();
    }
    catch (Exception e)
    {
      log.warning(e.getMessage());
    }
    return f;
  }

  public static boolean isConfigFilesStoredInDB()
  {
    return configFilesStoredInDB;
  }

  public static DBConfigFiles getDbConfigFiles()
  {
    return dbConfigFiles;
  }

  public static String getBuildInfo()
  {
    return buildInfo;
  }

  /**
   * Reads the update_rules.overwrite and update_rules.upgrade_folder_structure string arrays from
   * the source mvsuggest_config.json. A list stays null when its key is missing or when reading
   * fails, and callers treat null as "no rules".
   */
  private class CatalogsUpgradeInfo
  {
    String origin;
    String destination;
    private List<String> overwriteList = null;
    private List<String> upgradeList = null;

    public CatalogsUpgradeInfo(String origin, String destination)
    {
      this.origin = origin;
      this.destination = destination;

      try
      {
        String configStr = FileIOUtil.readTextFileContent(origin + File.separator + SUGGEST_CONFIG);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode layerObject = mapper.readTree(configStr);
        //files to be overwritten
        if (!layerObject.path("update_rules").path("overwrite").isMissingNode())
        {
          // A non-array value makes this cast throw; the catch below logs it, and this list and
          // the later one stay null.
          ArrayNode overwriteArray = (ArrayNode) layerObject.path("update_rules").path("overwrite");
          overwriteList = new ArrayList<>();
          for (int arrayCount = 0; arrayCount < overwriteArray.size(); arrayCount++)
          {
            // textValue gives null for elements that are not JSON strings.
            overwriteList.add(overwriteArray.get(arrayCount).textValue());
          }
        }
        //folders to update the structure
        if (!layerObject.path("update_rules").path("upgrade_folder_structure").isMissingNode())
        {
          ArrayNode upgradeArray = (ArrayNode) layerObject.path("update_rules").path("upgrade_folder_structure");
          upgradeList = new ArrayList<>();
          for (int arrayCount = 0; arrayCount < upgradeArray.size(); arrayCount++)
          {
            upgradeList.add(upgradeArray.get(arrayCount).textValue());
          }
        }
      }
      catch (Exception e)
      {
        log.severe("Error reading MVSuggest config file.");
      }
    }

    /**
     * With an overwrite list and a non-empty source, the suggest config is copied first,
     * destination entries named in the list are deleted, and then each top-level source entry is
     * copied. Otherwise the whole source tree is copied with copyFolderTree.
     */
    public boolean copyCatalogFiles()
    {
      boolean res  = false;
      if (overwriteList != null)
      {
        // copy catalog information to the configured location
        log.info("Copying /catalogs using overwrite list...");
        File directory = new File(origin);
        // get all the files from directory into listOfFiles array
        File[] files   = directory.listFiles();
        if (files != null && files.length > 0)
        {
          File destinationFolder = new File(destination);
          // mkdirs returns false when the folder already exists, which is only logged.
          if (destinationFolder.mkdirs())
          {
            log.info("Folder created at " + destination);
          }
          // copy the suggest config file first
          FileIOUtil.overwriteFolderTree(new File(origin, SUGGEST_CONFIG), new File(destinationFolder, SUGGEST_CONFIG), null);
          
          // remove old copies of the files in the overwrite list
          for(String oldFileStr : overwriteList)
          {
            if(!SUGGEST_CONFIG.equals(oldFileStr))
            {
              File oldFile = new File(destinationFolder, oldFileStr);
              try
              {
                log.fine("Deleting " + oldFile.getName());
                boolean deleted = deleteFile(oldFile);
                if(!deleted)
                  log.fine("Delete failed for " + oldFile.getName());
              }
              catch (Exception e)
              {
                log.warning("Error deleting old content in catalogs copy " + oldFile.getName());
              }
            }
          }
          // copy all the other files
          for(File currentFile : files)
          {
            if(!SUGGEST_CONFIG.equals(currentFile.getName()))
            {
              // Only entries named in the overwrite list go through overwriteFolderTree; all
              // others go through copyFolderTree.
              if (overwriteList.contains(currentFile.getName()))
              {
                FileIOUtil.overwriteFolderTree(currentFile, new File(destinationFolder,currentFile.getName()), null);
              }
              else
              {
                FileIOUtil.copyFolderTree(currentFile, new File(destinationFolder,currentFile.getName()));
              }
            }
          }
          // Set regardless of whether the individual copies succeeded.
          res = true;
        }
      }
      // Also covers an empty or unreadable source folder and a missing overwrite list.
      if(!res)
        res = FileIOUtil.copyFolderTree(new File(origin), new File(destination));

      if (res)
        log.fine("Copied 'catalogs' folder from WEB-INF to: " + this.destination);

      return res;
    }

    /**
     * For each listed folder, each tenant subfolder holding an "_index_" entry is moved into a
     * version folder "1". For example, tenant/{_index_, data.json, _autocomplete_} becomes
     * tenant/1/data.json; _index_ and _autocomplete_ are deleted without being copied.
     */
    public void upgradeFolderStructure()
    {
      if (upgradeList != null)
      {
        for(String upgradeFolder : upgradeList)
        {
          File folderDirectory = new File(destination, upgradeFolder);
          if(folderDirectory.exists())
          {
            File[] tenantFolders = folderDirectory.listFiles();
            // get existing tenants
            for(File currentTenantFolder : tenantFolders)
            {
              if (currentTenantFolder.isDirectory())
              {
                //upgrade current folder structure
                File[] files = currentTenantFolder.listFiles();
                boolean needsUpgrade = false;
                // The listing was taken before "1" is created, so it holds only the old entries.
                for (File currentFile : files)
                {
                  if ("_index_".equals(currentFile.getName()))
                  {
                    needsUpgrade = true;
                  }
                }
                if (needsUpgrade)
                {
                  log.info("Upgrading folder structure for tenant " + currentTenantFolder.getName());
                  // create first version folder
                  File indexFolder = new File(currentTenantFolder, "1");
                  // mkdir fails when "1" already exists, so a tenant that was already converted is
                  // skipped and only logged.
                  if (indexFolder.mkdir())
                  {
                    for (File currentFile : files)
                    {
                      if (!"1".equals(currentFile.getName()))
                      {
                        if(!"_index_".equals(currentFile.getName()) && !"_autocomplete_".equals(currentFile.getName()))
                          FileIOUtil.overwriteFolderTree(currentFile, new File(indexFolder, currentFile.getName()), null);
                        try
                        {
                          log.fine("Deleting " + currentFile.getName());
                          boolean deleted = deleteFile(currentFile);
                          if(!deleted)
                            log.fine("Delete failed for " + currentFile.getName());
                        }
                        catch (Exception e)
                        {
                          log.info("Error deleting content for tenant " + currentTenantFolder.getName());
                        }
                      }
                    }
                  }
                  else
                  {
                    log.info("Error creating new folder structure for tenant " + currentTenantFolder.getName());
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Deletes depth-first. Because the && short-circuits, once one child fails the remaining
     * children are not tried and the folder itself is kept, and false is returned.
     */
    private boolean deleteFile (File file)
    {
      boolean deleted = true;
      if (file.isDirectory())
      {
        File[] files = file.listFiles();
        if (files != null && files.length>0)
        {
          for(File f : files)
            deleted = deleted && deleteFile(f);
        }
      }

      return (deleted && file.delete());
    }
  }
}
