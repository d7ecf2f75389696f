package com.taldatec.mib;

import com.taldatec.mib.pib.PIBComplianceModule;
import com.taldatec.smi.IRequirementsSpec;
import com.taldatec.smi.ext.SMIComplianceStatement;
import com.taldatec.smi.ext.SMIRequirementsSpec;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * SMIv2 compliance statement.
 */
public class MIBCompliance
   extends MIBObject
   implements SMIComplianceStatement, Serializable
{
   public static final long serialVersionUID = 1000L;

   protected Vector modules = new Vector();

   /**
    * Creates an empty compliance element.
    */
   public MIBCompliance()
   {
   }

   /**
    * Creates a compliance element.
    * @param oid ObjectID
    * @param name String
    * @param moduleID Integer
    */
   public MIBCompliance(ObjectID oid, String name, Integer moduleID)
   {
      super(oid, name, moduleID);
   }

   /**
    * Copy constructor
    * @param other MIBCompliance
    */
   public MIBCompliance(MIBCompliance other)
   {
      super(other);
      Iterator iter = other.modules.iterator();
      while (iter.hasNext()) {
        Object o = iter.next();
        // PIB modules are copied with their own type so that the subclass is kept.
        modules.add((o instanceof PIBComplianceModule)
                    ? new PIBComplianceModule((PIBComplianceModule)o)
                    : new MIBComplianceModule((MIBComplianceModule)o));
      }
   }

   public MIBObject getClone() {
     return new MIBCompliance(this);
   }

   public void setModules(Vector newModules)
   {
      modules = newModules;
   }

   public String getTypeString()
   {
      // Index 8 must match the value returned by getType.
      return SMI.ENTRY_TYPES[8];

   }

   /**
    * Gets the type of an object
    *
    * @return The type which must be one of the types defined in SMI.java
    * @see SMI.java
    *
    */
   public int getType()
   {
      return 8;
   }

   public Vector getModules()
   {
      return modules;
   }

   public final IRequirementsSpec[] getRequirements()
   {
      MIBComplianceModule[] modules = new MIBComplianceModule[this.modules.size()];
      this.modules.copyInto(modules);
      return modules;
   }

   public final void setRequirements(SMIRequirementsSpec[] requirements)
   {
      modules = new Vector(Arrays.asList(requirements));
   }

   /**
    * toSMI
    * Generates a string with the formatted object as it may appear in a SMI file.
    *
    * @param mode
    * @param smiversion
    * @param rep
    * @param lineSeparator String
    * @return String the textual representation of the SMI object
    */
   public String toSMI(int mode, int smiversion, MIBRepository rep,
                       String lineSeparator)
   {
      MIBCompliance compliance = (MIBCompliance) comparable(mode);
      // Only version 1 is suppressed, unlike MIBAgentCaps, which also suppresses versions below 1.
      if (smiversion == 1) {
         return "";
      }
      StringBuffer buffer = new StringBuffer(lineSeparator);
      addNavigationLinks(this, mode, buffer, rep, lineSeparator);
      if (hasComment()) {
        addComment(mode, buffer, asn1Comment, lineSeparator);
        buffer.append(lineSeparator);
      }
      addObjectRef(null, mode, buffer, name,
                   (compliance == null ? null : compliance.name));

      addKeyWord(mode, buffer, " MODULE-COMPLIANCE");
      buffer.append(lineSeparator);
      buffer.append(getSMIDefBegin(mode, lineSeparator));
      Enumeration anEnum = null, moduleEnum = null;
      if (compliance != null) {
        // Unlike MIBAgentCaps, a null modules vector on the counterpart would throw here.
        anEnum = compliance.modules.elements();
      }
      moduleEnum = modules.elements();
      while (moduleEnum.hasMoreElements()) {
        MIBComplianceModule module = null;
        if (anEnum != null) {
          if (anEnum.hasMoreElements()) {
            module = (MIBComplianceModule)anEnum.nextElement();
          } else {
            module = new MIBComplianceModule("");
          }
        }
        Object o = moduleEnum.nextElement();
        // Entries that are not MIBComplianceModule fall back to toString output.
        if (o instanceof MIBComplianceModule) {
          buffer.append(((MIBComplianceModule)o).toSMI(mode, rep, module, lineSeparator));
        } else {
          buffer.append(o.toString());
        }
      }
      buffer.append(lineSeparator);
      buffer.append(getSMIDefEnd(mode, rep, asn1CommentInline, lineSeparator));
      return buffer.toString();
   }

   /**
    * Compares this compliance statement with another object.
    *
    * @param o  the object to compare with
    * @return   <code>true</code> if both are equal
    */
   public boolean equals(Object o) {
     if ( (o instanceof MIBCompliance) == false || super.equals(o) == false) {
       return false;
     }
     MIBCompliance oc = (MIBCompliance) o;
     if (saveCompare(modules, oc.modules)) {
       return true;
     }
     return false;
   }

   public void freeUserObjects() {
     super.freeUserObjects();
     Iterator it = modules.iterator();
     while (it.hasNext()) {
       // Every element must be a MIBComplianceModule, otherwise a ClassCastException is thrown.
       MIBComplianceModule m = (MIBComplianceModule) it.next();
       m.freeUserObjects();
     }
  }
}
