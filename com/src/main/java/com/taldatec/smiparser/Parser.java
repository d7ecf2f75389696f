package com.taldatec.smiparser;

import java.util.List;

/**
 * A parser of SMI module sources.
 */
public interface Parser {

  /**
   * Sets the lenient mode: 0 is strict, 1 lenient and <code>Integer.MAX_VALUE</code> the
   * most tolerant mode used to read imports.
   */
  void setLenient(int lenient);

  /**
   * Sets the number of recoverable errors that are collected at most.
   */
  void setMaxErrors(int maxErrors);

  /**
   * Parses the whole source.
   * @param path the name of the source
   * @return the root of the parse tree
   * @throws ParseException on a syntax error
   */
  SMIRepository Input(String path) throws ParseException;

  /**
   * Returns the recoverable errors found, as SMIParseException instances.
   */
  List getErrors();
}
