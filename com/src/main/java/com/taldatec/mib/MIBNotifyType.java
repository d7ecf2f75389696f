package com.taldatec.mib;

import com.taldatec.smi.ext.SMINotificationType;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an SNMPv2 NOTIFICATION TYPE macro or an SNMPv1 TRAP-TYPE.
 *
 **/
public class MIBNotifyType
	extends MIBObject
	implements SMINotificationType, Serializable
{
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	public static final long serialVersionUID = 1000L;

	/**
	 * Objects encapsulated by this notification.
	 * Possibly <code>null</code>.
	 */
	protected Vector variables = null;
	public static final int ID = 3;
	protected int trapType = 3;
	/**
	 * Optional enterprise. Used if this notification is a Trap.
	 * Possibly <code>null</code>.
	 */
	protected String enterprise;

	/**
	 * Creates an empty instance
	 */
	public MIBNotifyType()
	{
		this(3);
	}

	/**
	 * Creates an empty instance
	 */
	public MIBNotifyType(int type)
	{
		// Only 2 is kept as a v1 trap; every other value becomes 3, the NOTIFICATION-TYPE default.
		trapType = (type == 2) ? 2 : 3;
		enterprise = null;
	}

	/**
	 * Creates an instance of this class
	 * @param oid ObjectID of new object
	 * @param name of new object
	 * @param moduleID the module ID
	 */
	public MIBNotifyType(ObjectID oid, String name, Integer moduleID,
						 int type)
	{
		super(oid, name, moduleID);
		trapType = (type == 2) ? 2 : 3;
	}

	/**
	 * Creates a copy of the specified object
	 * @param t MIBNotifyType to copy
	 */
	public MIBNotifyType(MIBNotifyType t)
	{
		super(t);
		enterprise = t.enterprise;
		// Elements are copied one by one so the copy gets its own Vector. A source with an empty
		// list leaves the copy's list null.
		if (t.hasVariables())
		{
			Enumeration enumeration = t.variables.elements();
			while (enumeration.hasMoreElements())
				addVariable( (String) enumeration.nextElement());
		}
		trapType = t.trapType;
	}

	/**
	 * Clone this instance and return a new MIBObject instance.
	 *
	 * @return MIBObject
	 */
	public MIBObject getClone()
	{
		return new MIBNotifyType(this);
	}

	/**
	 * Return a human readable type of this node. E.g.
	 * "NOTIFICATION-TYPE" for SMIv2 or "TRAP-TYPE"
	 * for SMIv1.
	 * @return the object type
	 */
	public final String getTypeString()
	{
		return SMI.ENTRY_TYPES[trapType];
	}

	/**
	 * Gets the type of this notification (the trap type).
	 * @return the type
	 */
	public final int getType()
	{
		return trapType;
	}

	/**
	 * Checks if this notification is an SMIv1 trap.
	 * @return <code>true</code> if this notification is a TRAP-TYPE,
	 * <code>false</code> if it is a NOTIFICATION-TYPE.
	 */
	public final boolean isV1Trap()
	{
		if (trapType == 2)
			return true;
		return false;
	}

	/**
	 * Gets the trap type of this notification.
	 * @return the type
	 */
	public final int getTrapType()
	{
		return trapType;
	}

	/**
	 * Sets the trap type for this notification.
	 * @param newType the new type
	 */
	public final void setTrapType(int newType)
	{
		// Stored as given, without the mapping the constructors apply. getTypeString indexes
		// SMI.ENTRY_TYPES with this value, so it must be a valid index there.
		this.trapType = newType;
	}

	/**
	 * Checks if this object has notification variables.
	 * @return <code>true</code> if it has object
	 */
	public boolean hasVariables()
	{
		if (variables != null && variables.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Sets the notification variables for this notification.
	 * @param objects notification variables
	 */
	public void setVariables(String[] objects)
	{
		variables = MIBRepository.buildVector(objects);
	}

	/**
	 * Adds a variable to the list of variables.
	 * @param variable the new variable
	 */
	public void addVariable(String variable)
	{
		if (variables == null)
			variables = new Vector(5);
		variables.addElement(variable);
	}

	/**
	 * Gets the notification variables of this notification.
	 * @return notification variables. Possibly <code>null</code>
	 */
	public String[] getVariables()
	{
		// Returns a fresh array: null when no list was ever set, empty when the list is empty.
		if (variables == null)
			return null;
		String[] var = new String[variables.size()];
		variables.copyInto(var);
		return var;
	}

	/**
	 * Sets the variable vector directly
	 * @param vb a vector
	 */
	public final void setVariablesVector(Vector vb)
	{
		// Keeps the caller's Vector itself, so later changes to it show up here.
		variables = vb;
	}

	/**
	 * Gets the variable vector directly
	 * @return the variable vector. Possibly <code>null</code>
	 */
	public final Vector getVariablesVector()
	{
		// Returns the live Vector; changing it changes this notification.
		return variables;
	}

	/**
	 * Gets the enterprise object for this object. Only used if this
	 * notification is a trap. enterprise is the ObjectID (in string representation)
	 * for the trap. Generic node traps use a value like 'generic.1' here.
	 * @return enterprise of the trap
	 */
	public final String getEnterprise()
	{
		return enterprise;
	}

	/**
	 * Sets the enterprise object for this object (trap).
	 * @param enterprise enterprise for this trap
	 */
	public final void setEnterprise(String enterprise)
	{
		this.enterprise = enterprise;
	}

	/**
	 * Gets a comma separated list of the variables of this
	 * notification.
	 * @return A list of VARIABLES or OBJECTS (e.g. "sysName, sysUpTime").
	 * May be empty, but not null.
	 */
	public String getVariableList()
	{
		if (!hasVariables())
			return "";

		// Variables sysName and sysUpTime give "sysName, sysUpTime", with no trailing separator.
		StringBuffer vl = new StringBuffer();
		Enumeration enumeration = variables.elements();
		while (enumeration.hasMoreElements())
		{
			vl.append(enumeration.nextElement().toString());
			if (enumeration.hasMoreElements())
				vl.append(", ");
		}
		return vl.toString();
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
	public String toSMI(int compareMode, int forVersion,
						MIBRepository r, String eoln)
	{
		MIBNotifyType i = (MIBNotifyType)comparable(compareMode);

		StringBuffer buf = new StringBuffer(eoln);
		addNavigationLinks(this, compareMode, buf, r, eoln);
		if (hasComment())
		{
			addComment(compareMode, buf, asn1Comment, eoln);
			buf.append(eoln);
		}
		addObjectRef(null, compareMode, buf, name,
					 (i == null) ? null : i.name);
		// Mode 16 forces TRAP-TYPE output even for an SMIv2 notification, and mode 8 forces
		// NOTIFICATION-TYPE even for a v1 trap. The test near the end of this method must stay
		// identical so the header and the closing part match.
		if ( (isV1Trap() && (compareMode != 8)) ||
			 compareMode == 16)
		{
			addKeyWord(compareMode, buf, " TRAP-TYPE");
			buf.append(eoln+"\t");

			addKeyWord(compareMode, buf, "ENTERPRISE ");
			addString(compareMode, buf, enterprise,
					  (i == null) ? null : i.enterprise);
			buf.append(eoln);

			if (hasVariables())
			{
				buf.append('\t');
				addKeyWord(compareMode, buf, "VARIABLES");
				buf.append(" {" + eoln);
				String oldString = null;

				// oldString stays null when there is nothing to compare against, and is "" when
				// the compared notification has no variables.
				if (i != null)
				{
					if (i.hasVariables())
						oldString = formatObjectRefs(compareMode, "\t\t",
							i.getVariablesVector().iterator(), eoln);
					else
						oldString = "";
				}

				addString(compareMode, buf,formatObjectRefs(compareMode,
					"\t\t", getVariablesVector().iterator(), eoln),
					  oldString);
				buf.append("}");
				buf.append(eoln);
			}

			if (descr != null)
			{
				buf.append('\t');
				addKeyWord(compareMode, buf, "DESCRIPTION ");
				buf.append(eoln);

				String oldString = null;

				if (i != null)
				{
					if (i.descr != null)
						oldString = formatLines("\t\t", i.descr);
					else
						oldString = "";
				}

				addText(eoln, compareMode, buf,
						formatLines("\t\t", descr),
						oldString);
				buf.append(eoln);
			}
		}
		else
		{
			addKeyWord(compareMode, buf, " NOTIFICATION-TYPE");
			buf.append(eoln);

			if (hasVariables())
			{
				buf.append('\t');
				addKeyWord(compareMode, buf, "OBJECTS");
				buf.append(" {");
				buf.append(eoln);

				String oldString = null;

				if (i != null)
				{
					if (i.hasVariables())
						oldString = formatObjectRefs(compareMode, "\t\t",
							i.getVariablesVector().iterator(), eoln);
					else
						oldString = "";
				}

				addString(compareMode, buf,formatObjectRefs(compareMode, "\t\t",
					getVariablesVector().iterator(), eoln),
						  oldString);
				buf.append("}");
				buf.append(eoln);
			}

			buf.append(getSMIDefBegin(compareMode, eoln));
		}

		// Traps end with the last sub-identifier of their OID instead of the usual definition end,
		// e.g. an OID ending in 5 gives " ::= 5".
		if ( (isV1Trap() && (compareMode != 8)) ||
			compareMode == 16)
		{
			try
			{
				buf.append(" ::= ");
				buf.append(oid.getLastSubID());
				buf.append(eoln);
			}
			catch (ObjectIDFormatException ex)
			{

			}
		}
		else
			buf.append(getSMIDefEnd(compareMode, r, asn1CommentInline, eoln));

		return buf.toString();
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
		return false;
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
		if ( (obj instanceof MIBNotifyType) && (super.equals(obj)))
		{
			MIBNotifyType n = (MIBNotifyType) obj;

			if ( (saveCompare(variables, n.variables)) &&
				(saveCompare(enterprise, n.enterprise)) &&
				(trapType == n.trapType))
				return true;
			return false;

		}
		return false;
	}

}
