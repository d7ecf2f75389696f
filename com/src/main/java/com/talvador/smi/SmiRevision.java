package com.talvador.smi;

import java.util.GregorianCalendar;

/**
 * A REVISION clause of a MODULE-IDENTITY. <code>toString()</code> gives the revision as written.
 */
public interface SmiRevision {

  /**
   * Gets the unquoted revision date, e.g. <code>200210160000Z</code>.
   * @return
   *    the revision text.
   */
  String getRevisionString();

  /**
   * Gets the revision date.
   * @return
   *    the date or <code>null</code> if it cannot be read.
   */
  GregorianCalendar getRevision();

  /**
   * Gets the unquoted DESCRIPTION of the revision.
   * @return
   *    the description.
   */
  String getDescription();
}
