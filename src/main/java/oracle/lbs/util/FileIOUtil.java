package oracle.lbs.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import oracle.sdovis.util.Util;

/**
 * File work for ServerInitListener: reading small text files and copying the catalogs trees.
 */
public class FileIOUtil
{
  private static Logger log = Logger.getLogger("oracle.mapviewer.FileIOUtil");

  /**
   * Returns the file's UTF-8 text trimmed of surrounding white space, or null when the file is
   * missing or cannot be read.
   */
  public static String readTextFileContent(String fileName)
  {
    try
    {
      return new String(Util.readFile(fileName), StandardCharsets.UTF_8).trim();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Copies a file, or a folder with all below it, to dest. Files that already exist at dest are
   * kept as they are.
   */
  public static boolean copyFolderTree(File src, File dest)
  {
    return copyTree(src, dest, false, null);
  }

  /**
   * Copies like copyFolderTree, but replaces files that exist at dest and skips entries named
   * skipName.
   */
  public static boolean overwriteFolderTree(File src, File dest, String skipName)
  {
    return copyTree(src, dest, true, skipName);
  }

  private static boolean copyTree(File src, File dest, boolean overwrite, String skipName)
  {
    if (!src.exists())
    {
      log.warning("Cannot copy missing file or folder: " + src);
      return false;
    }
    if (src.isDirectory())
    {
      dest.mkdirs();
      boolean res = dest.isDirectory();
      for (File f : src.listFiles())
      {
        if (!f.getName().equals(skipName))
          res = copyTree(f, new File(dest, f.getName()), overwrite, skipName) && res;
      }
      return res;
    }
    if (dest.exists() && !overwrite)
      return true;
    try
    {
      dest.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e)
    {
      log.warning("Cannot copy " + src + " to " + dest + ": " + e);
      return false;
    }
  }
}
