// Stand-in: a small SNMPv3 agent on 127.0.0.1 to run org.snmp4j.clt.UsmOperations and the
// command-line tool against. Built from the MIB implementations of snmp4j-agent (Maven Central):
// usmUserSpinLock and usmUserTable with clone-from, row status and RFC 3414 key changes applied
// to the agent's own USM, the RFC 2786 usmDHParameters and DH key change objects, and the
// SNMPv2-MIB system group. Not part of the product.
package org.snmp4j.clt.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.UsmMIB;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.mo.snmp.dh.DHKeyInfo;
import org.snmp4j.agent.mo.snmp.dh.SnmpUsmDhObjectsMib;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.event.UsmUserEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMPv3 agent listening on 127.0.0.1 with one administrator user that may read and write
 * the whole MIB, and thus create (clone), change and delete other users.
 */
public class UsmAgent {

  private static final Map<String, OID> AUTH_PROTOCOLS =
      Map.of("MD5", AuthMD5.ID, "SHA", AuthSHA.ID, "SHA256", AuthHMAC192SHA256.ID);
  private static final Map<String, OID> PRIV_PROTOCOLS =
      Map.of("DES", PrivDES.ID, "AES128", PrivAES128.ID, "AES256", PrivAES256.ID);

  private static final OctetString ADMIN_GROUP = new OctetString("admin");
  private static final OctetString FULL_VIEW = new OctetString("full");

  private final int port;
  private final UsmUser admin;
  private final OctetString engineID = new OctetString(MPv3.createLocalEngineID());
  private Snmp session;
  private UdpAddress address;

  /**
   * Creates an agent with one administrator user.
   * @param port
   *    the UDP port to listen on, 0 for a free one.
   * @param userName
   *    the administrator's security name.
   * @param authProtocol
   *    the administrator's authentication protocol, e.g. {@link AuthSHA#ID}.
   * @param authPassword
   *    the authentication password.
   * @param privProtocol
   *    the administrator's privacy protocol, e.g. {@link PrivAES128#ID}.
   * @param privPassword
   *    the privacy password.
   */
  public UsmAgent(int port, OctetString userName, OID authProtocol, OctetString authPassword,
                  OID privProtocol, OctetString privPassword) {
    this.port = port;
    this.admin = new UsmUser(userName, authProtocol, authPassword, privProtocol, privPassword);
  }

  /**
   * Starts the agent.
   * @return
   *    the UDP port it listens on.
   * @throws IOException
   *    if the port cannot be bound.
   */
  public synchronized int start() throws IOException {
    // snmp4j's defaults leave out the SHA-1 and MD5 authentication protocols
    SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
    protocols.addAuthenticationProtocol(new AuthSHA());
    protocols.addAuthenticationProtocol(new AuthMD5());
    USM usm = new USM(protocols, engineID, 0) {
      // snmp4j-agent 3.10.1 activates a createAndWait row with a USM entry that has no storage
      // type, and then fails on it: give such an entry the storage type of a created row
      @Override
      public void updateUser(UsmUserEntry entry) {
        if (entry.getStorageType() == null) {
          entry.setStorageType(SnmpConstants.StorageTypeEnum.nonVolatile);
        }
        super.updateUser(entry);
      }
    };
    // like most agents, answer a request that cannot be authenticated (wrong digest, unknown
    // user) with an unauthenticated REPORT the manager can read; a JVM-wide snmp4j setting
    SNMP4JSettings.setReportSecurityLevelStrategy(
        SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    dispatcher.addMessageProcessingModel(new MPv3(usm));
    DefaultUdpTransportMapping transport =
        new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));

    DefaultMOServer server = new DefaultMOServer();
    server.addContext(new OctetString());
    VacmMIB vacm = new VacmMIB(new MOServer[] { server });
    UsmMIB usmMIB = new UsmMIB(usm, protocols);
    usm.addUsmUserListener(usmMIB);
    SNMPv2MIB system = new SNMPv2MIB(new OctetString("SNMP agent stand-in for UsmOperations"),
                                     new OID("1.3.6.1.4.1.4976"), new Integer32(72));
    system.setName(new OctetString("usm-agent"));
    SnmpUsmDhObjectsMib dh = new SnmpUsmDhObjectsMib(DefaultMOFactory.getInstance(), usm, usmMIB,
                                                     vacm, Collections.emptyList());
    // RFC 2786: after a successful SET of a DH key change object the agent draws a new random
    // value; snmp4j-agent keeps the old one, so the user's values are renewed when its keys change
    usm.addUsmUserListener(event -> {
      OID index = event.getUser().getEngineID().toSubIndex(false)
          .append(event.getUser().getUserName().toSubIndex(false));
      SnmpUsmDhObjectsMib.UsmDHUserKeyEntryRow row =
          dh.getUsmDHUserKeyEntry().getModel().getRow(index);
      if ((event.getType() == UsmUserEvent.USER_CHANGED) && (row != null)) {
        for (DHKeyInfo info : new DHKeyInfo[] { row.getAuthKeyChange(), row.getPrivKeyChange() }) {
          try {
            info.generatePublicKey(dh.getDHParameters());
            info.getInitializedKeyAgreement();
          }
          catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
          }
        }
      }
    });
    try {
      system.registerMOs(server, null);
      usmMIB.registerMOs(server, null);
      vacm.registerMOs(server, null);
      dh.registerMOs(server, null);
    }
    catch (DuplicateRegistrationException ex) {
      throw new IOException(ex);
    }

    usm.addUser(admin.getSecurityName(), engineID, admin);
    vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, admin.getSecurityName(), ADMIN_GROUP,
                  StorageType.nonVolatile);
    vacm.addAccess(ADMIN_GROUP, new OctetString(), SecurityModel.SECURITY_MODEL_USM,
                   SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
                   FULL_VIEW, FULL_VIEW, FULL_VIEW, StorageType.nonVolatile);
    vacm.addViewTreeFamily(FULL_VIEW, new OID("1.3"), new OctetString(),
                           VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

    CommandProcessor processor = new CommandProcessor(engineID);
    processor.setVacm(vacm);
    processor.addMOServer(server);
    session = new Snmp(dispatcher, transport);
    session.addCommandResponder(processor);
    session.listen();
    address = transport.getListenAddress();
    return address.getPort();
  }

  /**
   * Stops the agent and frees its port.
   * @throws IOException
   *    if closing the transport fails.
   */
  public synchronized void stop() throws IOException {
    if (session != null) {
      session.close();
      session = null;
    }
  }

  /**
   * Returns the address the agent listens on.
   * @return
   *    the UDP address, {@code null} before {@link #start()}.
   */
  public UdpAddress getAddress() {
    return address;
  }

  /**
   * Returns the agent's authoritative engine ID, which is also the engine ID of its users.
   * @return
   *    the engine ID.
   */
  public byte[] getEngineID() {
    return engineID.getValue();
  }

  /**
   * Starts an agent and runs until killed. Options: {@code -p port} (default: a free one),
   * {@code -u user} (default "admin"), {@code -a MD5|SHA|SHA256} (default SHA),
   * {@code -A authPassword}, {@code -x DES|AES128|AES256} (default AES128),
   * {@code -X privPassword} (both passwords default to "admin-password").
   * @param args
   *    the options.
   * @throws IOException
   *    if the agent cannot start.
   * @throws InterruptedException
   *    if the waiting main thread is interrupted.
   */
  public static void main(String[] args) throws IOException, InterruptedException {
    int port = 0;
    String user = "admin";
    String auth = "SHA";
    String priv = "AES128";
    String authPassword = "admin-password";
    String privPassword = "admin-password";
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "-p": port = Integer.parseInt(args[i + 1]); break;
        case "-u": user = args[i + 1]; break;
        case "-a": auth = args[i + 1]; break;
        case "-A": authPassword = args[i + 1]; break;
        case "-x": priv = args[i + 1]; break;
        case "-X": privPassword = args[i + 1]; break;
        default: throw new IllegalArgumentException("Unknown option " + args[i]);
      }
    }
    if ((args.length % 2 != 0) || !AUTH_PROTOCOLS.containsKey(auth) ||
        !PRIV_PROTOCOLS.containsKey(priv)) {
      System.err.println("Usage: UsmAgent [-p port] [-u user] [-a MD5|SHA|SHA256] [-A authPassword]"
                         + " [-x DES|AES128|AES256] [-X privPassword]");
      System.exit(2);
    }
    UsmAgent agent = new UsmAgent(port, new OctetString(user), AUTH_PROTOCOLS.get(auth),
                                  new OctetString(authPassword), PRIV_PROTOCOLS.get(priv),
                                  new OctetString(privPassword));
    agent.start();
    System.out.println("Listening on udp:" + agent.getAddress() + ", engine ID " +
                       new OctetString(agent.getEngineID()).toHexString() + ", user " + user +
                       " (" + auth + "/" + priv + ")");
    // the transport's listen thread is a daemon: keep the program alive until it is killed
    Thread.currentThread().join();
  }
}
