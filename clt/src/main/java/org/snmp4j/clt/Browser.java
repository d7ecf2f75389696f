/*
 * Runs one SNMP command from command-line arguments and returns its exit code. `run` parses the
 * options, checks them, installs a `MIBTextFormat` as the global OID and value format, then opens
 * a UDP session with v1, v2c and v3 message models. For v3 it also discovers the agent's engine ID
 * and registers the user before handing off to `execute`. `execute` sends gets and walks directly
 * and passes USM user commands to `UsmOperations`. The static `traceMessages` flag is shared
 * between `run`, which sets it, and the nested dispatcher, which reads it on every message sent or
 * received.
 */
package org.snmp4j.clt;

import com.taldatec.mib.MIBRepository;
import com.taldatec.repository.DefaultRepositoryManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Command-line SNMP browser. It gets and walks OIDs given by number or by name and creates,
 * deletes and re-keys the USM users of an agent with {@link UsmOperations}. OIDs and values are
 * read and printed by a {@link MIBTextFormat} over the modules of a MIB repository, and all
 * output goes through a {@link BrowserOut}.
 */
public class Browser {

  /**
   * Message tracing: while set, the message dispatcher hands every incoming and outgoing
   * message to {@link #processMessage}.
   */
  static boolean traceMessages = false;

  /**
   * Printed for any usage error in the options and also for an unknown command in `execute`.
   */
  static final String USAGE =
      "Usage: Browser [options] <address> <command> [arguments]\n" +
      "Options:\n" +
      "  -M dir       MIB repository directory\n" +
      "  -m regex     module name pattern to load, repeatable (default: all modules)\n" +
      "  -O format    OID format: Numbers, ObjectNameNumIndex, ObjectNameAndDecodedIndex,\n" +
      "               ObjectNameAndDecodedIndex4RoundTrip (default)\n" +
      "  -d           trace the messages sent and received\n" +
      "  -p lines     page size, pausing from 5 lines up (default 0: no paging)\n" +
      "  -v 1|2c|3    SNMP version (default 3 with -u, else 2c)\n" +
      "  -c community community of v1 and v2c (default public)\n" +
      "  -u user      USM user of v3; -a MD5|SHA|SHA256 and -A password authenticate,\n" +
      "               -x DES|AES128|AES256 and -X password encrypt\n" +
      "  -t ms        timeout (default 1500), -r n: retries (default 1)\n" +
      "Commands:\n" +
      "  get <oid>...                            get objects, by number or by name\n" +
      "  walk <oid>                              walk a subtree\n" +
      "  create <user> <cloneFrom>               create a USM user as a clone of another\n" +
      "  delete <user>                           delete a USM user\n" +
      "  passwd <user> auth|priv|all <old> <new> change a user's passwords\n" +
      "  dhkey <user> auth|priv|all              change a user's keys by Diffie-Hellman and\n" +
      "                                          print them\n";

  /**
   * Keys are the exact words accepted after -a and -x; `run` rejects any other word before a
   * session is opened.
   */
  private static final Map<String, OID> AUTH_PROTOCOLS =
      Map.of("MD5", AuthMD5.ID, "SHA", AuthSHA.ID, "SHA256", AuthHMAC192SHA256.ID);
  private static final Map<String, OID> PRIV_PROTOCOLS =
      Map.of("DES", PrivDES.ID, "AES128", PrivAES128.ID, "AES256", PrivAES256.ID);
  /**
   * Translates the auth, priv or all argument of passwd and dhkey into the mode constants of
   * `UsmOperations`.
   */
  private static final Map<String, Integer> MODES =
      Map.of("auth", UsmOperations.MODE_AUTH, "priv", UsmOperations.MODE_PRIV,
             "all", UsmOperations.MODE_ALL);

  private final BrowserOut out;

  /**
   * Every message, result and error of this instance goes through this one `BrowserOut`.
   */
  public Browser(OutputStream out) {
    this.out = new BrowserOut(out);
  }

  /**
   * The process exit status is whatever `run` returns: 0, 1 or 2.
   */
  public static void main(String[] args) {
    System.exit(new Browser(System.out).run(args));
  }

  /**
   * Runs one command.
   * @param args
   *    the options, the agent's address, the command and its arguments.
   * @return
   *    0 on success, 1 when the command failed and 2 for a usage error.
   */
  public int run(String[] args) {
    // Defaults used when an option is absent: community public, a 1500 ms timeout and one retry;
    // version and OID format stay null until decided below.
    String repositoryDir = null;
    List<String> modules = new ArrayList<String>();
    MIBTextFormat.OIDFormat oidFormat = null;
    String version = null, community = "public", user = null;
    String authProtocol = null, authPassword = null, privProtocol = null, privPassword = null;
    long timeout = 1500;
    int retries = 1;
    // The flag is static, so it is cleared on each run; a -d from an earlier run in the same JVM
    // does not carry over.
    traceMessages = false;
    int i = 0;
    try {
      // Parsing stops at the first argument without a leading dash, which is taken as the address;
      // for "-c private host get sysDescr.0" i ends at 2.
      for (; (i < args.length) && args[i].startsWith("-"); i++) {
        switch (args[i]) {
          case "-d": traceMessages = true; break;
          // A trailing option with no value makes args[++i] throw
          // `ArrayIndexOutOfBoundsException`, which the catch below turns into the usage text.
          case "-M": repositoryDir = args[++i]; break;
          case "-m": modules.add(args[++i]); break;
          // `valueOf` throws `IllegalArgumentException` for a name that is not an enum constant,
          // so a misspelt format also prints the usage text.
          case "-O": oidFormat = MIBTextFormat.OIDFormat.valueOf(args[++i]); break;
          case "-p": out.setPageSize(Integer.parseInt(args[++i])); break;
          case "-v": version = args[++i]; break;
          case "-c": community = args[++i]; break;
          case "-u": user = args[++i]; break;
          case "-a": authProtocol = args[++i]; break;
          case "-A": authPassword = args[++i]; break;
          case "-x": privProtocol = args[++i]; break;
          case "-X": privPassword = args[++i]; break;
          case "-t": timeout = Long.parseLong(args[++i]); break;
          case "-r": retries = Integer.parseInt(args[++i]); break;
          default: throw new IllegalArgumentException(args[i]);
        }
      }
      // Giving -u alone is enough for v3; -v only needs to be set to force a different version.
      if (version == null) {
        version = (user != null) ? "3" : "2c";
      }
      // At least three words must follow the options (address, command and one argument), so "host
      // walk" with no OID is a usage error; v3 also requires a user.
      if ((args.length - i < 3) || !List.of("1", "2c", "3").contains(version) ||
          ((authProtocol != null) && !AUTH_PROTOCOLS.containsKey(authProtocol)) ||
          ((privProtocol != null) && !PRIV_PROTOCOLS.containsKey(privProtocol)) ||
          (version.equals("3") && (user == null))) {
        throw new IllegalArgumentException();
      }
    }
    catch (RuntimeException ex) {
      // a missing option value, a number or OID format that does not parse, or a wrong option
      out.print(USAGE);
      out.flush();
      return 2;
    }
    // From here on, errors are no longer usage errors: they print "Error:" and return 1.
    Address address = GenericAddress.parse(args[i]);
    String command = args[i + 1];
    // Holds everything after the command; it has at least one element because of the length check
    // above.
    List<String> arguments = List.of(args).subList(i + 2, args.length);
    Snmp snmp = null;
    try {
      DefaultRepositoryManager repositoryManager = null;
      // Modules are only loaded when a repository directory is given; with no -m pattern, ".*"
      // selects every module.
      if (repositoryDir != null) {
        repositoryManager = new DefaultRepositoryManager();
        repositoryManager.open(new File(repositoryDir));
        if (modules.isEmpty()) {
          modules.add(".*");
        }
      }
      MIBTextFormat format =
          new MIBTextFormat(repositoryManager, new MIBRepository(), modules.toArray(new String[0]),
                            out, Runtime.getRuntime().availableProcessors());
      if (oidFormat != null) {
        format.setOidFormat(oidFormat);
      }
      // Installed globally, so OIDs typed as names are parsed, and bindings are printed, through
      // this format.
      SNMP4JSettings.setOIDTextFormat(format);
      SNMP4JSettings.setVariableTextFormat(format);

      // The default protocols are registered first; MD5, SHA and DES are then added explicitly so
      // that -a MD5, -a SHA and -x DES resolve.
      SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
      protocols.addAuthenticationProtocol(new AuthMD5());
      protocols.addAuthenticationProtocol(new AuthSHA());
      protocols.addPrivacyProtocol(new PrivDES());
      // The USM gets a freshly created local engine ID and starts with 0 engine boots.
      USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
      BrowserMessageDispatcher dispatcher = new BrowserMessageDispatcher(this);
      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());
      dispatcher.addMessageProcessingModel(new MPv3(usm));
      // The dispatcher is installed before `listen` starts receiving, so tracing covers engine
      // discovery too.
      snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
      snmp.listen();

      Target<Address> target;
      byte[] engineID = null;
      if (version.equals("3")) {
        // Engine discovery needs the listening transport; a null result means the agent did not
        // answer within the timeout.
        engineID = snmp.discoverAuthoritativeEngineID(address, timeout);
        if (engineID == null) {
          out.println("No answer from " + address);
          return 1;
        }
        OID auth = AUTH_PROTOCOLS.get(authProtocol);
        OID priv = PRIV_PROTOCOLS.get(privProtocol);
        OctetString securityName = new OctetString(user);
        // The user is stored under the agent's engine ID, because v3 keys are localized to the
        // authoritative engine.
        usm.addUser(securityName, new OctetString(engineID),
                    new UsmUser(securityName, auth, octets(authPassword), priv,
                                octets(privPassword)));
        // The security level follows the protocols given: no auth protocol gives noAuthNoPriv,
        // auth without priv gives authNoPriv, and both give authPriv.
        target = new UserTarget<Address>(address, securityName, engineID,
                                         (auth == null) ? SecurityLevel.NOAUTH_NOPRIV :
                                         (priv == null) ? SecurityLevel.AUTH_NOPRIV :
                                         SecurityLevel.AUTH_PRIV);
        target.setVersion(SnmpConstants.version3);
      }
      else {
        target = new CommunityTarget<Address>(address, new OctetString(community));
        target.setVersion(version.equals("1") ? SnmpConstants.version1 : SnmpConstants.version2c);
      }
      // These values also apply to every request that `UsmOperations` sends through this target.
      target.setTimeout(timeout);
      target.setRetries(retries);
      // `engineID` stays null for v1 and v2c, and `execute` uses that to refuse USM commands.
      return execute(snmp, target, engineID, command, arguments);
    }
    catch (IOException | RuntimeException ex) {
      // UsmException and TimeoutException are IOExceptions; an OID that does not parse comes as
      // a RuntimeException from MIBTextFormat
      out.println("Error: " + ex.getMessage());
      return 1;
    }
    finally {
      // Output is flushed and the session is closed on every path; an error from close is ignored
      // so the return value already chosen stands.
      out.flush();
      if (snmp != null) {
        try {
          snmp.close();
        }
        catch (IOException ex) {
        }
      }
    }
  }

  /**
   * Returns 0 on success, 1 on a timeout, error response or failed walk, and 2 for a USM command
   * without v3 or an unknown command.
   */
  private int execute(Snmp snmp, Target<Address> target, byte[] engineID, String command,
                      List<String> arguments) throws IOException {
    // The GET type only matters for the get command; `UsmOperations` sets the type of each PDU it
    // builds with this factory.
    PDUFactory factory = new DefaultPDUFactory(PDU.GET);
    switch (command) {
      case "get": {
        PDU pdu = factory.createPDU(target);
        for (String oid : arguments) {
          pdu.add(new VariableBinding(new OID(oid)));
        }
        // A null response means no answer arrived within the target's timeout and retries.
        PDU response = snmp.get(pdu, target).getResponse();
        if (response == null) {
          out.println("Request timed out");
          return 1;
        }
        // A REPORT arrives with error status 0, so it is tested separately; either case prints the
        // type, status and bindings.
        if ((response.getType() == PDU.REPORT) || (response.getErrorStatus() != PDU.noError)) {
          out.println(PDU.getTypeString(response.getType()) + " " +
                      response.getErrorStatusText() + ": " + response.getVariableBindings());
          return 1;
        }
        for (VariableBinding vb : response.getVariableBindings()) {
          out.println(vb.toString());
        }
        return 0;
      }
      case "walk": {
        // GETBULK does not exist in SNMPv1, so v1 walks fall back to GETNEXT.
        factory = new DefaultPDUFactory(
            (target.getVersion() == SnmpConstants.version1) ? PDU.GETNEXT : PDU.GETBULK);
        for (TreeEvent event : new TreeUtils(snmp, factory).getSubtree(target,
                                                                      new OID(arguments.get(0)))) {
          // An event may carry no bindings at all, for example an error event.
          if (event.getVariableBindings() != null) {
            for (VariableBinding vb : event.getVariableBindings()) {
              out.println(vb.toString());
            }
          }
          // Bindings gathered before the error are printed first; the walk then stops with exit
          // code 1.
          if (event.isError()) {
            out.println("Error: " + event.getErrorMessage());
            return 1;
          }
        }
        return 0;
      }
    }
    // Reaching this point means the command is not get or walk, so it must be one of the USM
    // commands.
    if (engineID == null) {
      out.println("USM commands need SNMPv3 (-u)");
      return 2;
    }
    // A missing second or later argument throws `IndexOutOfBoundsException`, which `run` reports
    // as "Error:" with exit code 1.
    OctetString user = new OctetString(arguments.get(0));
    switch (command) {
      case "create":
        // The agent's engine ID is used both for the clone source and for the new row, and true
        // creates the row with createAndGo.
        UsmOperations.createUser(snmp, target, factory, engineID,
                                 new OctetString(arguments.get(1)), engineID, user, true);
        out.println("User " + user + " created as a clone of " + arguments.get(1));
        return 0;
      case "delete":
        UsmOperations.deleteUser(snmp, target, factory, engineID, user);
        out.println("User " + user + " deleted");
        return 0;
      case "passwd":
        // For the standard method, `UsmOperations` takes the first password as the old one and the
        // second as the new one.
        UsmOperations.modifyUser(snmp, target, factory, engineID, user,
                                 new OctetString(arguments.get(2)),
                                 new OctetString(arguments.get(3)),
                                 MODES.get(arguments.get(1)),
                                 UsmOperations.KeyChangeMethod.usmStandard);
        out.println("Passwords of " + user + " changed (" + arguments.get(1) + ")");
        return 0;
      case "dhkey":
        // Empty strings are passed as output arguments for the Diffie-Hellman exchange to fill. A
        // key that stays empty because the mode did not change it is left out of the message.
        OctetString authKey = new OctetString();
        OctetString privKey = new OctetString();
        UsmOperations.modifyUser(snmp, target, factory, engineID, user, authKey, privKey,
                                 MODES.get(arguments.get(1)),
                                 UsmOperations.KeyChangeMethod.usmDiffieHellman);
        out.println("Keys of " + user + " changed (" + arguments.get(1) + "):" +
                    ((authKey.length() > 0) ? " auth key " + authKey.toHexString() : "") +
                    ((privKey.length() > 0) ? " priv key " + privKey.toHexString() : ""));
        return 0;
    }
    out.print(USAGE);
    return 2;
  }

  /**
   * Keeps an absent password as null instead of turning it into an empty string.
   */
  private static OctetString octets(String s) {
    return (s == null) ? null : new OctetString(s);
  }

  /**
   * Prints an incoming message with the address it came from.
   */
  void processMessage(TransportMapping sourceTransport, Address incomingAddress,
                      ByteBuffer wholeMessage, TransportStateReference tmStateReference) {
    // The duplicate has its own position, so reading the bytes here leaves the buffer unchanged
    // for the normal dispatch that runs afterwards.
    ByteBuffer message = wholeMessage.duplicate();
    byte[] bytes = new byte[message.remaining()];
    message.get(bytes);
    out.println("Received from " + incomingAddress + ": " + new OctetString(bytes).toHexString());
  }

  /**
   * Prints an outgoing message with the address it goes to.
   */
  void processMessage(TransportMapping outgoingTransport, Address transportAddress,
                      byte[] outgoingMessage) {
    // Prints the encoded message as hexadecimal, the same way incoming messages are printed.
    out.println("Sent to " + transportAddress + ": " +
                new OctetString(outgoingMessage).toHexString());
  }

  /**
   * Message dispatcher that also hands incoming and outgoing messages to the browser
   * while the browser's message tracing flag is set.
   */
  public static class BrowserMessageDispatcher extends MessageDispatcherImpl
  {
    /**
     * Holds the browser that receives the traced messages; it is set once in the constructor.
     */
    private Browser browser;

    public BrowserMessageDispatcher(Browser browser)
    {
      super();
      this.browser = browser;
    }

    @Override
    public void processMessage(TransportMapping sourceTransport, Address incomingAddress, ByteBuffer wholeMessage, TransportStateReference tmStateReference)
    {
      // The browser sees each incoming message before the normal dispatch does, and only while
      // traceMessages is set.
      if ( traceMessages ) browser.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
      super.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
    }

    @Override
    protected void sendMessage(TransportMapping outgoingTransport, Address transportAddress, byte[] outgoingMessage, TransportStateReference tmStateReference, long lifetimeSpecified, int processingModel) throws IOException
    {
      super.sendMessage(outgoingTransport, transportAddress, outgoingMessage, tmStateReference, lifetimeSpecified, processingModel);
      // Reached only after the send returns without throwing, so the browser is shown outgoing
      // bytes that were actually handed on.
      if ( traceMessages ) browser.processMessage(outgoingTransport, transportAddress, outgoingMessage);
    }
  }
}
