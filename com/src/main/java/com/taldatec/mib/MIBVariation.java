/*
 * MIBVariation holds one VARIATION clause of an SMI definition: a name, read and write syntaxes,
 * access, a list of creation-required object names, a default value and a description, plus a
 * transient user object. The copy constructor builds new MIBSyntax objects and a new
 * creation-requires vector, so the copy does not share those with its source. toSMI renders the
 * clause as text, passing each value and, when a comparison variation is given, its counterpart to
 * the MIBObject helpers. equals compares every attribute except the user object, and readObject
 * post-processes access after deserialization.
 */
package com.taldatec.mib;

import com.taldatec.smi.ISyntax;
import com.taldatec.smi.ext.SMISyntax;
import com.taldatec.smi.ext.SMIVariation;
import com.taldatec.smiparser.SMI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the definition of a SMI variation.
 * 
 *
 */
public class MIBVariation implements SMIVariation, Serializable {

  /**
   * Fixed serial version; changing it makes previously serialized instances fail to deserialize
   * with an InvalidClassException.
   */
  public static final long serialVersionUID = 1000L;

  private MIBSyntax       syntax = null;
  private MIBSyntax       writeSyntax = null;
  private String          variation = null;
  private String          access = null;
  /**
   * Starts as an empty vector rather than null, so getCreationRequires works on a fresh instance;
   * the Vector setter can still replace it with null, which hasCreationRequires and toSMI
   * tolerate.
   */
  private Vector<String>  creationRequires = new Vector<>();
  private String          defval = null;
  private String          description = null;
  /**
   * Transient, so it is not serialized and is null after deserialization; equals also ignores it.
   */
  private transient Object userObject = null;

  public MIBVariation() {
  }

  public MIBVariation(String variation, String descr) {
    this.variation = variation;
    this.description = descr;
  }
  
  /**
   * Syntaxes go through the MIBSyntax copy constructor and creation requires are appended to this
   * instance's own vector, so later changes to the other vector do not show here; the user object
   * is not copied.
   */
  public MIBVariation(MIBVariation other) {
    this.variation = other.variation;
    if (other.hasSyntax()) {
      syntax = new MIBSyntax(other.syntax);
    }
    if (other.hasWriteSyntax()) {
      writeSyntax = new MIBSyntax(other.writeSyntax);
    }
    if (other.hasAccess()) {
      access = new String(other.access);
    }
    if (other.hasDefaultValue()) {
      defval = new String(other.defval);
    }
    if (other.hasCreationRequires()) {
      Enumeration en = other.creationRequires.elements();
      while (en.hasMoreElements()) {
        creationRequires.addElement((String)en.nextElement());
      }
    }
    description = other.description;
  }
  
  public MIBSyntax getSyntax() {
    return syntax;
  }

  /**
   * Returns the same object as getSyntax, typed as the ISyntax interface.
   */
  public ISyntax getSyntaxDef() {
    return syntax;
  }

  public ISyntax getWriteSyntaxDef() {
    return writeSyntax;
  }

  public boolean hasSyntax() {
    if (syntax != null) {
      return true;
    }
    return false;
  }

  public boolean hasWriteSyntax() {
    if (writeSyntax != null) {
      return true;
    }
    return false;
  }

  public boolean hasAccess() {
    if (access != null) {
      return true;
    }
    return false;
  }

  public boolean hasDefaultValue() {
    if (defval != null) {
      return true;
    }
    return false;
  }

  /**
   * Accepts null, but a non-null argument that is not a MIBSyntax throws ClassCastException.
   */
  public void setSyntaxDef(SMISyntax newSyntax) {
    syntax = (MIBSyntax)newSyntax;
  }

  public void setSyntax(MIBSyntax newSyntax) {
    syntax = newSyntax;
  }

  public void setWriteSyntax(MIBSyntax newWriteSyntax) {
    writeSyntax = newWriteSyntax;
  }

  public void setWriteSyntaxDef(SMISyntax newWriteSyntax) {
    writeSyntax = (MIBSyntax)newWriteSyntax;
  }

  public MIBSyntax getWriteSyntax() {
    return writeSyntax;
  }

  public void setVariation(String newVariation) {
    variation = newVariation;
  }

  public String getVariation() {
    return variation;
  }

  public void setAccess(String newAccess) {
    access = newAccess;
  }

  public String getAccess() {
    return access;
  }

  public boolean hasCreationRequires() {
    if (creationRequires != null &&
        creationRequires.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Copies the array into a new Vector, so later changes to the array are not seen; a null array
   * throws NullPointerException from Arrays.asList.
   */
  public void setCreationRequires(String[] newCreationRequires) {
    creationRequires =
        new Vector<>(Arrays.asList(newCreationRequires));
  }

  /**
   * Stores the caller's vector itself, so the caller's later changes are visible here.
   */
  public void setCreationRequires(Vector<String> newCreationRequires) {
    creationRequires = newCreationRequires;
  }

  public Vector getCreationRequiresVector() {
    return creationRequires;
  }

  /**
   * Needs a non-null creationRequires; for a vector holding two names it returns a new two-element
   * array in the same order.
   */
  public String[] getCreationRequires() {
    String[] ss = new String[creationRequires.size()];
    creationRequires.copyInto(ss);
    return ss;
  }

  public void setDefval(String newDefval) {
    defval = newDefval;
  }

  public String getDefval() {
    return defval;
  }

  public void setDescription(String newDescription) {
    description = newDescription;
  }

  public String getDescription() {
    return description;
  }

  public String toSMI(int mode,
                             MIBRepository rep,
                             MIBVariation c,
                             String lineSeparator) {
    // Output starts with the line separator and a tab, and every present clause follows on its own
    // line indented by a tab and two spaces; c may be null, meaning no comparison values are
    // passed.
    StringBuffer result = new StringBuffer(lineSeparator+"\t");

    MIBObject.addKeyWord(mode, result, "VARIATION ");
    MIBObject.addString(mode, result, variation,
               (c == null) ? null : c.variation);
    
    if (syntax != null) {
      result.append(lineSeparator);
      result.append("\t  ");
      MIBObject.addKeyWord(mode, result, "SYNTAX   ");
      MIBSyntax compareSyntax = null;
      // With a comparison variation that lacks a syntax, an empty MIBSyntax is passed instead of
      // null, so toSMI of the syntax still receives a counterpart.
      if (c != null) {
        if (c.syntax != null) {
          compareSyntax = c.syntax;
        }
        else {
          compareSyntax = new MIBSyntax();
        }
      }
      result.append(syntax.toSMI(mode, rep,
                                 compareSyntax,
                                 lineSeparator));
    }

    if (writeSyntax != null) {
      result.append(lineSeparator);
      result.append("\t  ");
      MIBObject.addKeyWord(mode, result, "WRITE-SYNTAX ");
      MIBSyntax compareSyntax = null;
      if (c != null) {
        if (c.writeSyntax != null) {
          compareSyntax = c.writeSyntax;
        }
        else {
          compareSyntax = new MIBSyntax();
        }
      }
      result.append(writeSyntax.toSMI(mode, rep, compareSyntax, lineSeparator));
    }
    if (access != null) {
      result.append(lineSeparator);
      result.append("\t  ");
      MIBObject.addKeyWord(mode, result, "ACCESS ");
      String compare = null;
      if (c != null) {
        if (c.access != null) {
          compare = c.access;
        }
        else {
          compare = "";
        }
      }
      MIBObject.addString(mode, result, access,
                 compare);
      // ACCESS alone appends a line separator after its value, so a blank line follows it in the
      // output.
      result.append(lineSeparator);
    }
    if (creationRequires != null &&
        creationRequires.size() > 0) {
      result.append(lineSeparator);
      result.append("\t  ");
      MIBObject.addKeyWord(mode, result, "CREATION-REQUIRES");
      result.append(" {");
      result.append(lineSeparator);
      String compare = null;
      if (c != null) {
        // The comparison list is formatted with the same indent and separator as this variation's
        // list, so both strings passed to addString have the same layout.
        if (c.creationRequires != null &&
            c.creationRequires.size() > 0) {
          compare = MIBObject.formatObjectRefs(
              mode, "\t\t\t", c.creationRequires.iterator(), lineSeparator);
        }
        else {
          compare = "";
        }
      }
      MIBObject.addString(mode, result,
                 MIBObject.formatObjectRefs(mode, "\t\t\t",
                                   creationRequires.iterator(), lineSeparator),
                 compare);

      result.append(" }");
    }

    if (defval != null) {
      result.append(lineSeparator);
      result.append("\t  ");
      MIBObject.addKeyWord(mode, result, "DEFVAL");
      result.append(" { ");
      String compare = null;
      if (c != null) {
        if (c.defval != null) {
          compare = c.defval;
        }
        else {
          compare = "";
        }
      }
      MIBObject.addString(mode, result, defval, compare);
      result.append(" }");
    }

    // DESCRIPTION is always written; with no description the text is the two-character literal ""
    // in quotes.
    result.append(lineSeparator);
    result.append("\t  ");
    MIBObject.addKeyWord(mode, result, "DESCRIPTION");
    if (description != null) {
      result.append(lineSeparator);
      String compare = null;
      if (c != null) {
        // An empty description in c is treated like a missing one and compared as the empty
        // string.
        if (c.description != null &&
            c.description.length() > 0) {
          compare =
              MIBObject.formatLines("\t\t", c.description);
        }
        else {
          compare = "";
        }
      }
      MIBObject.addText(lineSeparator, mode, result,
 MIBObject.formatLines("\t\t", description), compare);
    }
    else {
      MIBObject.addText(lineSeparator, mode, result, "\"\"");
    }

    return result.toString();
  }

  /**
   * Returns the variation name, which is null for an instance made with the no-argument
   * constructor until setVariation is called.
   */
  public String toString() { return variation; }

  /**
   * Access to a user object that has been attached to this
   * variation definition.
   *
   * @return Object
   */
  public Object getUserObject() {
    return userObject;
  }

  /**
   * Attaches some user object to this variation.
   *
   * @param userObject Object
   */
  public void setUserObject(Object userObject) {
    this.userObject = userObject;
  }

  /**
   * Two variations are equal, if all their attributes are equal.
   *
   * @param o Object
   * @return boolean
   */
  public boolean equals(Object o)
  {
    // A null argument fails the instanceof test and yields false; each attribute, including the
    // creation-requires vector, is compared through MIBObject.saveCompare.
    if (o instanceof MIBVariation) {
      MIBVariation w = (MIBVariation)o;
      return (
          MIBObject.saveCompare(syntax, w.syntax) &&
          MIBObject.saveCompare(writeSyntax, w.writeSyntax) &&
          MIBObject.saveCompare(variation, w.variation) &&
          MIBObject.saveCompare(access, w.access) &&
          MIBObject.saveCompare(creationRequires, w.creationRequires) &&
          MIBObject.saveCompare(defval, w.defval) &&
          MIBObject.saveCompare(description, w.description)
          );
    }
    return false;
  }


  /**
   * Clears the user object here and on both syntaxes; syntaxes that are null are skipped.
   */
  public void freeUserObjects() {
    userObject = null;
    if (hasSyntax()) {
      syntax.userObject = null;
    }
    if (hasWriteSyntax()) {
      writeSyntax.userObject = null;
    }
  }
  
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // After the default fields are restored, the access string read from the stream is replaced by
    // whatever SMI.getCommonIdentifier returns for it.
    in.defaultReadObject();
    access = SMI.getCommonIdentifier(access);
  }

}
