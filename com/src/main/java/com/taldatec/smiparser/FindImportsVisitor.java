package com.taldatec.smiparser;

import com.taldatec.mib.MIBComplianceModule;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBSupportedModule;

import java.util.Vector;

/**
 * A utility class that lists all imports from a MIB module.
 */
public class FindImportsVisitor
    implements SMIParserVisitor
{
  private Vector results = new Vector();
  protected ModuleInfo currentModuleInfo = null;
  private SMIRepository repository;

  public FindImportsVisitor(SMIRepository smiRep) {
    this.repository = smiRep;
  }

  /**
   * Create a ModuleInfo object.
   *
   * @param current a MIB module node.
   * @return ModuleInfo a reference to the ModuleInfo object just created.
   */
  protected ModuleInfo readModule(SMIMib current) throws SMIParseException {
    // Only the name is taken here; imports and the last-updated date are filled in from later
    // child nodes.
    return new ModuleInfo(current.getName());
  }

  /**
   * Accept the visitor.
   *
   * @param node SimpleNode
   * @param data Object
   * @return Object
   */
  @Override
  public Object visit(SimpleNode node, Object data) throws
      SMIParseException {
    // -4 is the MIB module node id
    if (currentModuleInfo != null || node.getId() == -4) {
      // Nodes before the first module node are not examined, but their children are still visited
      // below.
      switch (node.getId()) {
        /**
         * Process a MIB module node.
         * This node contains all module definitions.
         */
        case -4:
          // Put the current module to the global scope
          repository.setScope(((SMIMib) node).getName(), null);
          // Create temporary MIB module information for each module
          currentModuleInfo = readModule( (SMIMib) node);
          // Finally, add the new module to the vector
          ( (Vector) data).addElement(currentModuleInfo);
          results.addElement(currentModuleInfo);
          break;

        case -3: {
          // The SMIv2 module id string can optionally contain a LAST-UPDATED value
          // if this value is available then extract it and store it in the ModuleInfo object.
          String lastUpd;
          // An unparseable date is ignored and leaves lastUpdated unset.
          if ( (lastUpd = ( (SMIModule) node).getLastUpdated()) != null) {
            try {
              java.util.Date d = MIBModule.getDateFromUTC(
                  MIBObject.getUnquotedString(lastUpd));
              currentModuleInfo.setLastUpdated(d);
            }
            catch (Exception ex) {
              // no last updated
            }
          }
          break;
        }
        // If the MIB contains imports, read them
        case -13: {
          SMIImportList il = (SMIImportList) node;
          // Imports are keyed by module name, so a module imported twice is listed once.
          currentModuleInfo.addImport(il.getSource());
        }
        break;

        // compliance statement
        case -11: {
          SMICompliance comp = (SMICompliance) node;
          for (int i = 0; i < comp.modules.size(); i++) {
            MIBComplianceModule module = (MIBComplianceModule)
                comp.modules.get(i);
            // Modules named in compliance statements count as imports; null or empty names are
            // skipped.
            if ( (module.getModuleName() != null) &&
                (module.getModuleName().length() > 0)) {
              currentModuleInfo.addImport(module.getModuleName());
            }
          }
        }
        break;

        // agent capabilities statement
        case -9: {
          SMIAgentCapabilities comp = (SMIAgentCapabilities) node;
          for (int i = 0; i < comp.acModules.size(); i++) {
            MIBSupportedModule module = (MIBSupportedModule)comp.acModules.get(i);
            // Modules an agent capabilities statement supports also count as imports; null or
            // empty names are skipped.
            if ( (module.getSupports() != null) &&
                (module.getSupports().length() > 0)) {
              currentModuleInfo.addImport(module.getSupports());
            }
          }
        }
        break;

        default:
          break;
      } // end switch
    }

    // Children are visited for every node, so module nodes are found at any depth.
    node.childrenAccept(this, data);
    return data;
  }

  public Vector getResult() {
    return results;
  }
}
