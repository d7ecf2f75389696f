package com.taldatec.smi.event;

import java.util.EventListener;

/**
 * Supplies the parser with module IDs and with the objects of imported
 * modules.
 */
public interface ImportModuleListener extends EventListener {

  /** Returns a new module ID for the named module. */
  Integer createModuleID(String moduleName);

  /** Releases a module ID that is no longer used. */
  void freeModuleID(Integer moduleID, String moduleName);

  /** Sets the objects of the requested module on the event, if known. */
  void importModule(ImportModuleEvent event);
}
