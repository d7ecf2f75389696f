package com.taldatec.smiparser;

import com.taldatec.mib.MIBImport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module <code>Name DEFINITIONS ::= BEGIN ... END</code> (node -4). Its children are one
 * SMIImportList per import group and one SMIObject per definition.
 */
public class SMIMib extends SimpleNode {

  /** The SMI version: 1 for SMIv1, 2 for SMIv2 and -1 for SPPI (PIB) modules. */
  public int version = 1;
  /** The comment before the module, e.g. a copyright notice. */
  public String asn1Comment;
  /** The comment at the end of the module. */
  public String asn1EndComment;

  protected String name;
  protected List<MIBImport> imports = new ArrayList<MIBImport>();
  protected List<String> importSources = new ArrayList<String>();
  /** the definitions in source order and by name (the first of a name) */
  protected List<SMIObject> definitions = new ArrayList<SMIObject>();
  protected Map<String, SMIObject> definitionsByName = new HashMap<String, SMIObject>();
  protected Set<String> definedNames = new HashSet<String>();
  /** SEQUENCE types of this module and the types used as SEQUENCE OF: conceptual rows */
  protected Set<String> rowTypes = new HashSet<String>();
  /** whether the content shows SMIv2 (macros, MAX-ACCESS, imports from SNMPv2 modules) */
  protected boolean smiV2 = false;
  /** the scope the module's definitions are resolved in */
  protected ParseScope scope;

  public SMIMib(Token name) {
    this(-4, name);
  }

  protected SMIMib(int id, Token name) {
    super(id, name);
    this.name = (name == null) ? null : name.image;
  }

  /**
   * Returns the module name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the import groups in source order.
   */
  public List<MIBImport> getImports() {
    return imports;
  }

  /**
   * Returns the names of the imported modules in source order, each once.
   */
  public List<String> getImportSources() {
    return importSources;
  }

  protected void addImport(MIBImport imp) {
    imports.add(imp);
    if (!importSources.contains(imp.getSource())) {
      importSources.add(imp.getSource());
    }
  }

  protected void addDefinition(SMIObject o) {
    definitions.add(o);
    if (!definitionsByName.containsKey(o.getName())) {
      definitionsByName.put(o.getName(), o);
    }
    definedNames.add(o.getName());
  }

  /** Marks a name as defined without a definition node (e.g. the rest of a module). */
  protected void addDefinedName(String name) {
    definedNames.add(name);
  }

  protected boolean isDefined(String name) {
    return definedNames.contains(name);
  }

  protected List<SMIObject> getDefinitions() {
    return definitions;
  }

  protected SMIObject getDefinition(String name) {
    return definitionsByName.get(name);
  }

  protected void addRowType(String name) {
    rowTypes.add(name);
  }

  protected boolean isRowType(String name) {
    return rowTypes.contains(name);
  }
}
