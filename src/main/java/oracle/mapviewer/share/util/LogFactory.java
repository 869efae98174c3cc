package oracle.mapviewer.share.util;

import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The loggers named oracle.mapviewer and below.
 */
public class LogFactory
{
  /**
   * Closes and removes the handlers of these loggers, so that a stopped web app leaves no handler
   * behind.
   */
  public static void destroy()
  {
    LogManager manager = LogManager.getLogManager();
    for (String name : Collections.list(manager.getLoggerNames()))
    {
      Logger logger = manager.getLogger(name);
      if (logger == null || !(name.equals("oracle.mapviewer") || name.startsWith("oracle.mapviewer.")))
        continue;
      for (Handler handler : logger.getHandlers())
      {
        logger.removeHandler(handler);
        handler.close();
      }
    }
  }
}
