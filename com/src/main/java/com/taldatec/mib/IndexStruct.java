package com.taldatec.mib;

/**
 * The structure of one index of a table: its base syntax and the number
 * of sub-identifiers it takes in an instance identifier.
 * @see MIBIndexPart#getIndexStruct(MIBRepository)
 */
public class IndexStruct {

  /**
   * The base syntax of the index: 0 INTEGER (also Integer32), 1 OCTET STRING
   * (also BITS and Opaque), 2 OBJECT IDENTIFIER, 5 IpAddress,
   * 6 Counter32 (also Counter), 7 Gauge32 (also Gauge, Unsigned32),
   * 8 Counter64, 9 TimeTicks, 12 NetworkAddress, -1 unknown.
   */
  public int baseType;
  /**
   * <code>true</code> if the index is the last one and IMPLIED: its length
   * is not encoded, it takes the rest of the instance identifier.
   */
  public boolean impliedLength;
  /**
   * The minimum number of sub-identifiers of the value. If it differs from
   * maxLength a length sub-identifier precedes the value.
   */
  public int minLength;
  /** The maximum number of sub-identifiers of the value. */
  public int maxLength;

  public String toString() {
    return "IndexStruct[baseType=" + baseType + ",impliedLength=" + impliedLength +
        ",minLength=" + minLength + ",maxLength=" + maxLength + "]";
  }
}
