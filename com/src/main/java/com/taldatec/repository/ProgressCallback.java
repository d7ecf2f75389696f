package com.taldatec.repository;

/**
 * Receives the progress of an operation over the modules of a repository.
 */
public interface ProgressCallback {

  /**
   * Called before the module with the given (0-based) index is processed.
   * @param index the index of the module
   * @param total the number of modules
   * @param moduleName the name of the module
   * @return <code>true</code> to abort the operation
   */
  boolean progressEvent(int index, int total, String moduleName);
}
