/*
 * Reads a whole file's bytes into memory; FileIOUtil decodes them as UTF-8 text.
 */
package oracle.sdovis.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Util
{
  /**
   * Returns the whole file's bytes.
   */
  public static byte[] readFile(String fileName) throws IOException
  {
    return Files.readAllBytes(new File(fileName).toPath());
  }
}
