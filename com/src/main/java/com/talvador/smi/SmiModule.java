package com.talvador.smi;

import java.util.Collection;
import java.util.List;

import com.taldatec.mib.util.OIDComparator;

import org.snmp4j.smi.OID;

/**
 * A loaded MIB module.
 */
public interface SmiModule {

  /**
   * Gets the module name.
   * @return
   *    the module name, e.g. <code>SNMPv2-MIB</code>.
   */
  String getModuleName();

  /**
   * Gets the IMPORTS clauses of the module, one per source module.
   * @return
   *    an unmodifiable list of imports.
   */
  List<SmiImport> getImports();

  /**
   * Gets the names of all objects defined in the module.
   * @return
   *    an unmodifiable list of object names.
   */
  List<String> getObjectNames();

  /**
   * Gets the OIDs of all objects defined in the module.
   * @param orderBy
   *    the order of the returned OIDs; {@link OIDComparator.OIDOrder#breadthFirstOrder} returns
   *    shorter OIDs first, any other value the lexicographic order.
   * @return
   *    an unmodifiable collection of OIDs.
   */
  Collection<OID> getObjectIdentifiers(OIDComparator.OIDOrder orderBy);

  /**
   * Gets the names of the textual conventions defined in the module.
   * @return
   *    an unmodifiable list of names.
   */
  List<String> getTextualConventionNames();

  /**
   * Gets the name of the file the module was compiled from.
   * @return
   *    the file name or <code>null</code> if it was not stored.
   */
  String getSourceFilename();

  /**
   * Gets the SMI text of the whole module.
   * @return
   *    the module definition.
   */
  String getSmiModuleDefinition();
}
