package com.taldatec.mib;

import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Vector;

/**
 * An OBJECT-GROUP or NOTIFICATION-GROUP.
 */
public class MIBGroup extends MIBObject implements Serializable
{
	public static final long serialVersionUID = 1000L;

	/** 6 for an OBJECT-GROUP, 7 for a NOTIFICATION-GROUP */
	protected int type;
	/** names of the members */
	protected Vector<String> objects = new Vector<String>();

	/**
	 * Creates an empty OBJECT-GROUP (ParseScope instantiates expected types to compare them).
	 */
	public MIBGroup()
	{
		type = 6;
	}

	/**
	 * Creates a group.
	 * @param type 6 for OBJECT-GROUP, 7 for NOTIFICATION-GROUP
	 */
	public MIBGroup(ObjectID oid, String name, Integer moduleID, int type)
	{
		super(oid, name, moduleID);
		this.type = type;
	}

	public MIBGroup(MIBGroup other)
	{
		super(other);
		type = other.type;
		objects = new Vector<String>(other.objects);
	}

	public MIBObject getClone()
	{
		return new MIBGroup(this);
	}

	public int getType()
	{
		return type;
	}

	public String getTypeString()
	{
		return SMI.ENTRY_TYPES[type];
	}

	public boolean isObjectGroup()
	{
		return type == 6;
	}

	/**
	 * Gets the names of the members (OBJECTS or NOTIFICATIONS).
	 */
	public String[] getObjects()
	{
		return objects.toArray(new String[0]);
	}

	/**
	 * Gets the live vector of member names.
	 */
	public Vector getObjectsVector()
	{
		return objects;
	}

	/**
	 * Sets the member names; the vector itself is kept.
	 */
	public void setObjectsVector(Vector objects)
	{
		this.objects = (objects == null) ? new Vector<String>() : objects;
	}

	public void addObject(String name)
	{
		objects.addElement(name);
	}

	public boolean contains(String name)
	{
		return objects.contains(name);
	}

	public String toSMI(int mode, int smiVersion, MIBRepository r, String eol)
	{
		MIBGroup i = (MIBGroup) comparable(mode);
		if (smiVersion == 1)
		{
			return "";
		}
		StringBuffer buf = new StringBuffer(eol);
		addNavigationLinks(this, mode, buf, r, eol);
		if (hasComment())
		{
			addComment(mode, buf, asn1Comment, eol);
			buf.append(eol);
		}
		addObjectRef(null, mode, buf, name, (i == null) ? null : i.name);
		addKeyWord(mode, buf, isObjectGroup() ? " OBJECT-GROUP" : " NOTIFICATION-GROUP");
		buf.append(eol).append('\t');
		addKeyWord(mode, buf, isObjectGroup() ? "OBJECTS" : "NOTIFICATIONS");
		buf.append(" {").append(eol);
		addString(mode, buf, formatObjectRefs(mode, "\t\t", objects.iterator(), eol),
				  (i == null) ? null : formatObjectRefs(mode, "\t\t", i.objects.iterator(), eol));
		buf.append(" }").append(eol);
		buf.append(getSMIDefBegin(mode, eol));
		buf.append(getSMIDefEnd(mode, r, asn1CommentInline, eol));
		buf.append(eol);
		return buf.toString();
	}

	public boolean equals(Object o)
	{
		if ((o instanceof MIBGroup) && super.equals(o))
		{
			MIBGroup g = (MIBGroup) o;
			return (type == g.type) && saveCompare(objects, g.objects);
		}
		return false;
	}
}
