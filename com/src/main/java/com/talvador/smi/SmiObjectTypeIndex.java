package com.talvador.smi;

/**
 * An index object of a table entry together with the structure of its part of the instance OID.
 */
public interface SmiObjectTypeIndex extends SmiObjectType {

  /**
   * Gets how this index is encoded in an instance OID.
   * @return
   *    the index information.
   */
  SmiIndexInfo getIndexInfo();
}
