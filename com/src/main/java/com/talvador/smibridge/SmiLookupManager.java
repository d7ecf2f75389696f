package com.talvador.smibridge;

import java.util.List;

import com.talvador.smi.SmiModule;
import com.talvador.smi.SmiObject;
import com.talvador.smi.SmiObjectFilter;

import org.snmp4j.smi.OID;

/**
 * Looks up the SMI objects of the loaded MIB modules. Every method returns <code>null</code>
 * when nothing is found.
 */
public interface SmiLookupManager {

  /**
   * Finds the object with the given OID.
   * @param oid
   *    an object OID, e.g. <code>1.3.6.1.2.1.1.1</code>.
   * @return
   *    the object or <code>null</code>.
   */
  SmiObject findSmiObject(OID oid);

  /**
   * Finds the object with the smallest OID.
   * @return
   *    the first object or <code>null</code> if none is loaded.
   */
  SmiObject findRootSmiObject();

  /**
   * Finds a loaded module.
   * @param moduleName
   *    the module name, e.g. <code>SNMPv2-MIB</code>.
   * @return
   *    the module or <code>null</code>.
   */
  SmiModule findSmiModule(String moduleName);

  /**
   * Finds an object by module and name.
   * @param moduleName
   *    the module name.
   * @param objectName
   *    the object name, e.g. <code>sysDescr</code>.
   * @return
   *    the object or <code>null</code>.
   */
  SmiObject findSmiObject(String moduleName, String objectName);

  /**
   * Finds all objects a filter selects.
   * @param moduleName
   *    the module name.
   * @param filter
   *    the filter.
   * @param <S>
   *    the kind of objects selected.
   * @return
   *    the selected objects, possibly an empty list.
   */
  <S extends SmiObject> List<S> findSmiObject(String moduleName, SmiObjectFilter<S> filter);
}
