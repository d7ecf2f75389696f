package com.taldatec.smi.event;

/**
 * A repository listener that is also told when a module has been read.
 */
public interface ExtRepsitoryListener extends RepositoryListener {

  /** A module has been read from the stream of a previous readModule. */
  void afterReadModule(RepositoryEvent event);
}
