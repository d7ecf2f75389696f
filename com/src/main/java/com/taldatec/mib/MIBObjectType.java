package com.taldatec.mib;

import com.taldatec.smi.IIndexPart;
import com.taldatec.smi.ISyntax;
import com.taldatec.smi.ext.SMIIndexPart;
import com.taldatec.smi.ext.SMIObjectType;
import com.taldatec.smi.ext.SMISyntax;
import com.taldatec.smiparser.SMI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a SNMPv1 or SNMPv2 OBJECT-TYPE macro.
 *
 **/
public class MIBObjectType
	extends MIBObject
	implements SMIObjectType, Serializable
{
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	public static final long serialVersionUID = 1000L;

	/** access of this item */
	protected String access = null;
	/** default value of this object */
	protected String defValue = null;
	/** syntax type */
	protected MIBSyntax syntax = null;
	/** Units of this object */
	protected String units = null;
	/** index part of this object */
	protected MIBIndexPart indexPart = null;
	/** names of the table entries (columns) of this object */
	protected Vector entries = null;
	/** flag indicating that this is a columnar object */
	protected boolean columnarObject = false;

	/**
	 * Creates an empty instance
	 */
	public MIBObjectType()
	{
		columnarObject = false;
	}

	/**
	 * Creates an instance of this class
	 * @param oid ObjectID of new object
	 * @param name of new object
	 * @param moduleID the module ID
	 */
	public MIBObjectType(ObjectID oid, String name, Integer moduleID)
	{
		super(oid, name, moduleID);
		columnarObject = false;
	}

	/**
	 * Creates instance using a copy of the specified object
	 * @param t the object to copy
	 */
	public MIBObjectType(MIBObjectType t)
	{
		super(t);
		access = t.access;
		if (t.hasDefaultValue())
			defValue = t.defValue;
		// Syntax and index part are copied into new objects, and table entries into a new Vector,
		// so the copy shares none of them. An empty entry list leaves the copy's entries null.
		syntax = (t.getSyntax() == null) ? null : new MIBSyntax(t.getSyntax());
		if (t.hasUnits())
			units = t.units;
		if (t.hasIndexPart())
			indexPart = new MIBIndexPart(t.indexPart);
		if (t.isTable())
			setTableEntries(t.getTableEntries());
		columnarObject = t.columnarObject;
	}

	/**
	 * Clone this instance and return a new MIBObject instance.
	 *
	 * @return MIBObject
	 */
	public MIBObject getClone()
	{
		return new MIBObjectType(this);
	}

	/**
	 * Return a human readable type of this node, i.e.
	 * "OBJECT-TYPE".
	 * @return the object type
	 */
	public final String getTypeString()
	{
		return SMI.ENTRY_TYPES[1];
	}

	/**
	 * Return the internal enumeration type for this object.
	 * @return index into SMI.ENTRY_TYPES
	 * @see com.taldatec.smiparser.SMI#ENTRY_TYPES
	 */
	public final int getType()
	{
		return 1;
	}

	/**
	 * Returns a human readable subtype string for this
	 * object. Could be "Column" or "Scalar" or
	 * whatever.
	 * @return the subtype of this object
	 */
	public final String getSubTypeString()
	{
		// Order matters: the scalar test runs first. An accessible object that has no entries and
		// is not a column is "Scalar" even with a SEQUENCE OF syntax. Inaccessible objects that
		// match nothing else also end up as "Scalar".
		if (isScalar())
			return "Scalar";
		else if (isTable())
			return "TableEntry";
		else if (isColumnarObject())
			return "Column";
		else if (getSyntax() != null &&
				 getSyntax().getType() == 2)
			return "Table";
		else
			return "Scalar";
	}

	/**
	 * Sets the access field of this object.
	 * The access field of an object is one of 'read-only',
	 * 'read-write', 'read-create','write-only', 'accessible-for-notify', and
	 * 'not-accessible', depending if you are using SMIv1
	 * or SMIv2.
	 * @param access the new access for this object. SMIv1 uses 'Access'
	 * and SMIv2 uses 'MaxAccess' as the access field for an ObjectType
	 */
	public final void setAccess(String access)
	{
		this.access = access;
	}

	/**
	 * Gets the access field of this object.
	 * The access field of an object is one of 'read-only',
	 * 'read-write', 'read-create','write-only', 'accessible-for-notify', and
	 * 'not-accessible', depending if you are using SMIv1
	 * or SMIv2.
	 * SMIv1 uses 'Access' and SMIv2 uses 'MaxAccess' as the
	 * access field for an ObjectType
	 * @return the access of this object.
	 */
	public final String getAccess()
	{
		return access;
	}

	/**
	 * Sets the ASN.1 syntax definition for this object.
	 * @param type the new type
	 */
	public final void setSyntax(MIBSyntax type)
	{
		syntax = type;
	}

	public final void setSyntax(SMISyntax syn)
	{
		// Throws ClassCastException unless syn is a MIBSyntax.
		syntax = (MIBSyntax) syn;
	}

	/**
	 * Gets the ASN.1 syntax definition for this object.
	 * @return the syntax of this item. Possibly <code>null</code>
	 */
	public final MIBSyntax getSyntax()
	{
		return syntax;
	}

  public ISyntax getSyntaxDef()
  {
    return syntax;
  }

	/**
	 * Checks if this object has an object specific default value.
	 * @return <code>true</code> if a default value for this object was specified
	 */
	public final boolean hasDefaultValue()
	{
		if (defValue != null)
			return true;
		else
			return false;
	}

	/**
	 * Gets the default value for this object.
	 * @return a default value for this object. May be <code>null</code> so check first
	 * for existence with hasDefaultValue.
	 * @see #hasDefaultValue
	 */
	public final String getDefaultValue()
	{
		return defValue;
	}

	/**
	 * Gets the default value for this object as an object.
	 * @return the default value as an object (Long, String,...) of this
	 * object or <code>null</code>
	 */
	public Object getDefaultValueAsObject(MIBRepository r)
	{
		// Needs a non-null repository whenever a default value is set.
		try
		{
			// Check if the object has a default value
			if (!hasDefaultValue())
				return null;

			// The checks below run on the syntax returned by the repository's getEffectiveSyntax,
			// not on the declared one.
			MIBSyntax type = r.getEffectiveSyntax(syntax).getSyntax();
			if (type.hasEnums())
			{
				// Check if object defined enums for this object
				String defValAsLong = null;
				// getEnum gives null for an unknown label, and then no default is returned.
				if ((defValAsLong = type.getEnum(getDefaultValue())) == null)
					return null;
				// For SMI.SMI_SYNTAX[12] the enum value is returned as a string and not parsed
				// into a Long.
				if (!type.getSyntax().equals(SMI.SMI_SYNTAX[12]))
					return new Long(SMI.parseLongConstant(defValAsLong));
				else
					return defValAsLong;
			}
			else if (type.getSyntax().equals("INTEGER") ||
					 type.getSyntax().equals("Integer32") ||
					 type.getSyntax().equals("Counter") ||
					 type.getSyntax().equals("Counter32") ||
					 type.getSyntax().equals("UInteger32") ||
					 type.getSyntax().equals("Unsigned32") ||
					 type.getSyntax().equals("Gauge") ||
					 type.getSyntax().equals("Gauge32") ||
					 type.getSyntax().equals("Counter64") ||
					 type.getSyntax().equals("TimeTicks")
				)
			{
				return new Long(SMI.parseLongConstant(defValue));
			}
			else if (type.getSyntax().equals("IpAddress"))
			{
				// Convert String of numbers to IpAddress
				byte[] ip =
					SMI.stringConstantToByteArray(defValue);
				// default value for IP is like "'00010103'H",
				// so we need to convert this to an IP (like 0.0.0.0)
				if (ip == null)
					return "0.0.0.0";
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < 4 && i < ip.length; i++)
				{
					// Masking turns signed bytes into 0..255, e.g. byte -64 prints as 192. At most
					// the first four bytes are used.
					buf.append(ip[i] & 0xFF);
					if (i < 3)
						buf.append(".");
				}
				return buf.toString();
			}
			else if (type.getSyntax().equals("NetworkAddress") ||
					 type.getSyntax().equals("Opaque") ||
					 type.getSyntax().startsWith("OCTET STRING")
				)
			{
				return SMI.parseStringConstant(defValue);
			}

			else if (type.getSyntax().equals("OBJECT-IDENTITY") ||
					 type.getSyntax().equals("OBJECT IDENTIFIER"))
			{
				// Check for numerical object
				if (defValue.indexOf('{') >= 0)
				{
					StringTokenizer st = new StringTokenizer(defValue, "{ }");
					StringBuffer sb = new StringBuffer();
					while (st.hasMoreTokens())
					{
						sb.append(st.nextToken());
						if (st.hasMoreTokens())
							sb.append('.');
					}
					return new ObjectID(sb.toString());
				}
				ObjectID oid;
				// A name the repository does not know yields an empty ObjectID here. The static
				// getDefaultValue returns whatever r.getObjectID gives instead.
				if ((oid = r.getObjectID(defValue)) != null)
					return oid;
				else
					return new ObjectID();
			}
			else
			{
				return defValue;
			}
		}
		catch (NumberFormatException e)
		{
			// A default that cannot be parsed as a number yields null; other exceptions propagate.
			return null;
		}
	}

	/**
	 * Unlike getDefaultValueAsObject, this returns byte arrays for address and string syntaxes and
	 * uses getBitsEnum for SMI.SMI_SYNTAX[12]. Unlisted syntaxes give null here, not the raw
	 * string.
	 */
	public static Object getDefaultValue(MIBRepository r,
		MIBSyntax syntax, String defValue)
	{
		if (defValue == null)
			return null;

		try
		{
			MIBSyntax type = r.getEffectiveSyntax(syntax).getSyntax();
			if (type.hasEnums())
			{
				if (type.getSyntax().equals(SMI.SMI_SYNTAX[12]))
					return type.getBitsEnum(defValue);
				// Check if object defined enums for this object
				String defValAsLong = null;
				if ((defValAsLong = type.getEnum(defValue)) == null)
					return null;
				return new Long(SMI.parseLongConstant(defValAsLong));
			}
			else if (type.getSyntax().equals("INTEGER") ||
					 type.getSyntax().equals("Integer32") ||
					 type.getSyntax().equals("Counter") ||
					 type.getSyntax().equals("Counter32") ||
					 type.getSyntax().equals("UInteger32") ||
					 type.getSyntax().equals("Unsigned32") ||
					 type.getSyntax().equals("Gauge") ||
					 type.getSyntax().equals("Gauge32") ||
					 type.getSyntax().equals("Counter64") ||
					 type.getSyntax().equals("TimeTicks")
				)
			{
				return new Long(SMI.parseLongConstant(defValue));
			}
			else if (type.getSyntax().equals("IpAddress") ||
					 type.getSyntax().equals("NetworkAddress") ||
					 type.getSyntax().equals("Opaque") ||
					 type.getSyntax().startsWith("OCTET STRING")
				)
			{
				return SMI.stringConstantToByteArray(defValue);
			}

			else if (type.getSyntax().equals("OBJECT-IDENTITY") ||
					 type.getSyntax().equals("OBJECT IDENTIFIER"))
			{
				// Check for numerical object
				if (defValue.indexOf('{') >= 0)
				{
					StringTokenizer st = new StringTokenizer(defValue, "{ }");
					StringBuffer sb = new StringBuffer();
					while (st.hasMoreTokens())
					{
						sb.append(st.nextToken());
						if (st.hasMoreTokens())
							sb.append('.');
					}
					return new ObjectID(sb.toString());
				}
				return r.getObjectID(defValue);
			}
			else
			{
				return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Object getDefaultValue(MIBRepository r)
	{
		return getDefaultValue(r, getSyntax(), getDefaultValue());
	}

	/**
	 * Sets a default value for this object
	 * @param defValue a default value for this object. May be <code>null</code>
	 */
	public final void setDefaultValue(String defValue)
	{
		this.defValue = defValue;
	}

	/**
	 * Checks if this object has a INDEX or AUGMENTS clause.
	 * @return <code>true</code> if object has SMIv1 or SMIv2 extended
	 * INDEX part
	 * @see #getIndexPart
	 **/
	public final boolean hasIndexPart()
	{
		if (indexPart != null)
			return true;
		else
			return false;
	}

	/**
	 * Gets the index part of this object.
	 * @return an MIBIndexPart. May be <code>null</code> so check for existence first
	 * @see #hasIndexPart
	 **/
	public final MIBIndexPart getIndexPart()
	{
		return indexPart;
	}

	public IIndexPart getIndex()
	{
		return getIndexPart();
	}

	/**
	 * Sets the index part for this object.
	 * @param ip the new index part. May be <code>null</code>
	 **/
	public final void setIndexPart(MIBIndexPart ip)
	{
		indexPart = ip;
	}

	public final void setIndexPart(SMIIndexPart ip)
	{
		// Throws ClassCastException unless ip is a MIBIndexPart.
		indexPart = (MIBIndexPart) ip;
	}

	/**
	 * Checks if this object is a table.
	 * @return <code>true</code> if this object has a list of
	 * table entries attached. A list of table entries is set
	 * by the <code>setTableEntries()</code> method.
	 * @see #setTableEntries
	 * @see #getTableEntries
	 */
	public final boolean isTable()
	{
		if (entries != null && entries.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Checks if this node is a SEQUENCE OF node thus defining
	 * a table.
	 * @return <code>true</code> if this node has a SEQUENCE OF
	 * syntax
	 */
	public final boolean isTableSequence()
	{
		if (syntax != null &&
			syntax.getType() == 2)
			return true;
		else
			return false;
	}

	/**
	 * Adds a table entry to this object.
	 * @param te the name of table entry to add
	 */
	public void addTableEntry(String te)
	{
		if (entries == null)
			entries = new Vector(5);
		entries.addElement(te);
	}

	/**
	 * Keeps the caller's Vector itself, so later changes to it show up here.
	 */
	public final void setTableEntriesVector(Vector vector)
	{
		entries = vector;
	}

	/**
	 * Sets the list of table entries of this object.
	 * @param objects table entry objects
	 */
	public final void setTableEntries(String[] objects)
	{
		entries = MIBRepository.buildVector(objects);
	}

	public final Vector getTableEntriesVector()
	{
		return entries;
	}

	/**
	 * Gets the list of table entries of this object.
	 * @return table entries
	 */
	public String[] getTableEntries()
	{
		if (entries == null)
			return null;
		String[] te = new String[entries.size()];
		entries.copyInto(te);
		return te;
	}

	/**
	 * Returns false, changing nothing, when from is not listed; entries must be set. Only the
	 * first occurrence is replaced, in both the entry list and the index part. Once from is found,
	 * indexPart and syntax must be non-null. The syntax name is then rebuilt from this object's
	 * name, e.g. "ifEntry" becomes "IfEntry".
	 */
	public boolean renameTableEntry(String from, String to)
	{
		int index = getTableEntriesVector().indexOf(from);
		if (index < 0)
			return false;

		getTableEntriesVector().set(index, to);
		index = getIndexPart().getIndexPartVector().indexOf(from);
		if (index >= 0)
			getIndexPart().getIndexPartVector().set(index, to);

		// Set type name from the capitalized object name
		String objectName = getName();
		if (objectName.length() > 0)
			getSyntax().setSyntax(objectName.substring(0, 1).toUpperCase() +
								  objectName.substring(1));

		return true;
	}

	/**
	 * Gets the i-th table entry of this object.
	 * @param i i-th index of entrie
	 * @return table entry
	 * @see #getTableEntries
	 */
	public final String getTableEntry(int i)
	{
		// Requires entries to be set, with i inside the list.
		return (String) entries.elementAt(i);
	}

	public final int getTableLength()
	{
		// Requires entries to be set.
		return entries.size();
	}

	/**
	 * Sets the flag indicating that the instance is a columnar
	 * object. Such an object belongs to a table entry object.
	 * @param co a flag showing that this instance is a column of a table
	 */
	public final void setColumnarObject(boolean co)
	{
		columnarObject = co;
	}

	/**
	 * Checks if this object is a columnar object.
	 * Such an object belongs to a table entry object.
	 * @return <code>true</code> if this instance is a column of a table
	 */
	public final boolean isColumnarObject()
	{
		return columnarObject;
	}

	/**
	 * Sets the units of this object
	 * @param units the units
	 */
	public final void setUnits(String units)
	{
		this.units = units;
	}

	/**
	 * Gets the units of this object.
	 * @return units
	 */
	public final String getUnits()
	{
		return units;
	}

	/**
	 * Checks if this object has the units field
	 * @return <code>true</code> if units field is present
	 */
	public final boolean hasUnits()
	{
		if (units != null)
			return true;
		else
			return false;
	}

	/**
	 * Gets the full SMI definition for the MIB item as a string.
	 * The resulting string would be a section of a MIB file that is
	 * needed to define the given MIB item.
	 * @param compareMode SMI-, HTML-, or something else
	 * @param forVersion the SMI version
	 * @param r the MIB repository
	 * @param eoln the end of line string
	 * @return returns the full SMI description of this item
	 */
	public String toSMI(int compareMode,
						int forVersion,
						MIBRepository r, String eoln)
	{
		MIBObjectType i;
		i = (MIBObjectType) comparable(compareMode);
		StringBuffer buf = new StringBuffer();
		addNavigationLinks(this, compareMode, buf, r, eoln);
		if (hasComment())
		{
			addComment(compareMode, buf, asn1Comment, eoln);
			buf.append(eoln);
		}
		addObjectRef(null, compareMode, buf, name,
					 (i == null) ? null : i.name);
		addKeyWord(compareMode, buf, " OBJECT-TYPE");
		buf.append(eoln);
		buf.append("\t");
		addKeyWord(compareMode, buf, "SYNTAX  ");
		if (syntax != null)
			buf.append(syntax.toSMI(compareMode,
									r, (i == null) ? null : i.syntax,
									eoln));

		// UNITS is left out in mode 16. A value containing the line break starts on the next line,
		// indented two tabs; otherwise it follows a tab on the same line.
		if (compareMode != 16 &&
			hasUnits())
		{
			buf.append('\t');
			addKeyWord(compareMode, buf, "UNITS");

			boolean addEoln = false;
			if (units.contains(eoln))
			{
				buf.append(eoln);
				addEoln = true;
			}
			else
			{
				buf.append("\t");
			}
			String oldString = null;
			if (i != null)
			{
				if (i.hasUnits())
					oldString = i.units;
				else
					oldString = "";
			}

			String indent = "";
			if (addEoln)
				indent += "\t\t";

			addText(eoln, compareMode, buf,
					formatLines(indent, units),
					(oldString == null) ? null : formatLines(indent, oldString));
			buf.append(eoln);
		}

		toSmiAccess(compareMode, forVersion, eoln, i, buf);

		buf.append(getSMIDefBegin(compareMode, eoln));
		toSMIIndexPart(compareMode, eoln, i, buf);
		// DEFVAL is written only when compareMode has bit 1 or bit 2 set.
		if ( (compareMode & 1) > 0 ||
			(compareMode & 2) > 0)
		{

			if (defValue != null)
			{
				buf.append('\t');
				addKeyWord(compareMode, buf,"DEFVAL ");
				buf.append("{ ");
				String oldString = null;
				if (i != null)
				{
					if (i.hasDefaultValue())
						oldString = i.getDefaultValue();
					else
						oldString = "";
				}
				addString(compareMode, buf, defValue, oldString);
				buf.append(" }");
				buf.append(eoln);
			}
		}
		buf.append(getSMIDefEnd(compareMode, r, asn1CommentInline, eoln));
		buf.append(eoln);

		// The SEQUENCE definition is written only when a repository and an entry list are present.
		// It uses syntax.getSyntax() as the type name, so a table with entries needs a syntax.
		if (r != null && entries != null)
		{
			buf.append(eoln);
			buf.append(syntax.getSyntax());
			buf.append(" ::= ");

			addKeyWord(compareMode, buf, "SEQUENCE");
			buf.append(" {");
			buf.append(eoln);
			int mlength = getMaxLength(entries.iterator());
			String oldString = null;
			Enumeration oldEnum = null;
			// Old entries are paired with new ones by position. When the compared object has fewer
			// entries, the remaining ones are compared against "".
			if (i != null)
			{
				if (i.isTable())
					oldEnum = i.entries.elements();
				else
					oldEnum = new Vector().elements();
			}
			// An empty entry list closes the SEQUENCE at once with " }".
			if (entries.size() == 0)
				buf.append(" }");
			buf.append(eoln);
			for (Enumeration e = entries.elements(); e.hasMoreElements(); )
			{
				String elem = (String) e.nextElement();
				if (oldEnum != null)
				{
					if (oldEnum.hasMoreElements())
						oldString = (String) oldEnum.nextElement();
					else
						oldString = "";
				}

				buf.append("\t");
				addObjectLink(compareMode, buf, elem, oldString);
				// Pads each name so the syntaxes line up, e.g. mlength 10 and a 7-character name
				// give space(4).
				buf.append(space(mlength - elem.length() + 1));

				// Each entry should name an OBJECT-TYPE in the repository. An unknown name prints
				// "?" in place of its syntax.
				MIBObjectType obj = (MIBObjectType) r.getObject(elem);

				if (obj == null)
				{
					buf.append("?");
					if (e.hasMoreElements())
					{
						buf.append(",");
						buf.append(eoln);
					}
					else
					{
						buf.append(" }");
						buf.append(eoln);
					}
				}
				else
				{
					if (obj.getSyntax() != null)
						buf.append(obj.getSyntax().getSyntax());

					if (e.hasMoreElements())
					{
						buf.append(",");
						buf.append(eoln);
					}
					else
					{
						buf.append(" }");
						buf.append(eoln);
					}
				}

			}
			buf.append(eoln);
		}

		return buf.toString();
	}

	/**
	 * Writes nothing when there is no index part.
	 */
	protected void toSMIIndexPart(int compareMode,
		String eoln, MIBObjectType i, StringBuffer buf)
	{
		if (indexPart != null)
		{
			buf.append('\t');
			String oldString = null;
			if (i != null)
			{
				if (i.hasIndexPart())
					oldString = i.getIndexPart().toSMI(compareMode, eoln);
				else
					oldString = "";
			}
			addString(compareMode, buf,
					  indexPart.toSMI(compareMode, eoln),
					  oldString);
		}
	}

	protected void toSmiAccess(int compareMode,
							   int forVersion, String eoln, MIBObjectType i,
							   StringBuffer buf)
	{
		// Version 1 always writes ACCESS, even when access is null. Other versions write
		// MAX-ACCESS only when access is set.
		if (forVersion == 1)
		{
			buf.append('\t');
			addKeyWord(compareMode, buf,"ACCESS  ");
			addString(compareMode, buf, access,
					  (i == null) ? null : i.access);
			buf.append(eoln);
		}
		else
		{
			if (getAccess() != null)
			{
				buf.append('\t');
				addKeyWord(compareMode, buf,"MAX-ACCESS ");
				addString(compareMode, buf, access,
						  (i == null) ? null : i.access);
				buf.append(eoln);
			}
		}

	}

	/**
	 * Checks if this object is a scalar object. A scalar object is
	 * a single MIB object and not a part of a conceptual table.
	 * @return <code>true</code> if this object represents a single
	 * scalar MIB object
	 */
	public boolean isScalar()
	{
		if (!isTable() &&
			!isColumnarObject() &&
			SMI.isAccessible(getAccess()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks if this object is structural. Structural
	 * MIB nodes do not have a corresponding OID. They just
	 * create a new OID branch for child nodes.
	 * @return <code>true</true> if this node is structural,
	 * <code>false</true> otherwise.
	 */
	public boolean isStructural()
	{
		// True only for objects that are neither tables nor columns and are not accessible.
		if (!isTable() &&
			!isColumnarObject() &&
			!isScalar())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Test if this object equals another object of the same type
	 *
	 * @param   obj     the object to be compared.
	 * @return  true if this object is equals to the second object,
	 *          <code>false</code> otherwise.
	 */
	public boolean equals(Object obj)
	{
		if ( (obj instanceof MIBObjectType) && (super.equals(obj)))
		{
			MIBObjectType t = (MIBObjectType) obj;

			// Units and the columnar flag are not part of equality.
			if ( (saveCompare(syntax, t.syntax)) &&
				(saveCompare(access, t.access)) &&
				(saveCompare(defValue, t.defValue)) &&
				(saveCompare(entries, t.entries)) &&
				(saveCompare(indexPart, t.indexPart)))
				return true;
			return false;

		}
		return false;
	}

	public void freeUserObjects()
	{
		super.freeUserObjects();

		// The syntax carries its own user object, which is cleared as well.
		if (syntax != null)
			syntax.userObject = null;
	}

  private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// defaultReadObject must run first so that access has been read before it is normalized.
		in.defaultReadObject();
		access = SMI.getCommonIdentifier(access);
	}

}
