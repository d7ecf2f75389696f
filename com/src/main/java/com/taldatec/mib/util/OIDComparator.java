package com.taldatec.mib.util;

import java.util.Comparator;

import org.snmp4j.smi.OID;

/**
 * Compares SNMP4J OIDs in one of the {@link OIDOrder}s.
 */
public class OIDComparator implements Comparator<OID> {

  /**
   * The orders an OIDComparator can sort in.
   */
  public enum OIDOrder {
    /** The natural lexicographic OID order: a parent precedes its subtree. */
    depthFirstOrder,
    /** Shorter OIDs first, OIDs of the same length in lexicographic order. */
    breadthFirstOrder
  }

  private final OIDOrder order;

  public OIDComparator(OIDOrder order) {
    this.order = order;
  }

  public int compare(OID o1, OID o2) {
    if ((order == OIDOrder.breadthFirstOrder) && (o1.size() != o2.size())) {
      return (o1.size() < o2.size()) ? -1 : 1;
    }
    return o1.compareTo(o2);
  }
}
