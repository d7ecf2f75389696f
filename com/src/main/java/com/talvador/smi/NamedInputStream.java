package com.talvador.smi;

import java.io.InputStream;

/**
 * An input stream with a name (e.g. the file name) and the format of its content.
 */
public class NamedInputStream {

  /**
   * The content formats.
   */
  public enum ZipFormat {
    /** MIB text. */
    none,
    /** A ZIP archive of MIB text files. */
    ZIP
  }

  private InputStream inputStream;
  private String name;
  private ZipFormat zipFormat;

  /**
   * Creates a named input stream.
   * @param inputStream
   *    the stream, may be <code>null</code> for subclasses that provide the content otherwise.
   * @param name
   *    the name, or <code>null</code> to let the compiler generate one.
   * @param zipFormat
   *    the content format.
   */
  public NamedInputStream(InputStream inputStream, String name, ZipFormat zipFormat) {
    this.inputStream = inputStream;
    this.name = name;
    this.zipFormat = zipFormat;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getName() {
    return name;
  }

  public ZipFormat getZipFormat() {
    return zipFormat;
  }
}
