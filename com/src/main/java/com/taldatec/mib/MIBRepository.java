package com.taldatec.mib;

import com.taldatec.mib.util.EnumerationIterator;
import com.taldatec.smi.INotificationType;
import com.taldatec.smi.IObject;
import com.taldatec.smi.ISyntax;
import com.taldatec.smiparser.SMI;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.Range;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a MIB: a collection of MIB modules which can be queried and analyzed.
 */
public class MIBRepository implements Serializable { 

    public static final long serialVersionUID = 100; 

    /**
     * Maps module names to MIB modules.
     */
    private transient ConcurrentHashMap<String, MIBModule> modules = null;
    private transient ConcurrentHashMap<Integer, MIBModule> moduleIDs = null;
    /**
     * importedModuleIDs maps module IDs to module names.
     */
    private transient ConcurrentHashMap<Integer, String> importedModuleIDs = null;

    /**
     * This is the MIB tree. The keys in this map
     * are ObjectID objects.
     * 
     */
    private transient OrderedMap oids = null;

    /**
     * The MIB objects sorted by their names.
     */
    private transient OrderedMap onames = null;

    private transient Vector listenerList;

    /**
     * The default constructor to create the repository.
     */
    public MIBRepository() {
        init(false);
    }

    public MIBRepository(boolean addIETFObjects) {
        init(addIETFObjects);
    }

    /**
     * Creates a new repository and initializes it with the objects
     * in the given array.
     */
    public MIBRepository(MIBObject[] objects) {
        init(false);
        addAllObjects(objects);
    }

    @Override
    public Object clone() {
        MIBRepository r = new MIBRepository();
        r.oids = (OrderedMap)oids.clone();
        r.onames = (OrderedMap)onames.clone();
        r.modules = new ConcurrentHashMap<String, MIBModule>(modules);
        r.moduleIDs = new ConcurrentHashMap<Integer, MIBModule>(moduleIDs);
        r.importedModuleIDs = new ConcurrentHashMap(importedModuleIDs);
        return r;
    }

    private void init(boolean withIETF) {
        listenerList = new Vector(5);
        oids = new OrderedMap(ObjectIDPredicate.instance, true);
        onames = new OrderedMap(LexicographicPredicate.instance,
                true);
        modules = new ConcurrentHashMap<String, MIBModule>(150);
        moduleIDs = new ConcurrentHashMap<Integer, MIBModule>(150);
        importedModuleIDs = new ConcurrentHashMap<Integer, String>(100);

        if (withIETF) {
            addIETFObjectIDs();
        }
        structureChanged();
    }

    public int size() {
        return oids.size();
    }

    public int moduleCount() {
        return modules.size();
    }

    /**
     * Adds the base of the IETF ASN.1 definitions to this MIB. The base
     * definitions do include definitions which may be used by all MIB modules.
     */
    protected void addIETFObjectIDs() {
        MIBObject o;
        for (int i = 0; i < SMI.rootOids.length; i++) {
            o = new MIBObject(new ObjectID(SMI.rootOids[i][1]), SMI.rootOids[i][0]);
            oids.add(o.getOid(), o);
            onames.add(o.getName(), o);
        }
    }

    private void addModule(MIBModule o) {
        modules.put(o.getModuleName(), o);
        moduleIDs.put(o.getModuleID(), o);
    }

    /**
     * Add the specified object to this repository.
     */
    public synchronized void addObject(MIBObject o) {
        // remove it, if it exists
        removeObject(o.getModuleID(), o);
        // now add it again
        if (o.getOid().size() > 0) {
            oids.add(o.getOid(), o);
        }
        onames.add(o.getName(), o);

        if (o instanceof MIBModule) {
            addModule((MIBModule)o);
            ((MIBModule)o).add(o);
        } else {
            // add the object to its module object
            MIBModule m = moduleIDs.get(o.getModuleID());
            if (m != null) {
                m.add(o);
            }
        }
    }

    /**
     * Add the specified object to this repository. If the object is a
     * module object, all objects of that module are added too.
     * @param addModuleObjects not evaluated
     */
    public synchronized void addObject(MIBObject o, boolean addModuleObjects) {
        addObject(o);

        if (o instanceof MIBModule) {
            MIBModule m = (MIBModule)o;
            java.util.Iterator iter = m.objects.values().iterator();
            while (iter.hasNext()) {
                addObject((MIBObject)iter.next());
            }
        }
    }

    /**
     * Adds all given objects to this repository.
     */
    public void addAllObjects(MIBObject[] objects) {
        for (int i = 0; i < objects.length; i++) {
            addObject(objects[i]);
        }
        structureChanged();
    }

    /**
     * Returns the name of the symbol with OID o.
     * @return the name of the object with object ID o
     */
    public String getObjectName(ObjectID o) {
        MIBObject obj = (MIBObject)oids.get(o);
        if (obj != null) {
            return obj.getName();
        }
        return null;
    }

    /**
     * Returns the unique name of the given object. If the name is non-unique
     * the module name is added.
     */
    public String getUniqueObjectName(MIBObject obj) {
        MIBObject[] o = getObjectsByName(obj.getName());
        if (o != null && o.length > 1) {
            // add module name
            String mn = getModuleName(obj.getModuleID());
            if (mn == null) {
                return obj.getName();
            }
            return mn + "." + obj.getName();
        } else {
            return obj.getName();
        }
    }

    /**
     * Returns the object ID of the MIB object with name <code>name</code>.
     * @param name name of the object to get object ID
     */
    public ObjectID getObjectID(String name) {
        MIBObject obj = (MIBObject)onames.get(name);
        if (obj != null) {
            return obj.getOid();
        }

        return null;
    }

    /**
     * Returns the object ID of the object with the given name defined in
     * the given module.
     * @param moduleName the MIB module the object is defined in
     * @param shortObjectName object name
     * @return the object ID or <code>null</code> if the module or the object
     * could not be found
     */
    public ObjectID getObjectID(String moduleName, String shortObjectName) {
        MIBModule m = getModule(moduleName);
        if (m == null) {
            return null;
        }

        MIBObject obj = m.getObjectByName(shortObjectName);
        if (obj != null) {
            return obj.getOid();
        }
        return null;
    }

    /**
     * Returns the object with the given short name defined in the given
     * module. If the module is not in the repository, the objects with
     * that name are searched for one whose module ID maps to moduleName.
     */
    public MIBObject getObject(String moduleName, String shortObjectName) {
        MIBModule m = getModule(moduleName);
        if (m == null) {
            // try mapping to all modules.
            MIBObject[] objs = getObjectsByName(shortObjectName);
            for (MIBObject obj : objs) {
                if (moduleName.equals(getModuleName(obj.getModuleID()))) {
                    return obj;
                }
            }
            return null;
        }
        return m.getObjectByName(shortObjectName);
    }

    /**
     * Returns the object definition in moduleName using scoped imported
     * symbols. Scoped symbols must be unique for each module in order
     * to disambiguly find the corresponding import clause.
     * @param moduleName the name of the module object shall be looked up from
     * @param shortObjectName the name of the object to look up
     */
    public MIBObject getScopedObject(String moduleName, String shortObjectName) {
        if (shortObjectName.length() == 0) {
            return null;
        }
        // fully qualified?
        if (Character.isUpperCase(shortObjectName.charAt(0)) &&
            shortObjectName.indexOf('.') > 0) {
            return getObject(shortObjectName);
        }
        MIBModule m = getModule(moduleName);
        if (m == null) {
            // try mapping to all modules.
            MIBObject[] objs = getObjectsByName(shortObjectName);
            for (int i = 0; i < objs.length; i++) {
                if (moduleName.equals(getModuleName(objs[i].getModuleID()))) {
                    return objs[i];
                }
            }
            return null;
        }
        String imports = m.getImportSource(shortObjectName);
        if (imports != null) {
            return getObject(imports, shortObjectName);
        }
        return m.getObjectByName(shortObjectName);
    }

    /**
     * Gets the children of the specified object.
     * @param objectName the name of the object to get children for
     * @return Vector with the children or <CODE>null</CODE> if objectName
     * is not in the repository
     */
    public Vector<? extends MIBObject> getChildren(String objectName) {
        MIBObject obj = (MIBObject)onames.get(objectName);
        if (obj == null) {
            return null;
        }
        return getChildren(obj);
    }

    public Vector<? extends MIBObject> getChildren(ObjectID oid) {
        return getChildren(oid, true);
    }

    /**
     * Gets the children of the specified object with object ID oid.
     * Children are the objects which have exactly one new sub ID more than
     * oid.
     * @return Vector with the children, empty if oid
     * is not in the repository
     */
    public Vector<? extends MIBObject> getChildren(ObjectID oid, boolean uniqueOIDOnly) {
        Vector v = new Vector();

        // find the entry for oid
        OrderedMapIterator iter = oids.find(oid);
        if (iter.atEnd()) {
            return v;
        }
        // now walk up the tree to find direct children
        // and indirect children: indirect children are found when
        // parent has less sub ids then child.
        MIBObject p = (MIBObject)((Pair)iter.get()).second;

        if (!p.getOid().equals(oid)) {
            // Object not found, return empty vector
            return v;
        }

        MIBObject r = null;
        iter.advance();
        while (!iter.atEnd()) {
            p = (MIBObject)((Pair)iter.get()).second;
            if (!p.getOid().equals(oid)) {
                // don't include the object itself
                if (!uniqueOIDOnly || (v.size() <= 0 ||
                                       !p.getOid().equals(
                        ((MIBObject)v.lastElement()).getOid()))) {
                    // don't include objects with the same
                    // oid as their parent object
                    if (p.getOid().isChildOf(oid)) {
                        r = p;
                    } else {
                        // check for objects with less sub ids
                        if (oid.isRootOf(p.getOid())) {
                            // add if not subline object
                            if (v.size() > 0) {
                                r = (MIBObject)v.lastElement();
                                if (!r.getOid().isRootOf(
                                    p.getOid())) {
                                    v.addElement(p);
                                }
                            } else {
                                v.addElement(p);
                            }
                        }
                        r = null;
                    }
                    if (r != null) {
                        v.addElement(r);
                        r = null;
                    }
                    if (!oid.isRootOf(p.getOid())) {
                        return v;
                    }
                }
            }
            iter.advance();
        }

        return v;
    }


    /**
     * Gets the children of the specified object.
     * Children are the objects which have exactly one new sub ID more than
     * the object's oid.
     * @return Vector with the children, empty if o
     * is not in the repository
     */
    public Vector<? extends MIBObject> getChildren(MIBObject o) {
        return getChildren(o.getOid());
    }

    /**
     * Remove the children of the specified object from this repository.
     */
    public void removeChildren(MIBObject obj) {
        Vector v = getChildren(obj);
        if (v == null) {
            return;
        }
        Enumeration en = v.elements();
        while (en.hasMoreElements()) {
            removeObject((MIBObject)en.nextElement());
        }
    }

    /**
     * Returns all descendants of the specified object.
     */
    public Vector<? extends MIBObject> getDescendants(MIBObject o) {
        Vector descendants = new Vector(10, 10);
        Vector children = getChildren(o);
        if (children == null) {
            return descendants;
        }
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            MIBObject child = (MIBObject)en.nextElement();

            descendants.addElement(child);
            // get children's descendants
            children = getDescendants(child);
            Enumeration den = children.elements();
            while (den.hasMoreElements()) {
                descendants.addElement(den.nextElement());
            }
        }
        return descendants;
    }

    /**
     * Returns true if the specified object has descendants, i.e. objects
     * whose object ID starts with the object's object ID.
     */
    public boolean hasDescendants(MIBObject obj) {
        if (obj.getOid() == null) {
            return false;
        }
        ObjectID oid = obj.getOid();
        // find the entry for oid
        OrderedMapIterator iter = oids.find(oid);
        if (iter.atEnd()) {
            return false;
        }
        // now walk up the tree to find direct children
        // and indirect children: indirect children are found when
        // parent has less sub ids then child.
        MIBObject p = (MIBObject)((Pair)iter.get()).second;

        if (!p.getOid().equals(oid)) {
            // not found
            return false;
        }

        iter.advance();
        while (!iter.atEnd()) {
            p = (MIBObject)((Pair)iter.get()).second;
            if (!p.getOid().equals(oid)) {
                // don't include the object itself
                if (p.getOid().isChildOf(oid)) {
                    return true;
                } else {
                    // check for objects with less sub ids
                    if (oid.isRootOf(p.getOid())) {
                        return true;
                    }
                }
                if (!oid.isRootOf(p.getOid())) {
                    return false;
                }
            }
            iter.advance();
        }

        return false;
    }

    /**
     * Returns the parent with name objectName.
     * @param objectName name of the object to get the parent of
     * @return parent or <CODE>null</CODE> if objectName is not in the MIB
     * tree or no parent exists
     */
    public MIBObject getParent(String objectName) {
        MIBObject obj = (MIBObject)onames.get(objectName);
        if (obj ==  null) {
            return null;
        }
        return getParent(obj);
    }

    /**
     * Returns the next parent of oid.
     * @return parent or <CODE>null</CODE> if oid is not in the MIB
     * tree or no parent exists
     */
    public MIBObject getNextParent(ObjectID oid) {
        if (oid.size() <= 1) {
            return null;
        }
        if (oids.find(oid) == null) {
            return null;
        }
        MIBObject p = null;
        ObjectID parentOid = ObjectID.trim(oid);
        while (p == null && parentOid.size() > 0) {
            p = (MIBObject)oids.get(parentOid);
            // go up two sub IDs per step
            parentOid = ObjectID.trim(ObjectID.trim(parentOid));
        }
        return p;
    }

    /**
     * Returns an object's parent.
     * @param o the object to get the parent of
     * @return parent or <CODE>null</CODE> if o has no parent
     */
    public MIBObject getParent(MIBObject o) {
        MIBObject p = null;
        if (oids.find(o.getOid()) == null || o.getOid().size() == 0) {
            return null;
        }
        ObjectID parentOid = ObjectID.trim(o.getOid());
        while (p == null && parentOid.size() > 0) {
            p = (MIBObject)oids.get(parentOid);
            parentOid = ObjectID.trim(parentOid);
        }
        return p;
    }

    /**
     * Returns an object's parent, i.e. an object that could be the parent
     * of o. The search is limited to objects in o's module.
     *
     * @param o the object to get the parent of
     * @return parent or <CODE>null</CODE> if o has no parent
     */
    public MIBObject getParentInSameModule(MIBObject o) {
        if (oids.find(o.getOid()) == null || o.getOid().size() == 0) {
            return null;
        }
        ObjectID parentOid = ObjectID.trim(o.getOid());

        MIBObject parent = null;
        while (parent == null && parentOid.size() > 0) {
            MIBObject[] objs = getObjectsByOid(parentOid);
            for (MIBObject obj : objs) {
                if (obj.getModuleID().equals(o.getModuleID())) {
                    parent = obj;
                    break;
                }
            }
            parentOid = ObjectID.trim(parentOid);
        }
        return parent;
    }

    /**
     * Splits the given object ID in two objectIDs: The first is the one
     * which refers to the object in the MIB tree exactly. The second one
     * is the rest of the oid. This works for indexed objects.
     * E.g. <i>sysDescr.0</i> is split into <i>sysDescr</i> and <i>0</i>.
     * @param oid the object ID to split
     */
    public Pair getSplittedObjectID(ObjectID oid) throws ObjectIDFormatException {
        // find first object id (i.e. sysDescr if oid is sysDescr.0)
        Pair p = new Pair();

        OrderedMapIterator iter = oids.lowerBound(oid);
        if (!iter.atEnd() && ((Pair)iter.get()).first.equals(oid)) {
            p.first = oid;
            p.second = new ObjectID();
            return p;
        }

        iter.retreat();
        if (iter.atBegin() || iter.get() == null) {
            p = new Pair(oid, new ObjectID());
            return p;
        }
        // exists? e.g. sysDescr
        MIBObject obj = (MIBObject)((Pair)iter.get()).second;

        // is it a table index?
        if (!obj.getOid().isRootOf(oid)) {
            p.first = oid;
            p.second = new ObjectID();
            return p;
        }

        p.first = obj.getOid();
        p.second = oid.getSuffix(oid.size() - obj.getOid().size());

        return p;
    }

    /**
     * Returns the list of index object IDs from the specified object ID.
     * Returns null if oid does not include any index object IDs.
     */
    public ObjectID[] getIndexObjectIDs(ObjectID oid) {
        try {
            Pair p = getSplittedObjectID(oid);
            ObjectID tableEntryOID = (ObjectID)p.first;
            ObjectID indexOID = (ObjectID)p.second;

            tableEntryOID = ObjectID.trim(tableEntryOID);

            MIBObjectType tableEntry = (MIBObjectType)getObject(tableEntryOID);

            if (tableEntry == null) {
                return null;
            }
            if (!tableEntry.hasIndexPart()) {
                return null;
            }

            return getIndexObjectIDs(indexOID,
                                     tableEntry.getIndexPart().getIndexStruct(
                this));
        } catch (ObjectIDFormatException ex) {
            return null;
        }
    }

    /**
     * Splits the given index object ID into one object ID per table index.
     * Variable length indexes are prefixed by their length sub ID, an
     * implied length index takes the rest of the index object ID.
     * @param indexTuple the index part of an instance object ID
     * @param index the structure of the table's indexes
     * @return the object IDs for each table index or <code>null</code> if
     *    the index object ID does not match the index structure
     */
    public ObjectID[] getIndexObjectIDs(ObjectID indexTuple,
                                        IndexStruct[] index) {
        try {
            ObjectID suffixes[] = new ObjectID[index.length];

            // generate the index suffix for each index
            for (int i = 0; i < index.length; i++) {

                if (index[i].impliedLength) {
                    suffixes[i] = indexTuple;
                    break;
                }

                if (!index[i].impliedLength &&
                    index[i].minLength != index[i].maxLength) {
                    suffixes[i] =
                        indexTuple.getPrefix((int) indexTuple.getSubIDAsLong(0) + 1);
                } else {
                    suffixes[i] = indexTuple.getPrefix(index[i].maxLength);
                }

                // delete used OID
                indexTuple =
                    indexTuple.getSuffix(indexTuple.size() - suffixes[i].size());
            }
            return suffixes;
        } catch (ObjectIDFormatException ex) {
            return null;
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Returns the MIB objects with the given symbolic name.
     * @param name The symbolic name.
     */
    public MIBObject[] getObjectsByName(String name) {
        MIBObject[] objs = new MIBObject[onames.count(name)];
        if (objs.length == 0) {
            return objs;
        }
        OrderedMapIterator iter = onames.lowerBound(name);
        int i = 0;
        while (!iter.atEnd() && i < objs.length) {
            objs[i++] = (MIBObject)((Pair)iter.get()).second;
            iter.advance();
        }
        return objs;
    }

    /**
     * Gets an array of objects with the specified name prefix.
     * @param namePrefix the prefix of the object names to return
     * @param max the maximum number of objects to return
     * @return an array of <code>max</code> objects with <code>name</code> as
     *  prefix of their name
     */
    public MIBObject[] getObjectsByNamePrefix(String namePrefix, int max) {
        List<MIBObject> objs = new ArrayList<MIBObject>();
        OrderedMapIterator iter = onames.lowerBound(namePrefix);
        int i = 0;
        while (!iter.atEnd() && (max <= 0 || i < max)) {
            MIBObject obj = (MIBObject)((Pair)iter.get()).second;
            // break loop if names don't match anymore
            if (!obj.getName().startsWith(namePrefix)) {
                break;
            }
            objs.add(obj);
            i++;
            iter.advance();
        }
        return objs.toArray(new MIBObject[0]);
    }

    /**
     * Returns the MIB objects with the given object ID.
     */
    public MIBObject[] getObjectsByOid(ObjectID o) {
        MIBObject[] objs = new MIBObject[oids.count(o)];
        if (objs.length == 0) {
            return objs;
        }
        OrderedMapIterator iter = oids.lowerBound(o);
        int i = 0;
        while (!iter.atEnd() && i < objs.length) {
            objs[i++] = (MIBObject)((Pair)iter.get()).second;
            iter.advance();
        }
        return objs;
    }

    /**
     * Remove everything of a module from this
     * repository. This removes all objects defined in the specified module.
     */
    public synchronized void remove(MIBModule m) {
        modules.remove(m.getModuleName());
        moduleIDs.remove(m.getModuleID());
        MIBObject obj;
        for (OrderedMapIterator iter = oids.begin(); !iter.atEnd(); ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (obj != null && obj.getModuleID().equals(m.getModuleID())) {
                oids.remove(iter);
                iter = oids.lowerBound(obj.getOid());
            } else {
                iter.advance();
            }
        }
        for (OrderedMapIterator iter = onames.begin(); !iter.atEnd(); ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (obj != null && obj.getModuleID().equals(m.getModuleID())) {
                onames.remove(iter);
                iter = onames.lowerBound(obj.getName());
            } else {
                iter.advance();
            }
        }
    }

    /**
     * Returns a mapping of imported object names to the importing modules.
     */
    public Map<String, String> getImportDependencies(
            Collection<String> importingModuleNames, String importedModuleName) {
        Map<String, String> importedObjects = new HashMap<String, String>();
        for (String importingModuleName : importingModuleNames) {
            MIBModule m = getModule(importingModuleName);
            if (m == null) {
                continue;
            }
            Vector<MIBImport> imports;
            if (importedModuleName != null) {
                MIBImport aImport = m.getImports(importedModuleName);
                if (aImport != null) {
                    for (String imported : aImport.getImportsVector()) {
                        importedObjects.put(imported,importingModuleName);
                    }
                }
            } else {
                if ((imports = m.getImportsVector()) != null) {
                    for (MIBImport anImport : imports) {
                        MIBImport aImport = anImport;
                        if (aImport != null) {
                            for (String imported : aImport.getImportsVector()) {
                                importedObjects.put(imported, importingModuleName);
                            }
                        }
                    }
                }
            }
        }
        return importedObjects;
    }

    /**
     * Remove everything of a module from this
     * repository that is not imported by one of the given modules.
     * This removes all objects defined in or imported by the specified module
     * unless they are imported by one of the given modules.
     * @return the number of objects removed from the name map
     */
    public synchronized int remove(MIBModule m, Collection<String> activeModuleNames) {
        MIBObject obj;
        int size = 0;

        modules.remove(m.getModuleName());
        moduleIDs.remove(m.getModuleID());

        Map<String, String> importedObjects = getImportDependencies(activeModuleNames, null);

        for (OrderedMapIterator iter = oids.begin(); !iter.atEnd(); ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (obj != null) {
                if (!importedObjects.containsKey(obj.getName()) &&
                    (obj.getModuleID().equals(m.getModuleID()) ||
                            m.imports(obj.getName()))) {
                    oids.remove(iter);
                    iter = oids.lowerBound(obj.getOid());
                } else {
                    iter.advance();
                }
            } else {
                iter.advance();
            }
        }
        for (OrderedMapIterator iter = onames.begin(); !iter.atEnd(); ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (obj != null) {
                if (!importedObjects.containsKey(obj.getName()) &&
                    (obj.getModuleID().equals(m.getModuleID()) ||
                            m.imports(obj.getName()))) {
                    onames.remove(iter);
                    iter = onames.lowerBound(obj.getName());
                    size++;
                } else {
                    iter.advance();
                }
            } else {
                iter.advance();
            }
        }
        return size;
    }

    /**
     * Removes an object of the given module from the MIB.
     */
    public void removeObject(Object moduleID, MIBObject removeObject) {
        MIBModule m;
        if (moduleID != null) {
            m = moduleIDs.get(moduleID);
            if (m != null) {
                m.remove(removeObject);
            }
        }

        // remove from OID map
        if (removeObject.getOid().size() > 0) {
            OrderedMapIterator iter = oids.lowerBound(removeObject.getOid());
            MIBObject obj;
            while (!iter.atEnd()) {
                obj = (MIBObject)((Pair)iter.get()).second;
                if (obj.getOid().equals(removeObject.getOid())) {
                    if (obj.getModuleID().equals(moduleID) && obj.getName().equals(removeObject.getName())) {
                        oids.remove(iter);
                        break;
                    }
                } else {
                    break;
                }
                iter.advance();
            }
        }

        // remove from name map
        OrderedMapIterator iter = onames.lowerBound(removeObject.getName());
        MIBObject obj;
        while (!iter.atEnd()) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (obj.getName().equals(removeObject.getName())) {
                if (obj.getModuleID().equals(moduleID) &&
                    (removeObject.getOid() == null && obj.getOid() == null ||
                     removeObject.getOid() != null && removeObject.getOid().equals(obj.getOid()))) {
                    onames.remove(iter);
                    break;
                }
            } else {
                break;
            }
            iter.advance();
        }

        if (removeObject instanceof MIBModule) {
            modules.remove(((MIBModule)removeObject).getModuleName());
            moduleIDs.remove(removeObject.getModuleID());
        }
    }

    /**
     * Removes an object from the MIB. If the object has no module ID,
     * the entries for its OID and name are removed.
     */
    public void removeObject(MIBObject removeObject) {
        if (removeObject.getModuleID() != null) {
            removeObject(removeObject.getModuleID(), removeObject);
        } else {
            // clean up aggressively
            oids.remove(removeObject.getOid());
            onames.remove(removeObject.getName());
        }
    }

    /**
     * Removes the specified module and all its objects from the
     * repository.
     */
    public synchronized boolean removeModule(String mname) {
        MIBModule m = modules.get(mname);
        if (m != null) {
            remove(m);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the module with the given name or null if there is no such
     * module in the repository.
     */
    public MIBModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * Returns the module with the given module id.
     */
    public MIBModule getModule(Object mid) {
        return moduleIDs.get(mid);
    }

    /**
     * Returns the MIB object with the given symbolic name.
     * @param name The symbolic name. If a name starts with an uppercase
     *        letter and contains a dot then it is treated as
     *        a fully qualified name (module.shortObjectName)
     */
    public MIBObject getObject(String name) {
        String[] mn = splitObjectName(name);
        if (mn[0] != null) {
            return getObject(mn[0], mn[1]);
        }
        return (MIBObject)onames.get(mn[1]);
    }

    private static String[] splitObjectName(String snmpObjectName) {
        if (snmpObjectName == null || snmpObjectName.length() <= 2) {
            return new String[] { null, snmpObjectName };
        }
        // check for fully qualified name
        if (Character.isUpperCase(snmpObjectName.charAt(0))) {
            int p = snmpObjectName.indexOf('.');
            if (p > 0) {
                String moduleName = snmpObjectName.substring(0, p);
                String objectName = snmpObjectName.substring(p + 1);
                return new String[] { moduleName, objectName };
            }
        }
        return new String[] { null, snmpObjectName };
    }

    /**
     * Returns the MIB object with the given object ID.
     */
    public MIBObject getObject(ObjectID oid) {
        return (MIBObject)oids.get(oid);
    }

    /**
     * Get an enumeration over all modules.
     * @return an enumeration over all modules
     */
    public Enumeration<MIBModule> modules() {
        return new EnumerationIterator<MIBModule>(modules.values().iterator());
    }

    /**
     * Get an iterator of all modules.
     */
    public Iterator<MIBModule> modulesIterator() {
        return modules.values().iterator();
    }

    /**
     * returns an enumeration over all MIB modules. The modules are sorted
     * by their name.
     */
    public Enumeration<? extends MIBModule> getModulesSortedByName() {
        MIBModule m;

        OrderedMap smodules = new OrderedMap(
                LexicographicPredicate.instance);
        for (Enumeration<MIBModule> en = modules(); en.hasMoreElements(); ) {
            m = en.nextElement();
            smodules.put(m.getModuleName(), m);
        }

        return smodules.elements();
    }

    /**
     * returns a vector of all module names in the repository.
     */
    public Vector<String> getModuleNames() {
        Vector<String> names = new Vector<String>(modules.size() + 1);
        for (Iterator<MIBModule> iter = modules.values().iterator(); iter.hasNext(); ) {
            names.add(iter.next().getModuleName());
        }
        return names;
    }

    /**
     * Get the objects of the repository sorted by their OIDs.
     */
    public Enumeration<? extends MIBObject> objects() {
        return oids.elements();
    }

    /**
     * Get the objects sorted by their name.
     */
    public Enumeration<? extends MIBObject> objectsByName() {
        return onames.elements();
    }

    /**
     * Find an oid in the repository. Since there might be multiple
     * object definitions with the same oid, iterate the iterator
     * until we find an object with different oid.
     * Thus, all object definitions with the same oid can be iterated.
     */
    public OrderedMapIterator find(ObjectID oid) {
        return oids.find(oid);
    }

    public OrderedMapIterator firstOID() {
        return oids.begin();
    }

    private void addToModule(MIBObject obj) throws ObjectIDFormatException {
        MIBModule m = moduleIDs.get(obj.getModuleID());
        if (m != null) {
            m.add(obj);
        }

        if (obj instanceof MIBObjectType) {
            MIBObjectType objType = (MIBObjectType)obj;

            if (objType.isTable()) {
                String[] tableEntries = objType.getTableEntries();
                Arrays.sort(tableEntries);

                // mark the columnar objects
                Iterator objIter;
                MIBObject o;
                MIBObjectType colObjType;
                Vector childs = getChildren(obj);
                objIter = childs.iterator();
                while (objIter.hasNext()) {
                    o = (MIBObject)objIter.next();

                    if (o instanceof MIBObjectType) {
                        colObjType = (MIBObjectType)o;
                        colObjType.setColumnarObject(Arrays.binarySearch(
                                tableEntries, colObjType.getName()) >= 0);
                    }
                }
            }
        }

    }

    /**
     * Adds all objects to their modules again and updates the
     * columnar object setting of table columns.
     */
    public synchronized void structureChanged() {
        MIBObject o;

        for (Enumeration<? extends MIBObject> en = oids.elements(); en.hasMoreElements(); ) {
            o = en.nextElement();
            try {
                addToModule(o);
            } catch (ObjectIDFormatException ex) {
                System.out.println("Repository: could not add object " +
                                   o.getName() + " because of invalid oid " +
                                   o.getOid().toString() + ".");
            }
        }
        // add textual conventions and plain MIB objects
        MIBObject base = new MIBObject();

        for (Enumeration<? extends MIBObject> en = onames.elements(); en.hasMoreElements(); ) {
            o = en.nextElement();
            if (o instanceof MIBTextualConvention ||
                o.getClass().equals(base.getClass())) {
                try {
                    addToModule(o);
                } catch (ObjectIDFormatException ex) {
                    System.out.println("Repository: could not add object " +
                                       o.getName() + " because of invalid oid " +
                                       o.getOid().toString() + ".");
                }
            }
        }
    }

    /**
     * Returns the path to the MIB object with the specified object ID oid.
     * The path contains the symbolic names of the elements the path is
     * made of, separated by dots (e.g. "iso.org.dod.internet.mgmt.mib-2").
     * If withIDs is set to <CODE>true</CODE> numeric IDs are appended, e.g. in
     * braces.
     * @return the String representation of the path as described above or
     * the numeric dotted version of oid if the path cannot be determined
     * completely
     */
    public String getPath(ObjectID oid, boolean withIDs) {
        StringBuffer oidStr = new StringBuffer();
        StringBuffer path = new StringBuffer();

        if (oid == null) {
            return "";
        }

        StringTokenizer st = new StringTokenizer(oid.toString(), ".", false);
        int nToks = st.countTokens();
        for (int j = 0; j < nToks; j++) {
            if (j > 0) {
                oidStr.append(".");
                path.append(".");
            }
            String nextToken = st.nextToken();
            oidStr.append(nextToken);
            String mName = getObjectName(new ObjectID(oidStr.toString()));
            if (mName == null && "1".equals(oidStr.toString())) {
                mName = "iso";
            }
            if (mName == null) {
                path.append(nextToken);
            } else {
                if (withIDs) {
                    path.append(mName).append('(').append(nextToken).append(')');
                } else {
                    path.append(mName);
                }
            }
        }

        return path.toString();
    }

    /**
     * Returns the path to the MIB object with the specified object ID oid.
     * The path contains the symbolic names of the elements the path is
     * made of, separated by dots (e.g. "iso.org.dod.internet.mgmt.mib-2").
     * @return the String representation of the path as described above or
     * the numeric dotted version of oid if the path cannot be determined
     * completely
     */
    public String getPath(ObjectID oid) {
        return getPath(oid, false);
    }

    /**
     * Returns the path relative to the longest object ID prefix that
     * is described in this repository.
     * @return the path suffix or the numeric object ID if no object ID prefix
     * is in the repository
     */
    public String getPathSuffix(ObjectID oid) {
        return getPathSuffix(oid, false);
    }

    /**
     * Returns the path relative to the longest object ID prefix that
     * is described in this repository. If the object name suffix is
     * nonunique over all modules, it is prefixed with the module name.
     * @param unique if true, forces a unique object name suffix
     * @return the path suffix or the numeric object ID if no object ID prefix
     * is in the repository
     */
    public String getPathSuffix(ObjectID oid, boolean unique) {
        StringBuffer oidStr = new StringBuffer();
        StringBuffer path = new StringBuffer();

        if (oid == null) {
            return "";
        }

        ObjectID stripOID = null;

        StringTokenizer st = new StringTokenizer(oid.toString(), ".", false);
        int nToks = st.countTokens();
        for (int j = 0; j < nToks; j++) {
            if (j > 0) {
                oidStr.append(".");
                path.append(".");
            }
            String nextToken = st.nextToken();
            oidStr.append(nextToken);
            ObjectID prefixOID = new ObjectID(oidStr.toString());
            String mName = getObjectName(prefixOID);
            if (mName == null) {
                path.append(nextToken);
            } else {
                path = new StringBuffer(mName);
                stripOID = prefixOID;
            }
        }
        if (unique && stripOID != null) {
            MIBObject obj = getObject(stripOID);
            if (obj != null) {
                MIBObject[] objs = getObjectsByName(obj.getName());
                if (objs != null && objs.length > 1) {
                    String mName = getModuleName(obj.getModuleID());
                    if (mName != null) {
                        path = new StringBuffer(mName + "." + path.toString());
                    }
                }
            }
        }
        return path.toString();
    }

    /**
     * Creates a repository from a file.
     * Automatically structures the repository and discovers the
     * subobjects.
     */
    public static MIBRepository loadFromFile(File sourceFile) {
        MIBRepository rep = null;
        try (FileInputStream fin = new FileInputStream(sourceFile)) {
            ObjectInputStream oin = new ObjectInputStream(fin);

            rep = new MIBRepository();
            MIBObject obj;
            for (int i = oin.readInt(); i > 0; i--) {
                obj = (MIBObject)oin.readObject();
                if (obj instanceof MIBModule) {
                    ((MIBModule)obj).reinit();
                }
                rep.addObject(obj);
            }
            oin.close();
            rep.structureChanged();
        } catch (FileNotFoundException ex) {
            System.out.println("MIB repository " + sourceFile + " not found.");
        } catch (StreamCorruptedException ex) {
            System.out.println("MIB repository " + sourceFile +
                               " corrupted.");
        } catch (IOException ex) {
            System.out.println("IO error while reading MIB repository " +
                               sourceFile + ".");
            rep = null;
        } catch (ClassNotFoundException ex) {
            System.out.println("Class not found (" + ex.getMessage() +
                               ") while reading MIB repository " + sourceFile +
                               ".");
            rep = null;
        }
        return rep;
    }

    /**
     * Saves the given MIBRepository to a file.
     */
    public static boolean saveToFile(MIBRepository rep, File destinationFile) {
        try (FileOutputStream fout = new FileOutputStream(destinationFile)) {
            ObjectOutputStream oout = new ObjectOutputStream(fout);
            Enumeration<? extends MIBTextualConvention> en;
            Vector<? extends MIBTextualConvention> textualConventions = rep.getTextualConventions();

            // write number of all objects + number text convs
            oout.writeInt(rep.oids.size() + textualConventions.size());

            // write out the textual conventions
            for (en = textualConventions.elements(); en.hasMoreElements(); ) {
                oout.writeObject(en.nextElement());
            }

            for (Enumeration<? extends MIBObject> objs = rep.objects(); objs.hasMoreElements(); ) {
                oout.writeObject(objs.nextElement());
            }
            oout.flush();
            oout.close();
            return true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        }
    }

    /**
     *  get all textual conventions from this MIBRepository
     */
    public Vector<? extends MIBTextualConvention> getTextualConventions() {
        return (Vector<? extends MIBTextualConvention>)getNonOidObjects(true);
    }

    /**
     *  get all textual conventions and, unless textualConventionsOnly is set,
     *  all objects without OID from this MIBRepository
     */
    public Vector<? extends MIBObject> getNonOidObjects(boolean textualConventionsOnly) {
        Vector<MIBObject> textualConventions =
            new Vector<MIBObject>(onames.size() / 50, 50);
        MIBObject o;
        Enumeration<? extends MIBObject> en;

        for (en = onames.elements(); en.hasMoreElements(); ) {
            o = en.nextElement();
            if (!textualConventionsOnly && o.getOid().size() == 0 ||
                o instanceof MIBTextualConvention) {
                textualConventions.add(o);
            }
        }
        return textualConventions;
    }

    /**
     * Resolve a textual convention to a type.
     */
    public MIBSyntax resolveTC(String tcName) {
        MIBObject typeDef;
        MIBTextualConvention textualConvention;
        MIBSyntax lastResult = null;
        typeDef = (MIBObject)onames.get(tcName);
        while (typeDef != null) {
            if (!(typeDef instanceof MIBTextualConvention)) {
                // no TC in hierarchy
                return lastResult;
            }
            textualConvention = (MIBTextualConvention)typeDef;
            if (textualConvention.getSyntax().getType() != 3) {
                // not TC
                return textualConvention.getSyntax();
            }
            lastResult = textualConvention.getSyntax();
            tcName = textualConvention.getSyntax().getSyntax();
            typeDef = (MIBObject)onames.get(tcName);
        }
        return lastResult;
    }

    /**
     * Resolve ObjectIDs where the first unresolved sub ID is a textual name,
     * i.e. mib2.1.2.3 is resolved to 1.3.6.1.2.1.1.2.3
     */
    public ObjectID resolveOID(ObjectID oid) {
        String nsubID = oid.getFirstUnresolvedSubId();
        if (nsubID == null) {
            return oid;
        }
        ObjectID resubID = getObjectID(nsubID);
        if (resubID != null) {
            int i = oid.toString().indexOf(nsubID);
            i += nsubID.length();
            String s = resubID.toString();
            if (i >= 0 && i < oid.toString().length()) {
                s += oid.toString().substring(i);
            }
            return new ObjectID(s);
        }
        return null;
    }


    /**
     * Walk up the hierarchy to get the base syntax.
     */
    public MIBSyntax getBaseSyntax(MIBSyntax syntax) {
        MIBSyntax r = syntax;
        if (syntax.getType() != 3) {
            return r;
        }
        try {
            MIBTextualConvention tc =
                (MIBTextualConvention)getObject(syntax.getSyntax());
            if (tc != null) {
                r = tc.getSyntax();
            }
        } catch (ClassCastException ex) {
            return r;
        }
        return r;
    }

    private MIBObject getBestObject(String name) {
        Range objects = onames.equalRange(name);
        if (objects == null || objects.begin.atEnd()) {
            return null;
        }
        MIBObject r = null;
        MIBObject bestFallback = null;
        MIBObject m;
        MIBModule mo;
        // prefer a definition from a SMIv2 module, otherwise take the
        // last definition found
        while (objects.begin.hasMoreElements()) {
            if (((Pair)objects.begin.get()).first.equals(name)) {
                m = (MIBObject)((Pair)objects.begin.get()).second;
                mo = getModule(m.getModuleID());
                if (mo != null && mo.getSMIVersion() > 1) {
                    r = m;
                    break;
                }
                bestFallback = m;
            }
            objects.begin.advance();
        }
        if (r != null) {
            return r;
        }
        return bestFallback;
    }

    /**
     * Walk up the hierarchy to get the effective syntax: This is the way
     * back through the hierarchy to the original base syntax type where a
     * given textual convention could be derived from. This is not the
     * same as getBaseSyntax()!
     */
    public MIBTextualConvention getEffectiveSyntax(MIBSyntax syntax) {
        return getEffectiveSyntax((ISyntax)syntax);
    }

    /**
     * Walk up the hierarchy to get the effective syntax: This is the way
     * back through the hierarchy to the original base syntax type where a
     * given textual convention could be derived from. This is not the
     * same as getBaseSyntax()!
     */
    public MIBTextualConvention getEffectiveSyntax(ISyntax syntax) {
        ISyntax currentSyntax = syntax;

        // need to maintain a MIBSyntax structure during hierarchy walk-up.
        MIBSyntax effectiveSyntax = new MIBSyntax();

        // there is not always a TC introduced because of the maybe
        // contained ranges in the actual object which may be
        // restricted further down.
        MIBTextualConvention result = new MIBTextualConvention();

        MIBTextualConvention currentTC;
        MIBEnum e;

        MIBObject typeDef;

        if (syntax.hasEnums()) {
            effectiveSyntax.setEnums((MIBEnum[])currentSyntax.getEnums());
        }
        if (syntax.hasRanges()) {
            effectiveSyntax.setRanges((MIBRange[])currentSyntax.getRanges());
        }

        result.setSyntax(effectiveSyntax);

        // now walk up the derivation hierarchy
        typeDef = getBestObject(currentSyntax.getSyntax());
        while (typeDef != null) {
            if (!(typeDef instanceof MIBTextualConvention)) {
                return result;
            }
            currentTC = (MIBTextualConvention)typeDef;
            if (result.getName() == null) {
                result.setName(currentTC.getName());
            }

            // set the display hint
            if (currentTC.hasDisplayHint()) {
                result.setDisplayHint(currentTC.getDisplayHint());
            }

            if (currentTC.getSyntax().hasEnums()) {
                // handle enums
                Enumeration<MIBEnum> en =
                    currentTC.getSyntax().getEnumsVector().elements();
                while (en.hasMoreElements()) {
                    e = en.nextElement();
                    if (!effectiveSyntax.hasEnums()) {
                        effectiveSyntax.addEnum(new MIBEnum(e));
                    } else {
                        effectiveSyntax.getEnumsVector().removeElement(e);
                        effectiveSyntax.addEnum(new MIBEnum(e));
                    }
                }
            } else if (currentTC.getSyntax().hasRanges()) {
                // handle ranges
                Enumeration<MIBRange> en =
                    currentTC.getSyntax().getRangesVector().elements();
                while (en.hasMoreElements()) {
                    MIBRange r = en.nextElement();
                    if (!effectiveSyntax.containsRange(r) &&
                        effectiveSyntax.isRestrictiveRange(r)) {
                        effectiveSyntax.addRange(r);
                    }
                }
            }
            if (currentTC.getSyntax().getType() != 3) {
                effectiveSyntax.setSyntax(currentTC.getSyntax().getSyntax());
                effectiveSyntax.setType(currentTC.getSyntax().getType());
                return result;
            }

            currentSyntax = currentTC.getSyntax();
            typeDef = getBestObject(currentSyntax.getSyntax());
        }

        effectiveSyntax.setSyntax(currentSyntax.getSyntax());
        effectiveSyntax.setType(currentSyntax.getType());
        return result;
    }

    /**
     * Checks if the given objectName is referenced by the given
     * MIBComplianceModule.
     */
    public boolean isReferencedBy(String objectName, MIBModule context,
                                  MIBComplianceModule mcm) {
        String[] module = splitObjectName(objectName);
        String mName = module[0];
        String onName = module[1];
        if (mName != null) {
            if (context.getModuleName() != null) {
                if (!mName.equals(context.getModuleName())) {
                    return false;
                }
            } else {
                if (!mName.equals(context.getModuleName())) {
                    return false;
                }
            }
        }

        if (mcm.hasMandatory()) {
            Enumeration en = mcm.getMandatoryVector().elements();
            while (en.hasMoreElements()) {
                String groupName = (String)en.nextElement();
                IObject obj = context.getObject(groupName);
                if (obj instanceof MIBGroup) {
                    MIBGroup g = (MIBGroup)obj;
                    if (g.contains(onName)) {
                        return true;
                    }
                }
            }
        }
        if (mcm.hasVariations()) {
            Enumeration en = mcm.getVariationsVector().elements();
            while (en.hasMoreElements()) {
                MIBVariation var = (MIBVariation)en.nextElement();
                if (var instanceof MIBCondGroup) {
                    Object obj =
                        context.getObject(var.getVariation());
                    if (obj instanceof MIBGroup) {
                        MIBGroup g = (MIBGroup)obj;
                        if (g.contains(onName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the module with the given name as a String.
     * The format is MIB module SMIv2 syntax.
     * @return a String containing the module in the module
     * syntax or an empty string if moduleName could not be found
     */
    public String printModule(String moduleName) {
        MIBModule m = getModule(moduleName);
        if (m == null) {
            return "";
        }
        return m.toSMI(1, this, MIBObject.getLineSeparator());
    }

    /**
     * A helper method which builds a vector from an array.
     */
    public static <T> Vector<T> buildVector(T[] strings) {
        if (strings == null) {
            return null;
        }
        Vector<T> r = new Vector<T>(strings.length > 0 ? strings.length : 1);
        r.addAll(Arrays.asList(strings));
        return r;
    }

    /**
     * a helper method which builds a ','-separated string from an enumeration.
     */
    public static String buildStringEnumeration(Enumeration en, String indent) {
        StringBuilder s = new StringBuilder();
        while (en.hasMoreElements()) {
            s.append(indent + en.nextElement().toString());
            if (en.hasMoreElements()) {
                s.append(",\n");
            }
        }
        return s.toString();
    }

    /**
     * a helper method which builds a ','-separated string from an iterator.
     */
    public static String buildStringEnumeration(Iterator it, String indent) {
        StringBuilder s = new StringBuilder();
        while (it.hasNext()) {
            s.append(indent + it.next().toString());
            if (it.hasNext()) {
                s.append(",\n");
            }
        }
        return s.toString();
    }

    /**
     * a helper method which builds a ','-separated string from an enumeration.
     */
    public static String buildStringEnumeration(Enumeration en) {
        StringBuilder s = new StringBuilder();
        while (en.hasMoreElements()) {
            s.append((String)en.nextElement());
            if (en.hasMoreElements()) {
                s.append(", ");
            }
        }
        return s.toString();
    }

    /**
     * Renames the given module to module.
     * @param m the {@link MIBModule} to be renamed
     * @param module the new module name
     */
    public void renameModule(MIBModule m, String module) {
        modules.remove(m.getModuleName());
        m.setModuleName(module);
        modules.put(module, m);
    }

    /**
     * Renames the given object and changes its object ID.
     * @param m the {@link MIBObject} to be renamed
     * @param newObjectID the new object ID
     * @param newObjectName the new object name
     */
    public void renameObject(MIBObject m, ObjectID newObjectID,
                             String newObjectName) {
        if (!m.getName().equals(newObjectName)) {
            if (m.getModuleID() != null) {
                MIBModule module = moduleIDs.get(m.getModuleID());
                if (module != null) {
                    // remove m from it's module
                    module.remove(m);
                    if (!m.getName().equals(newObjectName)) {
                        // change object references
                        module.changeObjectReferences(m.getName(),
                                                      newObjectName);
                    }
                }
            }

            OrderedMapIterator iter = onames.begin();
            while (iter.hasMoreElements()) {
                MIBObject obj = (MIBObject)((Pair)iter.get()).second;
                if (obj.equals(m)) {
                    onames.remove(iter);
                    break;
                }
                iter.advance();
            }
            m.setName(newObjectName);
            onames.add(newObjectName, m);
        }

        if (!m.getOid().equals(newObjectID)) {
            // remove old object and add it again
            OrderedMapIterator iter = oids.begin();
            while (iter.hasMoreElements()) {
                MIBObject obj = (MIBObject)((Pair)iter.get()).second;
                if (obj == m) {
                    oids.remove(iter);
                    break;
                }
                iter.advance();
            }

            m.setOid(newObjectID);

            oids.add(m.getOid(), m);
        }
    }

    /**
     * Returns a Vector containing the table objects.
     * @param table The table object
     * @param includeIndex whether to include the index objects
     * @param includeColumns whether to include the columnar objects
     */
    public Vector<MIBObjectType> getColumnarObjectsOfTable(MIBModule m,
            MIBObjectType table,
            boolean includeIndex,
            boolean includeColumns) {
        if (table == null || !table.isTable()) {
            return null;
        }
        Vector<MIBObjectType> v = new Vector<MIBObjectType>();

        if (m == null) {
            return null;
        }

        if (includeIndex) {

            MIBObjectType entry = table;
            if (table.getIndexPart().isAugment()) {
                // augmented index: get the real object by the concept:
                // 1. search for same module as augmented object
                // 2. if not found, search for imporing module
                MIBObject[] objs =
                    getObjectsByName(table.getIndexPart()
                                     .getIndexPart()[0]);
                MIBObject ao = null;
                int i;
                for (i = 0; i < objs.length; i++) {
                    if (objs[i].getModuleID().equals(table.getModuleID())) {
                        ao = objs[i];
                        break;
                    }
                }
                if (ao == null) {
                    for (i = 0; i < objs.length; i++) {
                        String iMod = getModuleName(objs[i].getModuleID());
                        if (iMod != null) {
                            if (m.imports(objs[i].getName(), iMod)) {
                                ao = objs[i];
                                break;
                            }
                        }
                    }
                } else if (objs.length == 1) {
                    ao = objs[0];
                }

                entry = (MIBObjectType)ao;
            }
            // get the row entry for columnar objects
            if (entry == null || !entry.hasIndexPart()) {
                return null;
            }
            Enumeration en =
                entry.getIndexPart().getIndexPartVector().elements();

            MIBObject[] objs;
            while (en.hasMoreElements()) {
                objs = getObjectsByName((String)en.nextElement());
                MIBObject io = null;    // imported object
                if (objs.length > 1) {
                    int i = 0;
                    for (i = 0; i < objs.length; i++) {
                        if (objs[i].getModuleID().equals(table.getModuleID()) &&
                            objs[i] instanceof MIBObjectType) {
                            io = objs[i];
                            break;
                        }
                    }
                    if (io == null) {
                        for (i = 0; i < objs.length; i++) {
                            MIBModule imodule =
                                getModule(objs[i].getModuleID());
                            if (imodule != null) {
                                if (m.imports(objs[i].getName(),
                                              imodule.getModuleName())) {
                                    if (objs[i] instanceof MIBObjectType) {
                                        io = objs[i];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (objs.length == 1) {
                    io = objs[0];
                }
                if (io != null) {
                    v.add((MIBObjectType)io);
                }
            }
        }

        if (includeColumns) {
            Enumeration en = table.getTableEntriesVector().elements();
            while (en.hasMoreElements()) {
                String name = (String)en.nextElement();
                MIBObject o = getObject(m.getModuleName(), name);
                if (o != null &&
                    (SMI.accessType(((MIBObjectType)o).getAccess()) != 0)) {
                    v.add((MIBObjectType)o);
                }
            }
        }
        return v;
    }

    /**
     * Returns a Vector containing the table objects.
     * @param table The table object
     * @param includeIndex whether to include the index objects
     * @param includeColumns whether to include the columnar objects
     */
    public Vector<? extends MIBObjectType> getColumnarObjectsOfTable(MIBObjectType table,
            boolean includeIndex,
            boolean includeColumns) {
        return getColumnarObjectsOfTable(getModule(table.getModuleID()),
                                         table, includeIndex, includeColumns);
    }


    /**
     * Gets the objects that are defined in a notification. The method looks of
     * those objects takes the correct module into account if there are several
     * objects with the same name.
     * @param types the notification
     * @return the objects referred by types, with <code>null</code> entries
     * for objects that cannot be found
     */
    public List<MIBObject> getNotificationObjects(INotificationType types) {
        MIBModule module = getModule(types.getModuleID());
        return getNotificationObjects(module, types);
    }

    public List<MIBObject> getNotificationObjects(MIBModule module, INotificationType types) {
        List<MIBObject> objs = new ArrayList<MIBObject>();
        if (types.getVariablesVector() == null) {
            return objs;
        }
        for (String varName : (Vector<String>)types.getVariablesVector()) {
            MIBObject all[] = getObjectsByName(varName);
            MIBObject io = null;
            if (all.length > 1) {
                int i = 0;
                for (i = 0; i < all.length; i++) {
                    if (all[i].getModuleID().equals(types.getModuleID())) {
                        io = all[i];
                        break;
                    }
                }
                if (io == null) {
                    for (i = 0; i < all.length; i++) {
                        MIBModule imodule =
                            getModule(all[i].getModuleID());
                        if (imodule != null) {
                            if (module.imports(all[i].getName(),
                                          imodule.getModuleName())) {
                                io = all[i];
                                break;
                            }
                        }
                    }
                }
            } else if (all.length == 1) {
                io = all[0];
            }
            if (io != null) {
                objs.add(io);
            } else {
                objs.add(null);
            }
        }
        return objs;
    }


    /**
     * Returns all tables that augment the given table, named
     * expandedTable.
     * @param expandedTable the object to search expanding tables for.
     * @return a Vector of expanding tables or an empty vecotr
     */
    public Vector<? extends MIBObjectType> getAugmentingTables(MIBObjectType expandedTable) {
        MIBObject o;
        MIBObjectType t;
        MIBModule expandedModule = getModule(expandedTable.getModuleID());
        MIBModule expandingModule;

        Vector<MIBObjectType> v = new Vector<MIBObjectType>();
        for (Enumeration en = objects(); en.hasMoreElements(); ) {
            o = (MIBObject)en.nextElement();
            if (o instanceof MIBObjectType) {
                t = (MIBObjectType)o;
                if (t.isTable() && t.hasIndexPart() &&
                    t.getIndexPart().isAugment() &&
                    t.getIndexPart().getIndexPart()[0].equals(expandedTable.
                        getName())) {
                    expandingModule = getModule(t.getModuleID());
                    if (expandedModule != null && expandingModule != null) {
                        if (!expandingModule.getModuleID().equals(expandedModule.getModuleID()) &&
                            !expandingModule.imports(expandedTable.getName(), expandedModule.getModuleName())) {
                            // not imported ...
                            continue;
                        }
                    }
                    // same module, imported, or module context could not be resolved
                    v.addElement(t);
                }
            }
        }
        return v;
    }

    /**
     * Checks whether the newIndex (an expanding table's TableIndex object)
     * expands the given index.
     * @return <code>true</code> if the newIndex index include all indexes
     *  of index and appends more indexes.
     */
    public boolean isExpandingIndex(MIBIndexPart oldIndex,
                                    MIBIndexPart newIndex) {
        if (oldIndex == null || newIndex == null) {
            return false;
        }
        Vector oldVector = oldIndex.getIndexPartVector();
        Vector candidateVector = newIndex.getIndexPartVector();
        if (candidateVector.size() < oldVector.size()) {
            return false;
        }
        for (int i = 0; i < oldVector.size(); i++) {
            if (!oldVector.elementAt(i).equals(candidateVector.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets all tables augmenting table and all tables whose index is
     * expanded by the index of table.
     * @return a Vector of such tables or an
     * empty vector if there are none
     */
    public Vector<? extends MIBObjectType> getParentTables(MIBObjectType table) {
        MIBObject o;
        MIBObjectType t;
        MIBModule rootModule = getModule(table.getModuleID());
        MIBModule candidateModule;

        Vector<MIBObjectType> v = new Vector<MIBObjectType>();
        for (Enumeration en = objects(); en.hasMoreElements(); ) {
            o = (MIBObject)en.nextElement();
            if (o instanceof MIBObjectType) {
                t = (MIBObjectType)o;
                if (t.isTable() && t.hasIndexPart() &&
                    t.getIndexPart().isAugment() &&
                    t.getIndexPart().getIndexPart()[0].equals(table.getName())) {
                    candidateModule = getModule(t.getModuleID());
                    if (rootModule == null || candidateModule == null) {
                        v.addElement(t);
                        continue;
                    }
                    if (candidateModule.getModuleID().equals(rootModule.getModuleID()) ||
                        candidateModule.imports(table.getName(), rootModule.getModuleName())) {
                        v.addElement(t);
                    }
                } else if (t.isTable()
                        && t.hasIndexPart()
                        && ! t.getName().equals(table.getName())
                        && isExpandingIndex(t.getIndexPart(), table.getIndexPart())) {
                    v.addElement(t);
                }
            }
        }
        return v;
    }

    /**
     * Gets the ObjectType for a table instance.
     */
    public MIBObjectType getObjectType(ObjectID oid) {
        Pair splitOids;
        MIBObjectType obj;
        try {
            splitOids = getSplittedObjectID(oid);
            if (splitOids == null) {
                return null;
            }
            MIBObject o = getObject((ObjectID)splitOids.first);
            if (!(o instanceof MIBObjectType)) {
                return null;
            }
            obj = (MIBObjectType)o;
        } catch (ObjectIDFormatException ex) {
            return null;
        }
        return obj;
    }

    /**
     * Gets the table entry of <code>o</code>. If o is a table entry itself,
     * the object itself is returned.
     */
    public MIBObjectType getTableEntry(MIBObject o) {
        if (!(o instanceof MIBObjectType)) {
            return null;
        }
        MIBObjectType ot = (MIBObjectType)o;
        if (ot.isTable()) {
            return ot;
        }
        Vector v = getChildren(ot);
        if (v.size() == 0) {
            return null;
        }
        MIBObject obj = (MIBObject)v.firstElement();
        if (!(obj instanceof MIBObjectType)) {
            return null;
        }
        ot = (MIBObjectType)obj;
        if (!ot.isTable()) {
            return null;
        }
        return ot;
    }

    /**
     * Finds the subsequent MIB object for a specified object identifier.
     * @param oid the oid to get the next MIB object for
     * @return MIBObject the closest successor with an object ID different
     *                   from oid or null if there is no such successor.
     * @see #getNextSibblingObject(ObjectID)
     */
    public MIBObject getNextObject(ObjectID oid) {
        MIBObject obj;
        OrderedMapIterator iter = oids.lowerBound(oid);
        for (;!iter.atEnd() ;) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (!obj.getOid().equals(oid)) {
                return obj;
            }
            iter.advance();
        }
        return null;
    }

    /**
     * Finds the preceding MIB object for a specified object identifier.
     * @param oid the oid to get the previous MIB object for
     * @return MIBObject the closest predecessor with an object ID different
     *                   from oid or null if there is no such predecessor.
     * @see #getPrevSibblingObject(ObjectID)
     */

    public MIBObject getPrevObject(ObjectID oid) {
        MIBObject obj;
        OrderedMapIterator iter = oids.upperBound(oid);
        // walk back to the object with the given oid
        while (!iter.atBegin() &&
               (iter.get() == null ||
                !((MIBObject)((Pair)iter.get()).second).getOid().equals(oid))) {
            iter.retreat();
        }

        while (!iter.atEnd() && !iter.atBegin() ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (!obj.getOid().equals(oid)) {
                return obj;
            }
            iter.retreat();
        }
        return null;
    }

    public MIBObject getNextSibblingObject(ObjectID oid) {
        MIBObject obj;
        OrderedMapIterator iter = oids.lowerBound(oid);
        for (;!iter.atEnd() ;) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (!obj.getOid().equals(oid)) {
                if (obj.getOid().isPeerOf(oid)) {
                    return obj;
                }
            }
            iter.advance();
        }
        return null;
    }

    public MIBObject getPrevSibblingObject(ObjectID oid) {
        MIBObject obj;
        OrderedMapIterator iter = oids.upperBound(oid);
        if (!iter.atBegin() && iter.atEnd()) {
            iter.retreat();
        }
        // walk back to the object with the given oid
        while (!iter.atBegin() &&
               !((MIBObject)((Pair)iter.get()).second).getOid().equals(oid)) {
            iter.retreat();
        }

        while (!iter.atBegin() ) {
            obj = (MIBObject)((Pair)iter.get()).second;
            if (!obj.getOid().equals(oid)) {
                if (obj.getOid().isPeerOf(oid)) {
                    return obj;
                }
            }
            iter.retreat();
        }
        return null;
    }

    /**
     * Invert a {@link Map}.
     */
    private static Map inverse(Map h) {
        Map newh = new HashMap(h.size());
        for (Object key : h.keySet()) {
            newh.put(h.get(key), key);
        }
        return newh;
    }

    /**
     * Returns the map of module IDs to module names for all imported
     * modules.
     * @see #getModuleName(Object)
     */
    public Map<Integer, String> getImportedModuleIDs() {
        return importedModuleIDs;
    }

    /**
     * Adds the inverse of the given map to the imported module IDs.
     * @param mids the map to invert and add
     * @return Map the inverse of <code>mids</code>
     */
    public Map<String, Integer> addImportedModuleIDsInverse(Map<Integer, String> mids) {
        Map result = inverse(mids);
        addImportedModuleIDs(result);
        return result;
    }

    public void removeImportedModuleID(Object moduleID) {
        importedModuleIDs.remove(moduleID);
    }

    /**
     * Adds the given map of module IDs to imported module names to this
     * repository.
     */
    public void addImportedModuleIDs(Map<Integer, String> mids) {
        importedModuleIDs.putAll(mids);
    }

    /**
     * Retrieves the name of a module by module ID.
     * @param moduleID the module ID
     * @return String the mapped nname for the given module ID (or
     *    <code>null</code> if there is no mapped name
     */

    public String getModuleName(Object moduleID) {
        Object m;
        if ((m = moduleIDs.get(moduleID)) != null) {
            return ((MIBModule)m).getModuleName();
        }
        return importedModuleIDs.get(moduleID);
    }

    /**
     * Frees the user objects of every object in the repository.
     */
    public void freeUserObjects() {
        MIBObject o;
        for (Enumeration<? extends MIBObject> en = objectsByName(); en.hasMoreElements(); ) {
            o = en.nextElement();
            o.freeUserObjects();
        }
    }

}
