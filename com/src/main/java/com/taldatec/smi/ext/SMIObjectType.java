/*
 * Modifiable OBJECT-TYPE in which each setter pairs with a getter of IObjectType; the syntax and
 * index clause are set as the modifiable SMI types.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IObjectType;

/**
 * A modifiable OBJECT-TYPE definition.
 */
public interface SMIObjectType extends IObjectType {

  void setSyntax(SMISyntax syntax);

  void setIndexPart(SMIIndexPart indexPart);

  void setAccess(String access);

  void setDefaultValue(String defValue);

  void setUnits(String units);

  void setTableEntries(String[] entries);

  void setColumnarObject(boolean columnar);
}
