package com.taldatec.smiparser;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;
import com.taldatec.smi.IObject;
import com.taldatec.smi.event.ImportModuleEvent;
import com.taldatec.smi.event.ImportModuleListener;
import com.objectspace.jgl.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Encapsulates a cache for objects that already have been declared and remembers all imports.
 */
public class ParseScope {

    protected MIBRepository rep = new MIBRepository();
    // map(StringToken, LinkedList(Pair(array(StringToken), StringToken))):
    protected Map unresolved = new HashMap(10);
    protected Map unresolvedSyntaxes = new HashMap(10);
    protected Map knownObjects = new HashMap(100);
    protected Map registeredObjects = new HashMap(100);
    protected Map sequences = new HashMap(100);    // sequences identified by a string which is its name
    protected Vector wrongTypes = new Vector(10);    // when resolving syntaxes, compare existing type with expected
    protected String scope = null;
    protected ImportModuleListener importer = null;
    protected SMIParseExceptionHandler errorHandler;

    /**
     * Creates an instance with the specified scope name as the initial scope.
     *
     * @param scopeName the initial scope name.
     */
    public ParseScope(String scopeName, ImportModuleListener importer) {
        scope = scopeName;
        this.importer = importer;
        init();
    }

    public String getScope() {
        return scope;
    }

    public SMIParseExceptionHandler getErrorHandler() {
        return errorHandler;
    }

    public void setImporter(ImportModuleListener importer) {
        this.importer = importer;
    }

    public void setErrorHandler(SMIParseExceptionHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Everything is rebuilt here, so any earlier imports, known names and pending resolutions are
     * discarded. Built-in objects then pass through addKnownObject so their OIDs are registered
     * for later duplicate checks.
     */
    public void init() {
        // add built-in repository initially
        rep = new MIBRepository(true);

        unresolved = new Hashtable(10);
        unresolvedSyntaxes = new Hashtable(10);
        // A load factor of 10.0 lets the table hold about ten entries per bucket before it
        // rehashes, which trades lookup speed for fewer resizes.
        knownObjects = new Hashtable(100, (float) 10.0);
        registeredObjects = new Hashtable(100);
        sequences = new Hashtable(100);
        wrongTypes = new Vector(10);
        //add built-in objects
        Enumeration en = rep.objects();
        while (en.hasMoreElements()) {
            MIBObject o = (MIBObject) en.nextElement();
            try {
                // No error handler is normally set while init runs from the constructor, so a
                // duplicate among built-ins could not be reported here anyway.
                addKnownObject(o);
            } catch (SMIParseException ex) {
                //never happens
            }
        }
    }

    /**
     * The given repository is tried first and the listener only when the module is absent there.
     * Returns false when neither supplies objects, including when the listener leaves the event's
     * objects null.
     */
    public boolean importModule(String moduleName, MIBRepository repository, boolean allObjects) {
        // check if module is available in the given repository
        IObject[] objs;
        MIBModule mod = repository.getModule(moduleName);
        if (mod != null) {
            objs = mod.getObjects();
        } else {
            //call handler
            if (importer != null) {
                ImportModuleEvent event = new ImportModuleEvent(this, moduleName);
                importer.importModule(event);
                objs = event.getObjects();
            } else {
                return false;
            }
        }

        if (objs == null) {
            return false;
        }
        // Entries that are not MIBObject instances are skipped silently.
        for (int i = 0; i < objs.length; i++) {
            // add to repository
            if (objs[i] instanceof MIBObject) {
                rep.addObject((MIBObject) objs[i]);
                // This put bypasses addKnownObject, so there is no duplicate-OID check and an
                // earlier known object with the same name is overwritten.
                if (allObjects) {
                    // add to known objects
                    knownObjects.put(objs[i].getName(), objs[i]);
                }
            }
        }
        return true;
    }

    public MIBObject getObject(String moduleID, String objectName) {
        return rep.getObject(moduleID, objectName);
    }

    public ObjectID getObjectID(String objectName) {
        // get it from known objects
        MIBObject o = (MIBObject) knownObjects.get(objectName);
        if (o == null) {
            return null;
        } else {
            return o.getOid();
        }
    }

    public ObjectID getObjectID(String moduleID, String objectName) {
        return rep.getObjectID(moduleID, objectName);
    }

    public boolean isModuleAlreadyImported(String moduleID) {
        if ((moduleID == null) || (rep.getModule(moduleID) == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks if an object or object type is known (was defined before).
     *
     * @param objectName the object or type name to be checked.
     * @return true if the object or type is known.
     */
    public boolean isObjectKnown(String objectName) {
        if (knownObjects.get(objectName) == null) {
            return false;
        } else {
            return true;
        }
    }

    public MIBObject getKnownObject(String objectName) {
        return (MIBObject) knownObjects.get(objectName);
    }

    public String getModuleName(Object objectID) {
        MIBModule m = rep.getModule(objectID);
        if (m == null) {
            return null;
        } else {
            return m.getModuleName();
        }
    }

    public void addObject(MIBObject obj) {
        rep.addObject(obj);
    }

    /**
     * Duplicate OIDs are reported only through the error handler, never thrown, so callers that
     * catch the exception here never see it. Without a handler the duplicate passes silently.
     */
    public void addKnownObject(MIBObject obj) throws SMIParseException {
        // produce duplicate registration error
        switch (obj.getType()) {
            // Objects of types 4 and 10 take no part in OID registration or the duplicate check.
            case 4:
            case 10:
                break;
            default: {
                MIBObject found;
                if ((found = (MIBObject) registeredObjects.get(obj.getOid())) != null) {
                    Vector params = new Vector();
                    params.addElement(obj.getName());
                    params.addElement(found.getName());
                    params.addElement(obj.getPrintableOid());
                    if (errorHandler != null) {
                        if (obj.userObject instanceof Token) {
                            Token tok = (Token) obj.userObject;
                            errorHandler.error(new SMIParseException(
                                    new SemanticError(2000,
                                            tok.beginLine, tok.beginColumn, tok.endPos, tok, obj.getName(), obj.getName(),
                                            new String[]{}), 2000, params));
                        } else {
                            errorHandler.error(new SMIParseException(
                                    "Duplicate OID registration", 2000,
                                    params));
                        }
                    }
                }
                // Even after a duplicate is reported, the newer object replaces the older one as
                // the owner of that OID.
                registeredObjects.put(obj.getOid(), obj);
            }
        }

        // For names, the first definition wins. A later object with the same name is kept only
        // when the existing one has a negative module ID.
        MIBObject objectInBase = (MIBObject) knownObjects.get(obj.getName());
        if (objectInBase == null) {
            knownObjects.put(obj.getName(), obj);
        } else if (objectInBase.getModuleID().intValue() < 0) {
            // an object with a negative module ID is replaced by the newly seen object
            knownObjects.put(obj.getName(), obj);
        }

    }

    /**
     * The old entry is removed first because addKnownObject would otherwise keep the existing
     * object under that name. The OID check still runs, so re-adding an object under an OID
     * already registered reports a duplicate through the handler.
     */
    public final void replaceKnownObject(String objectName, MIBObject obj) {
        // remove old one
        knownObjects.remove(objectName);
        try {
            addKnownObject(obj);
        } catch (SMIParseException ex) {
            // never happens
        }
    }


    /**
     * One shared Pair is filed under every symbolic name in the OID. A later change to its OID
     * array through any list is therefore seen through all of them.
     */
    public final void addUnresolvedName(StringToken[] oid, StringToken name) {


        // register the pair under each symbolic name of the OID
        Pair p = new Pair(oid, name);
        LinkedList<String> names = splitNames(oid);
        for (String strName : names) {
            StringToken st = new StringToken(strName, null);
            LinkedList pairs = (LinkedList) unresolved.get(st);
            if (pairs == null) {
                pairs = new LinkedList();
                unresolved.put(st, pairs);
            }
           pairs.add(p);
            }
    }

    /**
       * Extract the names not starting with a digit from the ObjectID tokens.
       * To catch cases such as circular OBJECT IDENTIFIER definitions,
       * we add these names to the unresolved list,
       * names with the same spelling as the ObjectID will eventually
       * match them.
       * Example: <code>aliasName OBJECT IDENTIFIER ::= { aliasName mib-2 }</code>
       * @param tokens
       * @return List of Strings with valid names.
       */
      private static LinkedList splitNames(StringToken[] tokens) {
          LinkedList<String> names = new LinkedList<String>();
          for (int i=0; i < tokens.length; i++) {
              String tok = tokens[i].string;
              // Empty tokens and tokens starting with a digit are not names and are dropped.
              if (tok.length() > 0 && !Character.isDigit(tok.charAt(0)))
                  names.add(tok);
          }
           return names;
      }

    /**
     * nameSpace is the OID of objectName. It is spliced in where objectName appears in each
     * pending OID.
     */
    public final void checkUnresolved(StringToken objectName, StringToken[] nameSpace) {
        LinkedList<Pair> list = (LinkedList) unresolved.get(objectName);
        if (list != null) {
            ListIterator<Pair> it = list.listIterator();
            while (it.hasNext()) {
                //try resolve
                Pair p = it.next();
                StringToken[] missingOID = (StringToken[]) p.first;
                StringToken missingName = (StringToken) p.second;
                // only resolve if not last in chain
                int insertPos = Arrays.asList(missingOID).indexOf(objectName);
                // A match in the last position is not resolved here, so an OID never resolves from
                // its final label alone.
                if ((insertPos >= 0) && (insertPos < missingOID.length - 1)) {
                    StringToken[] mergedOID = spliceOid(nameSpace, missingOID, insertPos);
                     ObjectID oid = SMIObjectIdentifier.buildObjectID(mergedOID);
                    // When the merged OID is still invalid, it is stored back so that a later name
                    // can resolve the rest of it.
                    if (oid.isValid()) {
                        //remove from list
                        it.remove();
                        //add to known objects
                        try {
                            addKnownObject(new MIBObject(oid, missingName.string));
                        } catch (SMIParseException ex) {
                            // never happens
                        }
                    } else {
                        p.first = mergedOID;
                    }
                }
            }
        }
    }

    /**
     * Replaces the single token splice[insertPos] with all of base. For example, base of length 3,
     * splice of length 4 and insertPos 1 give a result of length 6: splice[0], base[0..2],
     * splice[2], splice[3].
     */
    private static StringToken[] spliceOid(StringToken[] base, StringToken[] splice, int insertPos) {
        StringToken[] mergedOID =
                new StringToken[splice.length - 1 + base.length];
        if (insertPos > 0) {
            System.arraycopy(splice, 0, mergedOID, 0, insertPos);
        }
        if (base.length > 0) {
            System.arraycopy(base, 0, mergedOID, insertPos,
                    base.length);
        }
        System.arraycopy(splice, insertPos + 1, mergedOID,
                insertPos + base.length, splice.length - insertPos - 1);
        return mergedOID;
    }

    private static boolean isNumeric(String s) {
        try {
            Long.parseLong(s);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }


    public void resolveNames() {
        // Each pending OID is resolved from its first non-numeric token, using the repository
        // instead of names from this scope.
        for (Iterator<LinkedList> i = unresolved.values().iterator(); i.hasNext();) {
            LinkedList pairs = i.next();
            ListIterator<Pair> it = pairs.listIterator();
            while (it.hasNext()) {
                //try resolve
                Pair p = it.next();
                StringToken[] missingOID = (StringToken[]) p.first;
                StringToken missingName = (StringToken) p.second;
                ObjectID oid = null;
                // find the first non numeric token
                StringToken restOID = null;
                int insertIndex = -1;
                for (int j=0; j < missingOID.length; j++) {
                    if (!isNumeric(missingOID[j].string)) {
                        restOID = missingOID[j];
                        insertIndex = j;
                        break;
                    }
                }

                // A label starting with an upper-case letter is read only as MODULE.OBJECT.
                // Without a dot it stays unresolved.
                if (Character.isUpperCase(restOID.string.charAt(0))) {
                    //MODULE.OBJECT ??
                    int pos = restOID.string.indexOf('.');
                    if (pos >= 0) {
                        String moduleName = restOID.string.substring(0, pos);
                        String objectName = restOID.string.substring(pos + 1);
                        oid = rep.getObjectID(moduleName, objectName);
                        if (oid != null) {
                            // The token is rewritten in place, and the Pair's array is shared, so
                            // later passes see the plain object name.
                            restOID.string = objectName;
                        }
                    }
                } else {
                    // resolvable OID?
                    oid = rep.getObjectID(restOID.string);
                }
                if (oid != null) {
                    // we have a solution for the first token of OID,
                    // now merge with the requested OID
                     String[] oidStrings = ObjectID.toArray(oid.toString());
                    StringToken[] oidTokens = new StringToken[oidStrings.length];
                    for (int j = 0; j < oidStrings.length; j++) {
                        oidTokens[j] = new StringToken(oidStrings[j], null);
                    }
                    // The numeric repository OID replaces the label. For example, with insertIndex
                    // 0 and a pending OID of length 2, a resolved OID of 4 arcs gives 5 tokens.
                    StringToken[] mergedOID = spliceOid(oidTokens, missingOID, insertIndex);

                    oid = new ObjectID(SMIObjectIdentifier.buildObjectID(mergedOID));
                    if (oid.isValid()) {
                        //remove from list
                        it.remove();
                        //add to known objects
                        try {
                            MIBObject mo = new MIBObject(oid, missingName.string);
                            // The merged tokens stay attached to the new object. For objects
                            // created this way, userObject is not a Token, so a duplicate report
                            // falls back to the plain message.
                            mo.userObject = mergedOID;
                            addKnownObject(mo);
                        } catch (SMIParseException ex) {
                            // never happens
                        }
                    } else {
                        // Partial progress is kept so the next call continues from the merged
                        // tokens.
                        p.first = mergedOID;
                    }
                }
            }
            // all pairs for this name handled, if empty -> cleanup
            if (pairs.size() == 0) {
                i.remove();
            }
        }
    }

    /**
     * Returns true if unresolved logical names exist.
     *
     * @return true if unresolved logical names exist.
     */
    public boolean existsUnresolvedNames() {
        // This call has a side effect: it runs a resolution pass before counting.
        resolveNames();
        if (unresolved.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Iterator getUnresolvedNames() {
        return unresolved.values().iterator();
    }


    public void checkUnresolvedSyntax(StringToken missingSyntax) {
        if (knownObjects.get(missingSyntax) == null) {
            // String.class marks an entry that needs no type check once it is resolved.
            unresolvedSyntaxes.put(missingSyntax, String.class);
        }
    }

    public StringToken getUnresolvedSyntax(String syntaxString) {
        //cycle through the keys and compare the token text
        Iterator iter = unresolvedSyntaxes.keySet().iterator();
        Object o;
        while (iter.hasNext()) {
            o = iter.next();
            if ((o instanceof StringToken)
                    && (syntaxString.equals(((StringToken) o).string))) {
                return (StringToken) o;
            }
        }
        return null;
    }

    /**
     * Two classes conflict when they differ and neither is assignable from the other.
     */
    private static boolean isConflictingType(Class object, Class expected) {
        return !object.equals(expected) &&
                (MIBObject.class.equals(object)
                        ||
                        !object.isAssignableFrom(expected) &&
                        !expected.isAssignableFrom(object));
    }

    public void checkUnresolvedObject(StringToken missingObject, Class expectedClass) {
        MIBObject mo = (MIBObject) knownObjects.get(missingObject);
        // An object is still treated as missing if it is a textual convention or has an empty OID,
        // not only when it is absent.
        if (mo == null || mo instanceof MIBTextualConvention
                || (mo.getOid().isEmpty())
                || (expectedClass != null && isConflictingType(mo.getClass(), expectedClass))) {
            //object isn't known or doesn't have the expected type
            if (expectedClass == null) {
                expectedClass = String.class;
            }
            unresolvedSyntaxes.put(missingObject, expectedClass);
        }
    }


    /**
     * Returns true if unresolved syntaxes exist.
     *
     * @return true if unresolved syntaxes exist.
     */
    public boolean existsUnresolvedSyntaxes() {
        if (unresolvedSyntaxes.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void resolveSyntaxes() {
        Map.Entry me;
        StringToken key = null;
        Class expectType;
        Object found;
        Iterator iter = null;
        // if at least one match for an object with known name found, then restart the whole process
        // necessary if a set of objects is defined with syntax defined in a set of others defined afterwards
        boolean foundOne = true;
        // Each successful match ends the inner pass and starts a new iteration. Removing an entry
        // while the map's own iterator is in use would break that iteration. The outer loop stops
        // after a full pass that finds nothing, so the cost can grow quadratically with the number
        // of entries.
        while (foundOne) {
            foundOne = false;
            iter = unresolvedSyntaxes.entrySet().iterator();
            while (iter.hasNext()) {
                me = (Map.Entry) iter.next();
                key = (StringToken) me.getKey();
                expectType = (Class) me.getValue();
                //check if known now
                found = knownObjects.get(key.string);
                if (found != null) {
                    //restart inner loop
                    foundOne = true;
                    //remove from unresolved map
                    unresolvedSyntaxes.remove(key);
                    // Type comparison needs an expected class with a public no-argument
                    // constructor that produces a MIBObject. Any failure there is only printed,
                    // and the entry still counts as resolved.
                    if (!expectType.equals(new String().getClass())) {
                        // compare types
                        try {
                            String expectedTypeString = ((MIBObject) expectType.newInstance()).getTypeString();
                            String foundTypeString = ((MIBObject) found).getTypeString();
                            // an expected type with the entry type string is not reported
                            if (isConflictingType(found.getClass(), expectType)
                                    && (!SMI.ENTRY_TYPES[10].equals(expectedTypeString))) {
                                // Each tuple holds the token, the expected type string and the
                                // found type string. Entries are only ever added, never cleared.
                                Object[] wt = new Object[]{key, expectedTypeString, foundTypeString};
                                wrongTypes.add(wt);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    //restart inner loop
                    break;
                }
            } //while
        }
    }

    /**
     * Returns true if missing objects with wrong types exist.
     *
     * @return true if missing objects with wrong types exist.
     */
    public boolean existsWrongTypes() {
        if (wrongTypes.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an iterator of tuples of form [StringToken, ExpectedType, FoundType]
     * describing wrong types encountered.
     *
     * @return a Iterator.
     */
    public Iterator getWrongTypes() {
        return wrongTypes.iterator();
    }


    public Iterator getUnresolvedSyntaxes() {
        return unresolvedSyntaxes.entrySet().iterator();
    }



    /**
     * Defining a sequence again replaces its previous element vector with an empty one.
     */
    public void addSequence(String sequenceIdentifier) {
        sequences.put(sequenceIdentifier, new Vector());
    }

    public Vector getSequence(String sequenceIdentifier) {
        return (Vector) sequences.get(sequenceIdentifier);
    }

    /**
     * Lists all lower case declared object identifier within this scope, including imports which still haven't been
     * resolved. May be empty but not null.
     *
     * @return a List of String instances.
     */
    public List<String> getKnownLowerCaseNames() {
        List<String> names = new ArrayList<String>();
        for (String str : (Set<String>) knownObjects.keySet()) {
            // Empty names are skipped. Names starting with a digit or any other non-letter appear
            // in neither this list nor the upper-case list.
            if (str.length() > 0 && Character.isLowerCase(str.charAt(0))) {
                names.add(str);
            }
        }
        return names;
    }

    /**
     * Lists all upper case declared object identifier within this scope, including imports which still haven't been
     * resolved. May be empty but not null.
     *
     * @return a List of String instances.
     */
    public List<String> getKnownUpperCaseNames() {
        List<String> names = new ArrayList<String>();
        for (String str : (Set<String>) knownObjects.keySet()) {
            if (str.length() > 0 && Character.isUpperCase(str.charAt(0))) {
                names.add(str);
            }
        }
        return names;
    }
}
