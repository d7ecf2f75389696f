package com.taldatec.smi.event;

import java.util.EventListener;

/**
 * Stores and retrieves the modules of a repository in place of (or in
 * addition to) the repository directory.
 */
public interface RepositoryListener extends EventListener {

  /** A module is to be written; the listener may set an output stream. */
  void writeModule(RepositoryEvent event);

  /** A module is to be read; the listener may set an input stream. */
  void readModule(RepositoryEvent event);

  /** A module is to be deleted. */
  void deleteModule(RepositoryEvent event);

  /** Lists the names of the modules this listener provides. */
  String[] listModuleNames();
}
