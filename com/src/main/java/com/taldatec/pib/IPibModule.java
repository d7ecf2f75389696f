package com.taldatec.pib;

import com.taldatec.smi.IEnum;
import com.taldatec.smi.IModule;

import java.util.List;

/**
 * An SPPI (PIB) module.
 */
public interface IPibModule extends IModule {

  /** Gets the SUBJECT-CATEGORIES or <code>null</code>. */
  List<? extends IEnum> getCategories();
}
