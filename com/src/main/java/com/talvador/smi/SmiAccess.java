package com.talvador.smi;

/**
 * The access values of compliance and capability refinements: the MAX-ACCESS values plus
 * <code>not-implemented</code>, which only VARIATION clauses use.
 */
public enum SmiAccess {
  notAccessible("not-accessible"),
  accessibleForNotify("accessible-for-notify"),
  readOnly("read-only"),
  readWrite("read-write"),
  readCreate("read-create"),
  writeOnly("write-only"),
  notImplemented("not-implemented");

  private final String smiValue;

  SmiAccess(String smiValue) {
    this.smiValue = smiValue;
  }

  /**
   * Gets the SMI keyword of this access.
   * @return
   *    the keyword, e.g. <code>read-only</code>.
   */
  public String getSmiValue() {
    return smiValue;
  }

  /**
   * Gets the access for an SMI keyword.
   * @param smiValue
   *    a keyword as written in the MIB, e.g. <code>read-create</code>, or <code>null</code>
   *    when the clause has no access refinement.
   * @return
   *    the access or <code>null</code> if the keyword is <code>null</code> or not known.
   */
  public static SmiAccess fromSmiValue(String smiValue) {
    if (smiValue != null) {
      String s = smiValue.trim();
      for (SmiAccess access : values()) {
        if (access.smiValue.equals(s)) {
          return access;
        }
      }
    }
    return null;
  }
}
