package com.taldatec.mib;

/**
 * Thrown when an object identifier has a sub-identifier that is not a
 * number.
 */
public class ObjectIDFormatException extends Exception {

  public static final long serialVersionUID = 1000L;

  public ObjectIDFormatException() {
    super();
  }

  public ObjectIDFormatException(String message) {
    super(message);
  }
}
