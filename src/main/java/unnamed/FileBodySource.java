/*
 * Provides body content read from a file, opening a new stream on each openStream call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileBodySource extends AbstractContentSource {

  private static final byte[] EMPTY_BYTES = new byte[]{};

  private final File file;

  public FileBodySource(File file) {
    super();
    this.file = file;
  }

  @Override
  public InputStream openStream() {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      // A file that cannot be opened yields an empty stream instead of an exception.
      return new ByteArrayInputStream(EMPTY_BYTES);
    }
  }
}
