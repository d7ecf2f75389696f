package com.talvador.smi;

/**
 * Selects SMI objects in a search. The type test comes first, so objects of other types need not
 * be built.
 * @param <S>
 *    the kind of objects the filter selects.
 */
public interface SmiObjectFilter<S extends SmiObject> {

  /**
   * Tells whether objects of the given type can pass.
   * @param type
   *    an object type.
   * @return
   *    <code>true</code> if objects of that type are to be tested with
   *    {@link #passesFilter(SmiObject)}.
   */
  boolean passesFilter(SmiType type);

  /**
   * Tells whether an object is selected.
   * @param object
   *    an object whose type passed the filter.
   * @return
   *    <code>true</code> if the object is selected.
   */
  boolean passesFilter(S object);
}
