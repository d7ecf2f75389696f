package com.taldatec.smi;

/**
 * The name of a module and the names of the modules it imports.
 */
public interface IModuleInfo {

  String getModuleName();

  String[] getImports();

  boolean hasImports();
}
