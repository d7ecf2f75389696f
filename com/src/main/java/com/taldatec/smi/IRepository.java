package com.taldatec.smi;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * A set of MIB modules and their objects that can be queried by name, by
 * object identifier and along the OID tree.
 */
public interface IRepository {

  /** Gets the number of objects with an object identifier. */
  int size();

  int moduleCount();

  void addObject(IObject object);

  String getObjectName(IObjectID oid);

  IObjectID getObjectID(String name);

  IObjectID getObjectID(String moduleName, String objectName);

  IObject getObject(String name);

  IObject getObject(String module, String name);

  IObject getObject(IObjectID oid);

  Vector getChildren(String objectName);

  Vector getChildren(IObjectID oid);

  Vector getChildren(IObject obj);

  Vector getDescendants(IObject object);

  IObject getParent(IObject obj);

  IObject[] getObjectsByName(String name);

  IObject[] getObjectsByOid(IObjectID oid);

  IObject[] getObjectsByOid(String oid);

  void remove(IModule m);

  void removeObject(IObject obj);

  boolean removeModule(String name);

  IModule getModule(String name);

  Enumeration modules();

  Iterator modulesIterator();

  Enumeration getModulesSortedByName();

  Vector getModuleNames();

  /** Enumerates the objects sorted by object identifier. */
  Enumeration objects();

  Enumeration objectsByName();

  /** Iterates the objects in the order of their definition. */
  Iterator objectsOrderedByOccurance();

  void structureChanged();

  String getPath(IObjectID oid, boolean withID);

  String getPath(String oid, boolean withID);

  Vector getNonOidObjects(boolean forTextualConvention);

  String printModule(String moduleName);

  IObjectID makeObjectID(String oid);

  IObject getObjectByOID(String oid);

  ITextualConvention getEffectiveSyntax(ISyntax type);

  /**
   * Splits an instance OID into the OID of its object class and the
   * instance suffix, both as text.
   */
  Vector getObjectClassOID(String oid);

  IObjectType getObjectClass(String oid);
}
