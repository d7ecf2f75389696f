package com.taldatec.mib;

import com.objectspace.jgl.OrderedMap;
import com.taldatec.mib.util.EnumerationIterator;
import com.taldatec.smi.IModule;
import com.taldatec.smi.IObject;
import com.taldatec.smi.IRevision;
import com.taldatec.smiparser.SMI;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A MIB module: the module header (imports, MODULE-IDENTITY) and the
 * objects defined in the module. The module is an object itself; its name
 * is the module name until a MODULE-IDENTITY renames it (e.g. "ifMIB").
 * <p>
 * The contained objects are indexed by name and by object identifier. These
 * indexes are not serialized: a module is written with its objects as
 * separate objects, and after reading the module {@link #reinit()} gives it
 * empty indexes to {@link #add(MIBObject)} them again.
 */
public class MIBModule extends MIBObject implements IModule, Serializable
{
	public static final long serialVersionUID = 1000L;

	/** the contained objects by name */
	transient Map<String, MIBObject> objects;

	protected String moduleName;
	protected Vector<MIBImport> imports = new Vector<MIBImport>();
	protected Vector<MIBRevision> revisions = null;
	protected String organization = null;
	protected String contactInfo = null;
	protected String lastUpdated = null;
	protected int smiVersion = 1;
	protected String fileName = null;
	protected String copyrightComment = null;
	protected String copyrightCommentEnd = null;
	protected int parseMode = 0;
	protected Date lastChange = null;
	protected int startPosition = 0;

	public MIBModule(String moduleName, Integer moduleID)
	{
		super(new ObjectID(), moduleName, moduleID);
		this.moduleName = moduleName;
		reinit();
	}

	/**
	 * Creates a deep copy: imports, revisions and the contained objects are
	 * copied too.
	 * @param other the module to copy
	 */
	public MIBModule(MIBModule other)
	{
		super(other);
		copyHeader(other);
		reinit();
		for (MIBObject o : other.objects.values())
		{
			add((o == other) ? this : o.getClone());
		}
	}

	/**
	 * Creates a module from another IModule implementation: its name, OID,
	 * header, import sources and the contained objects (copies of those
	 * that are MIBObjects).
	 * @param m the module to convert
	 */
	public MIBModule(IModule m)
	{
		super(new ObjectID(m.getPrintableOid()), m.getName(), m.getModuleID());
		status = m.getStatus();
		descr = m.getDescription();
		reference = m.getReference();
		if (m instanceof MIBModule)
		{
			copyHeader((MIBModule) m);
		}
		else
		{
			moduleName = m.getModuleName();
			smiVersion = m.getSMIVersion();
			organization = m.getOrganization();
			contactInfo = m.getContactInfo();
			lastUpdated = m.getLastUpdated();
			for (IRevision r : m.getRevisions())
			{
				addRevision(new MIBRevision(r.getRevision(), r.getDescription()));
			}
			String[] sources = m.getImportSources();
			for (int i = 0; (sources != null) && (i < sources.length); i++)
			{
				addImport(new MIBImport(sources[i], new Vector<String>(), null));
			}
		}
		reinit();
		for (Enumeration e = m.objects(); e.hasMoreElements(); )
		{
			Object o = e.nextElement();
			if (o == m)
			{
				add(this);
			}
			else if (o instanceof MIBObject)
			{
				add(((MIBObject) o).getClone());
			}
		}
	}

	private void copyHeader(MIBModule other)
	{
		moduleName = other.moduleName;
		for (MIBImport i : other.imports)
		{
			MIBImport c = new MIBImport(i.getSource(), new Vector<String>(i.getImportsVector()),
										i.getComment());
			imports.add(c);
		}
		if (other.revisions != null)
		{
			for (MIBRevision r : other.revisions)
			{
				addRevision(new MIBRevision(r.getRevision(), r.getDescription()));
			}
		}
		organization = other.organization;
		contactInfo = other.contactInfo;
		lastUpdated = other.lastUpdated;
		smiVersion = other.smiVersion;
		fileName = other.fileName;
		copyrightComment = other.copyrightComment;
		copyrightCommentEnd = other.copyrightCommentEnd;
		parseMode = other.parseMode;
		lastChange = other.lastChange;
		startPosition = other.startPosition;
	}

	public MIBObject getClone()
	{
		return new MIBModule(this);
	}

	/**
	 * Recreates the (transient) object indexes as empty, e.g. after the
	 * module has been deserialized.
	 */
	public void reinit()
	{
		objects = new LinkedHashMap<String, MIBObject>();
	}

	public int getType()
	{
		return 5;
	}

	public String getTypeString()
	{
		return SMI.ENTRY_TYPES[5];
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	// ---- contained objects ----

	/**
	 * Adds an object to this module; an object with the same name is
	 * replaced.
	 */
	public synchronized void add(MIBObject o)
	{
		objects.put(o.getName(), o);
	}

	/**
	 * Removes the object with the name of o from this module.
	 */
	public synchronized void remove(MIBObject o)
	{
		objects.remove(o.getName());
	}

	/**
	 * Gets the number of contained objects.
	 */
	public int size()
	{
		return objects.size();
	}

	public Enumeration<MIBObject> objects()
	{
		return new EnumerationIterator<MIBObject>(objectsIterator());
	}

	public Iterator<MIBObject> objectsIterator()
	{
		return new ArrayList<MIBObject>(objects.values()).iterator();
	}

	/**
	 * Gets the contained objects by name.
	 */
	public Map<String, MIBObject> objectsByName()
	{
		return Collections.unmodifiableMap(objects);
	}

	/**
	 * Gets the contained objects with an object identifier, sorted by it
	 * (objects with equal OIDs in the order they were added).
	 */
	public OrderedMap objectsByOid()
	{
		OrderedMap m = new OrderedMap(ObjectIDPredicate.instance, true);
		for (MIBObject o : objects.values())
		{
			if (o.getOid().size() > 0)
			{
				m.add(o.getOid(), o);
			}
		}
		return m;
	}

	/**
	 * Gets the contained object with the given name.
	 * @return the object or <code>null</code>
	 */
	public MIBObject getObjectByName(String name)
	{
		return objects.get(name);
	}

	public MIBObject getObject(String name)
	{
		return getObjectByName(name);
	}

	/**
	 * Gets a new array with this module and the contained objects.
	 */
	public MIBObject[] getObjects()
	{
		List<MIBObject> l = new ArrayList<MIBObject>(objects.size() + 1);
		l.addAll(objects.values());
		boolean contained = false;
		for (MIBObject o : l)
		{
			contained |= (o == this);
		}
		if (!contained)
		{
			l.add(0, this);
		}
		return l.toArray(new MIBObject[0]);
	}

	/**
	 * Gets a new Vector with the contained objects.
	 */
	public Vector<MIBObject> getObjectsVector()
	{
		return new Vector<MIBObject>(objects.values());
	}

	public Vector<MIBTextualConvention> getTextualConventions()
	{
		Vector<MIBTextualConvention> v = new Vector<MIBTextualConvention>();
		for (MIBObject o : objects.values())
		{
			if (o instanceof MIBTextualConvention)
			{
				v.add((MIBTextualConvention) o);
			}
		}
		return v;
	}

	/**
	 * Changes the references to an object in the contained objects: table
	 * entries, index parts, syntaxes, notification objects and group
	 * members.
	 * @param from the old name
	 * @param to the new name
	 */
	public void changeObjectReferences(String from, String to)
	{
		for (MIBObject o : objects.values())
		{
			MIBSyntax s = null;
			if (o instanceof MIBObjectType)
			{
				MIBObjectType ot = (MIBObjectType) o;
				if (!ot.isTable() || !ot.renameTableEntry(from, to))
				{
					if (ot.hasIndexPart())
					{
						Collections.replaceAll(ot.getIndexPart().getIndexPartVector(), from, to);
					}
				}
				s = ot.getSyntax();
			}
			else if (o instanceof MIBTextualConvention)
			{
				s = ((MIBTextualConvention) o).getSyntax();
			}
			else if ((o instanceof MIBNotifyType) && ((MIBNotifyType) o).hasVariables())
			{
				Collections.replaceAll(((MIBNotifyType) o).getVariablesVector(), from, to);
			}
			else if (o instanceof MIBGroup)
			{
				Collections.replaceAll(((MIBGroup) o).getObjectsVector(), from, to);
			}
			if ((s != null) && from.equals(s.getSyntax()))
			{
				s.setSyntax(to);
			}
		}
	}

	// ---- imports ----

	public void addImport(MIBImport i)
	{
		imports.add(i);
	}

	public MIBImport[] getImports()
	{
		return imports.toArray(new MIBImport[0]);
	}

	/**
	 * Gets the import clause of a source module.
	 * @return the clause or <code>null</code>
	 */
	public MIBImport getImports(String sourceModule)
	{
		for (MIBImport i : imports)
		{
			if (i.getSource().equals(sourceModule))
			{
				return i;
			}
		}
		return null;
	}

	public Vector<MIBImport> getImportsVector()
	{
		return imports;
	}

	/**
	 * Gets the distinct names of the modules imported from.
	 */
	public String[] getImportSources()
	{
		Vector<String> v = new Vector<String>();
		for (MIBImport i : imports)
		{
			if (!v.contains(i.getSource()))
			{
				v.add(i.getSource());
			}
		}
		return v.toArray(new String[0]);
	}

	/**
	 * Gets the names of the modules a symbol is imported from.
	 * @return a Vector of module names, empty if symbol is not imported
	 */
	public Vector getImportSources(String symbol)
	{
		Vector<String> v = new Vector<String>();
		for (MIBImport i : imports)
		{
			if (i.getImportsVector().contains(symbol))
			{
				v.add(i.getSource());
			}
		}
		return v;
	}

	/**
	 * Gets the (first) module a symbol is imported from.
	 * @return the module name or <code>null</code>
	 */
	public String getImportSource(String symbol)
	{
		for (MIBImport i : imports)
		{
			if (i.getImportsVector().contains(symbol))
			{
				return i.getSource();
			}
		}
		return null;
	}

	public boolean imports(String symbol)
	{
		return getImportSource(symbol) != null;
	}

	public boolean imports(String symbol, String module)
	{
		MIBImport i = getImports(module);
		return (i != null) && i.getImportsVector().contains(symbol);
	}

	// ---- header ----

	public int getSMIVersion()
	{
		return smiVersion;
	}

	public void setSMIVersion(int smiVersion)
	{
		this.smiVersion = smiVersion;
	}

	public String getOrganization()
	{
		return organization;
	}

	public void setOrganization(String organization)
	{
		this.organization = organization;
	}

	public String getContactInfo()
	{
		return contactInfo;
	}

	public void setContactInfo(String contactInfo)
	{
		this.contactInfo = contactInfo;
	}

	public String getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	public IRevision[] getRevisions()
	{
		if (revisions == null)
		{
			return new MIBRevision[0];
		}
		return revisions.toArray(new MIBRevision[0]);
	}

	public void setRevisionsVector(Vector revisions)
	{
		this.revisions = revisions;
	}

	public void addRevision(MIBRevision revision)
	{
		if (revisions == null)
		{
			revisions = new Vector<MIBRevision>();
		}
		revisions.add(revision);
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Sets the file name; only the last element of a path is kept.
	 */
	public void setFileName(String fileName)
	{
		this.fileName = (fileName == null) ? null : new File(fileName).getName();
	}

	public String getCopyrightComment()
	{
		return copyrightComment;
	}

	public void setCopyrightComment(String comment)
	{
		copyrightComment = comment;
	}

	public String getCopyrightCommentEnd()
	{
		return copyrightCommentEnd;
	}

	public void setCopyrightCommentEnd(String comment)
	{
		copyrightCommentEnd = comment;
	}

	/**
	 * Sets the mode the module was parsed in: 0 strict, 1 lenient,
	 * Integer.MAX_VALUE module information only.
	 */
	public void setParseMode(int parseMode)
	{
		this.parseMode = parseMode;
	}

	public int getParseMode()
	{
		return parseMode;
	}

	public Date getLastChange()
	{
		return lastChange;
	}

	public void setLastChange(Date lastChange)
	{
		this.lastChange = lastChange;
	}

	public int getStartPosition()
	{
		return startPosition;
	}

	/**
	 * Sets the character offset of the module name in its source.
	 */
	public void setStartPosition(int startPosition)
	{
		this.startPosition = startPosition;
	}

	public void freeUserObjects()
	{
		super.freeUserObjects();
		for (MIBImport i : imports)
		{
			i.setUserObject(null);
		}
	}

	// ---- SMI output ----

	/**
	 * Gets the whole module as SMI text: the header, IMPORTS, the
	 * MODULE-IDENTITY, the textual conventions and objects in the order of
	 * their definition, and END.
	 * @param mode the output mode
	 * @param r the repository to resolve names, may be <code>null</code>
	 * @param eol the end of line string
	 * @return the SMI text of the module
	 */
	public String toSMI(int mode, MIBRepository r, String eol)
	{
		StringBuffer b = new StringBuffer();
		if ((copyrightComment != null) && (copyrightComment.length() > 0))
		{
			addComment(mode, b, copyrightComment, eol);
			b.append(eol);
		}
		addObjectRef(null, mode, b, moduleName, null);
		toSMIDefinitionsBegin(mode, b);
		b.append(eol).append(eol);
		if (imports.size() > 0)
		{
			addKeyWord(mode, b, "IMPORTS");
			b.append(eol);
			for (int i = 0; i < imports.size(); i++)
			{
				MIBImport imp = imports.get(i);
				if (imp.getComment() != null)
				{
					b.append('\t');
					addComment(mode, b, imp.getComment(), eol);
					b.append(eol);
				}
				b.append('\t').append(imp.toSMI(r, mode, eol));
				if (i + 1 == imports.size())
				{
					b.append(';');
				}
				b.append(eol);
			}
		}
		appendDefinition(b, toSMI(mode, getSMIVersion(), r, eol), eol);
		List<MIBObject> objs = new ArrayList<MIBObject>(objects.values());
		objs.sort(Comparator.comparingInt(MIBObject::getSequenceID));
		for (MIBObject o : objs)
		{
			if (!(o instanceof MIBModule))
			{
				appendDefinition(b, o.toSMI(mode, getSMIVersion(), r, eol), eol);
			}
		}
		b.append(eol);
		addKeyWord(mode, b, "END");
		b.append(eol);
		if ((copyrightCommentEnd != null) && (copyrightCommentEnd.length() > 0))
		{
			b.append(eol);
			addComment(mode, b, copyrightCommentEnd, eol);
			b.append(eol);
		}
		return b.toString();
	}

	/**
	 * Appends a definition after an empty line.
	 */
	private static void appendDefinition(StringBuffer b, String def, String eol)
	{
		int start = 0;
		int end = def.length();
		while (def.startsWith(eol, start))
		{
			start += eol.length();
		}
		while ((end - eol.length() >= start) && def.startsWith(eol, end - eol.length()))
		{
			end -= eol.length();
		}
		if (start < end)
		{
			b.append(eol).append(def, start, end).append(eol);
		}
	}

	/**
	 * Appends the text after the module name.
	 */
	protected void toSMIDefinitionsBegin(int flags, StringBuffer sb)
	{
		addKeyWord(flags, sb, " DEFINITIONS ::= BEGIN");
	}

	/**
	 * Hook for the SPPI clauses of the MODULE-IDENTITY.
	 * @return "" here
	 */
	protected String toPIB(int flags, int smiVersion)
	{
		return "";
	}

	/**
	 * Gets the MODULE-IDENTITY of this module, "" if it has none.
	 */
	public String toSMI(int mode, int smiVersion, MIBRepository r, String eol)
	{
		if ((oid.size() == 0) || (mode == 16) || (smiVersion == 1))
		{
			return "";
		}
		MIBModule i = (MIBModule) comparable(mode);
		StringBuffer b = new StringBuffer(eol);
		addNavigationLinks(this, mode, b, r, eol);
		if (hasComment())
		{
			addComment(mode, b, asn1Comment, eol);
			b.append(eol);
		}
		addObjectRef(null, mode, b, name, (i == null) ? null : i.name);
		addKeyWord(mode, b, " MODULE-IDENTITY");
		b.append(eol);
		b.append(toPIB(mode, smiVersion));
		if (lastUpdated != null)
		{
			b.append('\t');
			addKeyWord(mode, b, "LAST-UPDATED ");
			addString(mode, b, lastUpdated, (i == null) ? null : i.lastUpdated);
			b.append(eol);
		}
		addClause(mode, b, "ORGANIZATION", organization, (i == null) ? null : i.organization, eol);
		addClause(mode, b, "CONTACT-INFO", contactInfo, (i == null) ? null : i.contactInfo, eol);
		addClause(mode, b, "DESCRIPTION", descr, (i == null) ? null : i.descr, eol);
		MIBRevision[] revs = (MIBRevision[]) getRevisions();
		MIBRevision[] old = (i == null) ? null : (MIBRevision[]) i.getRevisions();
		for (int n = 0; n < revs.length; n++)
		{
			b.append(revs[n].toSMI(mode, (old == null) ? null :
								   ((n < old.length) ? old[n] : new MIBRevision("", "")), eol));
		}
		b.append(getSMIDefEnd(mode, r, asn1CommentInline, eol));
		b.append(eol);
		return b.toString();
	}

	private static void addClause(int mode, StringBuffer b, String keyWord, String text,
								  String compare, String eol)
	{
		if (text != null)
		{
			b.append('\t');
			addKeyWord(mode, b, keyWord);
			b.append(eol);
			addText(eol, mode, b, formatLines("\t\t", text), formatLines("\t\t", compare));
			b.append(eol);
		}
	}

	// ---- ExtUTCTime ----

	/**
	 * Parses an SMI ExtUTCTime, <code>YYMMDDHHMMZ</code> (19YY) or
	 * <code>YYYYMMDDHHMMZ</code>, always in UTC.
	 * @param utc the unquoted time
	 * @return the date
	 * @throws IllegalArgumentException if utc is not an ExtUTCTime
	 */
	public static Date getDateFromUTC(String utc)
	{
		GregorianCalendar c = getDateAndTimeFromUTC(utc);
		if (c == null)
		{
			throw new IllegalArgumentException("Invalid ExtUTCTime: " + utc);
		}
		return c.getTime();
	}

	/**
	 * Parses an SMI ExtUTCTime (see {@link #getDateFromUTC(String)}).
	 * @param utc the unquoted time or <code>null</code>
	 * @return the time (UTC) or <code>null</code> if utc is no ExtUTCTime
	 */
	public static GregorianCalendar getDateAndTimeFromUTC(String utc)
	{
		if (utc == null)
		{
			return null;
		}
		String s = utc.trim();
		if (((s.length() != 11) && (s.length() != 13)) ||
			(Character.toUpperCase(s.charAt(s.length() - 1)) != 'Z'))
		{
			return null;
		}
		for (int i = 0; i < s.length() - 1; i++)
		{
			if (!Character.isDigit(s.charAt(i)))
			{
				return null;
			}
		}
		int p = s.length() - 11;
		int year = (p == 0) ? 1900 + Integer.parseInt(s.substring(0, 2))
			: Integer.parseInt(s.substring(0, 4));
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.setLenient(false);
		c.set(year, Integer.parseInt(s.substring(p + 2, p + 4)) - 1,
			  Integer.parseInt(s.substring(p + 4, p + 6)),
			  Integer.parseInt(s.substring(p + 6, p + 8)),
			  Integer.parseInt(s.substring(p + 8, p + 10)));
		try
		{
			c.getTimeInMillis();
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
		return c;
	}

	/**
	 * Formats an SMI ExtUTCTime readable, e.g. "2024-01-31 12:00 UTC".
	 * @param utc the unquoted time or <code>null</code>
	 * @return the text or <code>null</code> if utc is no ExtUTCTime
	 */
	public static String getTimeFromUTC(String utc)
	{
		GregorianCalendar c = getDateAndTimeFromUTC(utc);
		if (c == null)
		{
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(c.getTime());
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		reinit();
	}
}
