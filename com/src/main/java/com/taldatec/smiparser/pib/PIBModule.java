package com.taldatec.smiparser.pib;

import com.taldatec.mib.MIBEnum;
import com.taldatec.smiparser.SMIModule;
import com.taldatec.smiparser.Token;

import java.util.List;

/**
 * The body of the MODULE-IDENTITY of an SPPI module (node -30), with its SUBJECT-CATEGORIES.
 */
public class PIBModule extends SMIModule {

  protected List<MIBEnum> categories;

  public PIBModule(Token name) {
    super(-30, name);
  }

  /**
   * Returns the SUBJECT-CATEGORIES, <code>null</code> if there are none.
   */
  public List<MIBEnum> getCategories() {
    return categories;
  }

  public void setCategories(List<MIBEnum> categories) {
    this.categories = categories;
  }
}
