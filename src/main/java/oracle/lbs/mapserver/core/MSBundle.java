package oracle.lbs.mapserver.core;

import java.util.ResourceBundle;

/**
 * The map server's messages, kept in MSBundle.properties beside this class.
 */
public class MSBundle
{
  /**
   * Returns the text of a message code, which starts with the code.
   */
  public static String getMsg(String key)
  {
    return ResourceBundle.getBundle("oracle.lbs.mapserver.core.MSBundle").getString(key);
  }
}
