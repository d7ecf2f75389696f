package com.taldatec.smiparser;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.ObjectID;
import com.taldatec.smi.event.ImportModuleListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The root of the parse tree (node 0) and the scopes of its modules. The parser creates one
 * ParseScope per module; the visitors select it with {@link #setScope} and reach it through
 * the delegating methods or the {@link #scope} field.
 */
public class SMIRepository extends SimpleNode {

  /** The current scope. */
  public ParseScope scope;

  protected Map<String, ParseScope> scopes = new HashMap<String, ParseScope>();
  protected List<SMIMib> mibs = new ArrayList<SMIMib>();
  protected ImportModuleListener importer;

  public SMIRepository() {
    super(0);
  }

  /**
   * Creates the scope of a parsed module and makes it the current scope.
   * @param module the module name, <code>null</code> for definitions without module header
   * @param mib the module node
   * @return the new scope
   */
  protected ParseScope createScope(String module, SMIMib mib) {
    scope = new ParseScope(module, importer);
    scopes.put(module, scope);
    mib.scope = scope;
    mibs.add(mib);
    return scope;
  }

  /**
   * Makes the scope of the given module current, creating it if the module was not parsed.
   * @param module the module name
   * @param handler the handler of errors found in the scope, may be <code>null</code>
   */
  public void setScope(String module, SMIParseExceptionHandler handler) {
    ParseScope s = scopes.get(module);
    if (s == null) {
      s = new ParseScope(module, importer);
      scopes.put(module, s);
    }
    scope = s;
    scope.setErrorHandler(handler);
  }

  /**
   * Makes a scope for definitions parsed without module header (see SMIParser.InputObject)
   * current under the name of the module they belong to.
   * @param module the module name
   */
  public void addScope(String module) {
    ParseScope s = scopes.remove(null);
    if (s == null) {
      s = new ParseScope(module, importer);
    }
    else {
      s.scope = module;
    }
    scopes.put(module, s);
    scope = s;
  }

  /**
   * Sets the listener that supplies imported modules, for all scopes.
   * @param importer the import listener
   */
  public void setImporter(ImportModuleListener importer) {
    this.importer = importer;
    for (ParseScope s : scopes.values()) {
      s.setImporter(importer);
    }
  }

  public ImportModuleListener getModuleImporter() {
    return importer;
  }

  public void setErrorHandler(SMIParseExceptionHandler errorHandler) {
    scope.setErrorHandler(errorHandler);
  }

  /**
   * Resolves the OIDs of all definitions as far as the names known so far allow.
   */
  public void createOids() {
    for (SMIMib mib : mibs) {
      createOids(mib);
    }
  }

  /**
   * Resolves the OIDs of the definitions of a module again, e.g. after imports were read.
   * @param module the module name
   */
  public void createOids(String module) {
    for (SMIMib mib : mibs) {
      if ((module == null) ? (mib.getName() == null) : module.equals(mib.getName())) {
        createOids(mib);
      }
    }
  }

  private void createOids(SMIMib mib) {
    for (SMIObject o : mib.getDefinitions()) {
      o.resolve(mib.scope);
    }
  }

  /**
   * Checks whether importing a module closes an import cycle: whether the imported module
   * imports the current one, directly or through the modules it imports. Modules of this
   * repository and modules already loaded into the current scope are followed.
   * @param imported the imported module
   * @param current the importing module
   * @return the module that imports the current one, or <code>null</code> if there is no cycle
   */
  public String hasCircularImport(String imported, String current) {
    return findImporter(imported, current, new HashSet<String>());
  }

  private String findImporter(String module, String target, Set<String> visited) {
    if ((module == null) || !visited.add(module)) {
      return null;
    }
    Collection<String> sources = getImportSources(module);
    if (sources.contains(target)) {
      return module;
    }
    for (String s : sources) {
      String importer = findImporter(s, target, visited);
      if (importer != null) {
        return importer;
      }
    }
    return null;
  }

  private Collection<String> getImportSources(String module) {
    for (SMIMib mib : mibs) {
      if (module.equals(mib.getName())) {
        return mib.getImportSources();
      }
    }
    if (scope != null) {
      MIBModule m = scope.rep.getModule(module);
      if ((m != null) && (m.getImportSources() != null)) {
        return Arrays.asList(m.getImportSources());
      }
    }
    return new ArrayList<String>(0);
  }

  public boolean importModule(String moduleName, MIBRepository repository, boolean allObjects) {
    return scope.importModule(moduleName, repository, allObjects);
  }

  public boolean isModuleAlreadyImported(String moduleID) {
    return scope.isModuleAlreadyImported(moduleID);
  }

  public void addKnownObject(MIBObject obj) throws SMIParseException {
    scope.addKnownObject(obj);
  }

  public void replaceKnownObject(String objectName, MIBObject obj) {
    scope.replaceKnownObject(objectName, obj);
  }

  public void addObject(MIBObject obj) {
    scope.addObject(obj);
  }

  public MIBObject getKnownObject(String objectName) {
    return scope.getKnownObject(objectName);
  }

  public MIBObject getObject(String moduleID, String objectName) {
    return scope.getObject(moduleID, objectName);
  }

  public ObjectID getObjectID(String moduleID, String objectName) {
    return scope.getObjectID(moduleID, objectName);
  }

  public String getModuleName(Object moduleID) {
    return scope.getModuleName(moduleID);
  }

  public Vector getSequence(String sequenceIdentifier) {
    return scope.getSequence(sequenceIdentifier);
  }

  public void checkUnresolvedSyntax(StringToken missingSyntax) {
    scope.checkUnresolvedSyntax(missingSyntax);
  }

  public void checkUnresolvedObject(StringToken missingObject, Class expectedClass) {
    scope.checkUnresolvedObject(missingObject, expectedClass);
  }

  public void resolveNames() {
    scope.resolveNames();
  }

  public void resolveSyntaxes() {
    scope.resolveSyntaxes();
  }

  public boolean existsUnresolvedNames() {
    return scope.existsUnresolvedNames();
  }

  public boolean existsUnresolvedSyntaxes() {
    return scope.existsUnresolvedSyntaxes();
  }

  public boolean existsWrongTypes() {
    return scope.existsWrongTypes();
  }

  public Iterator getUnresolvedNames() {
    return scope.getUnresolvedNames();
  }

  public Iterator getUnresolvedSyntaxes() {
    return scope.getUnresolvedSyntaxes();
  }

  public Iterator getWrongTypes() {
    return scope.getWrongTypes();
  }

  public StringToken getUnresolvedSyntax(String syntaxString) {
    return scope.getUnresolvedSyntax(syntaxString);
  }
}
