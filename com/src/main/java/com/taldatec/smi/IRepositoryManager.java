package com.taldatec.smi;

import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smi.event.RepositoryListener;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A repository of compiled MIB modules in a directory: compiles and checks module sources,
 * stores and removes modules and loads them with their objects. A read-only repository
 * manager only checks and loads.
 */
public interface IRepositoryManager {

  /** Opens the repository in the given directory. */
  void open(File directory) throws IOException;

  /** Compiles the modules of a source file and stores them. */
  IModuleInfo[] addModules(File file) throws SMIParseException;

  /** Stores a module, replacing a stored one of the same name. */
  void addModule(IModule module) throws IOException;

  /**
   * Compiles the modules read from a stream without storing them; imports are resolved
   * through the given listener.
   */
  IModule[] getModules(InputStream in, ImportModuleListener importModuleListener)
      throws SMIParseException;

  /** Checks the modules read from a stream. */
  void checkModules(InputStream in) throws SMIParseException;

  IModuleInfo[] checkModules(InputStream in, boolean resolvePath) throws SMIParseException;

  IModuleInfo[] checkModules(InputStream in, boolean resolvePath, boolean ignorePathErrors)
      throws SMIParseException;

  /** Gets the names and imports of the modules in a source file. */
  IModuleInfo[] getModuleInfo(File file) throws SMIParseException;

  IModuleInfo[] getModuleInfo(InputStream in, String fileDescription) throws SMIParseException;

  /** Gets the names and imports of the stored modules. */
  IModuleInfo[] getModuleInfos() throws IOException;

  /** Removes a module and returns whether it was removed. */
  boolean removeModule(String moduleName) throws IOException;

  /** Removes all modules. */
  void initialize() throws IOException;

  /** Gets the stored modules without their objects. */
  IModule[] getModules() throws IOException;

  /** Gets a stored or built-in module with its objects. */
  IModule getModule(String name) throws IOException;

  String[] getModuleNames() throws IOException;

  /** Gets the module object followed by the objects of a module. */
  IObject[] getObjects(String moduleName) throws IOException;

  /** Gets the objects a module imports, with the textual conventions they need. */
  IObject[] getImportedObjects(String moduleName) throws IOException;

  IObject[] getImportedObjects(String moduleName, Hashtable modules) throws IOException;

  boolean isReadOnly();

  /** Gets the error text of a parse error. */
  String getErrorText(SMIParseException exception);

  /** Gets the error text of an error code for a file. */
  String getErrorText(int errorCode, String file);

  void setParserOptions(int options);

  int getParserOptions();

  File getRepositoryDirectory();

  void removeRepositoryListener(RepositoryListener l);

  void addRepositoryListener(RepositoryListener l);

  void setMaxErrors(int maxErrorCount);

  int getMaxErrors();

  /** Gets a module ID that is not in use. */
  Integer createModuleID() throws IOException;

  /** Gets the names of the module files in the repository directory. */
  String[] listModuleNames();
}
