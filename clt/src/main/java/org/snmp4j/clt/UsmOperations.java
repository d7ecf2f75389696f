package org.snmp4j.clt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.KeyAgreement;

import lombok.SneakyThrows;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.PrivacyProtocol;
import org.snmp4j.security.SecurityProtocol;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.dh.DHOperations;
import org.snmp4j.security.dh.DHParameters;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.PDUFactory;

/**
 * The {@code UsmOperations} class provides USM related SNMP operations.
 */
public class UsmOperations {

  public static final int USM_USER_EXISTS = 1;
  public static final int USM_SNMP_ERROR = 2;
  public static final int USM_USER_ACTIVATION = 3;
  public static final int USM_REPORT = 4;
  public static final int USM_USER_NOT_FOUND = 5;
  public static final int USM_ENGINE_ID = 6;
  public static final int USM_CONCURRENT_KEY_CHANGE = 7;
  public static final int USM_KEY_CHANGE_FAILED = 8;
  public static final int USM_SECURITY_PROTOCOL_UNKNOWN = 9;
  
  /**
   * Selects which keys modifyUser changes: MODE_ALL changes the authentication key first and then
   * the privacy key.
   */
  public static final int MODE_ALL = 0;
  public static final int MODE_AUTH = 1;
  public static final int MODE_PRIV = 2;

  public static final OID usmNoAuthProtocol = new OID("1.3.6.1.6.3.10.1.1.1");
  public static final OID usmNoPrivProtocol = new OID("1.3.6.1.6.3.10.1.2.1");
  public static final OID usmUserAuthProtocol = new OID("1.3.6.1.6.3.15.1.2.2.1.5");
  public static final OID usmUserPrivProtocol = new OID("1.3.6.1.6.3.15.1.2.2.1.8");
  public static final OID usmSpinLock = new OID("1.3.6.1.6.3.15.1.2.1.0");
  public static final OID usmUserPublic = new OID("1.3.6.1.6.3.15.1.2.2.1.11");
  public static final OID usmUserAuthKeyChange = new OID("1.3.6.1.6.3.15.1.2.2.1.6");
  public static final OID usmUserPrivKeyChange = new OID("1.3.6.1.6.3.15.1.2.2.1.9");
  public static final OID usmUserStatus = new OID("1.3.6.1.6.3.15.1.2.2.1.13");
  public static final OID usmUserCloneFrom = new OID("1.3.6.1.6.3.15.1.2.2.1.4");
  public static final OID usmUserSecurityName = new OID("1.3.6.1.6.3.15.1.2.2.1.3");
  
  /**
   * These objects sit in the Diffie-Hellman USM key change MIB, not under the standard USM user
   * table used above.
   */
  public static final OID usmDHParameters = new OID(new int[] {1,3,6,1,3,101,1,1,1,0});
  public static final OID usmUserDHUserAuthKeyChange = new OID(new int[] {1,3,6,1,3,101,1,1,2,1,1});
  public static final OID usmUserDHUserPrivKeyChange = new OID(new int[] {1,3,6,1,3,101,1,1,2,1,3});  
  
  private UsmOperations()
  {
  }
  
  /**
   * Deletes a user entry from the user table based on its row index from the
   * agent.
   * @param session
   *    an already initialized SNMP session capable to send a SNMPv3 scoped PDU
   * @param target
   *    the target URL and security settings used to send the command message
   * @param factory
   *    the PDU factory used to create PDUs for the given target
   * @param ownEngineID
   *    the engine ID of the message originator (manager itself) which is the
   *    engine ID of the principal performing the operation
   * @param userName
   *    the user name of the user to delete
   * @throws IOException
   *    if the user could not be deleted
   */
  @SneakyThrows
  public static void deleteUser(Snmp session, Target target, PDUFactory factory,
                                byte[] ownEngineID, OctetString userName) {
    // The row index is built from the manager's own engine ID, so the row deleted is the user
    // localized to that engine.
    OID row = getRowIndex(ownEngineID, userName);
    PDU pdu = factory.createPDU(target);

    VariableBinding vb = new VariableBinding();
    OID oid = new OID(UsmOperations.usmUserStatus.getValue());
    oid.append(row);
    vb.setOid(oid);
    // RowStatus destroy(6) removes the whole usmUserTable row in one SET.
    vb.setVariable(new Integer32(6)); // destroy
    pdu.add(vb);
    pdu.setType(PDU.SET);
    ResponseEvent response = session.send(pdu, target);
    PDU responsePDU = response.getResponse();
    // A null response means no answer arrived in time; this has to be checked before the report
    // check, which would otherwise throw a generic timeout.
    if (responsePDU == null) {
      throw new TimeoutException("Timeout while deleting user '"+userName+"'");
    }
    checkForReport(response.getResponse());
    if (responsePDU.getErrorStatus() != PDU.noError) {
      throw new UsmException("User deletion failed with SNMP error "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }

  }

  /**
   * Creates the user with identifier {@code userName} if the
   * user does not exist. If a user already exists with the given user name
   * an UsmException is thrown. The new user is derived from the credentials of
   * the user that is specified by <code>sourceUserName</code>.
   *
   * @param session
   *    an SNMP session capable to sent a SNMPv3 scoped PDU
   * @param target
   *    points to the target (agent) and the credentials of the
   *    existing user to "clone" a new user from
   * @param factory
   *    the PDUFactory to use to create the PDU
   * @param ownEngineID
   *    the own engine ID, the engine ID of the user to clone from
   * @param sourceUserName
   *    the user name of the existing user to clone from (the user from which
   *    the credentials will be copied to
   *    the user defined by the specified target credentials)
   * @param engineID
   *    the engine ID of the user to create
   * @param userName
   *    the user name of the user to create
   * @param activate
   *    if <code>true</code> the row is created with createAndGo, otherwise
   *    it is created with createAndWait and activated afterwards
   * @throws IOException if the user could not be created, i.e.
   *     because the source user is not available, or the status of
   *     the user to create cannot be set etc.
   */
  @SneakyThrows
  public static void createUser(Snmp session, Target target,
                                PDUFactory factory,
                                byte[] ownEngineID,
                                OctetString sourceUserName,
                                byte[] engineID, OctetString userName,
                                boolean activate) {
    // The new user's row is indexed by the engine ID given for the new user, while the clone
    // source below is indexed by ownEngineID.
    OID indexRow = getRowIndex(engineID, userName);
    // Check whether status is 'not exists' before creating a new user
    PDU pdu = factory.createPDU(target);
    VariableBinding vb = new VariableBinding();
    OID oid = new OID(UsmOperations.usmUserStatus.getValue());
    oid.append(indexRow);
    vb.setOid(oid);
    pdu.add(vb);
    pdu.setType(PDU.GET);
    ResponseEvent response = session.send(pdu, target);
    PDU responsePDU = response.getResponse();
    if (responsePDU == null) {
      throw new TimeoutException("Timeout on getting user status: "+vb.getOid());
    }
    checkForReport(responsePDU);
    // Any answer without an error or exception value (noSuchObject, noSuchInstance, endOfMibView)
    // means a status exists for the row, so the user is treated as already present and nothing is
    // created.
    if ((responsePDU.getErrorStatus() == PDU.noError) && !responsePDU.get(0).isException()) {
      throw new UsmException("User exists", USM_USER_EXISTS);
    }

    // Clone user by setting the user's status & cloneFrom
    // in one PDU
    PDU clonePDU = factory.createPDU(target);

    // RowStatus and cloneFrom go in one PDU so the agent creates the row and copies the source
    // credentials atomically; sending them separately could leave a row without keys.
    VariableBinding[] vbs = new VariableBinding[2];
    vbs[0] = new VariableBinding();
    vbs[1] = new VariableBinding();

    oid = new OID(UsmOperations.usmUserCloneFrom.getValue());
    oid.append(indexRow);
    // usmUserCloneFrom takes as its value a row pointer, namely the securityName instance of the
    // source user's row.
    vbs[1].setOid(oid);
    // Source user the new user will be cloned from
    OID oidSrcUserRow = getRowIndex(ownEngineID, sourceUserName);
    oid = new OID(UsmOperations.usmUserSecurityName.getValue());
    oid.append(oidSrcUserRow);
    // Example: source user "ab" on engine ID {0x80,0x01} points to
    // 1.3.6.1.6.3.15.1.2.2.1.3.2.128.1.2.97.98.
    vbs[1].setVariable(oid);
    // The status binding reuses the OID built for the existence check, so both PDUs address the
    // same row.
    vbs[0].setOid(vb.getOid());
    if (activate) {
      vbs[0].setVariable(new Integer32(4)); // createAndGo
    }
    else {
      vbs[0].setVariable(new Integer32(5)); // createAndWait
    }
    clonePDU.addAll(vbs);
    clonePDU.setType(PDU.SET);
    ResponseEvent responseClone = session.send(clonePDU, target);
    PDU responseClonePDU = responseClone.getResponse();
    if (responseClonePDU == null) {
      throw new TimeoutException("Timeout on creating new user");
    }
    // A REPORT answer carries error status 0, so it is checked for first.
    checkForReport(responseClonePDU);
    if (responseClonePDU.getErrorStatus() != PDU.noError) {
      throw new UsmException("Creating new row failed with error status: "+
                             responseClonePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responseClonePDU.getErrorStatus());
    }

    // With createAndWait(5) the row stays notInService until it is set to active(1) in a separate
    // SET.
    if (!activate) {
      // Set state to active
      vb.setOid(vb.getOid());
      vb.setVariable(new Integer32(1));
      PDU pduActivate = factory.createPDU(target);
      pduActivate.add(vb);
      pduActivate.setType(PDU.SET);
      ResponseEvent responseActivate = session.send(pduActivate, target);
      PDU responseActivatePDU = responseActivate.getResponse();
      if (responseActivatePDU == null) {
        throw new TimeoutException("Timeout on activating new user");
      }
      checkForReport(responseActivatePDU);
      if (responseActivatePDU.getErrorStatus() != PDU.noError) {
        throw new UsmException("Activating new row failed: "+
                               responseActivatePDU.getErrorStatusText(),
                               USM_USER_ACTIVATION,
                               responseActivatePDU.getErrorStatus());
      }
    }
  }

  /**
   * Gets the authentication and privacy OIDs of a user table given by the
   * row index.
   * @param session
   *    a session to be used to send and receive PDUs to and from the agent
   * @param target
   *    the target entry of the agent to query
   * @param factory
   *    the pdu factory
   * @param ownEngineID
   *    the own engine ID / the engine ID of the principal performing the
   *    operation
   * @param userName
   *    the user name of the user to query the protocol for
   * @return
   *    {@code OID}[] with two entries: first entry is the authentication
   *    protocol OID and the second entry is the privacy protocol OID used
   *    by the user.
   * @throws IOException
   *    if an IO exception occurs while sending or receiving a PDU from the
   *    agent.
   */
  @SneakyThrows
  public static OID[] getAuthPrivProtocols(Snmp session, Target target, PDUFactory factory,
                                           byte[] ownEngineID,
                                           OctetString userName) {
    // Protocols are read from the row on ownEngineID, the engine that holds the user whose keys
    // are changed.
    OID indexRow = getRowIndex(ownEngineID, userName);

    PDU reqPDU = factory.createPDU(target);
    VariableBinding[] vbs = new VariableBinding[2];
    OID rowID = new OID(usmUserAuthProtocol.getValue());
    rowID.append(indexRow);
    vbs[0] = new VariableBinding(rowID);
    rowID = new OID(usmUserPrivProtocol.getValue());
    rowID.append(indexRow);
    vbs[1] = new VariableBinding(rowID);
    reqPDU.addAll(vbs);

    // session.get sets the GET type itself, so no setType call is needed here.
    ResponseEvent resp = session.get(reqPDU, target);
    PDU respPDU = resp.getResponse();
    // A null response (timeout) becomes a TimeoutException inside checkForReport before the error
    // status is read.
    checkForReport(respPDU);
    if (respPDU.getErrorStatus() != PDU.noError) {
      throw new UsmException(respPDU.getErrorStatusText(),
                             USM_SNMP_ERROR, respPDU.getErrorStatus());
    }
    // Missing rows come back as exception values, not OBJECT IDENTIFIER syntax, so this test also
    // detects an unknown user.
    if ((respPDU.size() < 2) ||
        (respPDU.get(0).getSyntax() != SMIConstants.SYNTAX_OBJECT_IDENTIFIER) ||
        (respPDU.get(1).getSyntax() != SMIConstants.SYNTAX_OBJECT_IDENTIFIER)) {
      throw new UsmException("User cannot be found or agent returns "+
                             "invalid response about authentication and "+
                             "privacy keys for user '"+userName+"' and engine "+
                             "ID '"+new OctetString(ownEngineID).toHexString()+"'",
                             USM_USER_NOT_FOUND);
    }

    // Get authentication and privacy protocol
    return new OID[] {
        (OID)respPDU.get(0).getVariable(),
        (OID)respPDU.get(1).getVariable(),
    };
  }

  /**
   * Gets the row index used for user operations.
   * @param ownEngineID
   *    the engine ID of the user.
   * @param userName
   *    the user's security name
   * @return
   *    the row index OID
   */
  public static OID getRowIndex(byte[] ownEngineID, OctetString userName) {
    OID indexRow = new OID();
    // engine ID
    indexRow.append(ownEngineID.length);
    for (int i = 0; i < ownEngineID.length; i++) {
      // Masking with 0xFF keeps bytes of 128 and above from becoming negative sub-identifiers.
      indexRow.append(ownEngineID[i] & 0xFF);
    }
    indexRow.append(userName.length());
    // user name
    for (int i = 0; i < userName.length(); i++) {
      indexRow.append(userName.get(i) & 0xFF);
    }
    return indexRow;
  }

  /**
   * Checks the received response PDU for a REPORT PDU.
   * @param pdu
   *    the response PDU to check.
   * @throws IOException
   *    always when PDU represents a REPORT PDU. If pdu is {@code null}
   *    a TimeoutException will be thrown.
   */
  @SneakyThrows
  public static void checkForReport(PDU pdu) {
    if (pdu == null) {
      throw new TimeoutException("Timeout occurred.");
    }
    if (pdu.getType() == PDU.REPORT) {
      String message = "";
      // An empty REPORT still throws, only with an empty detail message.
      if (pdu.size() > 0) {
        message = (pdu.get(0).getOid().toString() + " = " + pdu.get(0).getVariable().toString());
      }
      throw new UsmException("SNMPv3 report: " + message, USM_REPORT, pdu);
    }

  }

  /**
   * Changes the authentication and/or privacy key of a user for the
   * specified mode.
   *
   * @param session
   *    a session to be used to send and receive PDUs to and from the agent
   * @param target
   *    the target entry of the agent that defines the connection to the target
   * @param factory
   *    the PDU factory
   * @param ownEngineID
   *    the own engine ID
   * @param userName
   *    the user name of the user to modify
   * @param authPassword
   *    the old password of a standard key change, or the output argument
   *    receiving the new authentication key of a Diffie-Hellman key change
   * @param privPassword
   *    the new password of a standard key change, or the output argument
   *    receiving the new privacy key of a Diffie-Hellman key change
   * @param mode
   *    the operation mode. One of {@link #MODE_ALL}, {@link #MODE_AUTH} or
   *    {@link #MODE_PRIV}
   * @param method
   *    the is the key change method to use. You can use either
   *    {@link KeyChangeMethod#usmStandard}
   *    or {@link KeyChangeMethod#usmDiffieHellman}.
   * @throws IOException
   *    if a passed parameter, i.e. the row identifier is not available on the
   *    agent or changing the key fails for another reason that caused an
   *    SNMP error to be returned by the agent. If sending a message to or
   *    receiving a message from the agent fails an IOException is thrown
   *    too.
   */
  @SneakyThrows
  public static void modifyUser(Snmp session, Target target, PDUFactory factory,
                                byte[] ownEngineID, OctetString userName,
                                OctetString authPassword, OctetString privPassword,
                                int mode, KeyChangeMethod method) {
    // The same row index serves both the authentication change and the privacy change.
    OID indexRow = getRowIndex(ownEngineID, userName);

    boolean authPasswordChanged = false;
    // Randomizes the backoff between standard key change retries, so two managers competing for
    // usmSpinLock do not retry in lockstep.
    Random random = new Random();

    // Read authentication and privacy protocol
    int nTries = 10;
    OID[] authPrivProtocol = getAuthPrivProtocols(session, target, factory,
                                                  ownEngineID, userName);
    // getAuthPrivProtocols throws or returns two entries, so the else branch only runs if that
    // contract changes.
    if ((authPrivProtocol != null) && (authPrivProtocol.length >= 2)) {
      if ((mode == MODE_ALL) || (mode == MODE_AUTH)) {
        // change authentication
        while (!authPasswordChanged && (nTries > 0)) {
          nTries--;
          // For Diffie-Hellman, authPassword is the output argument that receives the new key, and
          // a single attempt is made, since nTries is forced to zero.
          if (method == KeyChangeMethod.usmDiffieHellman) {
            authPasswordChanged =
                diffieHellmannKeyChange(session, target, factory, ownEngineID,
                                        userName,
                                        usmUserDHUserAuthKeyChange,
                                        authPrivProtocol[0],
                                        indexRow,
                                        authPassword);
            nTries = 0;
            if (authPasswordChanged) {
              // The local USM entry is updated so later requests from this session use the new
              // key; without this, every further message would fail authentication.
              UsmUserEntry userEntry = session.getUSM().getUser(new OctetString(ownEngineID), userName);
              if (userEntry != null) {
                // The localized auth key is taken straight from the DH output, and the existing
                // privacy key is kept.
                session.getUSM().addLocalizedUser(ownEngineID, userEntry.getUserName(),
                                                  authPrivProtocol[0], authPassword.getValue(),
                                                  authPrivProtocol[1],
                                                  userEntry.getPrivacyKey());
              }
            }
            else {
              throw new UsmException("Failed to set authentication by Diffie-Hellman key change",
                                     USM_KEY_CHANGE_FAILED);
            }
          }
          else {
            // For the standard method, authPassword is the old password and privPassword is the
            // new one; the same pair is reused for the privacy change below.
            authPasswordChanged = setAuthentication(session, target, factory,
                                                    ownEngineID, userName,
                                                    usmUserAuthKeyChange,
                                                    authPrivProtocol[0],
                                                    indexRow, authPassword,
                                                    privPassword);
            // false means the agent answered inconsistentValue, usually a lost usmSpinLock race;
            // sleep up to 999 ms before retrying.
            if (!authPasswordChanged) {
              try {
                Thread.sleep(random.nextInt(1000));
              }
              catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                nTries = 0;
              }
            }
            // This test sits only in the standard branch; a DH failure is raised in the branch
            // above.
            if (!authPasswordChanged && nTries <= 0) {
              throw new UsmException("Failed to set authentication after 10 tries",
                                     USM_KEY_CHANGE_FAILED);
            }
            else if (authPasswordChanged) {
              UsmUserEntry userEntry = session.getUSM().getUser(new OctetString(ownEngineID), userName);
              if (userEntry != null) {
                // The local user is replaced with one built from the new passphrase (privPassword)
                // and the old privacy passphrase.
                session.getUSM().addUser(userEntry.getUserName(), new OctetString(ownEngineID),
                                         new UsmUser(userEntry.getUserName(),
                                                     authPrivProtocol[0], privPassword,
                                                     authPrivProtocol[1],
                                                     userEntry.getUsmUser().getPrivacyPassphrase()));
              }
            }
          }
        }
      }
      // This runs after the authentication change, so in MODE_ALL the privacy change is made with
      // credentials that are already updated.
      if ((mode == MODE_ALL) || (mode == MODE_PRIV)) {
        // change privacy password
        boolean privPasswordChanged = false;
        nTries = 10;
        while (!privPasswordChanged && (nTries > 0)) {
          nTries--;
          // For Diffie-Hellman, privPassword receives the new privacy key as output; the current
          // local authentication key is kept.
          if (method == KeyChangeMethod.usmDiffieHellman) {
            privPasswordChanged =
                diffieHellmannKeyChange(session, target, factory, ownEngineID,
                                        userName, usmUserDHUserPrivKeyChange,
                                        authPrivProtocol[1],
                                        indexRow, privPassword);
            nTries = 0;
            if (privPasswordChanged) {
              UsmUserEntry userEntry = session.getUSM().getUser(new OctetString(ownEngineID), userName);
              if (userEntry != null) {
                session.getUSM().addLocalizedUser(ownEngineID, userEntry.getUserName(),
                                                  authPrivProtocol[0], userEntry.getAuthenticationKey(),
                                                  authPrivProtocol[1],
                                                  privPassword.getValue());
              }
            }
          }
          else {
            // The authentication protocol is passed because the privacy key is localized with its
            // hash.
            privPasswordChanged = setPrivacy(session, target, factory,
                                             ownEngineID, userName,
                                             usmUserPrivKeyChange,
                                             authPrivProtocol[0],
                                             authPrivProtocol[1], indexRow,
                                             authPassword, privPassword);
            if (!privPasswordChanged) {
              try {
                Thread.sleep(random.nextInt(1000));
              }
              catch (InterruptedException ex1) {
                Thread.currentThread().interrupt();
                nTries = 0;
              }
            }
          }
        }
        // Also reached after a single failed DH attempt, because nTries is zero at that point.
        if (!privPasswordChanged && (nTries <= 0)) {
          throw new UsmException("Failed to set privacy after 10 tries",
                                 USM_KEY_CHANGE_FAILED);
        }
      }
    }
    else {
      throw new UsmException("Could not find user: "+userName,
                             USM_USER_NOT_FOUND);
    }
  }

  /**
   * Sets an authentication password.
   * @param session
   *    a session to be used to send and receive PDUs to and from the agent
   * @param target
   *    the target entry of the agent that defines the authentication type and
   *    corresponding settings
   * @param factory
   *    the PDU factory
   * @param ownEngineID
   *    the own engine ID
   * @param userName
   *    the user name of the user to modify
   * @param keyChangeOID
   *    the OID that describes the key (password) to change. This OID must be
   *    the OID of one of the key change functions (deltas). For example, a
   *    privacy password can be changed by setting this OID parameter to
   *    {@link #usmUserPrivKeyChange}.
   * @param authProtocol
   *    points to known authentication protocol to use or {@code null} to
   *    remove authentication. If a known protocol is used, the key to be
   *    changed is determined from this parameter.
   * @param rowIndex
   *    the usm user table row index of the user to set the password to as returned
   *    by {@link #getRowIndex}.
   * @param oldPassword
   *    the old password
   * @param newPassword
   *    the new password
   * @return {@code true} if succeeded, {@code false} if the agent rejected
   *    the key change with an inconsistent value error.
   * @throws IOException
   *    if a passed parameter, i.e. the {@code rowIndex} is not available on the
   *    agent or changing the key fails for another reason that caused an
   *    SNMP error to be returned by the agent. If sending a message to or
   *    receiving a message from the agent fails an IOException is thrown
   *    too.
   */
  @SneakyThrows
  public static boolean setAuthentication(Snmp session, Target target,
                                          PDUFactory factory,
                                          byte[] ownEngineID,
                                          OctetString userName,
                                          OID keyChangeOID,
                                          OID authProtocol, OID rowIndex,
                                          OctetString oldPassword,
                                          OctetString newPassword) {
    if ((target == null) || (ownEngineID == null)) {
      throw new UsmException("Cannot determine SNMP engine ID",
                             USM_ENGINE_ID);
    }

    if (rowIndex == null) {
      rowIndex = getRowIndex(ownEngineID, userName);
    }
    // A null protocol only switches the row to usmNoAuthProtocol and sends no key change.
    if (authProtocol == null) {
      PDU reqRemove = factory.createPDU(target);
      reqRemove.setType(PDU.SET);
      VariableBinding vb = new VariableBinding();
      OID rowID = new OID(usmUserAuthProtocol.getValue());
      rowID.append(rowIndex);
      vb.setOid(rowID);
      vb.setVariable(usmNoAuthProtocol);
      reqRemove.add(vb);
      ResponseEvent response = session.send(reqRemove, target);
      PDU responsePDU = response.getResponse();
      checkForReport(responsePDU);
      if (responsePDU.getErrorStatus() != PDU.noError) {
        throw new UsmException("Cannot set authentication protocol to 'no authentication': "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
      return true;
    }

    // Keys are changed under protection of usmSpinLock
    // 1. Get spin lock and current public value
    PDU req = factory.createPDU(target);
    VariableBinding[] vbs = new VariableBinding[2];
    vbs[0] = new VariableBinding();
    vbs[1] = new VariableBinding();
    vbs[0].setOid(usmSpinLock);
    OID rowID = new OID(usmUserPublic.getValue());
    rowID.append(rowIndex);
    vbs[1].setOid(rowID);
    req.addAll(vbs);
    req.setType(PDU.GET);
    ResponseEvent response = session.send(req, target);
    PDU responsePDU = response.getResponse();
    checkForReport(responsePDU);
    // A size other than 2 is rejected before get(0) and get(1) are read.
    if ((responsePDU.getErrorStatus() != PDU.noError) || (responsePDU.size() != 2)) {
      throw new UsmException("Cannot get usmSpinLock value: "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }
    Variable spinLock = responsePDU.get(0).getVariable();
    Variable publicKey = responsePDU.get(1).getVariable();
    // Only a public value that is an OCTET STRING proves the user row exists; a missing row comes
    // back as an exception syntax.
    if ((publicKey.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
        (spinLock.getSyntax()<0)) {
      throw new UsmException("Set authentication failed: usmSpinLock.0 or "+
                             "usmUserPublic."+rowIndex.toString()+" does not exists.",
                             USM_USER_NOT_FOUND);
    }
    OctetString publicOld = (OctetString)publicKey;
    // The new 8-byte usmUserPublic value marks this manager's change, so a lost response can still
    // be checked by reading it back.
    byte[] publicNew = new byte[8];

    AuthenticationProtocol authProt =
        SecurityProtocols.getInstance().getAuthenticationProtocol(authProtocol);
    // Keys and the random part of the delta are sized to the digest length of the authentication
    // protocol.
    int keyLength = authProt.getDigestLength();
    // calculate delta from old and new password
    byte[] random = new byte[keyLength];
    (new SecureRandom()).nextBytes(random);
    byte[] newPasswordKey = authProt.passwordToKey(newPassword, ownEngineID);
    byte[] oldPasswordKey = authProt.passwordToKey(oldPassword, ownEngineID);
    // Keys longer than the digest are cut to their first keyLength bytes so old and new keys match
    // the delta size.
    if (newPasswordKey.length > keyLength) {
      newPasswordKey = truncate(keyLength, newPasswordKey);
    }
    if (oldPasswordKey.length > keyLength) {
      oldPasswordKey = truncate(keyLength, oldPasswordKey);
    }

    // The delta is the random value joined with the new key masked by digests of the old key and
    // that random value, so the agent can apply it without the password being sent.
    byte[] newDelta = authProt.changeDelta(oldPasswordKey, newPasswordKey, random);
    Random keyRandom = new Random();
    // Loops until the value differs from the current one; otherwise a read-back could not tell
    // whether this SET took effect.
    do {
      keyRandom.nextBytes(publicNew);
    }
    while (Arrays.equals(publicNew, publicOld.getValue()));
    OctetString newDeltaOS = new OctetString(newDelta);

    PDU setReq = factory.createPDU(target);
    VariableBinding[] setVbs = new VariableBinding[3];
    for (int i=0; i<setVbs.length; i++) {
      setVbs[i] = new VariableBinding();
    }
    // set spin lock first
    setVbs[0].setOid(usmSpinLock);
    setVbs[0].setVariable(spinLock);
    // next: set delta
    OID deltaRowID = new OID(keyChangeOID.getValue());
    deltaRowID.append(rowIndex);
    setVbs[1].setOid(deltaRowID);
    setVbs[1].setVariable(newDeltaOS);

    // Reuses rowID, the usmUserPublic instance read above.
    setVbs[2].setOid(rowID);
    setVbs[2].setVariable(new OctetString(publicNew));
    setReq.addAll(setVbs);
    setReq.setType(PDU.SET);
    response = session.send(setReq, target);
    responsePDU = response.getResponse();
    // When no response comes, the SET may still have been applied, so usmUserPublic is read back
    // to find out.
    if (responsePDU == null) {
      PDU getReq = factory.createPDU(target);
      setVbs[2].setVariable(new Null());
      getReq.add(setVbs[2]);
      getReq.setType(PDU.GET);
      response = session.send(getReq, target);
      responsePDU = response.getResponse();
      if (responsePDU == null) {
        throw new TimeoutException("Timeout on getting usmPublic."+
                                   rowIndex.toString()+" after failed "+
                                   "key change!");
      }
      else if (responsePDU.getErrorStatus() == PDU.noError) {
        // check if key has been set
        OctetString now = (OctetString)responsePDU.get(0).getVariable();
        // A matching value means the SET took effect and its response was lost; execution then
        // goes on and returns true.
        if (!Arrays.equals(publicNew, now.getValue())) {
          throw new UsmException("Key change failed, may be due to a "+
                                 "simultaneous key update by another manager!",
                                 USM_CONCURRENT_KEY_CHANGE);
        }
      }
      else {
        throw new UsmException("Cannot get usmPublic."+rowIndex.toString()+" after failed key change: "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
    }
    else {
      // inconsistentValue signals a lost spin lock race, which the caller retries.
      if (responsePDU.getErrorStatus() == PDU.inconsistentValue) {
        return false;
      }
    }
    if (responsePDU.getErrorStatus() != PDU.noError) {
      throw new UsmException("Setting new authentication password failed: "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }
    return true;
  }

  /**
   * Returns the first length bytes; the caller ensures the input is longer than length.
   */
  private static byte[] truncate(int length, byte[] key) {
    byte[] tmp = new byte[length];
    System.arraycopy(key, 0, tmp, 0, length);
    return tmp;
  }

  /**
   * Sets an privacy password.
   * @param session
   *    a session to be used to send and receive PDUs to and from the agent
   * @param target
   *    the target entry of the agent that defines the privacy type and
   *    corresponding settings
   * @param factory
   *    the PDU factory
   * @param ownEngineID
   *    the own engine ID
   * @param userName
   *    the user name of the user to modify
   * @param keyChangeOID
   *    the OID that describes the key (password) to change. This OID must be
   *    the OID of one of the key change functions (deltas). For example, a
   *    privacy password can be changed by setting this OID parameter to
   *    {@link #usmUserPrivKeyChange}.
   * @param authProtocol
   *    points to the known authentication protocol of the user
   * @param privProtocol
   *    points to known privacy protocol to use or {@code null} to remove privacy.
   *    If a known protocol is used, the key to be
   *    changed is determined from this parameter.
   * @param rowIndex
   *    the usm user table row identifier
   * @param oldPassword
   *    the old privacy password
   * @param newPassword
   *    the new privacy password
   * @return {@code true} if succeeded, {@code false} if the agent rejected
   *    the key change with an inconsistent value error.
   * @throws IOException
   *    if a passed parameter, i.e. the row identifier is not available on the
   *    agent or changing the key fails for another reason that caused an
   *    SNMP error to be returned by the agent. If sending a message to or
   *    receiving a message from the agent fails an IOException is thrown
   *    too.
   */
  @SneakyThrows
  public static boolean setPrivacy(Snmp session, Target target,
                                   PDUFactory factory,
                                   byte[] ownEngineID,
                                   OctetString userName, OID keyChangeOID,
                                   OID authProtocol, OID privProtocol, OID rowIndex,
                                   OctetString oldPassword,
                                   OctetString newPassword) {
    if ((target == null) || (ownEngineID == null)) {
      throw new UsmException("Cannot determine SNMP engine ID",
                             USM_ENGINE_ID);
    }
    if (rowIndex == null) {
      rowIndex = getRowIndex(ownEngineID, userName);
    }
    // A null protocol only switches the row to usmNoPrivProtocol.
    if (privProtocol == null) {
      PDU reqRemove = factory.createPDU(target);
      reqRemove.setType(PDU.SET);
      VariableBinding vb = new VariableBinding();
      OID rowID = new OID(usmUserPrivProtocol.getValue());
      rowID.append(rowIndex);
      vb.setOid(rowID);
      vb.setVariable(usmNoPrivProtocol);
      reqRemove.add(vb);
      ResponseEvent response = session.send(reqRemove, target);
      PDU responsePDU = response.getResponse();
      checkForReport(responsePDU);
      if (responsePDU.getErrorStatus() != PDU.noError) {
        throw new UsmException("Cannot set privacy protocol to 'no privacy': "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
      return true;
    }

    PDU req = factory.createPDU(target);
    VariableBinding[] vbs = new VariableBinding[2];
    vbs[0] = new VariableBinding();
    vbs[0].setOid(usmSpinLock);
    OID rowID = new OID(usmUserPublic.getValue());
    rowID.append(rowIndex);
    vbs[1] = new VariableBinding();
    vbs[1].setOid(rowID);
    req.addAll(vbs);
    req.setType(PDU.GET);
    ResponseEvent response = session.send(req, target);
    PDU responsePDU = response.getResponse();
    if (responsePDU == null) {
      throw new TimeoutException("Timeout on getting usmSpinLock value");
    }
    if ((responsePDU.getErrorStatus() != PDU.noError) || (responsePDU.size() != 2)) {
      // A REPORT answer is detected only when it carries an error status or a size other than 2.
      if (responsePDU.getType() == PDU.REPORT) {
        throw new UsmException("Cannot get usmSpinLock value - received REPORT PDU instead: "+
                               responsePDU,
                               USM_REPORT, responsePDU);
      }

      throw new UsmException("Cannot get usmSpinLock value: "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }
    Variable spinLock = responsePDU.get(0).getVariable();
    Variable publicKey = responsePDU.get(1).getVariable();
    if ((publicKey.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
        (spinLock.getSyntax()<0)) {
      throw new UsmException("Set privacy failed: usmSpinLock.0 or "+
                             "usmUserPublic."+rowIndex.toString()+" do not exist.",
                             USM_USER_NOT_FOUND);
    }
    OctetString publicOld = (OctetString)publicKey;
    byte[] publicNew = new byte[8];

    AuthenticationProtocol authProt =
        SecurityProtocols.getInstance().getAuthenticationProtocol(authProtocol);
    PrivacyProtocol privProt =
        SecurityProtocols.getInstance().getPrivacyProtocol(privProtocol);
    // The maximum key length is used so the delta covers the longest key the privacy protocol
    // accepts.
    int keyLength = privProt.getMaxKeyLength();
    // calculate delta from old and new password
    byte[] random = new byte[keyLength];
    (new SecureRandom()).nextBytes(random);
    // Privacy keys may need key extension beyond one digest, so the SecurityProtocols variant that
    // takes both protocol IDs is used.
    byte[] newPasswordKey = SecurityProtocols.getInstance().passwordToKey(privProt.getID(), authProt.getID(), newPassword, ownEngineID);
    byte[] oldPasswordKey = SecurityProtocols.getInstance().passwordToKey(privProt.getID(), authProt.getID(), oldPassword, ownEngineID);
    if (newPasswordKey.length > keyLength) {
      newPasswordKey = truncate(keyLength, newPasswordKey);
    }
    if (oldPasswordKey.length > keyLength) {
      oldPasswordKey = truncate(keyLength, oldPasswordKey);
    }

    // The delta is built with the authentication protocol's hash, as the USM key change requires
    // for privacy keys too.
    byte[] newDelta = authProt.changeDelta(oldPasswordKey, newPasswordKey, random);
    Random keyRandom = new Random();
    do {
      keyRandom.nextBytes(publicNew);
    }
    while (Arrays.equals(publicNew, publicOld.getValue()));
    OctetString newDeltaOS = new OctetString(newDelta);

    PDU setReq = factory.createPDU(target);
    VariableBinding[] setVbs = new VariableBinding[3];
    setVbs[0] = new VariableBinding();
    // set spin lock first
    setVbs[0].setOid(usmSpinLock);
    setVbs[0].setVariable(spinLock);
    // next: set delta
    OID deltaRowID = new OID(keyChangeOID.getValue());
    deltaRowID.append(rowIndex);
    setVbs[1] = new VariableBinding();
    setVbs[1].setOid(deltaRowID);
    setVbs[1].setVariable(newDeltaOS);

    setVbs[2] = new VariableBinding();
    setVbs[2].setOid(rowID);
    setVbs[2].setVariable(new OctetString(publicNew));
    setReq.addAll(setVbs);
    setReq.setType(PDU.SET);
    response = session.send(setReq, target);
    responsePDU = response.getResponse();
    // Same read-back as for authentication; a usmUserPublic value that matches means the change
    // took effect.
    if (responsePDU == null) {
      PDU getReq = factory.createPDU(target);
      setVbs[2].setVariable(new Null());
      getReq.add(setVbs[2]);
      getReq.setType(PDU.GET);
      response = session.send(getReq, target);
      responsePDU = response.getResponse();
      if (responsePDU == null) {
        throw new TimeoutException("Timeout on getting usmPublic."+
                                   rowIndex.toString()+" after failed "+
                                   "privacy key change");
      }
      else if (responsePDU.getErrorStatus() == PDU.noError) {
        // check if key has been set
        OctetString now = (OctetString)responsePDU.get(0).getVariable();
        if (!Arrays.equals(publicNew, now.getValue())) {
          throw new UsmException("Privacy key change failed. May be "+
                                 "due to a simultaneous key update by another "+
                                 "manager!",
                                 USM_KEY_CHANGE_FAILED);
        }
      }
      else {
        throw new UsmException("Cannot get usmPublic."+rowIndex.toString()+" after failed privacy key change: "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
    }
    else {
      if (responsePDU.getErrorStatus() == PDU.inconsistentValue) {
        return false;
      }
      else if (responsePDU.getErrorStatus() != PDU.noError) {
        throw new UsmException("Setting new privacy password failed: "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
    }
    return true;
  }

  /**
   * Gets the Diffie-Helman parameters from an SNMP agent.
   * @param session
   *    the SNMP session to query the agent
   * @param target
   *    the target
   * @param factory
   *    the PDU factory
   * @return
   *    the Diffie-Hellman parameters
   * @throws IOException
   *    if getting the DH parameters fails for some reason, i.e. the agent
   *    does not support Diffie-Hellman parameters.
   */
  @SneakyThrows
  public static DHParameters getDHParameters(Snmp session, Target target, PDUFactory factory) {
    PDU req = factory.createPDU(target);
    VariableBinding[] vbs = new VariableBinding[1];
    vbs[0] = new VariableBinding();
    vbs[0].setOid(usmDHParameters);
    req.addAll(vbs);
    req.setType(PDU.GET);
    ResponseEvent response = session.send(req, target);
    PDU responsePDU = response.getResponse();
    if (responsePDU == null) {
      throw new TimeoutException("Timeout on getting usmDHParameters");
    }
    if ((responsePDU.getErrorStatus() != PDU.noError) || (responsePDU.size() != 1)) {
      if (responsePDU.getType() == PDU.REPORT) {
        throw new UsmException("Cannot get usmDHParameters value - received REPORT PDU instead: "+
                               responsePDU,
                               USM_REPORT, responsePDU);
      }
      throw new UsmException("Cannot get usmDHParameters: "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }
    Variable dhParameters = responsePDU.get(0).getVariable();
    // An agent without the DH objects answers with an exception value (noSuchObject) instead.
    if (dhParameters.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) {
      throw new UsmException("Cannot get usmDHParameters: "+dhParameters, USM_SNMP_ERROR);
    }
    return DHParameters.getDHParametersFromBER((OctetString)dhParameters);
  }

  /**
   * Changes a key or password using Diffie-Hellman key exchange. After a successful
   * operation, the password value can be derived from the passed in <code>newKey</code>
   * parameter.
   *
   * @param session
   *    the SNMP session that sends the request to the agent
   * @param target
   *    contains the management target information and USM user
   * @param factory
   *    the PDU factory
   * @param ownEngineID
   *    the own engine ID
   * @param userName
   *    the user name of the user for which the password will be changed
   * @param keyChangeModeOID
   *    the auth or priv key change mode to use, one of {@link #usmUserDHUserAuthKeyChange} and
   *    {@link #usmUserDHUserPrivKeyChange}
   * @param securityProtocolId
   *    the OID of the security protocol whose key is changed; the no
   *    authentication and no privacy protocol OIDs remove the protocol
   * @param rowIndex
   *    the OID of the user table entry row index to apply this operation to
   * @param newKey
   *    is an output argument and will hold the new key to be used if the
   *    operation completes successfully.
   * @return true if succeeded to change the password, not throwing an exception
   * @throws IOException
   *    on failures during DH key exchange
   */
  @SneakyThrows
  public static boolean diffieHellmannKeyChange(Snmp session,
                                                Target target,
                                                PDUFactory factory,
                                                byte[] ownEngineID,
                                                OctetString userName,
                                                OID keyChangeModeOID,
                                                OID securityProtocolId,
                                                OID rowIndex,
                                                OctetString newKey) {
    if ((target == null) || (ownEngineID == null)) {
      throw new UsmException("Cannot determine SNMP engine ID",
                             USM_ENGINE_ID);
    }
    if (rowIndex == null) {
      rowIndex = getRowIndex(ownEngineID, userName);
    }
    // if requesting to remove auth or priv
    if (usmNoPrivProtocol.equals(securityProtocolId) || usmNoAuthProtocol.equals(securityProtocolId)) {
      PDU reqRemove = factory.createPDU(target);
      reqRemove.setType(PDU.SET);
      VariableBinding vb = new VariableBinding();
      OID rowID = new OID((usmNoAuthProtocol.equals(securityProtocolId) ?
                           usmUserAuthProtocol : usmUserPrivProtocol).getValue());
      rowID.append(rowIndex);
      vb.setOid(rowID);
      vb.setVariable(securityProtocolId);
      reqRemove.add(vb);
      ResponseEvent response = session.send(reqRemove, target);
      PDU responsePDU = response.getResponse();
      checkForReport(responsePDU);
      if (responsePDU.getErrorStatus() != PDU.noError) {
        throw new UsmException("Cannot set security protocol '"+securityProtocolId+"': "+
                               responsePDU.getErrorStatusText(),
                               USM_SNMP_ERROR, responsePDU.getErrorStatus());
      }
      return true;
    }
    // if requesting to set priv or auth
    SecurityProtocol secProtocol =
        SecurityProtocols.getInstance().getSecurityProtocol(securityProtocolId);
    if (secProtocol == null) {
      throw new UsmException("Given security protocol "+securityProtocolId+" is unknown",
                             USM_SECURITY_PROTOCOL_UNKNOWN);
    }
    // The DH parameters and the agent's current public value for this row are read in one GET, so
    // both come from the same moment.
    PDU req = factory.createPDU(target);
    VariableBinding[] vbs = new VariableBinding[2];
    vbs[0] = new VariableBinding();
    vbs[0].setOid(usmDHParameters);
    OID pubId = new OID(keyChangeModeOID);
    pubId.append(rowIndex);
    vbs[1] = new VariableBinding();
    vbs[1].setOid(pubId);
    req.addAll(vbs);
    req.setType(PDU.GET);
    ResponseEvent response = session.send(req, target);
    PDU responsePDU = response.getResponse();
    if (responsePDU == null) {
      throw new TimeoutException("Timeout on getting usmDHParameters and the public value");
    }
    if ((responsePDU.getErrorStatus() != PDU.noError) || (responsePDU.size() != 2)) {
      if (responsePDU.getType() == PDU.REPORT) {
        throw new UsmException("Cannot get usmDHParameters value - received REPORT PDU instead: "+
                               responsePDU,
                               USM_REPORT, responsePDU);
      }
      throw new UsmException("Cannot get usmDHParameters and usmUserDHUserPrivKeyChange public value: "+
                             responsePDU.getErrorStatusText(),
                             USM_SNMP_ERROR, responsePDU.getErrorStatus());
    }
    Variable publicParameters = responsePDU.get(0).getVariable();
    Variable agentPublicKey = responsePDU.get(1).getVariable();
    if ((agentPublicKey.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
        (publicParameters.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING)) {
      throw new UsmException("Set privacy failed: usmDHParameters.0 or "+
                             "usmUserDHUserPrivKeyChange."+rowIndex.toString()+
                             " do not exist.",
                             USM_USER_NOT_FOUND);
    }

    // Exceptions of the DH algorithms are caught here and turned into a false return; IOExceptions
    // (timeouts, errors of the agent) pass on.
    try {
      DHParameters dh = DHParameters.getDHParametersFromBER((OctetString)publicParameters);
      KeyPair keyPair = DHOperations.generatePublicKey(dh);
      KeyAgreement keyAgreement = DHOperations.getInitializedKeyAgreement(keyPair);
      // The shared secret comes from the agent's public value and the local private key; it
      // becomes the new key only once the SET succeeds.
      byte[] key = DHOperations.computeSharedKey(keyAgreement, ((OctetString)agentPublicKey).toByteArray(), dh);
      OctetString newPublicKey = DHOperations.derivePublicKey(keyPair);
      PDU setDH = factory.createPDU(target);
      VariableBinding[] vbs2 = new VariableBinding[1];
      vbs2[0] = new VariableBinding();
      vbs2[0].setOid(pubId);

      // The value written is the agent's public value followed by the manager's new public value,
      // which lets the agent check the exchange is based on its current value.
      vbs2[0].setVariable(
          new OctetString(((OctetString)agentPublicKey).getValue(), newPublicKey.getValue()));
      setDH.addAll(vbs2);
      setDH.setType(PDU.SET);
      response = session.send(setDH, target);
      responsePDU = response.getResponse();
      // With no response, the object is read back; a value equal to the old agent public value
      // means nothing changed.
      if (responsePDU == null) {
        PDU getReq = factory.createPDU(target);
        vbs2[0].setVariable(new Null());
        getReq.add(vbs2[0]);
        getReq.setType(PDU.GET);
        response = session.send(getReq, target);
        responsePDU = response.getResponse();
        if (responsePDU == null) {
          throw new TimeoutException("Timeout on getting usmUserDHUserPrivKeyChange."+
                                     rowIndex.toString()+" after failed "+
                                     "privacy key change");
        }
        else if (responsePDU.getErrorStatus() == PDU.noError) {
          // check if key has been set
          OctetString now = (OctetString)responsePDU.get(0).getVariable();
          if (Arrays.equals(((OctetString)agentPublicKey).toByteArray(), now.getValue())) {
            throw new UsmException("Privacy key change failed for unknown reason.",
                                   USM_KEY_CHANGE_FAILED);
          }
        }
        else {
          throw new UsmException("Cannot get usmUserDHUserPrivKeyChange."+rowIndex.toString()+
                                 " after failed privacy key change: "+
                                 responsePDU.getErrorStatusText(),
                                 USM_SNMP_ERROR, responsePDU.getErrorStatus());
        }
      }
      else {
        if (responsePDU.getErrorStatus() == PDU.inconsistentValue) {
          return false;
        }
        else if (responsePDU.getErrorStatus() != PDU.noError) {
          throw new UsmException("Setting new privacy password failed: "+
                                 responsePDU.getErrorStatusText(),
                                 USM_SNMP_ERROR, responsePDU.getErrorStatus());
        }
      }
      // newKey is written only after the agent accepts the SET, or when the read-back shows the
      // value has changed.
      newKey.setValue(DHOperations.deriveKey(key, secProtocol.getMaxKeyLength()));
      return true;
    } catch (IOException e) {
      throw e;
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The <code>KeyChangeMethod</code> defines the supported key change methods.
   */
  public enum KeyChangeMethod {
    usmStandard,
    usmDiffieHellman;
  }

}
