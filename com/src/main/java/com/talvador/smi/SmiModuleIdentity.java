package com.talvador.smi;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * A module together with its MODULE-IDENTITY clauses. Text clauses are returned unquoted.
 */
public interface SmiModuleIdentity extends SmiModule, SmiObject {

  /**
   * Gets the ORGANIZATION clause.
   * @return
   *    the organization or <code>null</code>.
   */
  String getOrganization();

  /**
   * Gets the CONTACT-INFO clause.
   * @return
   *    the contact info or <code>null</code>.
   */
  String getContactInfo();

  /**
   * Gets the LAST-UPDATED clause as written, e.g. <code>200210160000Z</code>.
   * @return
   *    the last update or <code>null</code>.
   */
  String getLastUpdatedString();

  /**
   * Gets the LAST-UPDATED clause as a date.
   * @return
   *    the last update or <code>null</code> if there is none or it cannot be read.
   */
  GregorianCalendar getLastUpdated();

  /**
   * Gets the REVISION clauses.
   * @return
   *    an unmodifiable list of revisions.
   */
  List<SmiRevision> getRevisions();
}
