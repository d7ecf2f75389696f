package com.talvador.smi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * The <code>SmiCompiler</code> compiles MIB modules into a MIB repository and loads them from
 * there for use.
 */
public interface SmiCompiler {

  /**
   * Where compiled modules go.
   */
  enum TargetMode {
    /** Check the modules only; nothing is stored. */
    dryRun,
    /** Check the modules only, reporting all errors instead of stopping at the error limit. */
    dryRunWithoutErrorLimit,
    /** Store the modules in the repository. */
    storeIntoRepositoryNoLoad,
    /** Store the modules in the repository and load them for use. */
    storeIntoRepositoryAndLoad
  }

  /**
   * What happens to a compiled module whose name is already in the repository.
   */
  enum OverwriteMode {
    /** Always replace the stored module. */
    overwriteAlways,
    /** Replace the stored module only if the new one has a later LAST-UPDATED. */
    overwriteIfNewer,
    /** Keep the stored module. */
    addNewOnly
  }

  /**
   * How strictly the SMI rules are applied.
   */
  enum Strictness {
    standard,
    /** Some errors are taken as warnings and the module is compiled where possible. */
    lenient
  }

  /**
   * Lists the modules in the repository, loaded or not.
   * @return
   *    the module names.
   * @throws IOException
   *    if the repository cannot be read.
   */
  String[] listModules() throws IOException;

  /**
   * Lists the modules loaded for use, including those loaded as imports.
   * @return
   *    the module names.
   * @throws IOException
   *    if the repository cannot be read.
   */
  String[] getLoadedModuleNames() throws IOException;

  /**
   * Loads a module and the objects it imports from the repository.
   * @param moduleName
   *    the module name.
   * @return
   *    <code>true</code> if the module was loaded.
   */
  boolean loadModule(String moduleName);

  /**
   * Unloads a module.
   * @param moduleName
   *    the module name.
   * @return
   *    <code>true</code> if the module was unloaded.
   */
  boolean unloadModule(String moduleName);

  /**
   * Tells whether a module is loaded.
   * @param moduleName
   *    the module name.
   * @return
   *    <code>true</code> if the module is loaded.
   */
  boolean isModuleLoaded(String moduleName);

  /**
   * Deletes a module from the repository.
   * @param moduleName
   *    the module name.
   * @param force
   *    if <code>true</code> the module is deleted even if other modules import from it.
   * @return
   *    the modules that prevent the deletion (the module itself if it could not be deleted); an
   *    empty list if it was deleted.
   */
  List<String> deleteModule(String moduleName, boolean force);

  /**
   * Compiles a MIB file, or all entries of a ZIP file, into the repository.
   * @param mibFile
   *    a MIB text file or a file whose name ends with <code>.zip</code>.
   * @return
   *    the names of the compiled modules.
   * @throws SmiParseException
   *    if the file has errors.
   * @throws FileNotFoundException
   *    if the file cannot be opened.
   */
  String[] compile(File mibFile) throws SmiParseException, FileNotFoundException;

  /**
   * Compiles MIB text into the repository.
   * @param mibStream
   *    the MIB text.
   * @return
   *    the names of the compiled modules.
   * @throws SmiParseException
   *    if the text has errors.
   */
  String[] compile(NamedInputStream mibStream) throws SmiParseException;

  /**
   * Compiles MIB files in the order of their imports.
   * @param mibFiles
   *    MIB text or ZIP files.
   * @param monitor
   *    a monitor that may cancel the compilation, or <code>null</code>.
   * @param load
   *    if <code>true</code> the compiled modules are loaded.
   * @param overwrite
   *    if <code>true</code> stored modules are replaced, otherwise they are kept.
   * @param lenient
   *    if <code>true</code> the modules are compiled leniently.
   * @return
   *    one result per compiled source.
   * @throws IOException
   *    if a file cannot be read.
   */
  List<CompilationResult> compile(File[] mibFiles, CompilationMonitor monitor,
                                  boolean load, boolean overwrite, boolean lenient)
      throws IOException;

  /**
   * Compiles MIB sources in the order of their imports.
   * @param mibStreams
   *    MIB text or ZIP streams.
   * @param monitor
   *    a monitor that may cancel the compilation, or <code>null</code>.
   * @param load
   *    if <code>true</code> the compiled modules are loaded.
   * @param overwrite
   *    if <code>true</code> stored modules are replaced, otherwise they are kept.
   * @param lenient
   *    if <code>true</code> the modules are compiled leniently.
   * @return
   *    one result per compiled source.
   * @throws IOException
   *    if a stream cannot be read.
   */
  List<CompilationResult> compile(NamedInputStream[] mibStreams, CompilationMonitor monitor,
                                  boolean load, boolean overwrite, boolean lenient)
      throws IOException;

  /**
   * Compiles MIB sources in the order of their imports.
   * @param mibStreams
   *    MIB text or ZIP streams.
   * @param monitor
   *    a monitor that may cancel the compilation, or <code>null</code>.
   * @param targetMode
   *    where the compiled modules go.
   * @param overwriteMode
   *    what happens to modules already in the repository.
   * @param strictness
   *    how strictly the SMI rules are applied.
   * @return
   *    one result per compiled source.
   * @throws IOException
   *    if a stream cannot be read.
   */
  List<CompilationResult> compile(NamedInputStream[] mibStreams, CompilationMonitor monitor,
                                  TargetMode targetMode, OverwriteMode overwriteMode,
                                  Strictness strictness)
      throws IOException;
}
