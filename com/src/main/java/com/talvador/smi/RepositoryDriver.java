package com.talvador.smi;

/**
 * A pluggable store for compiled MIB modules. The compiler hands each request to the driver
 * instead of using the repository directory; the driver answers through the
 * {@link RepositoryIO} it gets.
 */
public interface RepositoryDriver {

  /**
   * Stores a module: the driver sets the output stream the compiled module is written to.
   * @param io
   *    the request, naming the module.
   */
  void writeModule(RepositoryIO io);

  /**
   * Reads a module: the driver sets the input stream the compiled module is read from.
   * @param io
   *    the request, naming the module.
   */
  void readModule(RepositoryIO io);

  /**
   * Deletes a module: the driver sets whether the module was deleted.
   * @param io
   *    the request, naming the module.
   */
  void deleteModule(RepositoryIO io);

  /**
   * Lists the stored modules.
   * @return
   *    the module names.
   */
  String[] listModuleNames();
}
