package com.taldatec.mib;

import java.util.Comparator;

/**
 * Orders MIB objects by their occurrence in the sources: by module ID, then
 * by their position in the module (sequence ID). Objects at the same
 * position are ordered by object identifier and then by name.
 */
public class MIBObjectOrderComparator implements Comparator<MIBObject> {

  private final int maxSubIDs;

  /**
   * Creates a comparator.
   * @param maxSubIDs the number of leading sub-identifiers compared
   *    between objects at the same position (e.g. 128, the SMI maximum)
   */
  public MIBObjectOrderComparator(int maxSubIDs) {
    this.maxSubIDs = maxSubIDs;
  }

  public int compare(MIBObject a, MIBObject b) {
    int c = compareIDs(a.getModuleID(), b.getModuleID());
    if (c != 0) {
      return c;
    }
    c = Integer.compare(a.getSequenceID(), b.getSequenceID());
    if (c != 0) {
      return c;
    }
    long[] oa = a.getOid().getLongArray();
    long[] ob = b.getOid().getLongArray();
    if (oa != null && ob != null) {
      int n = Math.min(maxSubIDs, Math.min(oa.length, ob.length));
      for (int i = 0; i < n; i++) {
        if (oa[i] != ob[i]) {
          return (oa[i] < ob[i]) ? -1 : 1;
        }
      }
      c = Integer.compare(Math.min(oa.length, maxSubIDs), Math.min(ob.length, maxSubIDs));
      if (c != 0) {
        return c;
      }
    }
    String na = (a.getName() == null) ? "" : a.getName();
    String nb = (b.getName() == null) ? "" : b.getName();
    return na.compareTo(nb);
  }

  private static int compareIDs(Integer a, Integer b) {
    if (a == null) {
      return (b == null) ? 0 : -1;
    }
    return (b == null) ? 1 : a.compareTo(b);
  }
}
