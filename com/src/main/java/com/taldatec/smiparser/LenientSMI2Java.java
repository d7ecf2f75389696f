package com.taldatec.smiparser;

import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBImport;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.MIBVariation;
import com.taldatec.mib.pib.PIBObjectType;
import com.taldatec.smiparser.pib.PIBMib;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An SMI2Java visitor that skips several MIB validations performed by its
 * super-class.
 *
 */
public class LenientSMI2Java extends SMI2Java {
  public LenientSMI2Java(SMIRepository r, int options) {
      super(r, options);
  }

  @Override
protected void checkVariation(String name, MIBVariation variation, Token t) {
      // allow all variations
}

  @Override
protected void checkAgentCaps(MIBAgentCaps ac) throws SMIParseException {
      // agent capabilities are accepted without checks
  }

  @Override
protected void checkPibObjectType(PIBObjectType ot,
                                    com.taldatec.smiparser.pib.PIBObjectType object) {
      // allow inconsistent object types definitions in the pib module
  }

  /**
   * Both branches store the new syntax, so the last definition of a name wins and no inconsistency
   * error is raised.
   */
  protected void checkSyntax(String oname, String syntax) throws
      SMIParseException {
      Object currentOType = nameToSyntax.get(oname);
      if (currentOType == null) {
          nameToSyntax.put(oname, syntax);
      }
      else {
          // must allow inconsistencies in lenient environments !!
          nameToSyntax.put(oname, syntax);
      }
  }

  @Override
protected void checkSyntax(StringToken oname, StringToken syntax) throws
      SMIParseException {

      // A null syntax leaves any stored syntax for this name unchanged.
      if (syntax == null) {
          return;
      }
      Object currentOType = nameToSyntax.get(oname);
      if (currentOType == null) {
          nameToSyntax.put(oname, syntax);
      }
      else {
          // accept inconsistent syntaxes
          nameToSyntax.put(oname, syntax);
      }
  }

  /**
   * Negative index objects are accepted.
   *
   * @param ot MIBObjectType
   * @throws SMIParseException
   */
  @Override
protected void checkWhetherIndexIsPositive(MIBObjectType ot) throws
      SMIParseException {
  }

  @Override
protected void throwInconsistentSyntaxError(MIBObjectType ot) throws
      SMIParseException {
  }

  @Override
protected String readImports(MIBImport list) throws SMIParseException {
      String moduleName = list.getSource();
      Vector importsList = list.getImportsVector();
      Token[] t = (Token[]) list.getUserObject();

      // A module that cannot be imported is recorded in failedImports, so error 1100 is raised
      // only the first time it is imported.
      if (!smiRep.isModuleAlreadyImported(moduleName)) {
          if (!smiRep.importModule(moduleName, rep, false) && !failedImports.contains(moduleName)) {
              // module was not found (and imported)
              failedImports.add(moduleName);
              throwLocalizedError(t[1],
                                      new Vector(Arrays.asList(new String[] {moduleName})),
                                      1100,
                                      moduleName);
          }
      }
      // check whether this import cancels an already read one => circular import
      String circImpMod = smiRep.hasCircularImport(moduleName, currentModule.getModuleName());
      if (circImpMod != null) {
          throwLocalizedError(t[1],
                                  new Vector(Arrays.asList(new String[] {circImpMod})),
                                  1101,
                                  moduleName);
          }
      // Allow multiple imports of the same name from different modules
      for (Enumeration e = importsList.elements(); e.hasMoreElements(); ) {
          String name = (String) e.nextElement();
          // ASN.1 keywords in an import list are not objects, so they are skipped.
          if (SMI.isASN1KeyWord(name)) {
              continue;
          }
          // if the imported object does not exist in the module from which to import, then skip this item
          MIBObject importedObject = smiRep.getObject(moduleName, name);
          // Names that the source module does not define are skipped without an error.
          if (importedObject == null) {
              continue;
          }
          Vector importsFrom = currentModule.getImportSources(name);

          // If the name was already imported, the new object is added under a qualified name. For
          // example, ifIndex imported from A and then from B leaves "A.ifIndex" and "B.ifIndex".
          if (importsFrom.size() > 0) {
              if (!importsFrom.contains(moduleName)) {
                  // duplicate import found: qualify the already known object with its module name
                  MIBObject known = smiRep.getKnownObject(name);
                  String sourceModule = smiRep.getModuleName(known.getModuleID());
                  if (sourceModule != null) {
                      // A clone is renamed so the object held by the source module keeps its plain
                      // name.
                      MIBObject moobj = known.getClone();
                      moobj.setName(sourceModule + "." + moobj.getName());
                      smiRep.replaceKnownObject(name,moobj);
                  }
              }

              // modify name of the object to import to assure unique names in knownObjectsMap
              MIBObject mobj = importedObject.getClone();
              mobj.setName(moduleName + "." + mobj.getName());
              importedObject = mobj;
          }
          smiRep.addKnownObject(importedObject);
      }

      MIBImport imports = new MIBImport(moduleName, importsList, list.getComment());
      currentModule.addImport(imports);
      // createOid values for new inputs
      smiRep.createOids(currentModule.getModuleName());
      return moduleName;
  }

  @Override
  public Object visit(SimpleNode node, Object data) throws SMIParseException {
      // repair the node structure before visiting
      healBrokenNodeStructure(node,data);

      // -29 is the PIB module node id, -4 the MIB module node id
      if (currentModuleInfo != null || node.getId() == -4 ||
           node.getId() == -29) {
      // Processing starts only at a PIB or MIB module node; earlier nodes only have their children
      // visited.
      switch (node.getId()) {
          case -29:
              // Put the current module to the global scope
              smiRep.setScope(((PIBMib) node).getName(),this);
              // Create temporary MIB module information for each module
              currentModuleInfo = readModule((PIBMib) node);

              // Finally, add the new module to the vector
              ( (Vector) data).addElement(currentModuleInfo);
              break;
          case -24:
              // reference
              if (currentObject != null) {
                  currentObject.setReference(node.toString());
              }
              break;
          case -23:
              readVariable(new StringToken(node.toString(),node.getToken()));
              break;
          case -22: {
              // textual convention
              MIBTextualConvention otc = (MIBTextualConvention)currentObject;
              SMITextualConvention textCon = (SMITextualConvention) node;
              otc.setDisplayHint(textCon.getDisplayHint());
              // also update syntax
              otc.setSyntax(textCon.syntax);
              currentSyntax = textCon.syntax;
              checkSyntax(otc.getName(),currentSyntax.getSyntax());
              // check for unresolved imported syntax definitions
              switch (currentSyntax.getType()) {
                  // For syntax types 2 and 3 the user object is a StringToken, which is checked
                  // for unresolved imported syntax.
                  case 2:
                  case 3:
                      smiRep.checkUnresolvedSyntax(
                          (StringToken) currentSyntax.userObject);
                          break;
                  default:
                      break;
              }
              // The updated convention replaces the known object, so later lookups see its display
              // hint and syntax.
              smiRep.replaceKnownObject(otc.getName(),otc);
              break;
          }
          case -3:
              readModuleIdentity( (SMIModule) node);
              break;

          case -5:
            currentFile = ((SMIFile)node).getName();
            break;
          // A module node met while a module is active does not reset it; its children are read
          // into the current module.
          case -4: {
            // only read this when it's the first module
            if (currentModuleInfo == null) {
              // Put the current module to the global scope
              smiRep.setScope(((SMIMib) node).getName(),this);
              // Create temporary MIB module information for each module
              currentModuleInfo = readModule((SMIMib) node);
              // Finally, add the new module to the vector
              ((Vector) data).addElement(currentModuleInfo);
            }
            break;
          }
          case -1:
              currentSyntax = null; // reset
              // Type 11 is skipped without being read.
              if ( ( (SMIObject) node).getType() == 11) {
                  // simply ignore value assignments
                  break;
              }
              try {
                  readObject((SMIObject) node);
              }
              catch (SMIParseException ex) {
                  throw ex;
              }
              break;

          case -16:
              readObjectType( (SMIObjectType) node);
              break;

          case -20:
              readSeqEntries( (SMISeqEntries) node);
              break;

          case -21:
              readSyntax( (SMISyntax) node);
              break;

          case -8:
              // Default values apply only to object types; they are ignored for any other current
              // object.
              if (currentObject instanceof MIBObjectType) {
                MIBObjectType mot = (MIBObjectType)currentObject;
                mot.setDefaultValue(((SMIDefaultValue)node).getDefaultValue().string);
              }
              break;

          case -14:
              readIndex( (SMIIndex) node);
              break;

          case -15:
              readNotifyType( (SMINotifyType) node);
              break;

          case -11:
              readCompliance( (SMICompliance) node);
              break;


          case -19:
              readRevision( (SMIRevision) node);
              break;

          case -7:
              if (currentObject != null) {
                  currentObject.setDescription(((SMIDescription)node).getValue());
              }
              break;

          case -9:
              readAgentCaps( (SMIAgentCapabilities) node);
              break;

          default:
              break;
      }
      }

      node.childrenAccept(this, data);

      // After a module's children: syntaxes are resolved, the count is raised, and the module is
      // cleared, so nodes up to the next module node are skipped. A PIB module node is not cleared
      // here.
      switch (node.getId()) {
          case -4:
              smiRep.resolveSyntaxes();
              moduleCount++;
              // module done
              currentModuleInfo = null;
              break;
          default:
              break;
      }
      return data;
  }
}
