package com.taldatec.smiparser;

import java.util.List;
import java.util.Objects;

/**
 * An error found while a MIB module is parsed, converted or stored. The error type is the
 * error code that selects the error text (see DefaultRepositoryManager.getErrorText); the
 * objects are the arguments of that text. Errors at a source location carry the ParseException
 * or SemanticError as file error.
 */
public class SMIParseException extends Exception {

  public int errorType;
  public FileError fileError;
  public List objects;

  protected String shortMessage;
  protected List errorList;
  protected transient SMIRepository smiRepository;

  public SMIParseException(String message, int errorType) {
    super(message);
    this.errorType = errorType;
  }

  public SMIParseException(String message, int errorType, List objects) {
    this(message, errorType);
    this.objects = objects;
  }

  public SMIParseException(SemanticError error, int errorType) {
    this(error, errorType, null);
  }

  public SMIParseException(SemanticError error, int errorType, List objects) {
    this(error.getMessage(), error.getShortMessage(), errorType, error);
    this.objects = objects;
  }

  /**
   * Creates an exception for a syntax or other parser error.
   * @param message the message
   * @param shortMessage the message without the parser's details, may be <code>null</code>
   * @param errorType the error code
   * @param error the parser's exception
   */
  public SMIParseException(String message, String shortMessage, int errorType,
                           ParseException error) {
    this(message, errorType);
    this.shortMessage = shortMessage;
    this.fileError = error;
  }

  /**
   * Creates an exception for a lexical error; its message tells the location.
   */
  public SMIParseException(String message, String shortMessage, int errorType,
                           TokenMgrError error) {
    this(message, errorType);
    this.shortMessage = shortMessage;
  }

  /**
   * Returns the message without the parser's details (expected tokens).
   */
  public String getShortMessage() {
    return (shortMessage != null) ? shortMessage : getMessage();
  }

  /**
   * Returns all errors found together with this one, or <code>null</code>.
   */
  public List getErrorList() {
    return errorList;
  }

  public void setErrorList(List errorList) {
    this.errorList = errorList;
  }

  public SMIRepository getSmiRepository() {
    return smiRepository;
  }

  /**
   * Sets the parse tree the error was found in, so that it can be located later.
   */
  public void setSmiRepository(SMIRepository smiRepository) {
    this.smiRepository = smiRepository;
  }

  /**
   * Drops the token chain behind the error's tokens, so that the parse tree is not kept alive
   * by the exception.
   */
  public void freeUnusedTokens() {
    if (fileError instanceof ParseException) {
      ((ParseException) fileError).freeUnusedTokens();
    }
  }

  /**
   * Adds an error to a list unless an equal error is already in it.
   * @return whether the error was added
   */
  public static boolean addUniqueException(List errors, SMIParseException ex) {
    if (errors.contains(ex)) {
      return false;
    }
    errors.add(ex);
    return true;
  }

  /**
   * Two errors are equal if they have the same type and the same file error (type and
   * position), or without file errors the same message and objects.
   */
  public boolean equals(Object o) {
    if (!(o instanceof SMIParseException)) {
      return false;
    }
    SMIParseException e = (SMIParseException) o;
    if (e.errorType != errorType) {
      return false;
    }
    if ((fileError != null) || (e.fileError != null)) {
      return (fileError != null) && fileError.equals(e.fileError);
    }
    return Objects.equals(getMessage(), e.getMessage()) && Objects.equals(objects, e.objects);
  }

  public int hashCode() {
    return errorType;
  }
}
