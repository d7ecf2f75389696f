/*
 * Holds one revision clause of a MIB module, a revision string and its description, and writes it
 * back out as SMI text through the MIBObject formatting helpers. toSMI takes an output mode, an
 * optional second revision whose matching field is passed to each helper beside this object's own
 * value, and the line separator to use.
 */
package com.taldatec.mib;

import com.taldatec.smi.ext.SMIRevision;

import java.io.Serializable;

/**
 * Container class for a MIB Revision.
 */
public class MIBRevision implements SMIRevision, Serializable {
    protected String revision = null;
    protected String description = null;
    public static final long serialVersionUID = 1000L;

    public MIBRevision() {
    }

    public MIBRevision(String revision, String description) {
        this.revision = revision;
        this.description = description;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String descr) {
        description = descr;
    }

    /**
     * The text starts with a tab, then REVISION and its value, an optional time comment, a line
     * break, DESCRIPTION on its own line and the description indented by two tabs; when c is null
     * the helpers get null as the second value.
     */
    public String toSMI(int mode, MIBRevision c, String nl) {
        String tmp;
        StringBuffer toSMI = new StringBuffer("\t");
        MIBObject.addKeyWord(mode, toSMI, "REVISION ");
        MIBObject.addText(nl, mode, toSMI, revision, c == null ? null :
                          c.revision);
        // 0x20: append the revision time as a comment
        if (( (mode & 0x20) > 0) &&
            (tmp = MIBModule.getTimeFromUTC(MIBObject.getUnquotedString(
                revision))) != null) {
            // The time comment is written only when getTimeFromUTC, given the revision with its
            // quotes removed, returns non-null text.
            toSMI.append("\t");
            MIBObject.addComment(mode, toSMI, "-- " + tmp, nl);
        }
        toSMI.append(nl);
        toSMI.append("\t");
        MIBObject.addKeyWord(mode, toSMI, "DESCRIPTION");
        toSMI.append(nl);
        MIBObject.addText(nl, mode, toSMI, MIBObject.formatLines("\t\t",
            description), c == null ? null : MIBObject.formatLines("\t\t",
                c.description));
        toSMI.append(nl);
        return toSMI.toString();
    }

    public String toString() {
        return revision;
    }

    public String toDetailedString() {
        return revision + "(" + description + ")";
    }

    /**
     * Two revisions are equal when their revision strings match; the descriptions are not
     * compared.
     */
    public boolean equals(Object rev) {
        if (rev instanceof MIBRevision) {
            final MIBRevision revision = (MIBRevision)rev;
            return revision.revision.equals(this.revision);
        }
        else {
            return false;
        }
    }

}
