package com.taldatec.mib;

import com.taldatec.smi.ISyntax;
import com.taldatec.smi.ITextualConvention;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;

/**
 * A TEXTUAL-CONVENTION or a plain type assignment (<code>Name ::= Syntax</code>,
 * which has no status).
 */
public class MIBTextualConvention
	extends MIBObject
	implements ITextualConvention, Serializable
{
	public static final long serialVersionUID = 1000L;

	/** the syntax this convention refines */
	protected MIBSyntax syntax = null;
	/** quoted DISPLAY-HINT */
	protected String displayHint = null;

	/**
	 * Creates an empty textual convention without name.
	 */
	public MIBTextualConvention()
	{
	}

	/**
	 * Creates a textual convention with a name only, e.g. for the type of a
	 * SEQUENCE.
	 */
	public MIBTextualConvention(String name)
	{
		this.name = name;
	}

	public MIBTextualConvention(String name, Integer moduleID)
	{
		this.name = name;
		this.moduleID = moduleID;
	}

	/**
	 * Creates a copy; the syntax is copied too.
	 */
	public MIBTextualConvention(MIBTextualConvention other)
	{
		super(other);
		syntax = (other.syntax == null) ? null : new MIBSyntax(other.syntax);
		displayHint = other.displayHint;
	}

	public MIBObject getClone()
	{
		return new MIBTextualConvention(this);
	}

	public int getType()
	{
		return 4;
	}

	public String getTypeString()
	{
		return SMI.ENTRY_TYPES[4];
	}

	public MIBSyntax getSyntax()
	{
		return syntax;
	}

	public void setSyntax(MIBSyntax syntax)
	{
		this.syntax = syntax;
	}

	public ISyntax getSyntaxDef()
	{
		return syntax;
	}

	public String getDisplayHint()
	{
		return displayHint;
	}

	public void setDisplayHint(String displayHint)
	{
		this.displayHint = displayHint;
	}

	public boolean hasDisplayHint()
	{
		return displayHint != null;
	}

	/**
	 * Checks whether this is a TEXTUAL-CONVENTION macro and not a plain type
	 * assignment.
	 */
	public boolean hasStatus()
	{
		return status != null;
	}

	/**
	 * Gets the SMI definition: the TEXTUAL-CONVENTION macro, or
	 * <code>Name ::= Syntax</code> for a type assignment (and for SMIv1).
	 */
	public String toSMI(int mode, int smiVersion, MIBRepository r, String eol)
	{
		MIBTextualConvention i = (MIBTextualConvention) comparable(mode);
		StringBuffer buf = new StringBuffer(eol);
		addNavigationLinks(this, mode, buf, r, eol);
		if (hasComment())
		{
			addComment(mode, buf, asn1Comment, eol);
			buf.append(eol);
		}
		addObjectRef(null, mode, buf, name, (i == null) ? null : i.name);
		buf.append(" ::= ");
		boolean macro = hasStatus() && (smiVersion != 1) && (mode != 16);
		if (macro)
		{
			addKeyWord(mode, buf, "TEXTUAL-CONVENTION");
			buf.append(eol);
			if (displayHint != null)
			{
				buf.append('\t');
				addKeyWord(mode, buf, "DISPLAY-HINT ");
				addString(mode, buf, displayHint, (i == null) ? null : i.displayHint);
				buf.append(eol);
			}
			buf.append(getSMIDefBegin(mode, eol));
			buf.append('\t');
			addKeyWord(mode, buf, "SYNTAX ");
		}
		if (syntax != null)
		{
			buf.append(syntax.toSMI(mode, r, (i == null) ? null : i.syntax, eol));
		}
		else
		{
			buf.append(eol);
		}
		return buf.toString();
	}

	public boolean equals(Object o)
	{
		if ((o instanceof MIBTextualConvention) && super.equals(o))
		{
			MIBTextualConvention tc = (MIBTextualConvention) o;
			return saveCompare(syntax, tc.syntax) && saveCompare(displayHint, tc.displayHint);
		}
		return false;
	}

	public void freeUserObjects()
	{
		super.freeUserObjects();
		if (syntax != null)
		{
			syntax.userObject = null;
		}
	}
}
