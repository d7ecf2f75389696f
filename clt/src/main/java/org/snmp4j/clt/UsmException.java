package org.snmp4j.clt;

import java.io.IOException;

import org.snmp4j.PDU;

/**
 * The {@code UsmException} is thrown by {@link UsmOperations} when a USM
 * operation fails on the agent side. It carries one of the
 * {@code UsmOperations.USM_*} error codes and, where the agent answered,
 * its SNMP error status or the REPORT PDU it sent instead of a response.
 */
public class UsmException extends IOException {

  private static final long serialVersionUID = 1000L;

  private int usmErrorCode;
  private int errorStatus;
  private PDU report;

  /**
   * Creates a USM exception.
   * @param message
   *    the detail message.
   * @param usmErrorCode
   *    one of the {@code UsmOperations.USM_*} error codes.
   */
  public UsmException(String message, int usmErrorCode) {
    super(message);
    this.usmErrorCode = usmErrorCode;
  }

  /**
   * Creates a USM exception for an SNMP error returned by the agent.
   * @param message
   *    the detail message.
   * @param usmErrorCode
   *    one of the {@code UsmOperations.USM_*} error codes.
   * @param errorStatus
   *    the SNMP error status of the response PDU.
   */
  public UsmException(String message, int usmErrorCode, int errorStatus) {
    this(message, usmErrorCode);
    this.errorStatus = errorStatus;
  }

  /**
   * Creates a USM exception for a REPORT PDU received instead of a response.
   * @param message
   *    the detail message.
   * @param usmErrorCode
   *    one of the {@code UsmOperations.USM_*} error codes.
   * @param report
   *    the REPORT PDU received.
   */
  public UsmException(String message, int usmErrorCode, PDU report) {
    this(message, usmErrorCode);
    this.report = report;
  }

  /**
   * Returns the USM error code.
   * @return
   *    one of the {@code UsmOperations.USM_*} error codes.
   */
  public int getUsmErrorCode() {
    return usmErrorCode;
  }

  /**
   * Returns the SNMP error status of the agent's response.
   * @return
   *    the error status, or 0 if the exception was not caused by an SNMP error.
   */
  public int getErrorStatus() {
    return errorStatus;
  }

  /**
   * Returns the REPORT PDU the agent sent instead of a response.
   * @return
   *    the REPORT PDU or {@code null}.
   */
  public PDU getReport() {
    return report;
  }
}
