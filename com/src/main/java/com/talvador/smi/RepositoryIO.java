/*
 * Holds one module request for a repository driver: the module name is fixed at construction, and
 * the driver answers by setting a stream or the deleted flag, which the caller reads afterwards.
 */
package com.talvador.smi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventObject;

/**
 * A request to a {@link RepositoryDriver} for one module, which the driver answers by setting a
 * stream or the deleted flag.
 */
public class RepositoryIO extends EventObject {

  public static final long serialVersionUID = 1000L;

  private String moduleName;
  /**
   * Transient: serializing a request drops both streams, so a deserialized copy returns null for
   * them.
   */
  private transient InputStream inputStream;
  private transient OutputStream outputStream;
  /**
   * Defaults to false, so a driver that never sets it reports no deletion.
   */
  private boolean moduleDeleted;

  public RepositoryIO(Object source, String moduleName) {
    super(source);
    this.moduleName = moduleName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  public boolean isModuleDeleted() {
    return moduleDeleted;
  }

  public void setModuleDeleted(boolean moduleDeleted) {
    this.moduleDeleted = moduleDeleted;
  }
}
