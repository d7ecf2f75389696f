package com.taldatec.smi;

import com.objectspace.jgl.OrderedMap;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A MIB module: its header information and the objects defined in it.
 * The built-in modules are loaded as resources relative to this class.
 */
public interface IModule extends IObject {

  /** Gets the name of the module (e.g. "IF-MIB"). */
  String getModuleName();

  /** Gets the names of the modules this module imports from. */
  String[] getImportSources();

  /** Enumerates the objects defined in this module. */
  Enumeration objects();

  /** Gets a new Vector with the objects defined in this module. */
  Vector getObjectsVector();

  /** Gets the number of objects defined in this module. */
  int size();

  /** Gets the objects with an object identifier, sorted by it. */
  OrderedMap objectsByOid();

  /** Gets the object with the given name or <code>null</code>. */
  IObject getObject(String name);

  /** Gets the SMI version: 1, 2 or -1 for SPPI. */
  int getSMIVersion();

  /** Gets the revisions, never <code>null</code>. */
  IRevision[] getRevisions();

  String getOrganization();

  String getContactInfo();

  String getLastUpdated();
}
