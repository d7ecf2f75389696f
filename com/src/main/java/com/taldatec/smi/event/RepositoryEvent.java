package com.taldatec.smi.event;

import com.taldatec.mib.MIBModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventObject;

/**
 * A request of a repository manager to its listeners to read, write or
 * delete a module. A listener answers by setting a stream, by marking the
 * module as deleted, or vetoes the manager's default action (the module
 * file in the repository directory) by clearing the use-defaults flag.
 */
public class RepositoryEvent extends EventObject {

  private static final long serialVersionUID = 1000L;

  private String moduleName;
  private transient MIBModule module;
  private transient InputStream inputStream;
  private transient OutputStream outputStream;
  private boolean moduleDeleted = false;
  private boolean useDefaults = true;

  public RepositoryEvent(Object source, String moduleName) {
    super(source);
    this.moduleName = moduleName;
  }

  public RepositoryEvent(Object source, String moduleName, MIBModule module) {
    this(source, moduleName);
    this.module = module;
  }

  public String getModuleName() {
    return moduleName;
  }

  /** Gets the module to be written, <code>null</code> for other requests. */
  public MIBModule getModule() {
    return module;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  /** Sets the stream the module is read from. */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  /** Sets the stream the module is written to. */
  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  public boolean isModuleDeleted() {
    return moduleDeleted;
  }

  public void setModuleDeleted(boolean moduleDeleted) {
    this.moduleDeleted = moduleDeleted;
  }

  /**
   * Checks whether the repository manager may carry out its default
   * action; <code>true</code> unless a listener cleared it.
   */
  public boolean isUseDefaults() {
    return useDefaults;
  }

  public void setUseDefaults(boolean useDefaults) {
    this.useDefaults = useDefaults;
  }
}
