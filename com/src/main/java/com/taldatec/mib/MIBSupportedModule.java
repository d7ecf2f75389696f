/*
 * Holds one SUPPORTS clause of an agent capabilities definition: the supported module name, a
 * Vector of included group names and a Vector of MIBVariation entries, plus a transient user
 * object. toSMI writes the clause as SMI text and renders each variation through
 * MIBVariation.toSMI. The copy constructor builds fresh Vectors for both lists. Setters that take
 * a Vector keep the caller's Vector itself, while the array setters copy the array into a new
 * Vector.
 */
package com.taldatec.mib;

import com.taldatec.smi.IVariation;
import com.taldatec.smi.ext.SMIImplementationSpec;
import com.taldatec.smi.ext.SMIVariation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Container class for the supported module cause of an agent capabilities definition.
 *
 */
public class MIBSupportedModule
    implements SMIImplementationSpec,
               Serializable {
    protected String supports = null;
    /**
     * getIncludedGroups copies these elements into a String array, so each element must be a
     * String.
     */
    protected Vector includes = new Vector();
    /**
     * Each element must be a MIBVariation, because the copy constructor, getVariations, toSMI and
     * freeUserObjects cast every element to that type.
     */
    protected Vector variations = new Vector();
    // extra fields
    protected transient Object userObject = null;
    public static final long serialVersionUID = 1000L;

    public MIBSupportedModule() {
    }

    public MIBSupportedModule(String supports) {
        this.supports = supports;
    }

    // Copy Constructor
    public MIBSupportedModule(MIBSupportedModule source) {
        if (source.supports != null) {
            supports = new String(source.supports);
        }
        for (Enumeration en = source.includes.elements();
             en.hasMoreElements(); ) {
            includes.addElement(new String(en.nextElement().toString()));
        }
        for (Enumeration en = source.variations.elements();
             en.hasMoreElements(); ) {
            variations.addElement(new MIBVariation( (MIBVariation) en.nextElement()));
        }
    }

    public String getSupports() {
        return supports;
    }

    public void setSupports(String supports) {
        this.supports = supports;
    }

    public final void setIncludes(Vector includes) {
        this.includes = includes;
    }

    public final Vector getIncludes() {
        return includes;
    }

    public final String[] getIncludedGroups() {
        String[] ig = new String[includes.size()];
        includes.copyInto(ig);
        return ig;
    }

    public final void setIncludedGroups(String[] groups) {
        includes = new Vector(Arrays.asList(groups));
    }

    public final boolean hasVariations() {
        if (variations.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public final void setVariations(Vector variations) {
        this.variations = variations;
    }

    public final Vector getVariationsVector() {
        return variations;
    }

    /**
     * Arrays.asList wraps the array and the Vector constructor copies it, so later changes to the
     * array do not affect this object.
     */
    public final void setVariations(SMIVariation[] variations) {
        this.variations = new Vector(Arrays.asList(variations));
    }

    /**
     * The target array is typed MIBVariation[], so copyInto throws ArrayStoreException if an
     * element is of another type.
     */
    public final IVariation[] getVariations() {
        MIBVariation[] variations = new MIBVariation[this.variations.size()];
        this.variations.copyInto(variations);
        return variations;
    }

    /**
     * When c is given, its fields are passed to the MIBObject helpers beside this object's own,
     * and its variations are paired with this object's by position.
     */
    public String toSMI(int mode, MIBRepository rep, MIBSupportedModule c,
                        String nl) {
        StringBuffer sb = new StringBuffer();
        sb.append(nl);
        sb.append(nl);
        sb.append("\t");
        MIBObject.addKeyWord(mode, sb, "SUPPORTS ");
        MIBObject.addString(mode, sb, supports, c == null ? null : c.supports);
        sb.append(nl);
        sb.append("\t");
        MIBObject.addKeyWord(mode, sb, "INCLUDES");
        sb.append(" {");
        sb.append(nl);
        MIBObject.addString(mode, sb,
                            MIBObject.formatObjectRefs(mode, "\t\t",
            includes.iterator(),
            nl), c == null ? null : MIBObject.formatObjectRefs(mode, "\t\t", c.includes.iterator(), nl));
        sb.append(" }");
        sb.append(nl);
        if (variations.size() > 0) {
            // oldVarEnum stays null when c is null, so each variation gets null as its
            // counterpart; when c has fewer variations, the extra ones get an empty MIBVariation.
            // For example, with three variations here and one in c, the second and third are
            // paired with new MIBVariation().
            Enumeration oldVarEnum = null;
            if (c != null) {
                if (c.variations != null && c.variations.size() > 0) {
                    oldVarEnum = c.variations.elements();
                }
                else {
                    oldVarEnum = (new Vector()).elements();
                }
            }
            for (Enumeration en = variations.elements(); en.hasMoreElements(); ) {
                MIBVariation v = (MIBVariation) en.nextElement();
                MIBVariation oldV = null;
                if (oldVarEnum != null) {
                    if (oldVarEnum.hasMoreElements()) {
                        oldV = (MIBVariation) oldVarEnum.nextElement();
                    }
                    else {
                        oldV = new MIBVariation();
                    }
                }
                sb.append(v.toSMI(mode, rep, oldV, nl));
            }
        }
        return sb.toString();
    }

    public String toString() {
        return supports;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public boolean equals(Object test) {
        if (test instanceof MIBSupportedModule) {
            MIBSupportedModule msm = (MIBSupportedModule) test;
            // Name, includes and variations are compared through MIBObject.saveCompare; the user
            // object takes no part.
            if (MIBObject.saveCompare(supports, msm.supports) &&
                MIBObject.saveCompare(includes, msm.includes) &&
                MIBObject.saveCompare(variations, msm.variations)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears this object's user object and has each variation clear its own, stepping the iterator
     * once per element.
     */
    public void freeUserObjects() {
        userObject = null;
        Iterator it = variations.iterator();
        for (int i = 0; i < variations.size(); i++) {
            ( (MIBVariation) it.next()).freeUserObjects();
        }

    }

}
