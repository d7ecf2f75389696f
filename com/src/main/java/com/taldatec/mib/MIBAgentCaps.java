package com.taldatec.mib;

import com.taldatec.smi.IImplementationSpec;
import com.taldatec.smi.ext.SMIAgentCapabilities;
import com.taldatec.smi.ext.SMIImplementationSpec;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Agent capabilities macro used with SMIv2.
 */
public class MIBAgentCaps
   extends MIBObject
   implements SMIAgentCapabilities, Serializable
{
   public static final long serialVersionUID = 1000L;

   protected String productRelease = null;
   protected Vector modules = new Vector();

   /**
    * Create an empty agent capabilities object.
    */
   public MIBAgentCaps()
   {
   }

   /**
    * Create an agent capabilities object.
    * @param oid ObjectID
    * @param name String
    * @param moduleID Integer
    */
   public MIBAgentCaps(ObjectID oid, String name, Integer moduleID)
   {
      super(oid, name, moduleID);
   }

   /**
    * Copy constructor
    * @param other MIBAgentCaps
    */
   public MIBAgentCaps(MIBAgentCaps other)
   {
      super(other);
      this.productRelease = other.productRelease;
      Enumeration en = other.modules.elements();
      while (en.hasMoreElements()) {
         // Deep copy of the modules, so the copy and the original can be edited independently.
         modules.addElement(
            new MIBSupportedModule((com.taldatec.mib.MIBSupportedModule)en.nextElement()));
      }
   }

   public MIBObject getClone() {
     return new MIBAgentCaps(this);
   }

   public final String getTypeString()
   {
      // Index 9 must match the value returned by getType.
      return SMI.ENTRY_TYPES[9];
   }

   /**
    * Gets the type of an object
    *
    * @return The type which must be one of the types defined in SMI.java
    * @see SMI.java
    *
    *
    */
   public final int getType()
   {
      return 9;
   }

   public final void setProductRelease(String newProductRelease)
   {
      productRelease = newProductRelease;
   }

   public final String getProductRelease()
   {
      return productRelease;
   }

   public final void setModules(SMIImplementationSpec[] supportedModules)
   {

      // Wraps the array in a new Vector, so later edits to the Vector do not write through to the
      // array.
      modules = new Vector(Arrays.asList(supportedModules));
   }

   public final void setModules(Vector newModules)
   {
      // Stores the given Vector itself, so the caller and this object share it.
      modules = newModules;
   }

   public final Vector getModules()
   {
      return modules;
   }

   public final IImplementationSpec[] getImplementationSpecs()
   {

      // copyInto throws if any element is not a MIBSupportedModule.
      MIBSupportedModule[] modules = new MIBSupportedModule[this.modules.size()];
      this.modules.copyInto(modules);
      return modules;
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
      // The counterpart for diff output, or null when no comparison applies.
      MIBAgentCaps caps = (MIBAgentCaps) comparable(mode);
      // AGENT-CAPABILITIES exists only in SMIv2, so version 1 or lower yields empty output.
      if (smiversion <= 1) {
         return "";
      }
      StringBuffer buffer = new StringBuffer(lineSeparator);
      addNavigationLinks(this, mode, buffer, rep, lineSeparator);
      if (hasComment()) {
        addComment(mode, buffer, asn1Comment, lineSeparator);
        buffer.append(lineSeparator);
      }
      addObjectRef(null, mode, buffer, name, (caps == null ? null : caps.name));
      addKeyWord(mode, buffer, " AGENT-CAPABILITIES");
      buffer.append(lineSeparator);
      buffer.append(lineSeparator);
      buffer.append("\t");
      addKeyWord(mode, buffer, "PRODUCT-RELEASE");
      buffer.append(lineSeparator);
      addText(lineSeparator, mode, buffer, formatLines("\t\t", productRelease),
              (caps == null ? null :
               formatLines("\t\t", caps.productRelease)));
      buffer.append(lineSeparator);
      buffer.append(getSMIDefBegin(mode, lineSeparator));

      Enumeration anEnum = null, moduleEnum = null;
      if (caps != null && caps.modules != null) {
        anEnum = caps.modules.elements();
      }
      moduleEnum = modules.elements();
      while (moduleEnum.hasMoreElements()) {
        MIBSupportedModule module = null;
        // Modules are paired by position. When the counterpart list is shorter, an empty module
        // stands in so that the extra ones show as additions.
        if (anEnum != null) {
          if (anEnum.hasMoreElements()) {
            module = (MIBSupportedModule)anEnum.nextElement();
          } else {
            module = new MIBSupportedModule();
          }
        }
        buffer.append(((MIBSupportedModule)moduleEnum.nextElement()).toSMI(mode, rep, module,
  	         lineSeparator) );
      }
      buffer.append(lineSeparator);
      buffer.append(getSMIDefEnd(mode, rep, asn1CommentInline, lineSeparator));
      return buffer.toString();
   }

   /**
    * Compares this agent capabilities object with another object.
    *
    * @param o  the object to compare with
    * @return   <code>true</code> if both are equal
    */
   public boolean equals(Object o) {
     if ( (o instanceof MIBAgentCaps) == false || super.equals(o) == false) {
       return false;
     }
     MIBAgentCaps oc = (MIBAgentCaps) o;
     if (saveCompare(productRelease, oc.productRelease) &&
         saveCompare(modules, oc.modules) == true
         ) {
       return true;
     }
     return false;
   }

   public void freeUserObjects() {
     super.freeUserObjects();
     Iterator it = modules.iterator();
     while (it.hasNext()) {
       MIBSupportedModule m = (MIBSupportedModule) it.next();
       m.freeUserObjects();
     }
   }
}
