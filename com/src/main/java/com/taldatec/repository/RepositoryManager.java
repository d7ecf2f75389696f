package com.taldatec.repository;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A repository of compiled MIB modules. It compiles module sources into the repository,
 * supplies the objects of stored modules to the parser when they are imported, and loads
 * stored modules.
 */
public interface RepositoryManager extends ImportModuleListener {

  /**
   * Opens the repository in the given directory.
   */
  void open(File path) throws IOException;

  /**
   * Closes the repository.
   */
  void close() throws IOException;

  /**
   * Compiles the modules of a source file and stores them.
   */
  ModuleInfo[] addModules(File file) throws SMIParseException;

  /**
   * Compiles the modules read from a stream and stores them.
   */
  ModuleInfo[] addModules(InputStream in, String path) throws SMIParseException;

  /**
   * Compiles the modules read from a stream in lenient mode and stores them.
   */
  ModuleInfo[] addModulesLeniently(InputStream in, String source) throws SMIParseException;

  /**
   * Removes a module from the repository.
   * @return whether the module was removed
   */
  boolean removeModule(String moduleName) throws IOException;

  /**
   * Returns the name and imports of each stored module.
   */
  ModuleInfo[] getModuleInfos() throws IOException;

  /**
   * Returns the stored modules without their objects.
   */
  MIBModule[] getModules() throws IOException;

  /**
   * Returns a stored or built-in module.
   * @param includingObjects whether the objects of the module are loaded too
   */
  MIBModule getModule(String moduleName, boolean includingObjects) throws IOException;

  /**
   * Returns the module object followed by the objects of a module.
   */
  MIBObject[] getObjects(String moduleName) throws IOException;

  /**
   * Returns the objects a module imports, with the textual conventions they need.
   */
  MIBObject[] getImportedObjects(String module) throws IOException;

  /**
   * Returns the names of the stored modules.
   */
  String[] getModuleNames() throws IOException;

  /**
   * Returns the names of the modules that are always available (the SMI base modules).
   */
  String[] getBuiltinModuleNames();

  /**
   * Stores a module, replacing a stored one of the same name.
   */
  void saveModule(MIBModule m) throws IOException;

  /**
   * Returns a module ID that is not in use.
   */
  Integer createModuleID() throws IOException;

  /**
   * Makes a module ID available again.
   */
  void freeModuleID(Integer moduleID) throws IOException;

  /**
   * Removes all modules.
   */
  void initialize() throws IOException;

  /**
   * Checks whether a module is stored in the repository.
   */
  boolean isModuleAvailable(String moduleName);
}
