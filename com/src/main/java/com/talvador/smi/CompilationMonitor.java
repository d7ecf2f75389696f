package com.talvador.smi;

/**
 * Follows the phases of a compilation: loading the sources, sorting them by their imports and
 * compiling them. Each call returns <code>false</code> to cancel. Counters start at 1.
 */
public interface CompilationMonitor {

  /**
   * Called before a source is read. Cancelling stops reading; the sources read so far are still
   * compiled.
   * @param name
   *    the source name, may be <code>null</code>.
   * @param current
   *    the number of the source.
   * @param total
   *    the number of sources.
   * @return
   *    <code>false</code> to cancel.
   */
  boolean loadingProgress(String name, int current, int total);

  /**
   * Called before the module headers of a source are read. Cancelling ends the compilation with
   * no results.
   * @param name
   *    the source name.
   * @param current
   *    the number of the source.
   * @param total
   *    the number of sources.
   * @return
   *    <code>false</code> to cancel.
   */
  boolean sortingProgress(String name, int current, int total);

  /**
   * Called after a source was compiled. Cancelling ends the compilation with the results so far,
   * without the one of this source.
   * @param moduleName
   *    the first module compiled from the source, or <code>null</code>.
   * @param current
   *    the number of the source.
   * @param total
   *    the number of sources.
   * @return
   *    <code>false</code> to cancel.
   */
  boolean compilationProgress(String moduleName, int current, int total);
}
