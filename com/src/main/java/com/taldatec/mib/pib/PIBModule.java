/*
 * Adds a list of subject categories to a MIB module and changes its SMI output: a PIB header and,
 * under the right flags, a SUBJECT-CATEGORIES clause. A module built from a name and an ID has no
 * list, so it prints no clause until setCategories is called.
 */
package com.taldatec.mib.pib;

import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.pib.IPibModule;
import com.taldatec.smi.IEnum;

import java.util.List;

public class PIBModule
    extends MIBModule
    implements IPibModule {
  /**
   * serialVersionUID for serializability
   */
  public static final long serialVersionUID = 1000L;

  private List<MIBEnum> categories;

  public PIBModule(String newModuleName, Integer newModuleID) {
    super(newModuleName, newModuleID);
  }

  public PIBModule(PIBModule pibModule) {
    super(pibModule);
    // Copies only the reference, so the clone and the source share one category list.
    categories = pibModule.categories;
  }

  public void setCategories(List<MIBEnum> categories) {
    this.categories = categories;
  }

  @Override
  public MIBObject getClone() {
    return new PIBModule(this);
  }

  @Override
  public List<? extends IEnum> getCategories() {
    return categories;
  }

  @Override
  protected void toSMIDefinitionsBegin(int flags, StringBuffer sb) {
    // Any flags value other than 8 writes the PIB header keyword; 8 falls back to the inherited
    // header.
    if (flags != 8) {
      addKeyWord(flags, sb, " PIB-DEFINITIONS ::= BEGIN");
    } else {
      super.toSMIDefinitionsBegin(flags, sb);
    }

  }

  @Override
  protected String toPIB(int flags, int smiVersion) {

    PIBModule oldModule = (PIBModule) comparable(flags);
    // The clause is written only when flags is not 8, smiVersion is negative and categories is
    // set; in every other case an empty string is returned.
    if (flags != 8 && smiVersion < 0 && categories != null) {
      StringBuffer sb = new StringBuffer();
      sb.append("\t");
      addKeyWord(flags, sb, "SUBJECT-CATEGORIES ");
      sb.append(" { ");
      // With two or more categories the list starts on its own indented line and ends with a tab
      // before the brace; with one or none it stays on a single line, as in { x }.
      if (categories != null && categories.size() > 1) {
        sb.append(lineSeparator);
        sb.append("\t\t\t");
      }
      // The categories of the module returned by comparable are passed as an iterator next to the
      // current list, or null when there is no such module or list.
      MIBSyntax.toSMIEnums(flags, lineSeparator,
                           sb,
                           (oldModule != null && oldModule.categories != null) ?
                           oldModule.categories.iterator() : null,
                           categories);
      if (categories != null && categories.size() > 1) {
        sb.append("\t}");
      } else {
        sb.append(" }");
      }
      sb.append(lineSeparator);
      return sb.toString();
    } else {
      return "";
    }
  }

}
