/*
 * Implements the repository interface on top of one MIBRepository created per instance, turning
 * interface arguments into the concrete MIB types before each call. Object IDs from other
 * implementations are rebuilt from their string form, while objects that are not MIBObject
 * instances are rejected with IllegalArgumentException. The string-OID methods share makeObjectID,
 * which parses the text and falls back to the repository's own resolution, and they return null
 * when neither yields an ID.
 */
package com.taldatec.smi;

import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectOrderComparator;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.ObjectID;
import com.objectspace.jgl.Pair;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The <code>SMIRepository</code> class implements <code>IRepository</code>
 * by delegating to a <code>MIBRepository</code>.
 */
public class SMIRepository
    implements IRepository {
    /**
     * Holds all modules and objects; every query and change goes through it, and subclasses can
     * reach it directly.
     */
    protected MIBRepository rep;

    public SMIRepository() {
        super();
        rep = new MIBRepository(false);
    }

    public int size() {
        return rep.size();
    }

    public int moduleCount() {
        return rep.moduleCount();
    }

    public void addObject(IObject object) {
        rep.addObject(toMIBObject(object));
    }

    /**
     * A foreign ID is reparsed from toString(), so its string form must be a notation ObjectID
     * accepts.
     */
    private static ObjectID toObjectID(IObjectID oid) {
        if (oid instanceof ObjectID) {
            return (ObjectID) oid;
        } else {
            return new ObjectID(oid.toString());
        }
    }

    /**
     * No conversion exists for other IObject types, so addObject, removeObject,
     * getChildren(IObject), getDescendants and getParent all throw for them.
     */
    private static MIBObject toMIBObject(IObject obj) {
        if (obj instanceof MIBObject) {
            return (MIBObject) obj;
        }
        throw new IllegalArgumentException(
                "Only JASMI created instances of IObject are currently " +
                "supported");
    }

    public String getObjectName(IObjectID oid) {
        return rep.getObjectName(toObjectID(oid));
    }

    public IObjectID getObjectID(String name) {
        return rep.getObjectID(name);
    }

    public IObjectID getObjectID(String moduleName, String objectName) {
        return rep.getObjectID(moduleName, objectName);
    }

    public IObject getObject(String module, String name) {
        return rep.getObject(module, name);
    }

    public Vector getChildren(String objectName) {
        return rep.getChildren(objectName);
    }

    public Vector getChildren(IObjectID oid) {
        return rep.getChildren(toObjectID(oid));
    }

    public Vector getChildren(IObject obj) {
        return rep.getChildren(toMIBObject(obj));
    }

    public Vector getDescendants(IObject object) {
        return rep.getDescendants(toMIBObject(object));
    }

    public IObject getParent(IObject obj) {
        return rep.getParent(toMIBObject(obj));
    }

    public IObject[] getObjectsByName(String name) {
        return rep.getObjectsByName(name);
    }

    public IObject[] getObjectsByOid(IObjectID oid) {
        return rep.getObjectsByOid(toObjectID(oid));
    }

    /**
     * Unlike removeModule(String), the result telling whether a module was removed is discarded
     * here.
     */
    public void remove(IModule m) {
        rep.removeModule(m.getModuleName());
    }

    public void removeObject(IObject obj) {
        rep.removeObject(toMIBObject(obj));
    }

    public boolean removeModule(String name) {
        return rep.removeModule(name);
    }

    public IModule getModule(String name) {
        return rep.getModule(name);
    }

    public IObject getObject(String name) {
        return rep.getObject(name);
    }

    public IObject getObject(IObjectID oid) {
        return rep.getObject(toObjectID(oid));
    }

    public Enumeration modules() {
        return rep.modules();
    }

    public Iterator modulesIterator() {
        return rep.modulesIterator();
    }

    @SuppressWarnings("rawtypes")
    public Enumeration getModulesSortedByName() {
        return rep.getModulesSortedByName();
    }

    @SuppressWarnings("rawtypes")
    public Vector getModuleNames() {
        return rep.getModuleNames();
    }

    public Enumeration objects() {
        return rep.objects();
    }

    public Enumeration objectsByName() {
        return rep.objectsByName();
    }

    public Iterator objectsOrderedByOccurance() {
        // Objects are gathered into a TreeMap ordered by the comparator, so iteration follows that
        // order; objects the comparator ranks equal replace one another and only the last one
        // added is kept.
        TreeMap map = new TreeMap(new MIBObjectOrderComparator(128));
        Enumeration objs = objects();
        while (objs.hasMoreElements()) {
            MIBObject obj = (MIBObject) objs.nextElement();
            map.put(obj, obj);
        }
        return map.values().iterator();
    }

    public void structureChanged() {
        rep.structureChanged();
    }

    public String getPath(IObjectID oid, boolean withID) {
        return rep.getPath(toObjectID(oid), withID);
    }

    public Vector getNonOidObjects(boolean forTextualConvention) {
        return rep.getNonOidObjects(forTextualConvention);
    }

    public String printModule(String moduleName) {
        return rep.printModule(moduleName);
    }

    public IObjectID makeObjectID(String oid) {
        IObjectID objectID;
        // Text that does not parse to a valid ID is handed to resolveOID; its result may be null,
        // which each caller below checks before using it.
        if (!(objectID = new ObjectID(oid)).isValid()) {
            objectID = rep.resolveOID((ObjectID) objectID);
        }
        return objectID;
    }

    public String getPath(String oid, boolean withID) {
        IObjectID objectID;
        if ((objectID = makeObjectID(oid)) == null) {
            return null;
        }
        return getPath(objectID, withID);
    }

    public IObject getObjectByOID(String oid) {
        ObjectID objectID;
        if ((objectID = (ObjectID) makeObjectID(oid)) == null) {
            return null;
        }
        return rep.getObject(objectID);
    }

    public IObject[] getObjectsByOid(String oid) {
        ObjectID objectID;
        if ((objectID = (ObjectID) makeObjectID(oid)) == null) {
            return null;
        }
        return getObjectsByOid(objectID);
    }


    /**
     * A syntax from another implementation is wrapped in a new MIBSyntax before the lookup.
     */
    public ITextualConvention getEffectiveSyntax(ISyntax type) {
        if (type instanceof MIBSyntax) {
            return rep.getEffectiveSyntax(
                    (MIBSyntax) type);
        } else {
            return rep.getEffectiveSyntax(new MIBSyntax(
                    type));
        }
    }

    public Vector getObjectClassOID(String oid) {
        ObjectID objectID;
        // An unresolvable OID fails with the same exception type as a failed split below, so
        // callers see one kind of error.
        if ((objectID = (ObjectID) makeObjectID(oid)) == null) {
            throw new IllegalArgumentException("Invalid OID given: " + oid);
        }
        try {
            // The pair is copied into a two-element Vector of strings, keeping null for a missing
            // part, so index 0 holds the first half and index 1 the second.
            Pair p = rep.getSplittedObjectID(objectID);
            Vector v = new Vector(2);
            v.add((p.first) != null ? p.first.toString() : null);
            v.add(p.second != null ? p.second.toString() : null);
            return v;
        } catch (Exception ex) {
            // Any failure while splitting, checked or unchecked, is reported as an
            // IllegalArgumentException naming the given OID.
            throw new IllegalArgumentException("Invalid OID given: " + oid);
        }
    }

    public IObjectType getObjectClass(String oid) {
        IObjectType refOT = null;
        try {
            // An invalid or unresolvable OID throws here and is caught below, so this method
            // reports every failure as null rather than an exception.
            Vector v = getObjectClassOID(oid);
            if ((refOT =
                    rep.getObjectType(new ObjectID((String) v.firstElement()))) != null) {
                return refOT;
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }
}
