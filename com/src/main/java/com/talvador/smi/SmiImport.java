package com.talvador.smi;

import java.util.List;

/**
 * The symbols a module imports from one source module. <code>toString()</code> gives the SMI
 * text of the clause.
 */
public interface SmiImport {

  /**
   * Gets the module the symbols are imported from.
   * @return
   *    the source module name.
   */
  String getSourceModuleName();

  /**
   * Gets the ASN.1 comment of the clause.
   * @return
   *    the comment or <code>null</code>.
   */
  String getAsn1Comment();

  /**
   * Gets the imported symbols.
   * @return
   *    an unmodifiable list of names.
   */
  List<String> getImportedObjectNames();
}
