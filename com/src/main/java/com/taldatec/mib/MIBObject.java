package com.taldatec.mib;

import com.taldatec.smi.IObject;
import com.taldatec.smi.IObjectID;
import com.taldatec.smiparser.SMI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;

/**
 * A definition of a MIB module with a name and an object identifier. This
 * class itself represents an OBJECT IDENTIFIER value assignment or an
 * OBJECT-IDENTITY; the other definition types are subclasses.
 * <p>
 * The static helpers render the parts of an SMI definition for the output
 * modes used by the <code>toSMI</code> methods: mode 1 gives plain SMI text,
 * bit 2 marked-up (HTML) text, 8 converts to SMIv2 and 16 to SMIv1.
 */
public class MIBObject implements IObject, Serializable, Comparable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	public static final long serialVersionUID = 1000L;

	/** The line separator of the platform. */
	protected static String lineSeparator = System.getProperty("line.separator");

	/** object identifier of this object, never <code>null</code> */
	protected ObjectID oid = new ObjectID();
	/** name of this object */
	protected String name = null;
	/**
	 * ID of the module this object is defined in; -1 for objects of no
	 * module (e.g. placeholders for names not yet defined, the OID roots)
	 */
	protected Integer moduleID = Integer.valueOf(-1);
	/** status keyword, e.g. current */
	protected String status = null;
	/** quoted DESCRIPTION */
	protected String descr = null;
	/** quoted REFERENCE */
	protected String reference = null;
	/** ASN.1 comment before the definition */
	protected String asn1Comment = null;
	/** ASN.1 comment at the end of the definition */
	protected String asn1CommentInline = null;
	/** released flag */
	protected int released = 0;
	/** position of the definition in its source */
	protected int sequenceID = 0;

	/** identifier for a user object. can be used by tool to store data */
	public transient Object userObject;

	/**
	 * Creates an empty object with an empty object identifier and module
	 * ID -1.
	 */
	public MIBObject()
	{
	}

	/**
	 * Creates an object of no module (module ID -1).
	 */
	public MIBObject(ObjectID oid, String name)
	{
		setOid(oid);
		this.name = name;
	}

	public MIBObject(ObjectID oid, String name, Integer moduleID)
	{
		this(oid, name);
		this.moduleID = moduleID;
	}

	/**
	 * Creates a copy of the given object. The user object is not copied.
	 * @param other the object to copy
	 */
	public MIBObject(MIBObject other)
	{
		oid = new ObjectID(other.oid);
		name = other.name;
		moduleID = other.moduleID;
		status = other.status;
		descr = other.descr;
		reference = other.reference;
		asn1Comment = other.asn1Comment;
		asn1CommentInline = other.asn1CommentInline;
		released = other.released;
		sequenceID = other.sequenceID;
	}

	/**
	 * Clone this instance and return a new MIBObject instance.
	 *
	 * @return MIBObject
	 */
	public MIBObject getClone()
	{
		return new MIBObject(this);
	}

	public ObjectID getOid()
	{
		return oid;
	}

	/**
	 * Sets the object identifier; <code>null</code> sets an empty one.
	 */
	public void setOid(ObjectID oid)
	{
		this.oid = (oid == null) ? new ObjectID() : oid;
	}

	public IObjectID getObjectID()
	{
		return oid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getModuleID()
	{
		return moduleID;
	}

	public void setModuleID(Integer moduleID)
	{
		this.moduleID = moduleID;
	}

	/**
	 * Gets the object identifier as dotted text.
	 * @return e.g. "1.3.6.1.2.1", "" if this object has no object identifier
	 */
	public String getPrintableOid()
	{
		return oid.toString();
	}

	/**
	 * Gets the definition type. An object with STATUS or DESCRIPTION is an
	 * OBJECT-IDENTITY (0), otherwise an OBJECT IDENTIFIER value (10).
	 * @return index into SMI.ENTRY_TYPES
	 * @see com.taldatec.smiparser.SMI#ENTRY_TYPES
	 */
	public int getType()
	{
		return (status != null || descr != null) ? 0 : 10;
	}

	public String getTypeString()
	{
		return SMI.ENTRY_TYPES[getType()];
	}

	/**
	 * Orders objects by their object identifiers (SMI2Java sorts the columns of a table so).
	 */
	public int compareTo(Object o)
	{
		return oid.compareTo(((MIBObject) o).oid);
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDescription()
	{
		return descr;
	}

	public void setDescription(String descr)
	{
		this.descr = descr;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getComment()
	{
		return asn1Comment;
	}

	public void setComment(String comment)
	{
		asn1Comment = comment;
	}

	public boolean hasComment()
	{
		return (asn1Comment != null) && (asn1Comment.length() > 0);
	}

	public String getInlineComment()
	{
		return asn1CommentInline;
	}

	public void setInlineComment(String comment)
	{
		asn1CommentInline = comment;
	}

	public boolean hasInlineComment()
	{
		return (asn1CommentInline != null) && (asn1CommentInline.length() > 0);
	}

	public void setReleased(int released)
	{
		this.released = released;
	}

	public int getSequenceID()
	{
		return sequenceID;
	}

	/**
	 * Sets the position of the definition in its source; objects are
	 * written in this order.
	 */
	public void setSequenceID(int sequenceID)
	{
		this.sequenceID = sequenceID;
	}

	public void freeUserObjects()
	{
		userObject = null;
	}

	/**
	 * Returns the object to compare this object with in the given mode, or
	 * <code>null</code> if no differences are marked.
	 * @param mode the output mode
	 * @return an object of the same class or <code>null</code>
	 */
	protected MIBObject comparable(int mode)
	{
		return null;
	}

	/**
	 * Gets the SMI definition of this object: an OBJECT-IDENTITY or an
	 * OBJECT IDENTIFIER value assignment.
	 * @param mode the output mode
	 * @param smiVersion the SMI version
	 * @param r the repository to resolve the parent, may be <code>null</code>
	 * @param eol the end of line string
	 * @return the SMI text
	 */
	public String toSMI(int mode, int smiVersion, MIBRepository r, String eol)
	{
		MIBObject i = comparable(mode);
		StringBuffer buf = new StringBuffer(eol);
		addNavigationLinks(this, mode, buf, r, eol);
		if (hasComment())
		{
			addComment(mode, buf, asn1Comment, eol);
			buf.append(eol);
		}
		addObjectRef(null, mode, buf, name, (i == null) ? null : i.name);
		if ((getType() == 0) && (smiVersion != 1) && (mode != 16))
		{
			addKeyWord(mode, buf, " OBJECT-IDENTITY");
			buf.append(eol);
			buf.append(getSMIDefBegin(mode, eol));
		}
		else
		{
			addKeyWord(mode, buf, " OBJECT IDENTIFIER");
		}
		buf.append(getSMIDefEnd(mode, r, asn1CommentInline, eol));
		buf.append(eol);
		return buf.toString();
	}

	/**
	 * Renders the STATUS, DESCRIPTION and REFERENCE clauses, each on its own
	 * tab-indented line.
	 */
	protected String getSMIDefBegin(int mode, String eol)
	{
		MIBObject i = comparable(mode);
		StringBuffer b = new StringBuffer();
		if (status != null)
		{
			b.append('\t');
			addKeyWord(mode, b, "STATUS ");
			addString(mode, b, status, (i == null) ? null : nonNull(i.status));
			b.append(eol);
		}
		if (descr != null)
		{
			b.append('\t');
			addKeyWord(mode, b, "DESCRIPTION");
			b.append(eol);
			addText(eol, mode, b, formatLines("\t\t", descr),
					(i == null) ? null : formatLines("\t\t", nonNull(i.descr)));
			b.append(eol);
		}
		b.append(getSMIBeforeReference(mode, eol, i));
		if (reference != null)
		{
			b.append('\t');
			addKeyWord(mode, b, "REFERENCE");
			b.append(eol);
			addText(eol, mode, b, formatLines("\t\t", reference),
					(i == null) ? null : formatLines("\t\t", nonNull(i.reference)));
			b.append(eol);
		}
		return b.toString();
	}

	private static String nonNull(String s)
	{
		return (s == null) ? "" : s;
	}

	/**
	 * Hook for clauses between DESCRIPTION and REFERENCE.
	 * @return "" here
	 */
	protected String getSMIBeforeReference(int mode, String eol, MIBObject old)
	{
		return "";
	}

	/**
	 * Renders the value of the definition, e.g. <code>::= { ifEntry 1 }</code>,
	 * followed by the inline comment. The parent is an object of the same
	 * module or one the module imports; without such parent the numeric
	 * object identifier is written.
	 */
	protected String getSMIDefEnd(int mode, MIBRepository r, String inlineComment, String eol)
	{
		StringBuffer b = new StringBuffer("\t::= ");
		MIBObject parent = findVisibleParent(r);
		b.append((parent == null) ? oid.toSMI() : oid.toSMI(mode, parent, null));
		if ((inlineComment != null) && (inlineComment.length() > 0))
		{
			b.append(' ');
			addComment(mode, b, inlineComment, eol);
		}
		return b.toString();
	}

	private MIBObject findVisibleParent(MIBRepository r)
	{
		if ((r == null) || (oid.size() == 0) || !oid.isValid())
		{
			return null;
		}
		MIBModule m = r.getModule(moduleID);
		ObjectID p = ObjectID.trim(oid);
		while (p.size() > 0)
		{
			MIBObject[] objs = r.getObjectsByOid(p);
			for (MIBObject o : objs)
			{
				if ((o != this) && (((o.getModuleID() != null) && o.getModuleID().equals(moduleID)) ||
					(m == null) || m.imports(o.getName())))
				{
					return o;
				}
			}
			p = ObjectID.trim(p);
		}
		return null;
	}

	/**
	 * Adds navigation links to the parent object; only in markup mode.
	 */
	protected static void addNavigationLinks(MIBObject self, int mode, StringBuffer b,
											 MIBRepository r, String eol)
	{
		if (isMarkup(mode) && (r != null))
		{
			MIBObject parent = r.getParent(self);
			if (parent != null)
			{
				b.append("<a href=\"#").append(escape(parent.getName())).append("\">");
				b.append(escape(parent.getName())).append("</a>").append(eol);
			}
		}
	}

	/**
	 * Test if this object equals another object.
	 * Name, object identifier, module ID, status, description and reference
	 * are compared.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MIBObject))
		{
			return false;
		}
		MIBObject o = (MIBObject) obj;
		return saveCompare(name, o.name) && saveCompare(oid, o.oid) &&
			saveCompare(moduleID, o.moduleID) && saveCompare(status, o.status) &&
			saveCompare(descr, o.descr) && saveCompare(reference, o.reference);
	}

	public int hashCode()
	{
		return (name == null) ? 0 : name.hashCode();
	}

	public String toString()
	{
		return name;
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		status = SMI.getCommonIdentifier(status);
		if (oid == null)
		{
			oid = new ObjectID();
		}
	}

	// ---- static helpers ----

	private static boolean isMarkup(int mode)
	{
		return (mode & 2) != 0;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Appends s; in markup mode it is escaped and, if compare is not
	 * <code>null</code> and differs from s, marked as changed.
	 */
	private static void append(int mode, StringBuffer b, String s, String compare, String tag)
	{
		append(mode, b, s, compare, tag, true);
	}

	/**
	 * Appends s as {@link #append(int, StringBuffer, String, String, String)} does, escaped
	 * in markup mode only if escape is set.
	 */
	private static void append(int mode, StringBuffer b, String s, String compare, String tag, boolean escape)
	{
		if (s == null)
		{
			return;
		}
		if (!isMarkup(mode))
		{
			b.append(s);
			return;
		}
		boolean changed = (compare != null) && !compare.equals(s);
		if (changed)
		{
			b.append("<span class=\"changed\">");
		}
		if (tag != null)
		{
			b.append('<').append(tag).append('>');
		}
		b.append(escape ? escape(s) : s);
		if (tag != null)
		{
			b.append("</").append(tag).append('>');
		}
		if (changed)
		{
			b.append("</span>");
		}
	}

	/**
	 * Removes the surrounding double quotes of a text.
	 * @param s a text or <code>null</code>
	 * @return the unquoted text or <code>null</code>
	 */
	public static String getUnquotedString(String s)
	{
		if ((s != null) && (s.length() >= 2) && s.startsWith("\"") && s.endsWith("\""))
		{
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String getLineSeparator()
	{
		return lineSeparator;
	}

	public static void addKeyWord(int mode, StringBuffer b, String keyWord)
	{
		append(mode, b, keyWord, null, "b");
	}

	public static void addString(int mode, StringBuffer b, String s, String compare)
	{
		append(mode, b, s, compare, null, false);
	}

	public static void addText(String eol, int mode, StringBuffer b, String text, String compare)
	{
		append(mode, b, text, compare, null);
	}

	public static void addText(String eol, int mode, StringBuffer b, String text)
	{
		addText(eol, mode, b, text, null);
	}

	public static void addNum(int mode, StringBuffer b, long n)
	{
		b.append(n);
	}

	/**
	 * Appends a reference to another object (a link in markup mode).
	 */
	public static void addObjectLink(int mode, StringBuffer b, String name, String compare)
	{
		if (isMarkup(mode) && (name != null))
		{
			b.append("<a href=\"#").append(escape(name)).append("\">");
			append(mode, b, name, compare, null);
			b.append("</a>");
		}
		else
		{
			append(mode, b, name, compare, null);
		}
	}

	public static void addObjectLink(int mode, StringBuffer b, String name)
	{
		addObjectLink(mode, b, name, null);
	}

	/**
	 * Appends the defining occurrence of a name (an anchor in markup mode).
	 * @param prefix a prefix of the anchor name or <code>null</code>
	 */
	public static void addObjectRef(String prefix, int mode, StringBuffer b,
									String name, String compare)
	{
		if (isMarkup(mode) && (name != null))
		{
			b.append("<a name=\"").append((prefix == null) ? "" : escape(prefix));
			b.append(escape(name)).append("\">");
			append(mode, b, name, compare, null);
			b.append("</a>");
		}
		else
		{
			append(mode, b, name, compare, null);
		}
	}

	/**
	 * Appends an ASN.1 comment. Lines of the comment that do not start
	 * with "--" get that prefix, so the result is always a comment.
	 */
	public static void addComment(int mode, StringBuffer b, String comment, String eol)
	{
		if (comment == null)
		{
			return;
		}
		StringBuilder c = new StringBuilder();
		String[] lines = comment.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++)
		{
			String t = lines[i].trim();
			if (i > 0)
			{
				c.append(eol);
			}
			if ((t.length() > 0) && !t.startsWith("--"))
			{
				int p = lines[i].indexOf(t);
				c.append(lines[i], 0, p).append("-- ").append(t);
			}
			else
			{
				c.append(lines[i]);
			}
		}
		append(mode, b, c.toString(), null, "i");
	}

	/**
	 * Puts indent before the lines of a multi-line text. Continuation lines
	 * that already start with white space and empty lines are kept as they
	 * are, so the text of a quoted string does not change.
	 * @param indent the indentation
	 * @param text the text or <code>null</code>
	 * @return the indented text or <code>null</code>
	 */
	public static String formatLines(String indent, String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder b = new StringBuilder(text.length() + indent.length() * 4);
		int start = 0;
		boolean first = true;
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			String line = (end < 0) ? text.substring(start) : text.substring(start, end + 1);
			if (first || ((line.trim().length() > 0) && !Character.isWhitespace(line.charAt(0))))
			{
				b.append(indent);
			}
			b.append(line);
			first = false;
			if (end < 0)
			{
				break;
			}
			start = end + 1;
		}
		return b.toString();
	}

	/**
	 * Formats a list of object names: one name per line, each indented,
	 * separated by commas.
	 */
	public static String formatObjectRefs(int mode, String indent, Iterator names, String eol)
	{
		StringBuffer b = new StringBuffer();
		while (names.hasNext())
		{
			b.append(indent);
			addObjectLink(mode, b, names.next().toString());
			if (names.hasNext())
			{
				b.append(',');
				b.append(eol);
			}
		}
		return b.toString();
	}

	/**
	 * Gets the length of the longest string representation of the elements.
	 */
	public static int getMaxLength(Iterator it)
	{
		int max = 0;
		while (it.hasNext())
		{
			Object o = it.next();
			if ((o != null) && (o.toString() != null))
			{
				max = Math.max(max, o.toString().length());
			}
		}
		return max;
	}

	/**
	 * Returns n spaces, "" for n &lt;= 0.
	 */
	public static String space(int n)
	{
		return (n <= 0) ? "" : " ".repeat(n);
	}

	/**
	 * Compares two objects which may be <code>null</code>.
	 * @return <code>true</code> if both are <code>null</code> or equal
	 */
	public static boolean saveCompare(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
