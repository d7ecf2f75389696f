package org.snmp4j.clt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.clt.agent.UsmAgent;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;

/**
 * Runs {@link UsmOperations} against the SNMPv3 agent stand-in on 127.0.0.1. The agent's only
 * user "admin" does the user operations; a user's password is checked by a GET of sysDescr.0 in
 * that user's name: a RESPONSE (the new users have no VACM access, so it carries an
 * authorizationError) shows the message authenticated and decrypted, a REPORT that it did not.
 */
class UsmOperationsTest {

  static final OctetString ADMIN = new OctetString("admin");
  /**
   * Auth and priv passwords differ, so a session that swaps them, as in reportOrNoAnswerFails,
   * fails the digest check.
   */
  static final OctetString AUTH = new OctetString("admin-auth-pw");
  static final OctetString PRIV = new OctetString("admin-priv-pw");
  static final OctetString CAROL = new OctetString("carol");
  static final OctetString DAVE = new OctetString("dave");
  static final OctetString NOBODY = new OctetString("nobody");
  static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
  /**
   * The report counters the agent answers with for an unknown user and for a wrong digest,
   * compared against the first binding of a REPORT.
   */
  static final OID USM_STATS_UNKNOWN_USER_NAMES = new OID("1.3.6.1.6.3.15.1.1.3.0");
  static final OID USM_STATS_WRONG_DIGESTS = new OID("1.3.6.1.6.3.15.1.1.5.0");
  /**
   * Prefix matched by the wrapped send to recognise a SET on the Diffie-Hellman key change
   * columns.
   */
  static final OID USM_DH_USER_KEY_ENTRY = new OID("1.3.6.1.3.101.1.1.2.1");

  UsmAgent agent;
  /**
   * Read once after start and used both as the target's engine ID and as the engine of the user
   * rows being managed.
   */
  byte[] engineID;
  Snmp admin;
  PDUFactory factory = new DefaultPDUFactory(PDU.GET);

  @BeforeEach
  void startAgent() throws IOException {
    // The agent's only user admin, with SHA authentication and AES128 privacy.
    agent = new UsmAgent(0, ADMIN, AuthSHA.ID, AUTH, PrivAES128.ID, PRIV);
    agent.start();
    engineID = agent.getEngineID();
    admin = session(ADMIN, AUTH, PRIV);
  }

  @AfterEach
  void stopAgent() throws IOException {
    // The session is closed before the agent is stopped, the reverse of the setup order.
    admin.close();
    agent.stop();
  }

  /** A session with a USM of its own that knows the given user (SHA/AES128). */
  Snmp session(OctetString user, OctetString authPassword, OctetString privPassword)
      throws IOException {
    return session(user, authPassword, privPassword, null, false);
  }

  /**
   * A session as above that, on a SET of a Diffie-Hellman key change object, first runs
   * beforeDHSet (if any) and, with loseDHAnswer, loses the agent's answer to it.
   */
  Snmp session(OctetString user, OctetString authPassword, OctetString privPassword,
               Runnable beforeDHSet, boolean loseDHAnswer) throws IOException {
    // UsmOperations computes keys with the shared protocols; SHA-1 is not among snmp4j's defaults
    SecurityProtocols.getInstance().addDefaultProtocols().addAuthenticationProtocol(new AuthSHA());
    // A fresh local engine ID per session keeps each session's USM separate from the others'.
    USM usm = new USM(SecurityProtocols.getInstance(),
                      new OctetString(MPv3.createLocalEngineID()), 0);
    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    dispatcher.addMessageProcessingModel(new MPv3(usm));
    // Port 0 on the loopback address for the manager's own socket.
    Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"))) {
      @Override
      public <A extends Address> ResponseEvent<A> send(PDU pdu, Target<A> target)
          throws IOException {
        // Only the first binding is checked; an empty PDU never counts as a DH SET.
        boolean dhSet = (pdu.getType() == PDU.SET) && (pdu.size() > 0) &&
            pdu.get(0).getOid().startsWith(USM_DH_USER_KEY_ENTRY);
        if (dhSet && (beforeDHSet != null)) {
          // Runs before the SET goes out, so a change made by the hook reaches the agent between
          // the GET that reads the key change object and this SET.
          beforeDHSet.run();
        }
        // The request is always sent, so the agent applies the change even when its answer is to
        // be dropped.
        ResponseEvent<A> event = super.send(pdu, target);
        return (dhSet && loseDHAnswer) ?
            new ResponseEvent<>(this, null, pdu, null, null) : event;
      }
    };
    // The user is known only to this session's USM.
    usm.addUser(user, new UsmUser(user, AuthSHA.ID, authPassword, PrivAES128.ID, privPassword));
    // Without listen the session could not receive the agent's answers.
    snmp.listen();
    return snmp;
  }

  UserTarget<UdpAddress> target(OctetString user) {
    UserTarget<UdpAddress> target =
        new UserTarget<>(agent.getAddress(), user, engineID, SecurityLevel.AUTH_PRIV);
    target.setVersion(SnmpConstants.version3);
    target.setTimeout(1000);
    // With a 1000 ms timeout and one retry, an unanswered request fails after two tries.
    target.setRetries(1);
    return target;
  }

  /** GET of one object in the name of user; returns the answer, null on timeout. */
  PDU get(Snmp snmp, OctetString user, OID oid) throws IOException {
    PDU pdu = factory.createPDU(target(user));
    pdu.add(new VariableBinding(oid));
    // getResponse is null when no answer arrived.
    return snmp.get(pdu, target(user)).getResponse();
  }

  /** Asserts that the GET of sysDescr.0 in the name of user gets an answer of the given type. */
  void assertAnswer(int pduType, Snmp snmp, OctetString user) throws IOException {
    PDU answer = get(snmp, user, SYS_DESCR);
    assertNotNull(answer, "no answer for " + user);
    // Type strings rather than codes, so a failure names the PDU types.
    assertEquals(PDU.getTypeString(pduType), PDU.getTypeString(answer.getType()), answer.toString());
  }

  /** Asserts that the agent accepts (RESPONSE) or rejects (REPORT or no answer) the passwords. */
  void assertPasswords(boolean accepted, OctetString user, OctetString auth, OctetString priv)
      throws IOException {
    Snmp snmp = session(user, auth, priv);
    try {
      if (accepted) {
        assertAnswer(PDU.RESPONSE, snmp, user);
      }
      else {
        PDU answer = get(snmp, user, SYS_DESCR);
        // A REPORT and no answer at all both count as rejection.
        assertTrue((answer == null) || (answer.getType() == PDU.REPORT), String.valueOf(answer));
      }
    }
    finally {
      // Closed in every case so that each check releases its socket.
      snmp.close();
    }
  }

  static UsmException assertUsmException(int usmErrorCode, Executable operation) {
    UsmException ex = assertThrows(UsmException.class, operation);
    assertEquals(usmErrorCode, ex.getUsmErrorCode(), ex.getMessage());
    // Returned so callers can check further details such as the error status or the report.
    return ex;
  }

  void createUser(OctetString source, OctetString user, boolean createAndGo) {
    // engineID is passed twice: as the engine the request goes to and as the engine of both the
    // source row and the new row.
    UsmOperations.createUser(admin, target(ADMIN), factory, engineID, source, engineID, user,
                             createAndGo);
  }

  @Test
  void createUserClonesAnExistingUser() throws IOException {
    createUser(ADMIN, CAROL, true);
    createUser(ADMIN, DAVE, false);
    // the clones have the admin's protocols and keys, so the admin's passwords
    for (OctetString user : new OctetString[] { CAROL, DAVE }) {
      assertPasswords(true, user, AUTH, PRIV);
    }
    OID status = new OID(UsmOperations.usmUserStatus);
    status.append(UsmOperations.getRowIndex(engineID, DAVE));
    // 1 is active in the row-status enumeration; dave, created with createAndGo false, also ends
    // up active.
    assertEquals(new Integer32(1), get(admin, ADMIN, status).get(0).getVariable()); // active

    // Cloning onto an existing name fails with its own code.
    assertUsmException(UsmOperations.USM_USER_EXISTS, () -> createUser(ADMIN, CAROL, true));
    UsmException ex = assertUsmException(UsmOperations.USM_SNMP_ERROR,
                                         () -> createUser(NOBODY, new OctetString("eve"), true));
    assertNotEquals(0, ex.getErrorStatus());
  }

  @Test
  void getAuthPrivProtocols() {
    OID[] protocols =
        UsmOperations.getAuthPrivProtocols(admin, target(ADMIN), factory, engineID, ADMIN);
    // The protocols come back in the order authentication, then privacy.
    assertArrayEquals(new OID[] { AuthSHA.ID, PrivAES128.ID }, protocols);
    assertUsmException(UsmOperations.USM_USER_NOT_FOUND, () ->
        UsmOperations.getAuthPrivProtocols(admin, target(ADMIN), factory, engineID, NOBODY));
  }

  @Test
  void modifyUserWithStandardKeyChange() throws IOException {
    createUser(ADMIN, CAROL, true);
    OctetString newAuth = new OctetString("carol-auth-pw");
    OctetString newPriv = new OctetString("carol-priv-pw");
    UsmOperations.modifyUser(admin, target(ADMIN), factory, engineID, CAROL, AUTH, newAuth,
                             UsmOperations.MODE_AUTH, UsmOperations.KeyChangeMethod.usmStandard);
    assertPasswords(true, CAROL, newAuth, PRIV);
    UsmOperations.modifyUser(admin, target(ADMIN), factory, engineID, CAROL, PRIV, newPriv,
                             UsmOperations.MODE_PRIV, UsmOperations.KeyChangeMethod.usmStandard);
    assertPasswords(true, CAROL, newAuth, newPriv);
    // Neither old password combination is accepted any more.
    assertPasswords(false, CAROL, AUTH, PRIV);
    assertPasswords(false, CAROL, newAuth, PRIV);
    // the admin's own keys are untouched
    assertAnswer(PDU.RESPONSE, admin, ADMIN);
  }

  /**
   * Changes both keys of dave by Diffie-Hellman through a session that also speaks as dave:
   * modifyUser updates its local keys of dave. Returns the new auth and priv keys.
   */
  OctetString[] modifyDaveByDiffieHellman(Snmp snmp) throws IOException {
    // The session must know dave at this engine, so that modifyUser can replace its keys locally
    // after the change.
    snmp.getUSM().addUser(DAVE, new OctetString(engineID),
                          new UsmUser(DAVE, AuthSHA.ID, AUTH, PrivAES128.ID, PRIV));
    // Empty strings that modifyUser fills with the new keys.
    OctetString authKey = new OctetString();
    OctetString privKey = new OctetString();
    UsmOperations.modifyUser(snmp, target(ADMIN), factory, engineID, DAVE, authKey, privKey,
                             UsmOperations.MODE_ALL,
                             UsmOperations.KeyChangeMethod.usmDiffieHellman);
    // 20 octets for SHA-1 and 16 for AES-128.
    assertEquals(new AuthSHA().getDigestLength(), authKey.length());
    assertEquals(new PrivAES128().getMaxKeyLength(), privKey.length());
    assertAnswer(PDU.RESPONSE, snmp, DAVE);
    return new OctetString[] { authKey, privKey };
  }

  @Test
  void modifyUserWithDiffieHellmanKeyChange() throws IOException {
    createUser(ADMIN, DAVE, false);
    OctetString[] keys = modifyDaveByDiffieHellman(admin);

    // A second session holding only the reported keys, localised to the agent's engine, proves the
    // agent uses the same keys.
    Snmp snmp = session(ADMIN, AUTH, PRIV);
    try {
      snmp.getUSM().addLocalizedUser(engineID, DAVE, AuthSHA.ID, keys[0].getValue(),
                                     PrivAES128.ID, keys[1].getValue());
      assertAnswer(PDU.RESPONSE, snmp, DAVE);
    }
    finally {
      snmp.close();
    }
    // Password-derived keys no longer match after the exchange.
    assertPasswords(false, DAVE, AUTH, PRIV);
  }

  @Test
  void diffieHellmanKeyChangeAnswerLostOrRejected() throws IOException {
    createUser(ADMIN, DAVE, false);
    // the SET's answer is lost: the key change is read back and its keys are installed
    Snmp lossy = session(ADMIN, AUTH, PRIV, null, true);
    try {
      modifyDaveByDiffieHellman(lossy);
    }
    finally {
      lossy.close();
    }
    // another manager changes the key between the GET and the SET: the agent rejects the SET
    Snmp racing = session(ADMIN, AUTH, PRIV, () ->
        UsmOperations.diffieHellmannKeyChange(admin, target(ADMIN), factory, engineID, DAVE,
                                              UsmOperations.usmUserDHUserAuthKeyChange,
                                              AuthSHA.ID, null, new OctetString()), false);
    try {
      assertThrows(UsmException.class, () ->
          UsmOperations.modifyUser(racing, target(ADMIN), factory, engineID, DAVE,
                                   new OctetString(), new OctetString(), UsmOperations.MODE_AUTH,
                                   UsmOperations.KeyChangeMethod.usmDiffieHellman));
    }
    finally {
      racing.close();
    }
  }

  @Test
  void diffieHellmanKeyChangeRemovesProtocols() {
    createUser(ADMIN, CAROL, true);
    // Privacy is removed first; afterwards the auth protocol is still SHA.
    assertTrue(UsmOperations.diffieHellmannKeyChange(admin, target(ADMIN), factory, engineID,
                                                     CAROL, UsmOperations.usmUserDHUserPrivKeyChange,
                                                     UsmOperations.usmNoPrivProtocol, null,
                                                     new OctetString()));
    assertArrayEquals(new OID[] { AuthSHA.ID, UsmOperations.usmNoPrivProtocol },
        UsmOperations.getAuthPrivProtocols(admin, target(ADMIN), factory, engineID, CAROL));
    // With privacy gone, authentication can be removed as well, leaving no protocol on either
    // side.
    assertTrue(UsmOperations.diffieHellmannKeyChange(admin, target(ADMIN), factory, engineID,
                                                     CAROL, UsmOperations.usmUserDHUserAuthKeyChange,
                                                     UsmOperations.usmNoAuthProtocol, null,
                                                     new OctetString()));
    assertArrayEquals(new OID[] { UsmOperations.usmNoAuthProtocol, UsmOperations.usmNoPrivProtocol },
        UsmOperations.getAuthPrivProtocols(admin, target(ADMIN), factory, engineID, CAROL));
  }

  @Test
  void deleteUser() throws IOException {
    createUser(ADMIN, CAROL, true);
    // The admin row stays: its GET below still gets a RESPONSE.
    UsmOperations.deleteUser(admin, target(ADMIN), factory, engineID, CAROL);
    assertUsmException(UsmOperations.USM_USER_NOT_FOUND, () ->
        UsmOperations.getAuthPrivProtocols(admin, target(ADMIN), factory, engineID, CAROL));
    Snmp snmp = session(CAROL, AUTH, PRIV);
    try {
      PDU report = get(snmp, CAROL, SYS_DESCR);
      // The deleted user's request now ends in the unknown-user-names report.
      assertEquals(USM_STATS_UNKNOWN_USER_NAMES, report.get(0).getOid());
    }
    finally {
      snmp.close();
    }
    assertAnswer(PDU.RESPONSE, admin, ADMIN);
  }

  @Test
  void reportOrNoAnswerFails() throws IOException {
    // The passwords are swapped, so the agent reports a wrong digest instead of answering.
    Snmp wrong = session(ADMIN, PRIV, AUTH);
    try {
      UsmException ex = assertUsmException(UsmOperations.USM_REPORT, () ->
          UsmOperations.getAuthPrivProtocols(wrong, target(ADMIN), factory, engineID, ADMIN));
      assertEquals(PDU.REPORT, ex.getReport().getType());
      assertEquals(USM_STATS_WRONG_DIGESTS, ex.getReport().get(0).getOid());
    }
    finally {
      wrong.close();
    }
    assertAnswer(PDU.RESPONSE, admin, ADMIN);
    // From here on nothing answers, so every operation must end in a TimeoutException.
    agent.stop();
    UserTarget<UdpAddress> target = target(ADMIN);
    target.setTimeout(200);
    // A 200 ms timeout with no retries keeps each of the failing calls short.
    target.setRetries(0);
    assertThrows(TimeoutException.class, () ->
        UsmOperations.deleteUser(admin, target, factory, engineID, CAROL));
    assertThrows(TimeoutException.class, () ->
        UsmOperations.getAuthPrivProtocols(admin, target, factory, engineID, ADMIN));
    // the spin lock GET, and the SET that removes privacy
    for (OID privProtocol : new OID[] { PrivAES128.ID, null }) {
      assertThrows(TimeoutException.class, () ->
          UsmOperations.setPrivacy(admin, target, factory, engineID, ADMIN,
                                   UsmOperations.usmUserPrivKeyChange, AuthSHA.ID, privProtocol,
                                   null, PRIV, PRIV));
    }
    assertThrows(TimeoutException.class, () ->
        UsmOperations.getDHParameters(admin, target, factory));
    // the DH parameters GET, and the SET that removes privacy
    for (OID privProtocol : new OID[] { PrivAES128.ID, UsmOperations.usmNoPrivProtocol }) {
      assertThrows(TimeoutException.class, () ->
          UsmOperations.diffieHellmannKeyChange(admin, target, factory, engineID, ADMIN,
                                                UsmOperations.usmUserDHUserPrivKeyChange,
                                                privProtocol, null, new OctetString()));
    }
  }
}
