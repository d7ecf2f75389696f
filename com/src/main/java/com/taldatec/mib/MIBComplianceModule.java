package com.taldatec.mib;

import com.taldatec.smi.IVariation;
import com.taldatec.smi.ext.SMIRequirementsSpec;
import com.taldatec.smi.ext.SMIVariation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * The MODULE clause of a MODULE-COMPLIANCE: the mandatory groups and the
 * GROUP ({@link MIBCondGroup}) and OBJECT ({@link MIBException}) clauses
 * for one module.
 */
public class MIBComplianceModule implements SMIRequirementsSpec, Serializable {

  public static final long serialVersionUID = 1000L;

  /** the module name; <code>null</code> or "" for the defining module */
  protected String moduleName;
  protected Vector<String> mandatory = new Vector<String>();
  protected Vector<MIBVariation> variations = new Vector<MIBVariation>();
  protected transient Object userObject = null;

  /**
   * Creates a module clause.
   * @param moduleName the module name, <code>null</code> for the module
   *    the compliance statement is defined in
   */
  public MIBComplianceModule(String moduleName) {
    this.moduleName = moduleName;
  }

  /**
   * Creates a deep copy; the variations keep their classes.
   */
  public MIBComplianceModule(MIBComplianceModule other) {
    moduleName = other.moduleName;
    mandatory = new Vector<String>(other.mandatory);
    for (MIBVariation v : other.variations) {
      if (v instanceof MIBCondGroup) {
        variations.add(new MIBCondGroup((MIBCondGroup) v));
      }
      else if (v instanceof MIBException) {
        variations.add(new MIBException((MIBException) v));
      }
      else {
        variations.add(new MIBVariation(v));
      }
    }
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public boolean hasMandatory() {
    return mandatory.size() > 0;
  }

  /** Gets the live vector of the MANDATORY-GROUPS names. */
  public Vector getMandatoryVector() {
    return mandatory;
  }

  public void setMandatoryVector(Vector groups) {
    mandatory = (groups == null) ? new Vector<String>() : groups;
  }

  public String[] getMandatory() {
    return mandatory.toArray(new String[0]);
  }

  public void setMandatory(String[] groups) {
    mandatory = new Vector<String>(Arrays.asList(groups));
  }

  public boolean hasVariations() {
    return variations.size() > 0;
  }

  /** Gets the live vector of GROUP and OBJECT clauses. */
  public Vector getVariationsVector() {
    return variations;
  }

  public void setVariationsVector(Vector variations) {
    this.variations = (variations == null) ? new Vector<MIBVariation>() : variations;
  }

  public IVariation[] getVariations() {
    return variations.toArray(new MIBVariation[0]);
  }

  /**
   * Sets the variations; each must be a MIBVariation.
   */
  public void setVariations(SMIVariation[] variations) {
    this.variations = new Vector<MIBVariation>();
    for (SMIVariation v : variations) {
      this.variations.add((MIBVariation) v);
    }
  }

  public void addVariation(MIBVariation variation) {
    variations.add(variation);
  }

  public Object getUserObject() {
    return userObject;
  }

  public void setUserObject(Object userObject) {
    this.userObject = userObject;
  }

  /**
   * Gets the keyword of the access refinement of OBJECT clauses.
   */
  protected String getMinAccessKeyWord() {
    return "MIN-ACCESS";
  }

  /**
   * Gets the clause: <code>MODULE [name] [MANDATORY-GROUPS { .. }]</code>
   * followed by the GROUP and OBJECT clauses.
   */
  public String toSMI(int mode, MIBRepository r, MIBComplianceModule compareWith,
                      String eol) {
    StringBuffer b = new StringBuffer(eol);
    b.append('\t');
    MIBObject.addKeyWord(mode, b, "MODULE");
    if ((moduleName != null) && (moduleName.length() > 0)) {
      b.append(' ');
      MIBObject.addString(mode, b, moduleName, (compareWith == null) ? null : compareWith.moduleName);
    }
    else {
      b.append(" -- this module");
    }
    b.append(eol);
    if (hasMandatory()) {
      b.append("\t\t");
      MIBObject.addKeyWord(mode, b, "MANDATORY-GROUPS");
      b.append(" {").append(eol);
      MIBObject.addString(mode, b,
          MIBObject.formatObjectRefs(mode, "\t\t\t", mandatory.iterator(), eol),
          (compareWith == null) ? null :
          MIBObject.formatObjectRefs(mode, "\t\t\t", compareWith.mandatory.iterator(), eol));
      b.append(" }").append(eol);
    }
    for (int i = 0; i < variations.size(); i++) {
      MIBVariation v = variations.get(i);
      MIBVariation c = null;
      if (compareWith != null) {
        c = (i < compareWith.variations.size()) ? compareWith.variations.get(i) : new MIBVariation();
      }
      if (v instanceof MIBException) {
        b.append(((MIBException) v).toSMI(mode, r, c, eol, getMinAccessKeyWord()));
      }
      else {
        b.append(v.toSMI(mode, r, c, eol));
      }
    }
    return b.toString();
  }

  public String toString() {
    return moduleName;
  }

  public boolean equals(Object o) {
    if (o instanceof MIBComplianceModule) {
      MIBComplianceModule m = (MIBComplianceModule) o;
      return MIBObject.saveCompare(moduleName, m.moduleName) &&
          mandatory.equals(m.mandatory) && variations.equals(m.variations);
    }
    return false;
  }

  public int hashCode() {
    return mandatory.hashCode();
  }

  /**
   * Clears the user objects of this clause and of its variations.
   */
  public void freeUserObjects() {
    userObject = null;
    for (MIBVariation v : variations) {
      v.freeUserObjects();
    }
  }
}
