/*
 * Walks a parsed SMI or PIB syntax tree as a visitor and turns each definition into objects of a
 * MIB repository, then runs semantic checks on the finished module. visit dispatches on the node
 * id: a module node (id -4 read as SMIMib, -29 as PIBMib) opens a new module through readModule.
 * The nodes below it fill in currentModule, currentObject and currentSyntax, which later nodes of
 * the same definition rely on because a node is handled before its children. New objects go into
 * the local repository rep and are registered with the shared SMIRepository, whose scope, known
 * objects and unresolved-name queues link modules together. After the children of an id -4 node,
 * checkModule resolves pending names and syntaxes and checks imports, access, groups, indexes,
 * default values, compliances and agent capabilities. Every problem goes to error(), which
 * collects distinct exceptions and throws only once the list reaches maxErrors, so code after a
 * report may keep running.
 */
package com.taldatec.smiparser;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBCompliance;
import com.taldatec.mib.MIBComplianceModule;
import com.taldatec.mib.MIBCondGroup;
import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBException;
import com.taldatec.mib.MIBGroup;
import com.taldatec.mib.MIBImport;
import com.taldatec.mib.MIBIndexPart;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBNotifyType;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRange;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBRevision;
import com.taldatec.mib.MIBSupportedModule;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.MIBVariation;
import com.taldatec.mib.ObjectID;
import com.taldatec.mib.ObjectIDFormatException;
import com.taldatec.mib.pib.PIBIndexPart;
import com.taldatec.mib.pib.PIBModule;
import com.taldatec.mib.pib.PIBObjectType;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smiparser.pib.PIBIndex;
import com.taldatec.smiparser.pib.PIBMib;
import com.objectspace.jgl.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Acts both as the tree visitor (visit) and as its own error sink (error); the data argument
 * passed through visit is expected to be a Vector that collects one ModuleInfo per module opened.
 */
public class SMI2Java implements SMIParseExceptionHandler, SMIParserVisitor {
    
    /**
     * Syntax name that an object with a tag (getTag) must have, and that in turn requires a tag;
     * recheckObject resolves the tag and expects the tagged object's syntax to be PIB_TAG_ID.
     */
    public static final String PIB_TAG_REFERENCE_ID = "TagReferenceId";
    /**
     * Syntax name paired with PIB references the same way: an object with this syntax needs
     * getPibReferences, and recheckObject requires the referenced object to be a table.
     */
    public static final String PIB_REFERENCE_ID = "ReferenceId";
    /**
     * Syntax name the object named by a tag must have; otherwise recheckObject reports 1700
     * listing this expected name and the one found.
     */
    public static final String PIB_TAG_ID = "TagId";
    
    /**
     * Repository of the module being built; readModule and readObject add to it, setParseContext
     * fills it with clones, checkModule iterates it and getRepository hands it out.
     */
    protected MIBRepository rep = null;
    /**
     * Shared parser repository: its scope holds the repositories of imported modules, and it keeps
     * known objects, sequences and the queues of unresolved names and syntaxes that reading fills
     * and checkModule drains.
     */
    protected SMIRepository smiRep;
    /**
     * Module opened by readModule or cloned by setParseContext; every object read afterwards takes
     * its module ID.
     */
    protected MIBModule currentModule = null;
    protected boolean currentModuleImportListFound = false;
    /**
     * Non-null while a module is open; visit handles only module nodes while it is null, and it is
     * reset after checkModule.
     */
    protected ModuleInfo currentModuleInfo = null;
    /**
     * Definition being filled by child nodes; null after a definition whose OID could not be
     * resolved, which makes the readers that test it skip that definition's children.
     */
    protected MIBObject currentObject = null;
    protected MIBObjectType currentObjectType = null;
    /**
     * Syntax that range and enumeration nodes extend; reset to null at each definition node (id
     * -1) and set by readObjectType, by a textual convention node, or by the first syntax node
     * read.
     */
    protected MIBSyntax currentSyntax = null;
    /**
     * Maps an uppercase type-3 syntax name to the object type declaring it, so readSeqEntries can
     * find the owner of a SEQUENCE from the SEQUENCE's own name.
     */
    protected Map tableEntryToObject = null;
    /**
     * Maps an object name token to the syntax token last declared for it; checkSyntax compares
     * each new declaration against this entry.
     */
    protected Map nameToSyntax = null;
    /**
     * Maps the vector of column names of a SEQUENCE to its parsed entry pairs; checkSequence looks
     * it up by the table's entry vector to find source tokens of misordered entries.
     */
    protected Map nameSequences;
    /**
     * Maps keys of the form owner name, space, variable name to the token where that variable
     * appears in the owner's list, so errors can point at the list entry instead of at the owner.
     */
    protected Map<String, StringToken> objectLists;
    /**
     * Maps a PIB index name not yet defined when a table used it to that table; checkPibObjectType
     * consults it when the named object is read later.
     */
    protected Map<String, PIBObjectType> pibInstanceIds;
    /**
     * Every group read by readObject or taken from a parse context; findGroups scans it linearly.
     */
    protected Vector groups = null;
    /**
     * Bit flags tested with masks 1, 2, 4 and 8 by the checks; the constructor and setOptions
     * overwrite this initial value.
     */
    protected int options = 0x4;
    /**
     * Set from the module node, forced to 2 by a module identity and to -1 by a PIB module
     * identity; checkAccess and checkNoDescendant branch on whether it is 1.
     */
    protected int currentSMIVersion = 1;
    /**
     * File name from the last file node; only its base name is stored on the module, and only when
     * storeFileName is set.
     */
    protected String currentFile = "";
    /**
     * Incremented after each checked module and used as the module ID when the import listener
     * supplies none.
     */
    protected int moduleCount = 0;
    /**
     * Limit for error(): with the default 0, the first new error already reaches it (size 1 >= 0)
     * and is thrown at once.
     */
    protected int maxErrors = 0;
    
    /**
     * This may be used to collect exceptions if <tt>maxErrors</tt> is > 1.
     */
    protected List errors = new LinkedList();
    /**
     * Source modules whose import failed; the failure is reported once per module, and missing
     * symbols from such a module are not reported again.
     */
    protected ArrayList failedImports = new ArrayList();
    /**
     * Read through Boolean.getBoolean, so it is true only when the system property exists and
     * equals "true", ignoring case.
     */
    protected boolean storeFileName = 
            Boolean.getBoolean("com.taldatec.smi.storeMIBFileName");
    protected static final Object[][] IMPORT_MAPPINGS = {{12, SMI.SMI_SYNTAX[12]}};
    
    /**
     * Stores the shared parser repository and the option bits and creates a fresh local repository
     * and empty lookup maps; the initial capacities only size the tables.
     */
    public SMI2Java(SMIRepository repository, int options) {
        smiRep = repository;
        this.options = options;
        rep = new MIBRepository();
        tableEntryToObject = new HashMap(150);
        nameToSyntax = new HashMap(150);
        nameSequences = new HashMap(50);
        objectLists = new HashMap(20);
        pibInstanceIds = new HashMap(10);
        groups = new Vector(10, 10);
    }
    
    /**
     * Returns the definition being filled; null before the first definition and after one whose
     * OID could not be resolved.
     */
    public MIBObject getCurrentObject() {
        return currentObject;
    }
    
    /** Sets the parse context e.g. from an external repository. The objects of
     * the specified module are added to the internal repository.
     * @param module the MIBModule to use as context
     * @param excludedObjectNames a list of String objects that are excluded
     *                            and will not be added to the new scope
     */
    public void setParseContext(MIBModule module, Set excludedObjectNames) {
        // First pass: makes the module's objects visible to name lookup in the shared scope and
        // rebuilds the lookup state that reading them from source would have created.
        Iterator objects = module.objectsIterator();
        
        while (objects.hasNext()) {
            MIBObject o = (MIBObject) objects.next();
            
            if (!excludedObjectNames.contains(o.getName())) {
                // The scope gets a clone while the original is registered as a known object; an
                // exception from addKnownObject is ignored so the remaining objects still load.
                smiRep.scope.addObject(o.getClone());
                
                try {
                    smiRep.scope.addKnownObject(o);
                } catch (SMIParseException ex) {
            			
                }
                
                if (o instanceof MIBObjectType) {
                    MIBObjectType ot = (MIBObjectType)o;
                    // Only tables get a sequence entry; every object type then also goes through
                    // the entry-type mapping below.
                    if (ot.isTable()) {
                        Vector v = new Vector();
                        Vector tableEntries = ot.getTableEntriesVector();
                        
                        for (String s : (Vector<String>) tableEntries) {
                            v.add(new Pair(new StringToken(s, null), null));
                        }
                        // The key is the list of column names and the value is a list of
                        // pairs of a StringToken without source token and no syntax, like the
                        // entries of a parsed SEQUENCE. checkSequence looks the sequence up by the
                        // same column-name vector.
                        nameSequences.put(ot.getTableEntriesVector(), v);
                    }
                    // Same mapping readObjectType makes for uppercase type-3 syntax names, so
                    // readSeqEntries can find this object by its syntax name.
                    MIBSyntax syn = ot.getSyntax();
                    if ((syn != null) &&
                            (Character.isUpperCase(syn.getSyntax().charAt(0))) &&
                            (syn.getType() == 3)) {
                        tableEntryToObject.put(syn.getSyntax(), ot);
                    }
                } else if (o instanceof MIBGroup) {
                    // Groups of the context module must be in the list so findGroups can match
                    // objects against them in checkGroups.
                    groups.add(o);
                } else if (o instanceof MIBCompliance) {
                    // Modules named by compliance clauses are imported now because checkCompliance
                    // looks them up in the scope repository.
                    MIBCompliance mc = (MIBCompliance) o;
                    Vector moduleVector = mc.getModules();
                    
                    if (moduleVector != null) {
                        for (Object obj : moduleVector) {
                            if (obj instanceof MIBComplianceModule) {
                                MIBComplianceModule module1 = (MIBComplianceModule) obj;
                                String moduleName = module1.getModuleName();
                                
                                if (moduleName != null && moduleName.trim().length()>0 && !smiRep.isModuleAlreadyImported(moduleName)) {
                                    smiRep.importModule(moduleName,rep,true);
                                }
                            }
                        }
                    }
                } else if (o instanceof MIBAgentCaps) {
                    // Each module supported by agent capabilities is imported for the same reason,
                    // since checkVariation resolves variations through the scope.
                    MIBAgentCaps agentCaps = (MIBAgentCaps)o;
                    Vector supported = agentCaps.getModules();
                    
                    for (MIBSupportedModule module1 : (Vector<MIBSupportedModule>) supported) {
                        if (!smiRep.isModuleAlreadyImported(module1.getSupports())) {
                            smiRep.importModule(module1.getSupports(),rep,true);
                        }
                    }
                }
            }
        }
        
        // Second step: loads each import source and registers every imported symbol that is not an
        // SMI keyword as a known object, so references to it resolve while this module serves as
        // context.
        Vector importsV = module.getImportsVector();
        
        for (MIBImport mibi : (Vector<MIBImport>) importsV) {
            if (!smiRep.isModuleAlreadyImported(mibi.getSource()))
                smiRep.importModule(mibi.getSource(), rep, false);
            
            String[] imports = mibi.getImports();
            
            for (int j = 0; j < imports.length; j++) {
                if (SMI.isKeyWord(imports[j])) {
                    continue;
                }
                // The symbol is looked up in the scope repository under its source module; a
                // symbol that cannot be found there is skipped without a report.
                MIBObject o = smiRep.scope.rep.getObject(mibi.getSource(), imports[j]);
                
                if (o != null) {
                    try {
                        smiRep.addKnownObject(o);
                    } catch (SMIParseException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // A clone becomes the current module and currentModuleInfo is set, so visit processes
        // nodes although no module node opened this module.
        currentModule = (MIBModule) module.getClone();
        currentModuleInfo = new ModuleInfo(module.getModuleName(),
                module.getImportSources());
        // Third pass repeats the exclusion filter and fills the local repository with clones, so
        // checkModule, which iterates rep, sees these objects as well.
        objects = module.objectsIterator();
        
        while (objects.hasNext()) {
            MIBObject o = (MIBObject) objects.next();
            
            if (!excludedObjectNames.contains(o.getName())) {
                rep.addObject(o.getClone());
            }
        }
    }
    
    /**
     * Repository holding every module and object built by this instance.
     */
    public final MIBRepository getRepository() {
        return rep;
    }
    
    /**
     * Token-kind accessors used to place errors; throwLocalizedError searches forward from a
     * definition's token for the returned kind.
     */
    protected final int getTokenSUPPORTS() {
        return SMIParserConstants.SUPPORTS;
    }
    
    protected final int getTokenDEFVAL() {
        return SMIParserConstants.DEFVAL;
    }
    
    protected final int getTokenSYNTAX() {
        return SMIParserConstants.SYNTAX;
    }
    
    protected final int getTokenWRITESYNTAX() {
        return SMIParserConstants.WRITE_SYNTAX;
    }
    
    /**
     * Reports 4000 on the token right after the given keyword kind (skip 1) when the syntax fails
     * isRestrictiveSyntax against the scope repository; oname is the only message argument.
     */
    protected void checkRestrictedSyntax(Token t, String oname, MIBSyntax syn,
            int token) throws SMIParseException {
        if (!syn.isRestrictiveSyntax(smiRep.scope.rep)) {
            throwLocalizedError(t, new Vector(Arrays.asList(oname)), 4000,
                    token, 1);
        }
    }
    
    /**
     * Validates a textual convention's display hint against its syntax; a convention without a
     * hint or without a syntax passes unchecked.
     */
    protected void checkDisplayHint(MIBTextualConvention ot) throws SMIParseException {
        if ((ot == null) || !ot.hasDisplayHint()) {
            return;
        }
        MIBSyntax syn = ot.getSyntax();
        
        if (syn == null) {
            return;
        }
        // A hint is rejected (4100) with enumerations or with the syntaxes at indices 2, 12, 3, 5,
        // 6 or 9 of SMI.SMI_SYNTAX.
        if (syn.hasEnums() || SMI.SMI_SYNTAX[2]
                .equals(syn.getSyntax()) || SMI.SMI_SYNTAX[12]
                        .equals(syn.getSyntax()) || SMI.SMI_SYNTAX[3]
                                .equals(syn.getSyntax()) || SMI.SMI_SYNTAX[5]
                                        .equals(syn.getSyntax()) || SMI.SMI_SYNTAX[6]
                                                .equals(syn.getSyntax()) || SMI.SMI_SYNTAX[9]
                                                        .equals(syn.getSyntax())) {
            
            throwLocalizedError(ot, new Vector(Arrays.asList(ot.getName())), 4100,
                    SMIParserConstants.DISPLAY_HINT, 1);
        } else if (Pattern.matches(SMIParser.DISPLAYHINT_FORMATS[1],ot.getDisplayHint())) {
            // A hint matching DISPLAYHINT_FORMATS[1] must not go with the syntax at index 1 of
            // SMI.SMI_SYNTAX, and any other hint must go with it; both mismatches report 4101 with
            // the convention name and the hint.
            if (SMI.SMI_SYNTAX[1].equals(syn.getSyntax())) {
                throwLocalizedError(ot, new Vector(Arrays.asList(ot.getName(),ot.getDisplayHint())), 4101,
                        SMIParserConstants.DISPLAY_HINT, 1);
            }
        } else {
            if (!SMI.SMI_SYNTAX[1].equals(syn.getSyntax())) {
            throwLocalizedError(ot, new Vector(Arrays.asList(ot.getName(),ot.getDisplayHint())), 4101,
                        SMIParserConstants.DISPLAY_HINT, 1);
            }
        }
    }
    
    /**
     * Records which syntax token is declared for an object name and reports 1200 when a later
     * declaration differs, unless option bit 2 is set; a null syntax is neither checked nor
     * recorded.
     */
    protected void checkSyntax(StringToken oname, StringToken syntax)
    throws SMIParseException {
        if (syntax == null) {
            return;
        }
        // readSeqEntries and readObjectType both feed this map, so a SEQUENCE entry and the
        // column's own definition are compared when their name tokens are equal as StringToken
        // keys.
        StringToken value = (StringToken) nameToSyntax.get(oname);
        
        if (value != null) {
            if (!syntax.equals(value)) {
                if ((options & 2) == 0) {
                    // The error is placed on the definition token of the object of that name in
                    // rep; without one it falls back to the name token.
                    MIBObject ot = rep.getObject(oname.string);
                    
                    if ((ot != null) && (ot.userObject instanceof Token)) {
                        Token t = (Token) ot.userObject;
                        SemanticError error = new SemanticError(1200, t.beginLine,
                                t.beginColumn, t.endPos, t, t.image,
                                oname.string,
                                new String[0]);
                        
                        this.error(new SMIParseException(error, 1200));
                    } else {
                        throwLocalizedError(oname.token, 1200);
                    }
                }
            }
        }
        // The newest syntax replaces the recorded one, so a third declaration is compared against
        // the second, not the first.
        nameToSyntax.put(oname, syntax);
    }
    
    /**
     * Opens a new module from a module node: creates it, stores header data, adds it to rep,
     * processes every import list and returns the ModuleInfo that visit appends to the result
     * vector.
     */
    protected ModuleInfo readModule(SMIMib mod) throws SMIParseException {
        this.currentSMIVersion = mod.version;
        Integer id = null;
        ImportModuleListener importer = smiRep.getModuleImporter();
        
        // The import listener may assign a module ID; when it returns null the running moduleCount
        // is used, e.g. 0 for the first module checked by this instance.
        id = importer.createModuleID(mod.getName());
        if (id == null) {
            id = new Integer(moduleCount);
        }
        // PIB modules get a PIBModule so PIB-specific readers (categories, PIB object types) can
        // recognise them by type.
        if (mod instanceof PIBMib) {
            currentModule = new PIBModule(mod.getName(), id);
        } else {
            currentModule = new MIBModule(mod.getName(), id);
        }
        // Clears the previous module's last definition so none of this module's nodes write into
        // it.
        currentObject = null;
        currentModule.setLastChange(new Date(System.currentTimeMillis()));
        // Only the base name of the file is stored; any exception while building it is ignored and
        // leaves the file name unset.
        if (storeFileName) {
            try {
                currentModule.setFileName((new File(this.currentFile)).getName());
            } catch (Exception ex) {
                
            }
        }
        currentModule.setName(mod.getName());
        // The start position is the token's end position minus its image length; e.g. endPos 120
        // with an image of 6 characters gives 114.
        if (mod.getToken() != null) {
            currentModule.setStartPosition(mod.getToken().endPos -
                    mod.getToken().image.length());
        }
        // An empty OID placeholder; a type-5 definition later renames the module in rep and gives
        // it its OID.
        currentModule.setOid(new ObjectID());
        currentModule.setSMIVersion(currentSMIVersion);
        currentModule.setCopyrightComment(mod.asn1Comment);
        currentModule.setCopyrightCommentEnd(mod.asn1EndComment);
        // The module is added to rep before its imports are read, because readImports adds the
        // import lists to it and calls createOids with its name.
        rep.addObject(currentModule);
        
        for (MIBImport mibi : mod.getImports()) {
            readImports(mibi);
        }
        // The ModuleInfo lists the module name and every import source of the node.
        return new ModuleInfo(currentModule.getModuleName(), 
                mod.getImportSources().toArray(new String[0]));
    }
    
    /**
     * Applies a module identity: switches to SMIv2, clears the revisions so revision nodes refill
     * them, and copies organization, contact and last-updated text.
     */
    protected void readModuleIdentity(SMIModule mid) throws SMIParseException {
        this.currentSMIVersion = 2;
        currentModule.setRevisionsVector( (Vector) null);
        currentModule.setOrganization(mid.getOrganization());
        currentModule.setContactInfo(mid.getContactInfo());
        currentModule.setLastUpdated(mid.getLastUpdated());
        currentModule.setSMIVersion(2);
        currentModule.setReleased(1);
        // Making the module the current object lets the following description, reference and
        // enumeration nodes attach to the module.
        currentObject = currentModule;
    }
    
    /**
     * PIB counterpart of readModuleIdentity: marks SMI version -1 and copies the categories when
     * the current module is a PIBModule.
     */
    protected void readPibModuleIdentity(com.taldatec.smiparser.pib.PIBModule mid) throws SMIParseException {
        this.currentSMIVersion = -1;
        if (currentModule instanceof PIBModule) {
            ((PIBModule) currentModule).setCategories(mid.getCategories());
        }
        currentModule.setRevisionsVector( (Vector) null);
        currentModule.setOrganization(mid.getOrganization());
        currentModule.setContactInfo(mid.getContactInfo());
        currentModule.setLastUpdated(mid.getLastUpdated());
        currentModule.setSMIVersion(-1);
        currentModule.setReleased(1);
        currentObject = currentModule;
    }
    
    /**
     * Creates the repository object for one definition, chosen by mib.getType(), after resolving
     * its OID; definitions whose OID stays unresolved are not created, except textual conventions,
     * which have no OID.
     */
    protected void readObject(SMIObject mib) throws SMIParseException {
        // Resolution goes through the shared repository, so imported names and earlier definitions
        // can serve as parent names.
        ObjectID fullOID = new ObjectID(mib.getPrintableOid(smiRep));
        
        if (!fullOID.isValid()) {
            // only checks first sub ID because lookup could have
            // failed.
            StringToken unresolvedOID = mib.getFirstUnresolvedSubId(smiRep);
            
            // An empty or absent first unresolved sub-ID produces no report here, though the
            // definition is still dropped below.
            if (unresolvedOID != null && unresolvedOID.string.length() > 0) {
                // For an uppercase symbol, sub-IDs 0 and 1 of the printable OID are taken as
                // module name and object name for getObjectID.
                if (Character.isUpperCase(unresolvedOID.string.charAt(0))) {
                    String module = fullOID.getSubID(0);
                    
                    // An uppercase symbol indicates a programming error
                    // or an external reference where the module name
                    // is required, too.
                    String oid = fullOID.getSubID(1);
                    
                    fullOID = smiRep.getObjectID(module, oid);
                    
                    // The 1502 report goes on the unresolved sub-ID's token if it has one, else on
                    // the definition's token with the sub-ID as name, else by name only; the
                    // lowercase branch below uses the same order.
                    if (fullOID == null) {
                        if (unresolvedOID.token != null) {
                            throwLocalizedError(unresolvedOID.token, 1502);
                        } else if (mib.getToken() != null) {
                            Token t = mib.getToken();
                            this.error(new SMIParseException(new SemanticError(1502,
                                    t.beginLine, t.beginColumn, t.endPos, t,
                                    unresolvedOID.string,
                                    t.image,
                                    new String[0]), 1502));
                        } else {
                            this.error(new SMIParseException(unresolvedOID.string, 1502));                            
                        }
                    }
                } else {
                    if (unresolvedOID.token != null) {
                        throwLocalizedError(unresolvedOID.token, 1502);
                    } else if (mib.getToken() != null) {
                        Token t = mib.getToken();
                        this.error(new SMIParseException(new SemanticError(1502,
                                t.beginLine, t.beginColumn, t.endPos, t,
                                unresolvedOID.string,
                                t.image,
                                new String[0]), 1502));
                    } else {
                        this.error(new SMIParseException(unresolvedOID.string, 1502));
                    }
                }
            }
        }
        // Type 4 is exempt because textual conventions carry no OID; for other types currentObject
        // is cleared so readers that test it skip this definition's child nodes.
        if ((mib.getType() != 4) && ((fullOID == null) || !fullOID.isValid())) {
            // prevent adding invalid objects
            currentObject = null;
            return;
        }
        switch (mib.getType()) {
            
            // Type 1 builds an object type, as a PIBObjectType inside a PIB module so
            // readPibObjectType accepts it.
            case 1: {
                if (currentModule instanceof PIBModule) {
                    currentObject = new PIBObjectType(
                            new ObjectID(mib.getPrintableOid(smiRep)),
                            mib.getName(),
                            currentModule.getModuleID());
                } else {
                    currentObject = new MIBObjectType(
                            new ObjectID(mib.getPrintableOid(smiRep)),
                            mib.getName(),
                            currentModule.getModuleID());
                }
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            }
            
            // Types 2 and 3 both become notifications; the type is passed on so the object keeps
            // which of the two it came from.
            case 2:
            case 3: {
                currentObject = new MIBNotifyType(
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName(),
                        currentModule.getModuleID(),
                        mib.getType());
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            }
            
            // Textual conventions are registered by name only; their display hint and syntax
            // arrive later from the textual convention node (id -22).
            case 4: {
                currentObject = new MIBTextualConvention(
                        mib.getName(),
                        currentModule.getModuleID());
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            }
            
            // Type 5 gives the module itself its OID and name in rep and sets its status and
            // comments; currentObject is left as it was, so the block after the switch applies to
            // that object when it is not null.
            case 5: {
                rep.renameObject(currentModule,
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName());
                currentModule.setStatus(mib.getStatus());
                currentModule.setComment(mib.asn1Comment);
                currentModule.setInlineComment(mib.inlineAsn1Comment);
                break;
            }
            
            // Groups of type 6 and 7 are also appended to groups so findGroups can check
            // membership later.
            case 6:
            case 7:
                currentObject = new MIBGroup(
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName(),
                        currentModule.getModuleID(),
                        mib.getType());
                currentObject.setStatus( mib.getStatus());
                rep.addObject(currentObject);
                groups.addElement(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            
            case 8:
                currentObject = new MIBCompliance(
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName(),
                        currentModule.getModuleID());
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            
            case 9:
                currentObject = new MIBAgentCaps(
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName(),
                        currentModule.getModuleID());
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
            
            // Any other type becomes a plain MIBObject.
            default:
                currentObject = new MIBObject(
                        new ObjectID(mib.getPrintableOid(smiRep)),
                        mib.getName(),
                        currentModule.getModuleID());
                currentObject.setStatus(mib.getStatus());
                rep.addObject(currentObject);
                smiRep.addKnownObject(currentObject);
                break;
        }
        // Common completion: module ID, sequence ID, comments only where none is set yet, the
        // released flag, and the definition token kept in userObject, from which later errors
        // compute their position.
        if (currentObject != null) {
            currentObject.setModuleID( currentModule.getModuleID());
            currentObject.setSequenceID( mib.sequenceID);
            if (!currentObject.hasComment()) {
                currentObject.setComment( mib.asn1Comment);
            }
            if (!currentObject.hasInlineComment()) {
                currentObject.setInlineComment( mib.inlineAsn1Comment);
            }
            currentObject.setReleased( 1);
            currentObject.userObject = mib.getToken();
            smiRep.addObject(currentObject);
        } else {
            // Reached only for type 5 when no current object is set; a plain object with the
            // definition's OID and name is still added to the shared repository.
            smiRep.addObject(new MIBObject(
                    new ObjectID(mib.getPrintableOid(smiRep)), 
                    mib.getName()));
        }
    }
    
    /**
     * Returns the source StringToken kept on a syntax when there is one, preserving its position
     * for error messages; otherwise a token-less StringToken of the syntax name, and null for a
     * null syntax.
     */
    protected final StringToken getStringToken(MIBSyntax mibs) {
        if (mibs==null) return null;
        if (mibs.userObject != null) {
            return (StringToken) mibs.userObject; 
        }
        return new StringToken(mibs.getSyntax(), null);
    }
    
    /**
     * Acts only when readObject created a PIBObjectType; the shared object-type data is read first
     * so the PIB checks can see the syntax and index.
     */
    protected void readPibObjectType(com.taldatec.smiparser.pib.PIBObjectType pibot) throws SMIParseException {
        if (!(currentObject instanceof PIBObjectType)) {
            return;
        }
        readObjectType(pibot);
        PIBObjectType ot = (PIBObjectType) currentObject;
        
        // PIB clauses are stored as plain strings, while pibot keeps the StringTokens that
        // position errors in checkPibObjectType.
        ot.setInstallErrors(pibot.getInstallErrors());
        ot.setUniqueObjects(convertStringToken(pibot.getUniqueObjects()));
        ot.setPibReferences(convertStringToken(pibot.getPibReferences()));
        ot.setTag(convertStringToken(pibot.getTag()));
        checkPibObjectType(ot, pibot);
    }
    
    /**
     * Copies the object-type clauses into the current MIBObjectType and registers what its syntax
     * needs: resolution of named syntaxes and, for uppercase type-3 names, the table-entry
     * mapping.
     */
    protected void readObjectType(SMIObjectType otype) throws SMIParseException {
        if (!(currentObject instanceof MIBObjectType)) {
            return;
        }
        MIBObjectType ot = (MIBObjectType) currentObject;
        
        ot.setAccess(otype.getAccess());
        ot.setUnits(otype.getUnits());
        ot.setSyntax(otype.syntax);
        MIBSyntax s;
        // Range and enumeration nodes that follow extend this syntax object, the same one just
        // stored on ot.
        currentSyntax = s = otype.syntax;
        
        if (s == null) {
            return;
        }
        // Records the syntax under the object's name so a SEQUENCE entry giving this column
        // another syntax is reported by checkSyntax.
        checkSyntax(new StringToken(ot.getName(), (Token) ot.userObject),
                (StringToken) s.userObject);
        // Syntaxes of type 2 or 3 name other definitions and are queued until checkModule resolves
        // them.
        switch (s.getType()) {
            
            case 2:
            case 3:
                smiRep.checkUnresolvedSyntax(getStringToken(s));
                break;
        }
        // An uppercase type-3 name is mapped to this object for readSeqEntries, and if the shared
        // repository already holds a SEQUENCE of that name its column names are copied now.
        if (Character.isUpperCase(s.getSyntax().charAt(0)) && 
                (s.getType() == 3)) {
            tableEntryToObject.put(s.getSyntax(), ot);
            
            // Enter object as textual convention
            Vector elements = smiRep.getSequence(s.getSyntax());
            
            if ( (elements != null) && (elements.size() > 0)) {
                // The name is also registered as a known textual convention positioned at the
                // syntax token, so it counts as defined when other references are resolved.
                MIBTextualConvention taddr = new MIBTextualConvention(s.getSyntax());
                
                taddr.userObject = getStringToken(s).token;
                smiRep.addKnownObject(taddr);
                // Example: a SEQUENCE with entries ifIndex and ifDescr gives the table entries
                // vector [ifIndex, ifDescr].
                Vector v = new Vector(elements.size() + 1);
                Enumeration e = elements.elements();
                
                while (e.hasMoreElements()) {
                    v.addElement(((StringToken) e.nextElement()).string);
                }
                ot.setTableEntriesVector( v);
            }
        }
    }    
    
    /**
     * Enforces the pairing of PIB clauses with their syntaxes, the contents of the uniqueness and
     * install-error lists, and a deferred PIB index check; each violation is reported and checking
     * goes on.
     */
    protected void checkPibObjectType(PIBObjectType ot, com.taldatec.smiparser.pib.PIBObjectType pibot)
            throws SMIParseException {
        // A tag is allowed only with PIB_TAG_REFERENCE_ID syntax (6001), and PIB references only
        // with PIB_REFERENCE_ID syntax (6002).
        if (ot.getTag() != null) {
            if ((ot.getSyntax() != null) && 
                    !PIB_TAG_REFERENCE_ID.equals(ot.getSyntax().getSyntax())) {
                throwLocalizedError(pibot.getTag().token, null, 6001, getTokenPIBTAG(), 0);
            }
        }
        if (ot.getPibReferences() != null) {
            if ((ot.getSyntax() != null) && 
                    !PIB_REFERENCE_ID.equals(ot.getSyntax().getSyntax())) {
                throwLocalizedError(pibot.getPibReferences().token, null, 6002, getTokenPIBREFERENCES(), 0);
            }
        }
        // Conversely, PIB_TAG_REFERENCE_ID syntax requires a tag (6003).
        if ((ot.getSyntax() != null) && 
                PIB_TAG_REFERENCE_ID.equals(ot.getSyntax().getSyntax())) {
            if (ot.getTag() == null) {
                throwLocalizedError(ot, null, 6003, getTokenPIBREFERENCES(), 0);
            }
        }
        // PIB_REFERENCE_ID syntax without references is 6004; references that are present are
        // queued for resolution expecting a PIBObjectType.
        if ((ot.getSyntax() != null) && 
                PIB_REFERENCE_ID.equals(ot.getSyntax().getSyntax()) &&
                (ot.getPibReferences() == null)) {
            throwLocalizedError((Token) ot.userObject, null, 6004, -1, 0);
        } else if (ot.getPibReferences() != null) {
            smiRep.checkUnresolvedObject(pibot.getPibReferences(), PIBObjectType.class);
        }
        // Uniqueness entries are checked only for tables whose index part is a PIBIndexPart marked
        // isIndex: no entry may also be an index part (6005) and none may repeat (6006); e.g. {a,
        // b, a} reports 6006 for the second a.
        if ((ot.getUniqueObjects() != null) && (ot.getIndex() instanceof PIBIndexPart) && 
                ((PIBIndexPart) ot.getIndex()).isIndex()) {
            HashSet v = new HashSet(ot.getUniqueObjects().size());

            for (String s : ot.getUniqueObjects()) {
                if (ot.getIndex().getIndexPartVector().contains(s)) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName(), s)),
                            6005, getTokenUNIQENESS(), 0);
                }
                if (v.contains(s)) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName(), s)),
                            6006, getTokenUNIQENESS(), 0);
                }
                v.add(s);
            }
        }
        // Every install error needs a valid value within 0..65535; e.g. 70000 or -1 is reported as
        // 6007 with the object name, value and label.
        if (ot.getInstallErrors() != null) {
            for (MIBEnum en : ot.getInstallErrors()) {
                if (!en.hasValidValue() || 
                        (en.getLongValue() < 0) || (en.getLongValue() > 0xffff)) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName(), en.getValue(),
                            en.getLabel())), 6007, getTokenINSTALLERRORS(), 0);
                }
            }
        }
        // If a table named this object in a type-1 index before it was defined, that table is
        // found here; this object's syntax must then be type 3 named InstanceId, else 6000 is
        // reported on the table.
        PIBObjectType pibIndex = pibInstanceIds.get(ot.getName());

        if ((pibIndex != null) && 
                (pibIndex.getIndexPart() != null) && 
                (pibIndex.getIndexPart().getType() == 1)) {
            MIBSyntax s = ot.getSyntax();
            if ((s == null) || 
                    (s.getType() != 3) ||
                    !"InstanceId".equals(s.getSyntax())) {
                throwLocalizedError(pibIndex,
                                    null, 6000, getTokenPIBINDEX(), 0);
            }
        }
    }
    
    /**
     * Copies the enterprise value into the current notification; any other current definition is
     * left untouched.
     */
    protected void readNotifyType(SMINotifyType ntype) throws SMIParseException {
        if (!(currentObject instanceof MIBNotifyType)) {
            return;
        }
        MIBNotifyType nt = (MIBNotifyType) currentObject;
        
        nt.setEnterprise(ntype.getEnterprise());
    }
    
    /**
     * Handles a SEQUENCE or name list under a definition: finds its owner, checks each entry name
     * and syntax, remembers the name order and stores the names on the owner as table columns,
     * notification variables or group members.
     */
    protected void readSeqEntries(SMISeqEntries se) throws SMIParseException {
        String oname = ((SMIObject) se.jjtGetParent()).getName();
        MIBObject ot = null;
        
        // An unnamed parent gives nothing to attach to, so the entries are ignored.
        if (oname.length() == 0) {
            return;
        }
        // An uppercase name is a SEQUENCE type and is found through the object whose syntax names
        // it; a lowercase name is looked up as the definition itself in rep.
        if (Character.isUpperCase(oname.charAt(0))) {
            ot = (MIBObject) tableEntryToObject.get(oname);
        } else {
            ot = rep.getObject(oname);
        }
        Vector elements = se.entries();
        Vector nameSeq = new Vector(elements.size());
        Enumeration e = elements.elements();
        
        while (e.hasMoreElements()) {
            Pair p = (Pair) e.nextElement();
            
            nameSeq.add(((StringToken) p.first).string);
            
            // Expected kind of each entry: object types for object types, notifications and type-6
            // groups, notifications for other groups, and no restriction when the owner is
            // unknown.
            Class type = null;
            
            if ((ot != null) && ((ot instanceof MIBObjectType) || 
                    (ot instanceof MIBNotifyType))) {
                type = MIBObjectType.class;
            }
            if ((ot != null) && (ot instanceof MIBGroup) && 
                    (ot.getType() == 6)) {
                type = MIBObjectType.class;
            } else if ((ot != null) && (ot instanceof MIBGroup)) {
                type = MIBNotifyType.class;
            }
            smiRep.checkUnresolvedObject((StringToken) p.first, type);
            // An entry that carries its own syntax is compared by checkSyntax with the syntax
            // recorded for that name.
            if (p.second != null) {
                checkSyntax((StringToken) p.first, (StringToken) p.second);
            }
        }
        // Stored under the same name vector that is set on the owner below, so checkSequence can
        // find it through getTableEntriesVector.
        nameSequences.put(nameSeq, elements);
        if (ot != null) {
            if (ot instanceof MIBObjectType) {
                MIBObjectType m = (MIBObjectType) ot;
                
                // An object type owning a SEQUENCE must have an index part; otherwise 1200 is
                // reported and the entries are stored anyway.
                if (!m.hasIndexPart()) {
                    throwInconsistentSyntaxError(m);
                }
                m.setTableEntriesVector(nameSeq);
                // The owner's syntax name is registered as a known textual convention carrying the
                // syntax's source token.
                if (m.getSyntax() != null) {
                    MIBTextualConvention taddr = new MIBTextualConvention(
                            m.getSyntax().getSyntax());
                    taddr.userObject = getStringToken(m.getSyntax());
                    smiRep.addKnownObject(taddr);
                }
            }
            if (ot instanceof MIBNotifyType) {
                MIBNotifyType nt = (MIBNotifyType) ot;
                
                nt.setVariablesVector(nameSeq);
            }
            if (ot instanceof MIBGroup) {
                MIBGroup group = (MIBGroup) ot;
                
                group.setObjectsVector(nameSeq);
            }
        } else {
            // Without an owner yet, the names are appended to a SEQUENCE the shared repository
            // already holds under this name, where readObjectType can pick them up; otherwise they
            // are kept in nameSequences only.
            Vector v = smiRep.getSequence(oname);
            
            if (v != null) {
                e = elements.elements();
                while (e.hasMoreElements()) {
                    Pair p = (Pair) e.nextElement();
                    
                    v.add(p.first);
                }
            }
            
        }
    }
    
    /**
     * Reports 1200 for an object type, on the token after SYNTAX when its definition token is
     * known, else by name only.
     */
    protected void throwInconsistentSyntaxError(MIBObjectType m)
    throws SMIParseException {
        if ( (m.userObject != null) && (m.userObject instanceof Token)) {
            throwLocalizedError(m, new Vector(Arrays.asList(m.getName())), 1200,
                    SMIParserConstants.SYNTAX, 1);
        } else {
            this.error(new SMIParseException(m.getName(), 1200));
        }
    }
    
    /**
     * Drops source positions by turning each StringToken into its string; null stays null.
     */
    protected List<String> convertStringToken(List<StringToken> tokens) {
        if (tokens == null) {
            return null;
        }
        ArrayList v = new ArrayList(tokens.size());
        
        for (StringToken s : tokens) {
            v.add(s.string);
        }
        return v;
    }
    
    protected String convertStringToken(StringToken token) {
        if (token == null) {
            return null;
        }
        return token.string;
    }
    
    /**
     * Appends one revision to the current module; readModuleIdentity cleared the list beforehand.
     */
    protected void readRevision(SMIRevision r) throws SMIParseException {
        currentModule.addRevision(new MIBRevision(r.getRevision(),
                r.getDescription()));
    }
    
    /**
     * Wraps a syntax node in a MIBSyntax that keeps its source token; it becomes currentSyntax
     * only when none is set, so under an object type it is used only for the resolution check.
     */
    protected void readSyntax(SMISyntax s) throws SMIParseException {
        MIBSyntax new_syntax = new MIBSyntax(s.getSyntax().string,
                s.getType());
        
        new_syntax.userObject = s.getSyntax();
        // For agent capabilities, named syntaxes (type 2 or 3) outside SEQUENCE entries are queued
        // for resolution; SEQUENCE entry syntaxes go through checkSyntax in readSeqEntries
        // instead.
        if (!(s.jjtGetParent() instanceof SMISeqEntries)) {
            if ((currentObject instanceof MIBAgentCaps) && 
                    ((s.getType() == 3) || 
                    (s.getType() == 2))) {
                smiRep.checkUnresolvedSyntax(getStringToken(new_syntax));
            }
        }
        if (currentSyntax == null) {
            currentSyntax = new_syntax;
        }
    }
    
    /**
     * Adds a range to the syntax in progress; with none the range is dropped.
     */
    protected void readRange(SMIRange r) throws SMIParseException {
        if (currentSyntax != null) {
            currentSyntax.addRange(new MIBRange(r.getLower(), r.getUpper()));
        }
    }
    
    /**
     * Enumerations go to the syntax in progress; when there is none and a PIB module identity is
     * current, they become the module's categories, the list being created on first use.
     */
    protected void readEnum(SMIEnum e) throws SMIParseException {
        if (currentSyntax != null) {
            currentSyntax.addEnum(new MIBEnum(e.getLabel(), e.getValue(), e.comment));
        } else if (currentObject instanceof PIBModule) {
            PIBModule pmodule = (PIBModule)currentObject;
            List l = pmodule.getCategories();
            if (l == null) {
                l = new ArrayList();
                pmodule.setCategories(l);
            }
            l.add(new MIBEnum(e.getLabel(), e.getValue(), e.comment));
        }
    }
    
    /**
     * Handles one name from a name list of the current definition: queues it for resolution and
     * adds it to the current notification or group, remembering its token.
     */
    protected void readVariable(StringToken variable) {
        Class type;
        
        // Only type-7 groups list notifications; every other owner expects object types.
        if (currentObject instanceof MIBGroup &&
                    ((MIBGroup)currentObject).getType() == 7) {
            type = MIBNotifyType.class;
        } else {
            type = MIBObjectType.class;
        }
        smiRep.checkUnresolvedObject(variable, type);
        if (currentObject instanceof MIBNotifyType) {
            MIBNotifyType nt = (MIBNotifyType) currentObject;
            
            nt.addVariable(variable.string);
            addObjectToObjectsList(nt.getName(), variable);
        }
        if (currentObject instanceof MIBGroup) {
            MIBGroup group = (MIBGroup) currentObject;
            
            group.addObject(variable.string);
            addObjectToObjectsList(group.getName(), variable);
        }
    }
    
    /**
     * The key is owner name, a space and the variable name, e.g. "myGroup ifIndex"; checkAccess
     * and checkGroups build the same key to find the list position.
     */
    protected void addObjectToObjectsList(String name, StringToken variable) {
        objectLists.put(name + " " + variable.string, variable);
    }
    
    /**
     * Reads an index stored in a SMIIndex node.
     * @param index SMIIndex
     * @throws SMIParseException
     */
    protected void readIndex(SMIIndex index) throws SMIParseException {
        // The current definition is taken to be an object type or null; with null the names are
        // still checked but no index part is stored.
        Vector v = index.getIndecies();
        Vector indecies = new Vector(v.size() + 1);
        MIBObjectType table = (MIBObjectType) currentObject;
        Class type;
        
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            type = MIBObjectType.class;
            StringToken st = (StringToken) e.nextElement();
            // check for existency
            
            if ( (currentModule.getSMIVersion() != 1) ||
                    !SMI.isASN1KeyWord(st.string)) {
                // Each name is resolved unless the module is SMIv1 and the name is an ASN.1
                // keyword, which is then kept as written.
                smiRep.checkUnresolvedObject(st, type);
                
                // For PIB tables the index object is looked up in the current module or, for an
                // imported name, in its source module.
                if (table instanceof PIBObjectType) {
                    String moduleSymbol = currentModule.getImportSource(st.string);
                    MIBObject o;
                    
                    if (moduleSymbol == null) {
                        o = currentModule.getObjectByName(st.string);
                    } else {
                        o = smiRep.getObject(moduleSymbol, st.string);
                    }
                    // Not defined yet: the name is queued and the table remembered, so
                    // checkPibObjectType can check the object when it is read.
                    if (o == null) {
                        smiRep.checkUnresolvedSyntax(new StringToken(st.string, st.token));
                        pibInstanceIds.put(st.string, (PIBObjectType)table);
                    } else if (!(o instanceof PIBObjectType) || (
                            ((index.getType() == 1)) 
                            && ! ((MIBObjectType) o).isColumnarObject())) {
                        // A found index object must be a PIB object type and, for a type-1 index,
                        // a column (1810); its syntax must then also be type 3 named InstanceId
                        // (6000).
                        throwObjectError(table, 1810);
                    } else if ((index.getType() == 1) && 
                            (((MIBObjectType) o).getSyntax() == null ||
                            (((MIBObjectType) o).getSyntax().getType() != 3) ||
                            !"InstanceId".equals(((MIBObjectType) o).getSyntax().getSyntax()))) {
                        throwLocalizedError(st.token, 6000);
                    }
                }
            }
            // The name is kept for the index part whether or not it resolved.
            indecies.add(st.string);
        }
        if (table == null) {
            return;
        }
        int idxType;
        
        // Index node types 2 and 3 are kept as they are; any other value becomes 1.
        if (index.getType() == 2) {
            idxType = 2;
        } else if (index.getType() == 3) {
            idxType = 3;
        } else {
            idxType = 1;
        }
        MIBIndexPart mibx;
        
        if (index instanceof PIBIndex) {
            mibx = new PIBIndexPart(idxType, indecies);
        } else {
            mibx = new MIBIndexPart(idxType, indecies);
        }
        mibx.setImplied(index.getImplied());
        // On a PIB table a non-PIB index clause is stored separately as the MIB index part, while
        // a PIB index clause becomes the main index part.
        if (table instanceof PIBObjectType) {
            if (!(index instanceof PIBIndex)) {
                ((PIBObjectType) table).setMibIndexPart(mibx);
            } else {
                table.setIndexPart(mibx);
            }
        } else {
            table.setIndexPart(mibx);
        }
        // For an augmenting or extending index the first name is the base table: it must be an
        // object type that is a table (1600), and a non-PIB base must not itself augment (1810);
        // an unknown base is queued with the index token.
        if (mibx.isAugment() || ( (mibx instanceof PIBIndexPart) && ( (PIBIndexPart) mibx).isExtends())) {
            String name = (String) mibx.getIndexPartVector().get(0);
            String moduleSymbol = currentModule.getImportSource(name);
            MIBObject o;

            if (moduleSymbol == null) {
                o = currentModule.getObjectByName(name);
            } else {
                o = smiRep.getObject(moduleSymbol, name);
            }
            if (o == null) {
                smiRep.checkUnresolvedSyntax(new StringToken(name, index.getToken()));
            } else if (!(o instanceof MIBObjectType) || !((MIBObjectType) o).isTable()) {
                throwLocalizedError(table, new Vector(
                        Arrays.asList(name, o.getTypeString())),
                        1600, getTokenINDEX(), 1);
            } else if ((((MIBObjectType) o).getIndexPart() != null) && !(mibx instanceof PIBIndexPart)) {
                if (((MIBObjectType) o).getIndexPart().isAugment()) {
                    throwIndexError(table);
                }
            }
        }
    }
    
    /**
     * Checks the instance length an index produces: the table OID plus each part's minimum length,
     * plus one extra sub-ID for each variable-length part.
     */
    private void checkIndexStructure(MIBObjectType ot,
            MIBIndexPart indexPart) throws SMIParseException {
        if (indexPart == null) {
            return;
        }
        // Index structures are computed from the scope repository first, falling back to the local
        // one; with neither there is nothing to check.
        IndexStruct[] struct = indexPart.getIndexStruct(smiRep.scope.rep);
        
        if (struct == null) {
            struct = indexPart.getIndexStruct(rep);
        }
        if (struct == null) {
            return;
        }
        int len = ot.getOid().size();
        
        // Example: an OID of 10 sub-IDs with parts of lengths 1..1 and 0..255 gives 10 + 1 + (0 +
        // 1) = 12.
        for (int i=0; i<struct.length; i++) {
            if (struct[i] != null) {
                len += struct[i].minLength;
                if (struct[i].minLength != struct[i].maxLength) {
                    len++;
                }
            }
        }
        // the following assumes that implied is allowed for the last index element only
        if (struct[struct.length - 1] != null) {
            int maxLength = struct[struct.length - 1].maxLength;

            // The last part needs a positive maximum length and the total must not exceed 128
            // sub-IDs (1812).
            if ((maxLength <= 0) || (len > 128)) {
                throwObjectError(ot, 1812);
            }
            int minLength = struct[struct.length - 1].minLength;
            
            // An IMPLIED last part of variable length must have a minimum length above 0 (1813).
            if (indexPart.isImplied() && (minLength != maxLength)) {
                if (minLength == 0) {
                    throwObjectError(ot, 1813);
                }
            }
        }
    }
    
    protected int getTokenINDEX() {
        return SMIParserConstants.INDEX;
    }
    
    /**
     * Reports 1810 on the given table.
     */
    private void throwIndexError(MIBObjectType table) throws SMIParseException {
        throwObjectError(table, 1810);
    }

    /**
     * Places an error code on the first token of the object's definition, naming the object;
     * without a definition token only the name is reported.
     */
    private void throwObjectError(MIBObjectType table, int errorCode) 
            throws SMIParseException {
        if ((table.userObject != null) && (table.userObject instanceof Token)) {
            Token t = (Token) table.userObject;
 
            this.error(new SMIParseException(new SemanticError(errorCode,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, table.getName(), t.image, new String[0]),
                    errorCode));
        } else {
            this.error(new SMIParseException(table.getName(), errorCode));
        }
    }

    /**
     * Places error i on a token found by walking from the object's definition token to the first
     * token of the given kind and then skip tokens further; the walk stops at the last token when
     * the kind never occurs.
     */
    public final void throwLocalizedError(MIBObject ot, Vector vector,
                    int i, int token, int skip)
            throws SMIParseException {
        if ((ot.userObject != null) && (ot.userObject instanceof Token)) {
            Token t = (Token) ot.userObject;
            
            // Example: kind SYNTAX with skip 1 lands on the syntax name that follows the SYNTAX
            // keyword.
            while (t.next != null && (t.kind != token)) {
                t = t.next;
            }
            
            int j = 0;
            
            while (j < skip && t.next != null) {
                t = t.next;
                j++;
            }
            this.error(new SMIParseException(new SemanticError(i,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, ot.getName(), t.image,
                    new String[0]), i, vector));
        } else {
            // Objects without a definition token get an error carrying only the object name and
            // the arguments.
            this.error(new SMIParseException(ot.getName(), i, vector));
        }
    }    

    /** Same as <code>throwLocalizedError(MIBObject, Vector, int, int, int)</code>
     * with an additional errorObjectIndex that specifies the index in the vector
     * of the object name that should be mapped to the error token.
     * @param ot the MIBObject that has a user object
     * @param vector vector of objects
     * @param i the error code
     * @param token the token type
     * @param skip the tokens to skip
     * @param errorObjectIndex token at this errorObjectIndex in vector is underlined
     * @throws SMIParseException
     */
    public final void throwLocalizedError(MIBObject ot, Vector vector,
                    int i, int token, int skip, int errorObjectIndex)
            throws SMIParseException {
        // Same walk as the five-argument variant; only the reported name differs.
        if ((ot.userObject != null) && (ot.userObject instanceof Token)) {
            Token t = (Token) ot.userObject;
            
            while (t.next != null && (t.kind != token)) {
                t = t.next;
            }
            
            int j = 0;
            
            while (j < skip && t.next != null) {
                t = t.next;
                j++;
            }
            this.error(new SMIParseException(new SemanticError(i,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, (errorObjectIndex < 0 ? ot.getName() :
                        (String) vector.get(errorObjectIndex)), 
                    t.image,
                    new String[0]), i, vector));
        } else {
            this.error(new SMIParseException(ot.getName(), i, vector));
        }
    }
    
    /**
     * Token-based variant: a negative kind skips the search so the walk starts at t; the reported
     * name is the first vector element or, for a null or empty vector, the token's image.
     */
    public final void throwLocalizedError(Token t, List vector, int i,
            int token, int skip)
    throws SMIParseException {
        if (token >= 0) {
            while ( (t.next != null) && (t.kind != token)) {
                t = t.next;
            }
        }
        int j = 0;
        
        while (j < skip && t.next != null) {
            t = t.next;
            j++;
        }
        this.error(new SMIParseException(new SemanticError(i,
                t.beginLine, t.beginColumn,
                t.endPos, t,
                ((vector != null) && (vector.size() > 0)) ? vector.get(0).toString(): t.image,
                        t.image,
                        new String[0]), i, vector));
    }
    
    /**
     * After the kind search, moves on to the first token whose image equals foundToken; with
     * foundToken null the name comes from vector.get(0), which must then exist.
     */
    public final void throwLocalizedError(Token t, List vector, int i, int token, String foundToken)
    throws SMIParseException {
        if (token >= 0) {
            while ( (t.next != null) && (t.kind != token)) {
                t = t.next;
            }
        }
        if (foundToken != null) {
            while ( (t.next != null) && (!t.image.equals(foundToken))) {
                t = t.next;
            }
        }
        this.error(new SMIParseException(new SemanticError(i,
                t.beginLine, t.beginColumn, t.endPos, t,
                (foundToken == null) ? vector.get(0).toString() : foundToken,
                        t.image, new String[0]), i, vector));
    }
    
    /**
     * Like the previous variant without the kind search.
     */
    public final void throwLocalizedError(Token t, List vector, int i, String foundToken)
    throws SMIParseException {
        if (foundToken != null) {
            while ( (t.next != null) && (!t.image.equals(foundToken))) {
                t = t.next;
            }
        }
        this.error(new SMIParseException(new SemanticError(i,
                t.beginLine, t.beginColumn, t.endPos, t,
                (foundToken == null) ? vector.get(0).toString() : foundToken,
                        t.image, new String[0]), i, vector));
    }
    
    /**
     * Reports error i at t with the token image as name and an empty argument vector.
     */
    public final void throwLocalizedError(Token t, int i)
    throws SMIParseException {
        this.error(new SMIParseException(new SemanticError(i,
                t.beginLine, t.beginColumn, t.endPos, t,
                t.image, t.image, new String[0]),
                i, new Vector(1)));
    }
    
    /**
     * Reports 1820 with the table name and the index name as arguments.
     */
    public final void throwNegativeIndex(MIBObjectType ot, String oname)
    throws SMIParseException {
        Vector v = new Vector(2);
        
        v.add(ot.getName());
        v.add(oname);
        if ((ot.userObject != null) && (ot.userObject instanceof Token)) {
            Token t = (Token) ot.userObject;
            
            // The error is placed two tokens after the INDEX keyword.
            while (t.next != null && (t.kind != SMIParserConstants.INDEX)) {
                t = t.next;
            }
            int j = 0;
            
            while (j < 2 && t.next != null) {
                t = t.next;
                j++;
            }
            this.error(new SMIParseException(new SemanticError(1820,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, ot.getName(), t.image,
                    new String[0]), 1820, v));
        } else {
            this.error(new SMIParseException(ot.getName(), 1820, v));
        }
    }
    
    /**
     * Checks for correct default value.
     * @param ot
     * @param syntax
     * @param defaultValue
     * @param objectToken
     * @param tokenType
     * @throws SMIParseException
     */
    protected void checkDefaultValue(MIBObjectType ot, MIBSyntax syntax, 
            String defaultValue, Token objectToken, int tokenType) 
            throws SMIParseException {
        // Checks a default value given as text against an explicit syntax, used for syntaxes
        // refined by variations; errors are placed two tokens after the first token of kind
        // tokenType from objectToken.
        if (!ot.hasDefaultValue()) {
            return;
        }
        // A null parse result means the text does not fit the syntax (3002); if error() does not
        // throw, checking goes on and none of the type tests below match.
        Object defVal = MIBObjectType.getDefaultValue(smiRep.scope.rep, syntax, defaultValue);
        
        if (defVal == null) {
            throwLocalizedError(objectToken,
                    new Vector(Arrays.asList(ot.getName())), 3002, tokenType, 2);
        }
        // The effective syntax is the base that textual conventions resolve to; its name and
        // ranges are what the value is checked against.
        MIBTextualConvention effSyntax = smiRep.scope.rep.getEffectiveSyntax(syntax);

        if (effSyntax.getSyntax() == null) {
            return;
        }
        // Syntaxes accepted by SMI.isCounter may not have a default (3003).
        if (SMI.isCounter(effSyntax.getSyntax().getSyntax())) {
            throwLocalizedError(objectToken,
                    new Vector(Arrays.asList(ot.getName())), 3003, tokenType, 2);
        }
        // Numbers must lie within the syntax ranges, within 0..4294967295 for unsigned syntaxes
        // and within the int range for SMI_SYNTAX[8]; e.g. -1 on an unsigned syntax gives 3000.
        if (defVal instanceof Number) {
            long val = ((Long) defVal).longValue();
            
            if ((!effSyntax.getSyntax().isIncludedInRanges(val)) ||
                    (SMI.isUnsignedNumeric(effSyntax.getSyntax().getSyntax()) &&
                    ((val < 0) || (val > 4294967295L)))
                    ||
                    (SMI.SMI_SYNTAX[8].equals(effSyntax.getSyntax().getSyntax()) &&
                    ((val < Integer.MIN_VALUE) || (val > Integer.MAX_VALUE)))) {
                throwLocalizedError(objectToken,
                        new Vector(Arrays.asList(ot.getName())), 3000, tokenType, 2);
            }
        } else if (defVal instanceof byte[]) {
            // Byte strings are checked by length against the ranges, and SMI_SYNTAX[9] needs
            // exactly 4 bytes; e.g. a 6-byte value there gives 3000.
            long size = ( (byte[]) defVal).length;
            
            if ( (effSyntax.getSyntax().getSyntax().equals(SMI.SMI_SYNTAX[9]) &&
                    (size != 4)) ||
                    !effSyntax.getSyntax().isIncludedInRanges(size)) {
                throwLocalizedError(objectToken,
                        new Vector(Arrays.asList(ot.getName())), 3000, tokenType, 2);
            }
        } else if (defVal instanceof ObjectID) {
            // An OID default may have at most 128 sub-IDs.
            long size = ((ObjectID) defVal).size();
            
            if (size > 128) {
                throwLocalizedError(objectToken,
                        new Vector(Arrays.asList(ot.getName())), 3000, tokenType, 2);
            }
        }
    }
    
    /**
     * Same checks for an object's own default and syntax, with errors placed two tokens after
     * DEFVAL in the object's definition; objects without a default or without a syntax are
     * skipped.
     */
    public void checkDefaultValue(MIBObjectType ot)
    throws SMIParseException {
        if (!ot.hasDefaultValue() || (ot.getSyntax() == null)) {
            return;
        }
        Object defVal = ot.getDefaultValue(smiRep.scope.rep);

        if (defVal == null) {
            throwLocalizedError(ot,
                    new Vector(Arrays.asList(ot.getName())), 3002, getTokenDEFVAL(), 2);
        }
        if (ot.getSyntax() != null) {
            MIBTextualConvention effSyntax = smiRep.scope.rep.getEffectiveSyntax(ot.getSyntax());

            if (SMI.isCounter(effSyntax.getSyntax().getSyntax())) {
                throwLocalizedError(ot,
                        new Vector(Arrays.asList(ot.getName())), 3003, getTokenDEFVAL(), 2);
            }
            if (defVal instanceof Number) {
                long val = ((Long) defVal).longValue();
                
                if ( (!effSyntax.getSyntax().isIncludedInRanges(val)) || (SMI.isUnsignedNumeric(effSyntax.getSyntax().getSyntax()) &&
                        ( (val < 0) || (val > 4294967295L))) ||
                        (SMI.SMI_SYNTAX[8].equals(effSyntax.getSyntax().getSyntax()) &&
                        ( (val < Integer.MIN_VALUE) || (val > Integer.MAX_VALUE)))) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName())), 3000, getTokenDEFVAL(), 2);
                }
            } else if (defVal instanceof byte[]) {
                long size = ( (byte[]) defVal).length;
                
                if ( (effSyntax.getSyntax().getSyntax().equals(SMI.SMI_SYNTAX[9]) &&
                        (size != 4)) ||
                        !effSyntax.getSyntax().isIncludedInRanges(size)) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName())), 3000, getTokenDEFVAL(), 2);
                }
            } else if (defVal instanceof ObjectID) {
                long size = ((ObjectID) defVal).size();

                if (size > 128) {
                    throwLocalizedError(ot,
                            new Vector(Arrays.asList(ot.getName())), 3000, getTokenDEFVAL(), 2);
                }
            }
        }
    }
    
    /**
     * Validates one variation or conditional group of agent capabilities or a compliance module
     * against the object it refines, reporting each rule broken.
     */
    protected void checkVariation(String moduleName, MIBVariation var, Token t)
    throws SMIParseException {
        // Perform validation on DEFVAL, WRITE-SYNTAX and ACCESS
        MIBObject ot = null;
        
        // A variation naming another module is resolved in the scope repository, one of the
        // current module in rep.
        if ((moduleName != null) && (moduleName.length()>0) && !moduleName.equals(currentModule.getModuleName())) {
            ot = smiRep.scope.rep.getObject(moduleName, var.getVariation());
        } else {
            ot = rep.getObject(var.getVariation());
        }
        if (ot == null) {
            // Look for the object in imported MIBs:
            String moduleSymbol = currentModule.getImportSource(var.getVariation());
            
            if (moduleSymbol != null) {
                MIBModule m = smiRep.scope.rep.getModule(moduleSymbol);
                
                if (m != null) {
                    ot = m.getObjectByName(var.getVariation());
                }
            }
        }
        // Conditional groups must name a group (1601), with "undefined" as the type when nothing
        // was found.
        if (var instanceof MIBCondGroup) {
            if (!(ot instanceof MIBGroup)) {
                throwLocalizedError(t,
                        new Vector(Arrays.asList(ot == null ? "undefined" : ot.getTypeString(),
                        var.getVariation())), 1601, -1, 0);
            }
        } else if (ot instanceof MIBNotifyType) {
                // Notification variations may only carry an access equal to SMI.ACCESS[6] and no
                // SYNTAX, WRITE-SYNTAX or DEFVAL; each violation is 1050 placed on its keyword.
                if (var.hasAccess() && !var.getAccess().equals(SMI.ACCESS[6])) {
                    throwLocalizedError(t,
                            new Vector(Arrays.asList(var.getVariation())), 1050,
                            getTokenACCESS(), 0);
                }
                if ((var instanceof MIBException) && var.hasAccess() &&
                        !var.getAccess().equals(SMI.ACCESS[6])) {
                    throwLocalizedError(t,
                            new Vector(Arrays.asList(var.getVariation())), 1050,
                            getTokenACCESS(), 0);
                }
                if (var.hasSyntax()) {
                    throwLocalizedError(t,
                            new Vector(Arrays.asList(var.getVariation())), 1050,
                            getTokenSYNTAX(), 0);
                }
                if (var.hasWriteSyntax()) {
                    throwLocalizedError(t,
                    new Vector(Arrays.asList(var.getVariation())),
                    1050, getTokenWRITESYNTAX(), 0);
                }
                if (var.hasDefaultValue()) {
                    throwLocalizedError(t,
                    new Vector(Arrays.asList(var.getVariation())), 1050,
                    getTokenDEFVAL(), 0);
                }            
        }        
        else {
            // Other variations need an existing object type: 1502 when nothing was found, 1602
            // with the found type otherwise.
            if (ot == null) {
                throwLocalizedError(t,
                        new Vector(Arrays.asList(var.getVariation())),
                        1502, -1, 0);
            } else if (!(ot instanceof MIBObjectType)) {
                throwLocalizedError(t,
                new Vector(Arrays.asList(var.getVariation(),
                ot == null ? "unknown" : ot.getTypeString())), 1602, -1, 0);
            } else {
                MIBObjectType mot = (MIBObjectType) ot;
                
                if (mot.getSyntax() != null) {
                    // s is the effective syntax used for the default check: the object's own by
                    // default, the refined one when the variation has SYNTAX.
                    MIBSyntax s = smiRep.scope.rep.getEffectiveSyntax(mot.getSyntax())
                    .getSyntax();
                    
                    // A refined SYNTAX must restrict the object's syntax (4000) and must not be a
                    // counter (3003); a default is checked against it only when it is not a
                    // counter.
                    if (var.hasSyntax()) {
                        s = smiRep.scope.rep.getEffectiveSyntax(var.getSyntax()).getSyntax();
                        if (!mot.getSyntax().isRestrictiveSyntax(smiRep.scope.rep, var.getSyntax())) {
                            throwLocalizedError(t,
                                    new Vector(Arrays.asList(var.getVariation())),
                                    4000, getTokenSYNTAX(), 1);
                        }
                    }
                    if (var.hasSyntax()) {
                        if (SMI.isCounter(var.getSyntax().getSyntax())) {
                            throwLocalizedError(t,
                                    new Vector(Arrays.asList(var.getVariation())),
                                    3003, getTokenSYNTAX(), 1);
                        } else if (var.hasDefaultValue()) {
                            checkDefaultValue(mot, s, var.getDefval(),
                                    t, getTokenDEFVAL());
                        }
                    }
                    // WRITE-SYNTAX follows the same counter and restriction rules.
                    if (var.hasWriteSyntax()) {
                        if (SMI.isCounter(var.getWriteSyntax().getSyntax())) {
                            throwLocalizedError(t,
                                    new Vector(Arrays.asList(var.getVariation())),
                                    3003, getTokenWRITESYNTAX(), 1);
                        }
                        // check for compatible refined writesyntax for syntax:
                        if (!mot.getSyntax().isRestrictiveSyntax(smiRep.scope.rep, var.getWriteSyntax())) {
                            throwLocalizedError(t,
                                    new Vector(Arrays.asList(var.getVariation())),
                                    4000, getTokenWRITESYNTAX(), 1);
                        }
                    }
                    // CREATION-REQUIRES is valid only on a table (1220, after which nothing more
                    // is checked); each listed name that is an object type must be a column with
                    // access SMI.ACCESS[3] (1221, placed on that name).
                    if (var.hasCreationRequires()) {
                        if (!mot.isTable()) {
                            throwLocalizedError(t,
                                    new Vector(Arrays.asList(var.getVariation())),
                                    1220, getTokenCREATION_REQUIRES(), 0);
                            return;
                        }
                        // The entries are plain strings here because readAgentCaps replaced the
                        // StringTokens.
                        Vector creates = var.getCreationRequiresVector();
                        
                        for (String variation : (Vector<String>) creates) {
                            MIBObject obj = null;
                            
                            if ((moduleName != null) && (moduleName.length()>0) && !moduleName.equals(currentModule.getModuleName())) {
                                obj = smiRep.scope.rep.getObject(moduleName, variation);
                            } else {
                                obj = rep.getObject(variation);
                            }
                            if ( (obj instanceof MIBObjectType) &&
                                    ( (!((MIBObjectType) obj).isColumnarObject())
                                    || (!((MIBObjectType) obj).getAccess().equals( SMI.ACCESS[3])))) {
                                throwLocalizedError(t,
                                        new Vector(Arrays.asList(var.getVariation())),
                                        1221, getTokenCREATION_REQUIRES(), variation);
                            }
                        }
                    }
                }
            }
        }
    }
    
    protected final int getTokenCREATION_REQUIRES() {
        return SMIParserConstants.CREATION_REQUIRES;
    }
    
    protected final int getTokenACCESS() {
        return SMIParserConstants.ACCESS;
    }
    
    /**
     * Checks the objects named by an index: each must be a column, and signed numeric ones must
     * not allow negative values; then the index length is checked.
     */
    protected void checkWhetherIndexIsPositive(MIBObjectType ot)
    throws SMIParseException {
        // Augmenting indexes, index parts of type 3 and objects without a valid OID are skipped.
        if (ot.getIndexPart().isAugment()) {
            return;
        }
        if (ot.getIndexPart().getType() == 3) {
            return;
        }
        if ( (ot.getOid() == null) || !ot.getOid().isValid()) {
            return;
        }
        // An index on a non-table is 1851; the checks below still run.
        if (!ot.isTable()) {
            throwLocalizedError(ot, new Vector(), 1851,
                    SMIParserConstants.INDEX, 0);
        }
        int skip = 0;
        MIBIndexPart part;
        
        // For PIB tables the separate MIB index part is checked, and it may be absent.
        if (ot instanceof PIBObjectType) {
            part = ((PIBObjectType)ot).getMibIndexPart();
        } else {
            part = ot.getIndexPart();
        }
        // pib tables do not necessarily have a mib index clause
        if (part != null) {
            Enumeration e = part.getIndexPartVector().elements();
            
            while (e.hasMoreElements()) {
                String indexName = e.nextElement().toString();
                // Each name is looked up in the scope repository, then among known objects;
                // anything that is not an object type is 1810.
                MIBObject o = smiRep.scope.rep.getObject(indexName);

                if (o == null) {
                    o = smiRep.getKnownObject(indexName);
                }
                if (! (o instanceof MIBObjectType)) {
                    throwIndexError(ot);
                } else {
                    if (!((MIBObjectType) o).isColumnarObject()) {
                        Vector v = new Vector(2);
                        
                        v.add(ot.getName());
                        v.add(indexName);
                        // The error lands on the index name: two tokens after INDEX for the first
                        // name and two more per earlier name, e.g. skip 6 for c in INDEX { a , b ,
                        // c }.
                        throwLocalizedError(ot, v, 1850,
                                SMIParserConstants.INDEX, 2 + (skip << 1));
                    }
                    // check for signed integer syntax
                    MIBSyntax syntax;
                    
                    // For a signed numeric effective syntax, the larger of the smallest range
                    // value and smallest enumeration value must not be negative (1820).
                    if ((((MIBObjectType) o).getSyntax() != null)            
                            && !SMI.isUnsignedNumeric((syntax =
                            rep.getEffectiveSyntax(((MIBObjectType) o).getSyntax())
                            .getSyntax()).getSyntax())
                            && SMI.isNumeric(syntax.getSyntax())) {
                        long min = Math.max(syntax.getMinOfRanges(), syntax.getMinOfEnums());
                        
                        if (min < 0) {
                            throwNegativeIndex(ot, o.getName());
                        }
                    }
                }
                skip++;
            }
        }
        // Index length is checked for the main index part and, for PIB tables, also for the MIB
        // index part.
        checkIndexStructure(ot, ot.getIndexPart());
        if (ot instanceof PIBObjectType) {
            checkIndexStructure(ot, part);
        }
    }
    
    /**
     * Processes one import list: loads the source module, reports failures and circular imports,
     * registers each imported symbol as a known object and adds the list to the module; returns
     * the source name.
     */
    protected String readImports(MIBImport list) throws SMIParseException {
        String symbol = list.getSource();
        Vector v = list.getImportsVector();
        // The user object holds tokens: t[1] positions errors about the module and t[0], or the
        // token after it, errors about symbols.
        Token[] t = (Token []) list.getUserObject();
        
        // A failed import is reported (1100) only the first time that module fails.
        if (!smiRep.isModuleAlreadyImported(symbol) &&
                !smiRep.importModule(symbol, rep, false) && !failedImports.contains(symbol)) {
            failedImports.add(symbol);
            throwLocalizedError(t[1], new Vector(
                    Arrays.asList(symbol)), 1100, symbol);
        }
        String importsFrom;
        
        // hasCircularImport returns a module through which the source imports this one, reported
        // as 1101.
        if ((importsFrom = smiRep.hasCircularImport(symbol, 
                currentModule.getModuleName())) != null) {
             throwLocalizedError(t[1], new Vector(
                    Arrays.asList(importsFrom)), 1101, symbol);            
        }
        MIBObject imported;
        String objName;
        
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            objName = (String) e.nextElement();
            // ASN.1 keywords cannot be imported (1114) and are skipped.
            if (SMI.isASN1KeyWord(objName)) {
                throwLocalizedError(t[0], new Vector(
                        Arrays.asList(objName)), 1114, objName);
                continue;
            }
            imported = smiRep.getObject(symbol, objName);
            // check notification type for illegal definitions:
            if (imported instanceof MIBNotifyType) {
                // Imported notifications are reported (1114) and not registered.
                Vector v2 = new Vector(1);
                v2.add(imported.getName());
                throwLocalizedError(t[0], v2, 1114, imported.getName());
                continue;
            }
            if (imported != null) {
                // name conflict?
                Vector importSources = currentModule.getImportSources(objName);
                
                // getImportSources sees only earlier lists, since this list is added to the module
                // after the loop.
                if (importSources.size() > 0) {
                    // Same name from another module: the known object is replaced by a clone
                    // prefixed with its module name and the new one is registered with its source
                    // prefix; e.g. ifIndex from A, then from B, gives A.ifIndex and B.ifIndex.
                    if (!importSources.contains(symbol)) {
                        // rename previous defined object: 
                        MIBObject knownObject = smiRep.getKnownObject(objName);
                        String modName = smiRep.getModuleName(knownObject.getModuleID());
                        
                        if (modName != null) {
                            MIBObject replacement = knownObject.getClone();
                            
                            replacement.setName(modName + "." + replacement.getName());
                            smiRep.replaceKnownObject(objName, replacement);
                        }
                    } else {
                        // The same name imported from the same module again is 1113.
                        Vector v2 = new Vector(2);
                        
                        v2.add(objName);
                        v2.add(symbol);
                        throwLocalizedError(t[0], v2, 1113, null);
                    }
                    imported = imported.getClone();
                    imported.setName(symbol + "." + imported.getName());
                }
                // Registered under its plain name when no earlier list imports that name.
                smiRep.addKnownObject(imported);
            } else if (!SMI.isKeyWord(objName) &&
                    ((symbol != null) && !failedImports.contains(symbol))) {
                // A symbol missing from a module that did load, and not a keyword, is 1112, placed
                // on the token after t[0].
                Vector v2 = new Vector(2);
                
                v2.add(objName);
                v2.add(symbol);
                throwLocalizedError(t[0].next, v2, 1112, null);
            }
        }
        // The list is stored with its comment, then createOids runs for the current module.
        MIBImport newList = new MIBImport(symbol, v, list.getComment());
        
        currentModule.addImport(newList);
        smiRep.createOids(currentModule.getModuleName());
        return symbol;
    }
    
    /**
     * Checks every variation of every supported module: each name is queued without expected type
     * or position, then checked by checkVariation against its supported module.
     */
    protected void checkAgentCaps(MIBAgentCaps ac) throws SMIParseException {
        Vector supported = ac.getModules();
        Enumeration e = supported.elements();
        
        while (e.hasMoreElements()) {
            MIBSupportedModule supports = (MIBSupportedModule) e.nextElement();
            Vector variations = supports.getVariationsVector();
            Enumeration e2 = variations.elements();
            
            while (e2.hasMoreElements()) {
                MIBVariation var = (MIBVariation) e2.nextElement();
                
                smiRep.checkUnresolvedObject(new StringToken(var.getVariation(), null), null);
                checkVariation(supports.getSupports(), var, (Token)var.getUserObject());
            }
        }
    }
    
    /**
     * Copies the product release and supported module list into the current agent capabilities,
     * imports each supported module and queues the names they include and require.
     */
    protected void readAgentCaps(SMIAgentCapabilities aCaps) 
            throws SMIParseException {
        MIBAgentCaps ac = (MIBAgentCaps) currentObject;
        
        if (ac == null) {
            return;
        }
        ac.setProductRelease(aCaps.productRelease);
        Vector supported = aCaps.acModules;
        
        ac.setModules(supported);
        for (Enumeration e = supported.elements(); e.hasMoreElements(); ) {
            MIBSupportedModule smoModule = (MIBSupportedModule) e.nextElement();
            
            // A supported module that is neither imported nor importable is 1100, placed on its
            // name after SUPPORTS.
            if (!smiRep.isModuleAlreadyImported(smoModule.getSupports()) && 
                    !smiRep.importModule(smoModule.getSupports(),rep,true)) {
                throwLocalizedError( (Token) smoModule.getUserObject(), new Vector(
                        Arrays.asList(smoModule.getSupports())),
                        1100,
                        getTokenSUPPORTS(), smoModule.getSupports());
            }
            // Each INCLUDES entry is queued as a group and replaced in place by its string, so
            // later code reads plain names from the vector.
            for (int i = 0; i < smoModule.getIncludes().size() ; i++) {
                StringToken st = (StringToken) smoModule.getIncludes().get(i);
                
                smoModule.getIncludes().set(i,st.string);
                Class type = MIBGroup.class;
                
                smiRep.checkUnresolvedObject(st, type);
            }
            Vector variations = smoModule.getVariationsVector();
            Enumeration e2 = variations.elements();
            
            while (e2.hasMoreElements()) {
                MIBVariation var = (MIBVariation) e2.nextElement();
                
                smiRep.checkUnresolvedObject(new StringToken(var.getVariation(),
                        null), null);
                // CREATION-REQUIRES entries are handled the same way but expected to be object
                // types; checkVariation later iterates them as strings.
                for (int i=0; i<var.getCreationRequiresVector().size(); i++) {
                    StringToken st = (StringToken) var.getCreationRequiresVector().get(i);
                    
                    var.getCreationRequiresVector().set(i,st.string);
                    Class type = MIBObjectType.class;

                    smiRep.checkUnresolvedObject(st, type);
                }
            }
        }
    }
    
    /**
     * Stores the module clauses on the current compliance and imports each named module not yet
     * imported, so checkCompliance can find it in the scope repository.
     */
    protected void readCompliance(SMICompliance compl)
    throws SMIParseException {
        if (!(currentObject instanceof MIBCompliance)) {
            return;
        }
        MIBCompliance mc = (MIBCompliance) currentObject;
        
        mc.setModules(compl.modules);
        if (compl.modules != null) {
            for (Object obj : compl.modules) {
                if (obj instanceof MIBComplianceModule) {
                    MIBComplianceModule module = (MIBComplianceModule) obj;
                    String moduleName = module.getModuleName();
                    
                    if (moduleName != null && moduleName.trim().length() > 0 && !smiRep.isModuleAlreadyImported(moduleName)) {
                        smiRep.importModule(moduleName,rep,true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles a node before its children, so parent readers set up currentObject and currentSyntax
     * for the child nodes; data must be a Vector collecting ModuleInfo objects.
     */
    @Override
    public Object visit(SimpleNode node, Object data) throws SMIParseException {
        
        // Runs first so a module node nested under an unexpected node still opens a module before
        // anything else.
        healBrokenNodeStructure(node, data);
        // Until a module is open only module nodes are handled, yet children are still visited
        // below.
        if ((currentModuleInfo != null) || (node.getId() == -4) || (node.getId() == -29)) {
            switch (node.getId()) {
            case -31:
                readPibObjectType( (com.taldatec.smiparser.pib.PIBObjectType) node);
                break;
            case -30:
                readPibModuleIdentity( (com.taldatec.smiparser.pib.PIBModule) node);
                break;
            case -29:
                // setScope is called before readModule, whose imports are resolved within that
                // scope.
                smiRep.setScope(((PIBMib) node).getName(), this);
                currentModuleInfo = readModule((PIBMib) node);
                ((Vector) data).addElement(currentModuleInfo);
                break;
            case -24:
                // Reference text goes to the current definition and is dropped when there is none.
                if (currentObject != null) {
                    currentObject.setReference(node.toString());
                }
                break;
            case -23:
                readVariable(new StringToken(node.toString(), node.getToken()));
                break;
            case -22: {
                // Textual convention node: the object created by readObject for type 4 gets its
                // hint and syntax, the syntax is recorded and queued as in readObjectType, and the
                // known object is replaced so lookups see the complete convention.
                MIBTextualConvention ot = (MIBTextualConvention) currentObject;
                SMITextualConvention stc = (SMITextualConvention) node;
                
                ot.setDisplayHint(stc.getDisplayHint());
                ot.setSyntax(stc.syntax);
                currentSyntax = stc.syntax;
                checkSyntax(new StringToken(ot.getName(), (Token) ot.userObject),
                        (StringToken) currentSyntax.userObject);
                switch (currentSyntax.getType()) {
                case 2:
                case 3:
                    smiRep.checkUnresolvedSyntax(getStringToken(currentSyntax));
                    break;
                }
                smiRep.replaceKnownObject(ot.getName(), ot);
                break;
            }
            case -21:
                readSyntax((SMISyntax) node);
                break;
            case -20:
                readSeqEntries((SMISeqEntries) node);
                break;
            case -19:
                readRevision((SMIRevision) node);
                break;
            case -16:
                readObjectType((SMIObjectType) node);
                break;
            case -15:
                readNotifyType((SMINotifyType) node);
                break;
            case -14:
                readIndex((SMIIndex) node);
                break;
            case -11:
                readCompliance((SMICompliance) node);
                break;
            case -9:
                readAgentCaps((SMIAgentCapabilities) node);
                break;
            case -8:
                // The default is stored as text; for syntax SMI_SYNTAX[2] the default token is
                // also queued as a name that must resolve to some MIBObject.
                if (currentObject instanceof MIBObjectType) {
                    MIBObjectType ot = (MIBObjectType) currentObject;
                    
                    ot.setDefaultValue(((SMIDefaultValue)node).getDefaultValue().string);
                    if (ot.hasDefaultValue() &&
                            (ot.getSyntax() != null) &&
                            (ot.getDefaultValue().indexOf("{") < 0)) {
                        // process unresolved default value
                        // only, if it is constant (not a bit default value)
                        if (ot.getSyntax().getSyntax().equals(SMI.SMI_SYNTAX[2])) {
                            smiRep.checkUnresolvedObject(((SMIDefaultValue)node).getDefaultValue(),
                                    MIBObject.class);
                        }
                    }
                }
                break;
            case -7: {
                SMIDescription d = (SMIDescription) node;
                
                // A description already assigned elsewhere is not applied again.
                if ( (currentObject != null) && !d.alreadyAssigned) {
                    currentObject.setDescription(d.getValue());
                }
                break;
            }
            case -5:
                currentFile = ((SMIFile) node).getName();
                break;
            case -4:
                // A module node is read only when no module is open, e.g. not after
                // healBrokenNodeStructure already opened it.
                if (currentModuleInfo == null) {
                    smiRep.setScope(((SMIMib) node).getName(), this);
                    currentModuleInfo = readModule((SMIMib) node);
                    ((Vector) data).addElement(currentModuleInfo);
                }
                break;
            case -3:
                readModuleIdentity((SMIModule) node);
                break;
            case -1:
                currentSyntax = null;
                // Every definition node resets currentSyntax; type 11 is skipped, and a failure
                // from readObject is routed to error() so later definitions are still read.
                if ( ((SMIObject) node).getType() != 11) {
                    try {
                        readObject((SMIObject) node);
                    } catch (SMIParseException ex) {
                        // e.g. missing mib compilation exception
                        this.error(ex);
                    }
                }
                break;
            default:
                break;
            }
        }
        node.childrenAccept(this, data);
        // After all children of an id -4 node the module is checked and closed; no other node kind
        // triggers checkModule.
        if (node.getId() == -4) { 
            checkModule();
            currentModuleInfo = null;
        }
        return data;
    }
    
    /**
     * When no module is open and the node is not the root, a module node or a file node, looks
     * among its direct children for a module node and opens it, so the rest of the tree is
     * processed.
     */
    protected void healBrokenNodeStructure(SimpleNode node, Object data) 
    throws SMIParseException {
        if (currentModuleInfo == null) {
            // this means that the first object is not a mib:
            if ((node.getId() != 0) &&
                    (node.getId() != -4) &&
                    (node.getId() != -29) &&
                    (node.getId() != -5) 
                    && (node.children != null)) {
                // attempt to heal:
                for (Node n : node.children) {
                    if (n instanceof SimpleNode) {
                        SimpleNode sn = (SimpleNode) n;
                        // An SMIMib child is opened and appended and the scan goes on, so a later
                        // SMIMib child opens another module in its place; a PIBMib child ends the
                        // scan.
                        if (sn.getId() == -4) {
                            smiRep.setScope(((SMIMib) sn).getName(), this);
                            currentModuleInfo = readModule((SMIMib) sn);
                            Vector v = (Vector) data;
                            v.addElement(currentModuleInfo);
                        } else if (sn.getId() == -29) {
                            smiRep.setScope(((PIBMib) sn).getName(), this);
                            currentModuleInfo = readModule((PIBMib) sn);
                            Vector v = (Vector) data;
                            v.addElement(currentModuleInfo);
                            return;
                        }
                    }
                }
            } 
        }
    }

    /**
     * Finishes the current module: resolves queued names and syntaxes, reports what stays
     * unresolved or has a wrong type, then runs the per-object checks on objects of this module.
     */
    public void checkModule() throws SMIParseException {
        smiRep.resolveNames();
        smiRep.resolveSyntaxes();
        // Unresolved names are reported before the second syntax resolution.
        if (smiRep.existsUnresolvedNames()) {
            checkUnresolvedNames();
        }
        smiRep.resolveSyntaxes();
        // Each syntax still unresolved is 1500, at its token when it has one.
        if (smiRep.existsUnresolvedSyntaxes()) {
            Iterator iter = smiRep.getUnresolvedSyntaxes();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                StringToken name = (StringToken) entry.getKey();
                if (name.token != null) {
                    throwLocalizedError(name.token, 1500);
                } else {
                    this.error(new SMIParseException(name.string, 1500,
                        new Vector(Arrays.asList(name.string))));
                }
            }
        }
        // Each entry from getWrongTypes is an array whose first element is the StringToken that
        // positions 1700; all elements become message arguments.
        if (smiRep.existsWrongTypes()) {
            Iterator iter = smiRep.getWrongTypes();
            while (iter.hasNext()) {
                Object[] objectTypes = (Object []) iter.next();
                throwLocalizedError(((StringToken) objectTypes[0]).token, new Vector(Arrays.asList(objectTypes)), 1700, null);
            }
        }
        int smiVersion = currentModule.getSMIVersion();
        // Access, group, index, default, agent capability and compliance checks run for every
        // version except SMIv1; import checks run for all versions.
        if (smiVersion != 1) {
            rep.structureChanged();
            checkAccess();            
        }
        Hashtable importHash = buildImportHash(currentModule);
        // rep may hold objects of other modules; only those with the current module's ID are
        // checked.
        for (Enumeration e = rep.objectsByName(); e.hasMoreElements(); ) {
            MIBObject ot = (MIBObject) e.nextElement();
            
            if ((currentModule != null) && !ot.getModuleID().equals(currentModule.getModuleID())) {
                continue;
            }
            checkImports(currentModule, ot, importHash);
            if (smiVersion != 1) {
                checkGroups(ot);
                recheckObject(ot);                
            }
        }
        this.moduleCount++;
    }
    
    /**
     * Per-object checks run after names are resolved: index, syntax restriction, default value and
     * PIB references for object types, variations for agent capabilities, module clauses for
     * compliances, and display hint and ranges for textual conventions.
     */
    public void recheckObject(MIBObject ot) throws SMIParseException {
        if (ot instanceof MIBObjectType) {
            MIBObjectType obj = (MIBObjectType) ot;
            
            if (obj.hasIndexPart()) {
                checkWhetherIndexIsPositive(obj);
            }
            // A type-3 syntax on a non-table must pass the restriction check.
            if (!obj.isTable() && (obj.getSyntax() != null) && 
                    (obj.getSyntax().getType() == 3)) {
                checkRestrictedSyntax( (Token) obj.userObject,
                        obj.getName(), obj.getSyntax(),
                        getTokenSYNTAX());
            }
            checkDefaultValue(obj);
            if (obj instanceof PIBObjectType) {
                MIBObject o;
                PIBObjectType pibo = (PIBObjectType) obj;
                // A tag must resolve in rep (1501) to an object type whose syntax is PIB_TAG_ID;
                // otherwise 1700 with expected and found syntax, or 1602 with the found type.
                if ((pibo.getSyntax() != null) && PIB_TAG_REFERENCE_ID.equals(pibo.getSyntax().getSyntax()) &&
                       (pibo.getTag() != null)) {
                    o = rep.getObject(pibo.getTag());
                    Vector tagV = new Vector(2);
                    tagV.add(pibo.getName());
                    tagV.add(pibo.getTag());
                    if (o == null) {
                        throwLocalizedError( (Token) pibo.userObject, tagV,
                                1501, getTokenPIBTAG(), pibo.getTag());
                    } else if (!(o instanceof MIBObjectType) || 
                            (((MIBObjectType)o).getSyntax() == null) ||
                            !PIB_TAG_ID.equals(((MIBObjectType)o).getSyntax().getSyntax())) {
                        if (o instanceof MIBObjectType) {
                            throwLocalizedError( pibo, new Vector(
                                    Arrays.asList(pibo.getTag(),PIB_TAG_ID,
                                            (((MIBObjectType) o).getSyntax() != null) ? 
                                                ((MIBObjectType) o).getSyntax().getSyntax() : "''")),
                                    1700,
                                    getTokenPIBTAG(), 0);
                        } else {
                            throwLocalizedError( pibo, new Vector(
                                    Arrays.asList(pibo.getTag(), o.getTypeString())),
                                    1602,
                                    getTokenPIBTAG(), 0);
                        }
                    }
                }
                // PIB references must resolve, in rep or among known objects, to a table;
                // otherwise 1501 or 1700 is reported.
                if ((pibo.getSyntax() != null) && PIB_REFERENCE_ID.equals(pibo.getSyntax().getSyntax()) &&
                       (pibo.getPibReferences() != null)) {
                    o = rep.getObject(pibo.getPibReferences());
                    if (o == null) {
                        o = smiRep.getKnownObject(pibo.getPibReferences());
                    }
                    Vector tagV = new Vector(2);
                    tagV.add(pibo.getName());
                    tagV.add(pibo.getPibReferences());
                    if (o == null) {
                        throwLocalizedError( (Token) pibo.userObject, tagV,
                                1501, getTokenPIBREFERENCES(), pibo.getPibReferences());
                    } else if (!(o instanceof MIBObjectType) || 
                            (!((MIBObjectType)o).isTable())) {
                        throwLocalizedError( pibo, new Vector(
                                Arrays.asList(pibo.getPibReferences(),"OBJECT-TYPE (Entry)", o.getTypeString())),
                                1700,
                                getTokenPIBREFERENCES(), 0);
                    }
                }
            }
            // Range bounds are checked only when the syntax kept its source token, which gives the
            // error position.
            if ((obj.getSyntax() != null) && 
                    (obj.getSyntax().userObject instanceof StringToken)) {
                // check for negative range values for unsigned syntaxes
                this.checkNegativeRanges(((StringToken)obj.getSyntax().userObject).token, 
                        obj.getSyntax());
            }
        } else if (ot instanceof MIBAgentCaps) {
            MIBAgentCaps caps = (MIBAgentCaps) ot;
            checkAgentCaps(caps);
        } else if (ot instanceof MIBCompliance) {
            MIBCompliance compl = (MIBCompliance) ot;
            checkCompliance(compl);
        } else if (ot instanceof MIBTextualConvention) {
            MIBTextualConvention tc = (MIBTextualConvention) ot;
            checkDisplayHint(tc);            
            if ((tc.getSyntax() != null) && 
                    (tc.getSyntax().userObject instanceof StringToken)) {
                // check for negative range values for unsigned syntaxes
                this.checkNegativeRanges(((StringToken)tc.getSyntax().userObject).token, 
                        tc.getSyntax());
            }
        }
    }

    /**
     * For a syntax whose effective base is unsigned, every range with a negative lower bound is
     * 4010; e.g. (-1..10) reports "boundary -1 is negative although SYNTAX '<base>' is unsigned".
     */
    private void checkNegativeRanges(Token t, MIBSyntax syntax) throws SMIParseException {
        MIBTextualConvention effSyntax = smiRep.scope.rep.getEffectiveSyntax(syntax);
        boolean unsignedRanges = 
            SMI.isUnsignedNumeric(effSyntax.getSyntax().getSyntax());
        if (unsignedRanges && syntax.hasRanges()) {
            Vector ranges = syntax.getRangesVector();
            Iterator iter = ranges.iterator();
            while (iter.hasNext()) {
                MIBRange r = (MIBRange)iter.next();
                if (r.getLowerValue() < 0) {
                    throwLocalizedError(t, Arrays.asList("boundary "+r.getLowerValue()+
                            " is negative although SYNTAX '"+effSyntax.getSyntax().getSyntax()+
                            "' is unsigned"), 4010, getTokenRANGE(), null);
                }
            }
        }
    }
    
    /**
     * Checks each module clause of a compliance: resolves the module, then its mandatory groups,
     * then its variations.
     */
    protected void checkCompliance(MIBCompliance mc) throws SMIParseException {
        // Now check modules:
        if (mc.getModules() != null) {
            Iterator iter = mc.getModules().iterator();
            while (iter.hasNext()) {
        
            // A clause without a module name, or naming the compliance's own module, refers to
            // that module; another named module comes from the scope repository, and 1100 is
            // reported when it is absent.
            MIBModule refMod, currMod = rep.getModule(mc.getModuleID());
            MIBComplianceModule m = 
                (MIBComplianceModule) iter.next();
            // if a module has a name then the module definition is external
            refMod = currMod;
            if (((m.getModuleName() != null) && 
                    !m.getModuleName().equals(currMod.getModuleName()))) {
                refMod = smiRep.scope.rep.getModule(m.getModuleName());
            }
            if (refMod == null) {
                throwLocalizedError((Token) m.getUserObject(), 
                     new Vector(Arrays.asList(m.getModuleName())), 1100, -1, 0);
                continue;
            }
            if (m.hasMandatory()) {
                Vector objs = m.getMandatoryVector();
                MIBObject o;
                
                for (String mandatory : (Vector<String>) objs) {
                    // Mandatory groups are searched in the referenced module, then in the module
                    // they were imported from; a name neither defined there nor imported is 1502.
                    o = refMod.getObjectByName(mandatory);
                    if (o == null) {
                        String moduleSymbol = currentModule.getImportSource(mandatory);
                        
                        if (moduleSymbol != null) {
                            MIBModule m2 = smiRep.scope.rep.getModule(moduleSymbol);
                            
                            if (m2 != null) {
                                o = m2.getObjectByName(mandatory);
                            }
                        } else {
                            throwLocalizedError((Token) mc.userObject, new Vector(
                                Arrays.asList(mandatory)), 1502, getTokenMANDATORYGROUPS(), mandatory);
                        
                        }
                    }
                    // else missing mandatory group
                    if (!(o instanceof MIBGroup)) {
                        // Anything that is not a group, including nothing found, is 1601.
                        throwLocalizedError((Token) mc.userObject, new Vector(
                            Arrays.asList(mandatory, o == null ? "unknown" : o.getTypeString())),
                            1601, getTokenMANDATORYGROUPS(), mandatory);
                        
                    }
                }
            }
            MIBModule varMod = refMod;
            if (m.hasVariations()) {
                MIBObject o = null;
                Vector v = m.getVariationsVector();
                for (MIBVariation var : (Vector<MIBVariation>) v) {
                    // Conditional groups use the same lookup, must be groups (1601) and must not
                    // also be mandatory (1210).
                    if (var instanceof MIBCondGroup) {
                        o = refMod.getObjectByName(var.getVariation());
                        if (o == null) {
                            String moduleSymbol = currentModule.getImportSource(var.getVariation());
                            
                            if (moduleSymbol != null) {
                                varMod = smiRep.scope.rep.getModule(moduleSymbol);
                                if (varMod != null) {
                                    o = varMod.getObjectByName(var.getVariation());
                                }
                            } else {
                                throwLocalizedError((Token) var.getUserObject(), new Vector(
                                        Arrays.asList(var.getVariation())), 1502, -1, 0);
                            }
                        }
                        if (!(o instanceof MIBGroup)) {
                            throwLocalizedError((Token) var.getUserObject(),
                            new Vector(Arrays.asList(var.getVariation(),
                            o == null ? "unknown" : o.getTypeString())), 1601, -1, 0);
                        }
                        if (m.hasMandatory() &&
                                m.getMandatoryVector().contains(var.getVariation())) {
                            throwLocalizedError((Token) var.getUserObject(), new Vector(
                                    Arrays.asList(var.getVariation(),
                                    o == null ? "unknown" : o.getTypeString())), 1210, -1, 0);
                        }
                    } else {
                        // Object variations use the same lookup; varMod records the module in
                        // which the object was searched.
                        o = refMod.getObjectByName(var.getVariation());
                        if (o == null) {
                            String moduleSymbol = currentModule.getImportSource(var.getVariation());
                            
                            if (moduleSymbol != null) {
                                varMod = smiRep.scope.rep.getModule(moduleSymbol);
                                if (varMod != null) {
                                    o = varMod.getObjectByName(var.getVariation());
                                }
                            } else {
                                throwLocalizedError((Token) var.getUserObject(),
                                new Vector(Arrays.asList(var.getVariation())),
                                         1502, -1, 0);
                            }
                        }
                        // The object must be referenced within that module, checked in rep for the
                        // current module and in the scope repository otherwise (1211); only then
                        // does checkVariation run.
                        MIBRepository varRep = rep;
                        if (varMod != currentModule) {
                            varRep = smiRep.scope.rep;
                        }
                        if (!varRep.isReferencedBy(var.getVariation(), varMod, m)) {
                            throwLocalizedError((Token) var.getUserObject(), new Vector(
                                    Arrays.asList(var.getVariation())), 1211, -1, 0);
                        } else {
                            checkVariation(m.getModuleName(), var, (Token)(var).getUserObject());
                        }
                        // varMod is set back to the referenced module for the next variation.
                        varMod = refMod;
                    }                
                }
            }
        }}
    }

    protected final int getTokenOBJECT() {
        return SMIParserConstants.OBJECT;
    }
    
    protected final int getTokenMANDATORYGROUPS() {
        return SMIParserConstants.MANDATORY_GROUPS;
    }
    
    protected final int getTokenGROUP() {
        return SMIParserConstants.GROUP;
    }
    
    protected final int getTokenPIBTAG() {
        return SMIParserConstants.PIB_TAG;
    }
    
    protected final int getTokenPIBINDEX() {
        return SMIParserConstants.PIB_INDEX;
    }
    
    protected final int getTokenPIBREFERENCES() {
        return SMIParserConstants.PIB_REFERENCES;
    }
    
    protected final int getTokenUNIQENESS() {
        return SMIParserConstants.UNIQUENESS;
    }
    
    protected final int getTokenINSTALLERRORS() {
        return SMIParserConstants.INSTALL_ERRORS;
    }
    
    protected final int getTokenRANGE() {
        return SMIParserConstants.RANGE;
    }
    
    /**
     * Access checks, skipped with option bit 8: a table may not mix columns of access
     * SMI.ACCESS[3] and SMI.ACCESS[2], and notifications may not list not-accessible objects.
     */
    protected void checkAccess() throws SMIParseException {
        if (((options & 8) > 0)) {
            return;
        }
        for (Enumeration e = rep.objects(); e.hasMoreElements(); ) {
            MIBObject ot = (MIBObject) e.nextElement();
            
            if (ot instanceof MIBObjectType) {
                MIBObjectType table = (MIBObjectType) ot;
                
                if ((table.isTable()) &&
                        !(ot instanceof PIBObjectType)) {
                    // Columns of non-PIB tables are scanned in the order getColumnarObjectsOfTable
                    // returns them; PIB columns without access are ignored.
                    Vector elements =
                            rep.getColumnarObjectsOfTable(table,
                            false,
                            true);
                    boolean atLeastOnePublic = false;
                    String nonPublicObject = null;
                    
                    for (int i = 0; i < elements.size(); i++) {
                        MIBObjectType mo = (MIBObjectType) elements.get(i);
                        
                        if ((mo.getAccess() == null) && (mo instanceof PIBObjectType)) {
                            // ignore PIB hidden columns
                        } else {
                            if (mo.getAccess().equals(SMI.ACCESS[3])) {
                                atLeastOnePublic = true;
                            } else if (mo.getAccess().equals(SMI.ACCESS[2])) {
                                nonPublicObject = mo.getName();
                            }
                            // Once both kinds have been seen, 1202 is reported for each further
                            // column checked; for a column without token only the non-public
                            // column's name is reported.
                            if (atLeastOnePublic && (nonPublicObject != null)) {
                                if ((mo.userObject != null) &&
                                    (mo.userObject instanceof Token)) {
                                    // The error is placed on the access keyword, whose token kind
                                    // differs between SMIv1 (ACCESS) and SMIv2 (MAX-ACCESS).
                                    throwLocalizedError(table, new Vector(), 1202, 
                                            (currentSMIVersion == 1 ? SMIParserConstants.ACCESS : SMIParserConstants.MAX_ACCESS), 1);
                                } else {
                                    this.error(new SMIParseException(nonPublicObject, 1202));
                                }
                            }
                        }
                    }
                }
            } else if (ot instanceof MIBNotifyType) {
                MIBNotifyType nt = (MIBNotifyType) ot;
                
                if (nt.hasVariables()) {
                    Vector v = nt.getVariablesVector();
                    
                    for (String name : (Vector<String>) v) {
                        MIBObject obj = rep.getObject(name);
                        
                        if (obj instanceof MIBObjectType) {
                            MIBObjectType ot2 = (MIBObjectType) obj;

                            // A not-accessible variable of a notification is 5101, placed on its
                            // entry in the notification's list when readVariable recorded one,
                            // else on the notification.
                            if ( (SMI.isNotAccessible(ot2.getAccess()))) {
                                Token t = (Token) ot.userObject;
                                StringToken objectToken =
                                        objectLists.get(nt.getName() + " " + name);
                                
                                if (objectToken != null) {
                                    t = objectToken.token;
                                }
                                SemanticError error = new SemanticError(5101,
                                        t.beginLine, t.beginColumn,
                                        t.endPos, t, t.image,
                                        nt.getName(), new String[]{name});
                                
                                this.error(new SMIParseException(error, 5101));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Checks that a table's SEQUENCE names its columns in the order of the registered columns.
     */
    protected void checkSequence(MIBObjectType m) throws SMIParseException {
        if (m.isTable() && (m.getOid() != null) && m.getOid().isValid()) {
            Vector objs = m.getTableEntriesVector();
            Vector elements;
            
            // Columns come from rep; if rep yields none, the scope repository's columns for the
            // current module plus rep's are combined, and with none at all 1800 is reported naming
            // the table and the first entry.
            elements = rep.getColumnarObjectsOfTable(m, true, true);
            // check imports
            if (elements == null) {
                elements = smiRep.scope.rep.getColumnarObjectsOfTable(currentModule, m, true, false);
                if (elements == null) {
                    Token t = (Token) m.userObject;
                    Vector v = new Vector(objs.subList(0, 1));
                    
                    v.insertElementAt(m.getName(), 0);
                    this.error(new SMIParseException(new SemanticError(1800,
                            t.beginLine, t.beginColumn,
                            t.endPos, t, m.getName(), t.image, new String[0]),
                            1800, v));
                    return;
                }
                elements.addAll(rep.getColumnarObjectsOfTable(m, false, true));
            }
            // Columns are sorted by MIBObject's natural ordering and replaced by their names.
            Collections.sort(elements);
            for (int i = 0; i < elements.size(); i++) {
                elements.set(i, ((MIBObject) elements.get(i)).getName());
            }
            int last = -1;
            
            for (int i = 0; i < objs.size(); i++) {
                // Each entry must sit later than the last in-order entry; a name not found gives
                // -1 and is reported too. Example: columns [a, b, c] and SEQUENCE [a, c, b]: b is
                // at 1, not after 2, so 1800 is reported for b.
                int cur = elements.indexOf(objs.get(i));
                
                if (cur <= last) {
                    Vector v = new Vector(2);
                    
                    v.add(m.getName());
                    v.add(objs.get(i));
                    
                    // The error goes to the entry's own token when the parsed SEQUENCE has one.
                    Vector nameSeq = (Vector) nameSequences.get(objs);
                    
                    // Members of a parse context table have no source token; the error is then
                    // placed on the table, or has no position when the table has no token either.
                    if ((nameSeq != null) &&
                            (((StringToken) ((Pair) nameSeq.get(i)).first).token != null)) {
                        throwLocalizedError( ((StringToken) ((Pair) nameSeq.get(i)).first).token,
                                v, 1800, null);
                    } else if (m.userObject instanceof Token) {
                        Token t = (Token) m.userObject;
                        
                        this.error(new SMIParseException(new SemanticError(1800,
                                t.beginLine, t.beginColumn,
                                t.endPos, t, m.getName(), t.image,
                                new String[0]),
                                1800, v));
                        
                    } else {
                        this.error(new SMIParseException(m.getName(), 1800, v));
                    }
                } else {
                    last = cur;
                }
            }
        }
    }
    
    /**
     * Reports objects registered below an OID where nothing may be registered (2010): for object
     * types, outside the table and entry structure; for other objects, any descendant at all.
     */
    protected void checkNoDescendant(MIBObject obj)
            throws SMIParseException {
        ObjectID descendant = null;
        Token t;
        Vector v;
        ObjectID oid = obj.getOid();
        
        if (oid == null) {
            return;
        }
        // Objects of types 0, 10 and 5 are not checked.
        if ( (obj.getType() == 0) ||
                (obj.getType() == 10) ||
                (obj.getType() == 5)) {
            return;
        }
        if (obj instanceof MIBObjectType) {
            v = rep.getDescendants(obj);
            
            MIBObjectType ot = (MIBObjectType) obj;
            // getTableEntry finds the entry belonging to this object type, which may be the object
            // itself.
            MIBObjectType table = rep.getTableEntry(ot);
            
            if (table != null) {
                if ((currentSMIVersion != 1) && (table != ot)) {
                    try {
                        // For SMIv2, ot's OID must equal the entry OID's trim() and the entry's
                        // last sub-ID must be 1, unless the entry has status SMI.STATUS[3].
                        if (!ot.getOid().equals(table.getOid().trim()) ||
                                (table.getOid().getLastSubID() != 1)) {
                            if (!SMI.STATUS[3].equals(table.getStatus())) {
                                t = (Token) table.userObject;
                                String[] s = {obj.getName(),
                                table.getPrintableOid()
                                } ;
                                this.error(new SMIParseException(
                                        new SemanticError(2010,
                                        t.beginLine, t.beginColumn, t.endPos, t,
                                        table.getName(), t.image, s),
                                        2010));
                            }
                        }
                    } catch (ObjectIDFormatException ex) {
                        ;
                    }
                }
                // The entry's SEQUENCE order is checked whenever an entry exists.
                checkSequence(table);
                if (table != ot) {
                    for (int i = 0; i < v.size(); i++) {
                        descendant = ( (MIBObject) v.elementAt(i)).getOid();
                        // Every descendant except the entry must be exactly one sub-ID longer than
                        // the entry and trim() to it, unless its status is SMI.STATUS[3].
                        if (!table.equals(v.elementAt(i)) &&
                                ( (descendant.size() !=
                                table.getOid().size() + 1) ||
                                !descendant.trim().equals(table.getOid())) &&
                                !SMI.STATUS[3].equals(( (MIBObject) v.elementAt(i)).getStatus())) {
                            t = (Token) ( (MIBObject) v.elementAt(i)).userObject;
                            String[] s = {obj.getName(),
                            ( (MIBObject) v.elementAt(i)).getPrintableOid()
                            } ;
                            this.error(new SMIParseException(
                                    new SemanticError(2010,
                                    t.beginLine, t.beginColumn, t.endPos, t,
                                    ( (MIBObject) v.elementAt(i)).getName(),
                                    t.image, s),
                                    2010));
                        }
                    }
                }
            }
            Enumeration e = v.elements();
            
            while (e.hasMoreElements()) {
                MIBObject descendantObject = (MIBObject) e.nextElement();
                
                // Descendants that are neither object types nor of type ENTRY_TYPES[10] are 2010
                // unless their status is SMI.STATUS[3].
                if (!(descendantObject instanceof MIBObjectType) &&
                        !SMI.ENTRY_TYPES[10].equals(descendantObject.getTypeString()) &&
                        !SMI.STATUS[3].equals(descendantObject.getStatus())) {
                    Token t1 = (Token) descendantObject.userObject;
                    String[] s = {obj.getName(), descendantObject.getPrintableOid()} ;
                    
                    this.error(new SMIParseException(
                            new SemanticError(2010,
                            t1.beginLine, t1.beginColumn, t1.endPos, t1,
                            descendantObject.getName(), t1.image, s),
                            2010));
                }
            }
        } else {
            // For other objects the next object in OID order is the nearest possible descendant;
            // it is reported if it lies under this OID and its status is not SMI.STATUS[3].
            MIBObject nextObject = rep.getNextObject(oid);
            
            
            if ((nextObject != null) && (nextObject.getOid() != null)) {
                descendant = nextObject.getOid();
                if (!oid.isRootOf(descendant) ||
                        SMI.STATUS[3].equals(nextObject.getStatus())) {
                    return;
                }
                v = new Vector();
                v.addElement(nextObject.getName());
                v.addElement(obj.getName());
                v.addElement(nextObject.getPrintableOid());
                if ( (nextObject.userObject != null) &&
                        (nextObject.userObject instanceof Token)) {
                    t = (Token) nextObject.userObject;
                    String[] s = {obj.getName(), nextObject.getPrintableOid()} ;
                    
                    this.error(new SMIParseException(
                            new SemanticError(2010,
                            t.beginLine, t.beginColumn,
                            t.endPos, t, nextObject.getName(), t.image, s),
                            2010));
                } else {
                    this.error(new SMIParseException("Illegal object registration",
                            2010, v));
                }
            }
        }
    }
    
    /**
     * Checks group membership and table column count for one object, after checkNoDescendant.
     */
    protected void checkGroups(MIBObject obj)
    throws SMIParseException {
	Vector v;
        Enumeration e;
        
        checkNoDescendant(obj);
        if (obj instanceof MIBObjectType) {
            MIBObjectType ot = (MIBObjectType) obj;
            
            // A table with a valid OID must have as many children as SEQUENCE entries, unless
            // option bit 2 is set (1801).
            if (ot.isTable() && (ot.getOid() != null) &&
                    ot.getOid().isValid() &&
                    ((options & 2) == 0) &&
                    (rep.getChildren(ot).size() !=
                    ot.getTableEntriesVector().size())) {
                Token t = (Token) ot.userObject;
                
                this.error(new SMIParseException(
                        new SemanticError(1801,
                        t.beginLine, t.beginColumn,
                        t.endPos, t, ot.getName(), t.image, new String[0]),
                        1801));
            }
	    // Non-table, non-sequence, non-PIB object types whose access type is not 0 must belong to
	    // a type-6 group unless option bit 1 is set (5000); with option bit 4 clear their status
	    // is compared with each containing group.
	    if (!ot.isTable() && !ot.isTableSequence() && !(obj instanceof PIBObjectType) &&
                SMI.accessType(ot.getAccess()) != 0) {
                // it has to be member of a group with no narrow access mode:
                v = findGroups(ot.getName(), 6);
                if (v.size() != 0 ||
                    ((options & 1) != 0)) {
                    if ((options & 4) == 0) {
                        e = v.elements();
                        while (e.hasMoreElements()) {
                            checkStatus(ot, (MIBGroup) e.nextElement());
                        }
                    }
                } else if (ot.userObject != null &&
                         ot.userObject instanceof Token) {
                    Token t = (Token)ot.userObject;
                    this.error(new SMIParseException(new SemanticError(5000,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, ot.getName(), t.image,
                        new String[0]), 5000));
                } else
                    this.error(new SMIParseException(ot.getName(), 5000));
            } else {
                // Other object types, except PIB ones, must not be in a type-6 group; 5100 is
                // placed on the object's name in the first such group's list when it was recorded.
                if (!(obj instanceof PIBObjectType) && ((v = findGroups(ot.getName(), 6)).size() > 0)) {
                    MIBGroup g = (MIBGroup) v.firstElement();
                    Token t = (Token)g.userObject;
                    StringToken objectToken =
                                        objectLists.get(g.getName() + " " + ot.getName());
                                
                    if (objectToken!=null) {
                        t = objectToken.token;
                    }
                    v = new Vector(3);
                    v.add(g.getName());
                    v.add(ot.getName());
                    SemanticError error = new SemanticError(5100,
                        t.beginLine, t.beginColumn,
                        t.endPos, t, g.getName(), t.image,
                        new String[0]);
                    this.error(new SMIParseException(error, 5100, v));
		}
	    }
        } else if (obj instanceof MIBNotifyType) {
            MIBNotifyType nt = (MIBNotifyType) obj;
            Enumeration e2;
            
            // Notifications must be in a type-7 group unless option bit 1 is set (5000); with
            // option bit 4 clear their status is compared with each containing group.
            v = findGroups(nt.getName(), 7);
            if ((v.size() == 0) && ((options & 1) == 0)) {
                if (nt.userObject != null &&
                         nt.userObject instanceof Token) {
                    Token t = (Token)nt.userObject;
                    this.error(new SMIParseException(new SemanticError(5000,
                    t.beginLine, t.beginColumn,
                    t.endPos, t, nt.getName(), t.image,
                        new String[0]), 5000));
                } else
                    this.error(new SMIParseException(nt.getName(), 5000));
            } else {
                if ((options & 4) == 0) {
                    e2 = v.elements();
                    while (e2.hasMoreElements()) {
                        checkStatus(nt, (MIBGroup) e2.nextElement());
                    }
                }
            }
        }
    }
    
    /**
     * Reports 1201, on the token after STATUS, when the object's SMI.statusType rank is lower than
     * the group's.
     */
    protected void checkStatus(MIBObject obj, MIBGroup g)
    throws SMIParseException {
        if (SMI.statusType(obj.getStatus()) <
                SMI.statusType(g.getStatus())) {
            if ( (obj.userObject != null) &&
                    (obj.userObject instanceof Token)) {
                throwLocalizedError(obj,
                        new Vector(Arrays.asList(obj.getName(),g.getName())),
                        1201, SMIParserConstants.STATUS, 1);
            } else {
                this.error(new SMIParseException(obj.getName() + ":" + g.getName(),
                        1201));
            }
        }
    }
    
    /**
     * Returns the groups of the given type that contain the name, in the order they were added;
     * empty when none does.
     */
    private Vector findGroups(String name, int groupType) {
        MIBGroup g;
        Vector v = new Vector();
        
        for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            g = (MIBGroup) e.nextElement();
            if (g.getType() == groupType) {
                if (g.contains(name)) {
                    v.addElement(g);
                }
            }
        }
        return v;
    }
    
    /**
     * Reports the names of the current module that could not be resolved.
     *
     * @throws SMIParseException if there were names left which cannot be found
     */
    protected void checkUnresolvedNames() throws SMIParseException {
        // Reports each unresolved name once, even when several resolution paths lead to it.
        HashSet reportedMissingNames = new HashSet();
    	Iterator missingUserDefinedNames = smiRep.getUnresolvedNames();
        
        while (missingUserDefinedNames.hasNext()) {
            List resolvePath = (List) missingUserDefinedNames.next();
            
            for (Iterator pathIterator = resolvePath.iterator(); pathIterator.hasNext(); ) {
                Pair path = (Pair) pathIterator.next();
                // Each path pairs the sub-ID tokens of an OID with its source; the first sub-ID
                // that is not all digits is the unresolved name, e.g. [1, 3, foo] gives foo.
                StringToken[] names = (StringToken[])path.first;
                StringToken unresolved = null;
                
                for (int j = 0; (unresolved == null) && (j < names.length); j++) {
                    String name = names[j].string;
                    
                    for (int i = 0; i < name.length(); i ++) {
                    	if (!Character.isDigit(name.charAt(i))) {
                            unresolved = names[j];
                            break;
                        }
                    }                    
                }
                if ((unresolved != null) && (unresolved.string.length()>0) && !reportedMissingNames.contains(unresolved)) {
                    // A name without position borrows the token of the path's source when that
                    // source is a StringToken.
                    if ((unresolved.token == null) && 
                            (path.second instanceof StringToken)) {
                        unresolved.token = ((StringToken) path.second).token;
                    }
                    reportedMissingNames.add(unresolved);
                    // With a position it is 1502, otherwise 1501 by name.
                    if (unresolved.token != null) {
                        throwLocalizedError(unresolved.token, 1502);
                    } else {
                        this.error(new SMIParseException(unresolved.string, 1501));
                    }
                }
            }
        }}
    
    /**
     * Option bits and error settings apply to the checks and reports that follow; setErrors
     * replaces the list error() appends to.
     */
    public void setOptions(int options) {
        this.options = options;
    }
    
    public void setErrors(List errors) {
        this.errors = errors;
    }
    
    public void setMaxErrors(int maxErrors) {
        this.maxErrors = maxErrors;
    }
    
    public int getOptions() {
        return options;
    }
    
    public List getErrors() {
        return errors;
    }
    
    public int getMaxErrors() {
        return maxErrors;
    }
    
    /**
     * Maps every imported symbol to its source module; a symbol imported twice keeps the later
     * source, and a module without imports gives an empty table.
     */
    protected Hashtable buildImportHash(MIBModule currentModule2) {
        Vector v = currentModule2.getImportsVector();
        
        if (v == null) {
            return new Hashtable(1);
        }
        // The capacity assumes about five symbols per list and only sizes the table.
        Hashtable h = new Hashtable(v.size() * 5 + 1);
        
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Vector v2;
            MIBImport l = (MIBImport) e.nextElement();
            
            if ((v2 = l.getImportsVector()) == null) {
                continue;
            }
            for (int i = 0; i < v2.size(); i++) {
                
                h.put(v2.elementAt(i).toString(), l.getSource());
            }
        }
        
        return h;
    }
    
    /**
     * Checks that the macro keyword of an object's type and any keyword syntax it uses are
     * imported, and from the module that defines them; objects of other modules are ignored.
     */
    public void checkImports(MIBModule m, MIBObject o, Hashtable h)
            throws SMIParseException {
        if (!o.getModuleID().equals(m.getModuleID())) {
            return;
        }
        String type, module, syntax, syntaxModule;
        int keywordType;
        int smiVersion = m.getSMIVersion();
        type = o.getTypeString();
        // Objects of type ENTRY_TYPES[5] without an OID, and textual conventions without status or
        // with statusType 0, need no import check.
        if ((SMI.ENTRY_TYPES[5].equals(type) &&
                ((o.getObjectID() == null) || (o.getObjectID().size() == 0))) ||
                 (SMI.ENTRY_TYPES[4].equals(type) &&
                (!((MIBTextualConvention)o).hasStatus() || (SMI.statusType(o.getStatus()) == 0)))) {
            return;
        }
        keywordType = SMI.getKeyWordType(smiVersion, type);
        module = (String) h.get(type);
        // not an ASN.1 keyword and not from module in which the object is defined:
        if (keywordType >= 0) {
            // The defining module comes from SMI.smiMIBs[version - 1] for SMI versions and
            // SMI.pibMIBs[version + 1] for PIB; e.g. version 2 uses smiMIBs[1] and version -1 uses
            // pibMIBs[0].
            syntaxModule = (smiVersion > 0 ?
                SMI.smiMIBs[smiVersion-1][keywordType] :
                    SMI.pibMIBs[smiVersion+1][keywordType]);
            // Nothing is required when the checked module itself defines the keyword; otherwise it
            // must be imported (1111) and from that module (1110).
            if (!syntaxModule.equals(m.getModuleName())) {
                checkImport(module,type,o,true);
                checkImport(module, syntaxModule, type, o, true);
            }
        }
        if (o instanceof MIBObjectType) {
            MIBObjectType ot = (MIBObjectType) o;
            MIBSyntax s;
            
            if ( (s = ot.getSyntax()) == null) {
                return;
            }
            syntax = s.getSyntax();
        } else {
            MIBTextualConvention st;
            
            if (!(o instanceof MIBTextualConvention)) {
                return;
            }
            if ( (st = (MIBTextualConvention) o).getSyntax() == null) {
                return;
            }
            syntax = st.getSyntax().getSyntax();
        }
        // The same two checks run for the object's syntax name when it is a keyword, with errors
        // placed on the token after SYNTAX.
        if ((keywordType = SMI.getKeyWordType(smiVersion, syntax)) >= 0) {
            syntaxModule = (String) h.get(syntax);
            String originalSyntaxModule = (smiVersion > 0 ?
                    SMI.smiMIBs[smiVersion-1][keywordType] :
                    SMI.pibMIBs[smiVersion+1][keywordType]);
            if (!originalSyntaxModule.equals(m.getModuleName())) {
                // don't check imports for module SMI itself
                checkImport(syntaxModule, syntax, o, false);
                checkImport(syntaxModule, originalSyntaxModule,
                        syntax, o, false);
            }
        }
    }
    
    /**
     * Reports a keyword that was not imported (exported null) as 1111: on the queued unresolved
     * syntax token if there is one, else on the object's definition, naming the keyword.
     */
    protected void checkImport(String exported,
            String type, MIBObject ot, boolean mainType) throws SMIParseException {
        if (exported == null) {
            Vector v = new Vector(1);
            
            v.add(type);
            StringToken st = smiRep.getUnresolvedSyntax(type);
            
            // For the object's own type the walk starts at its definition token, whose kind
            // already matches, and skips 2 tokens for textual conventions or 1 otherwise; syntax
            // keywords are placed after SYNTAX.
            if ( (st == null) &&
                    (ot != null) &&
                    (ot.userObject instanceof Token)) {
                throwLocalizedError(ot, v, 1111,
                        mainType ? ((Token) ot.userObject).kind :
                            getTokenSYNTAX(),
                            (mainType && (ot instanceof MIBTextualConvention)) ? 2 : 1, 0);
            } else if (st != null) {
                throwLocalizedError(st.token,
                            1111);
            } else if (ot != null) {
                this.error(new SMIParseException(ot.getName(), 1111, v));
            }
        }
    }
    
    protected void checkImport(String exported,
            String original, String type, MIBObject ot, boolean mainType) throws SMIParseException {
        // Reports 1110 with the keyword, its actual source and its defining module when it is
        // imported from another module; a missing import is left to the four-argument checkImport.
        if (!original.equals(exported) && (exported != null)) {
            Vector v = new Vector(3);
            
            v.add(type);
            v.add(exported);
            v.add(original);
            throwLocalizedError(ot, v, 1110,
                    mainType ? ((Token) ot.userObject).kind :
                        getTokenSYNTAX(),
                        (mainType && (ot instanceof MIBTextualConvention)) ? 2 : 1, 0);
        }
    }
    
    /**
     * Collects a parse error and throws once the error limit is reached.
     */
    @Override
    public void error(SMIParseException ex) throws SMIParseException {
        boolean added2List = false;
        
        // addUniqueException reports whether the exception was added; a repeated one adds nothing
        // and never triggers the throw.
        added2List = SMIParseException.addUniqueException(this.errors, ex);
        // check maximum warning level
        if (added2List) {
            // Example: with maxErrors 3 and an empty list, the third new error throws the first
            // collected exception, which carries the whole list.
            if (this.errors.size() >= this.maxErrors) {
                SMIParseException  exception = (SMIParseException) this.errors.get(0);
                exception.setErrorList(this.errors);
                throw exception;
            }
        }
    }
    
}
