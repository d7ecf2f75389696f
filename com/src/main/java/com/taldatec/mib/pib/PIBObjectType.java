/*
 * Extends a MIB object type with the SPPI clauses PIB-ACCESS, PIB-REFERENCES, PIB-TAG, UNIQUENESS
 * and INSTALL-ERRORS, plus a second index part. It overrides three rendering hooks (index part,
 * access, text before REFERENCE) that append these clauses to a StringBuffer. Each hook also takes
 * an older object and passes that object's matching value to addString or toSMIEnums next to the
 * current one.
 */
package com.taldatec.mib.pib;

import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBIndexPart;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.ObjectID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PIBObjectType extends MIBObjectType {
  /**
   * serialVersionUID for serializability
   */
  public static final long serialVersionUID = 1000L;

  private String pibReferences;
  private String tag;
  private List<String> uniqueObjects;
  private List<MIBEnum> installErrors;
  private MIBIndexPart mibIndexPart;

  public PIBObjectType() {
  }

  public PIBObjectType(ObjectID oid, String objectName, Integer moduleID) {
    super(oid, objectName, moduleID);
  }

  public PIBObjectType(PIBObjectType pibObjectType) {
    super(pibObjectType);
    // The index part is copied as a PIBIndexPart so the clone keeps the PIB-INDEX keyword that
    // PIBIndexPart.getKeyWord returns for type 1.
    if (pibObjectType.getIndexPart() instanceof PIBIndexPart) {
      setIndexPart(new PIBIndexPart((PIBIndexPart) pibObjectType.getIndexPart()));
    }
    pibReferences = pibObjectType.pibReferences;
    tag = pibObjectType.tag;
    // The lists are copied into new ArrayLists, so adding to or removing from the clone's lists
    // leaves the original's lists unchanged; the elements themselves are shared.
    uniqueObjects = pibObjectType.uniqueObjects == null ? null :
        new ArrayList<String>(pibObjectType.uniqueObjects);
    installErrors = pibObjectType.installErrors == null ? null :
        new ArrayList<MIBEnum>(pibObjectType.installErrors);
    mibIndexPart = pibObjectType.mibIndexPart == null ? null :
        new MIBIndexPart(pibObjectType.mibIndexPart);
  }

  public List<String> getUniqueObjects() {
    return uniqueObjects;
  }

  @Override
  public MIBObject getClone() {
    return new PIBObjectType(this);
  }

  public String getTag() {
    return tag;
  }

  public String getPibReferences() {
    return pibReferences;
  }

  public void setInstallErrors(List<MIBEnum> installErrors) {
    this.installErrors = installErrors;
  }

  public void setUniqueObjects(List<String> uniqueObjects) {
    this.uniqueObjects = uniqueObjects;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setPibReferences(String pibReferences) {
    this.pibReferences = pibReferences;
  }

  public void setMibIndexPart(MIBIndexPart mibIndex) {
    this.mibIndexPart = mibIndex;
  }

  public List<MIBEnum> getInstallErrors() {
    return installErrors;
  }

  public MIBIndexPart getMibIndexPart() {
    return mibIndexPart;
  }

  @Override
  protected void toSMIIndexPart(int flags, String prefix, MIBObjectType oldObject, StringBuffer sb) {
    // Runs after the base index clause; the extra index part is written only when it holds at
    // least one name.
    super.toSMIIndexPart(flags, prefix, oldObject, sb);
    if (mibIndexPart != null && mibIndexPart.getIndexPartVector() != null &&
        mibIndexPart.getIndexPartVector().size() > 0) {
      sb.append('\t');
      // oldEntry stays null when there is no older PIB object, and becomes "" when the older
      // object has no index part.
      String oldEntry = null;
      if (oldObject instanceof PIBObjectType) {
        PIBObjectType oldPibObject = (PIBObjectType) oldObject;
        if (oldObject.hasIndexPart()) {
          oldEntry = oldPibObject.mibIndexPart.toSMI(flags, prefix);
        } else {
          oldEntry = "";
        }
      }
      addString(flags, sb, mibIndexPart.toSMI(flags, prefix), oldEntry);
    }

    // UNIQUENESS is written whenever the list is non-null, so an empty list still yields
    // "\tUNIQUENESS { }" followed by prefix.
    if (uniqueObjects != null) {
      sb.append('\t');
      addKeyWord(flags, sb, "UNIQUENESS ");
      sb.append("{");
      if (uniqueObjects.size() > 0) {
        sb.append(prefix);
        sb.append(formatObjectRefs(flags, "\t\t", uniqueObjects.iterator(), prefix));
      }
      sb.append(" }");
      sb.append(prefix);
    }
  }

  @Override
  protected void toSmiAccess(int flags, int smiVersion, String lineSeparator, MIBObjectType oldObject,
                             StringBuffer tableStringBuffer) {
    // Any positive SMI version falls back to the base access clause; only 0 or below (IModule uses
    // -1 for SPPI) gets the PIB clauses below.
    if (smiVersion > 0) {
      super.toSmiAccess(flags, smiVersion, lineSeparator, oldObject, tableStringBuffer);
      return;
    }

    PIBObjectType oldPIBOT = (PIBObjectType) oldObject;

    // Each of the three clauses is written only when its value is non-null; references and tag are
    // wrapped in braces, e.g. tag "x" gives "\tPIB-TAG { x }" plus lineSeparator.
    if (access != null) {
      tableStringBuffer.append('\t');
      addKeyWord(flags, tableStringBuffer, "PIB-ACCESS ");
      addString(flags, tableStringBuffer, access,
                 (oldPIBOT == null) ? null : oldPIBOT.getAccess());
      tableStringBuffer.append(lineSeparator);
    }
    if (getPibReferences() != null) {
      tableStringBuffer.append('\t');
      addKeyWord(flags, tableStringBuffer, "PIB-REFERENCES ");
      tableStringBuffer.append("{ ");
      addString(flags, tableStringBuffer, getPibReferences(),
                 (oldPIBOT == null) ? null : oldPIBOT.getPibReferences());
      tableStringBuffer.append(" }" + lineSeparator);
    }
    if (getTag() != null) {
      tableStringBuffer.append('\t');
      addKeyWord(flags, tableStringBuffer, "PIB-TAG ");
      tableStringBuffer.append("{ ");
      addString(flags, tableStringBuffer, getTag(),
                 (oldPIBOT == null) ? null : oldPIBOT.getTag());
      tableStringBuffer.append(" }" + lineSeparator);
    }

  }

  /**
   * Returns the INSTALL-ERRORS block, or an empty string when the list is null or empty.
   */
  @Override
  protected String getSMIBeforeReference(int flags, String lineSeparator, MIBObject oldObject) {
    PIBObjectType oldPIBOT = null;
    if (oldObject instanceof PIBObjectType) {
      oldPIBOT = (PIBObjectType) oldObject;
    }
    StringBuffer sb = new StringBuffer();
    if (installErrors != null && installErrors.size() > 0) {
      sb.append('\t');
      addKeyWord(flags, sb, "INSTALL-ERRORS { ");
      // With no older list, an empty iterator is passed so toSMIEnums always receives a non-null
      // iterator to compare against.
      Iterator iter = Collections.<MIBEnum>emptyList().iterator();
      if (oldPIBOT != null && oldPIBOT.getInstallErrors() != null) {
        iter = oldPIBOT.getInstallErrors().iterator();
      }
      MIBSyntax.toSMIEnums(flags, lineSeparator, sb, iter, getInstallErrors());
      sb.append("}" + lineSeparator);
    }
    return sb.toString();
  }
}
