package com.taldatec.smiparser;

/**
 * Receives the errors found while a parse tree is converted or checked. The handler decides
 * whether to collect an error or to throw it.
 */
public interface SMIParseExceptionHandler {

  void error(SMIParseException ex) throws SMIParseException;
}
