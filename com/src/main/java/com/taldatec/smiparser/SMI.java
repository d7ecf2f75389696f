package com.taldatec.smiparser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constants of the SMI (Structure of Management Information) and helpers
 * to classify and parse SMI identifiers and constants.
 */
public final class SMI {

  /**
   * The base syntax names. The index of a name is its syntax code as
   * returned by {@link #smiSyntax(String)}.
   */
  public static final String[] SMI_SYNTAX = {
      "INTEGER", "OCTET STRING", "OBJECT IDENTIFIER", "Counter", "Gauge",
      "Counter32", "Counter64", "Gauge32", "Integer32", "IpAddress",
      "Opaque", "TimeTicks", "BITS", "Unsigned32", "UInteger32",
      "NetworkAddress" };

  /**
   * The names of the definition types; the index is the type code returned
   * by <code>MIBObject.getType()</code>.
   */
  public static final String[] ENTRY_TYPES = {
      "OBJECT-IDENTITY", "OBJECT-TYPE", "TRAP-TYPE", "NOTIFICATION-TYPE",
      "TEXTUAL-CONVENTION", "MODULE-IDENTITY", "OBJECT-GROUP",
      "NOTIFICATION-GROUP", "MODULE-COMPLIANCE", "AGENT-CAPABILITIES",
      "OBJECT IDENTIFIER" };

  /** The access keywords of SMIv1, SMIv2 and SPPI. */
  public static final String[] ACCESS = {
      "not-accessible", "read-only", "read-write", "read-create",
      "write-only", "accessible-for-notify", "not-implemented",
      "install", "install-notify", "notify", "report-only" };

  /** The status keywords of SMIv1 and SMIv2. */
  public static final String[] STATUS = {
      "current", "deprecated", "mandatory", "obsolete", "optional" };

  /** The root nodes of the OID tree: name and dotted OID. */
  public static final String[][] rootOids = {
      { "ccitt", "0" }, { "iso", "1" }, { "joint-iso-ccitt", "2" } };

  /**
   * The macros and types that must be imported before use. The index of a
   * name is its keyword type, a column of {@link #smiMIBs} and
   * {@link #pibMIBs}.
   */
  private static final String[] KEYWORDS = {
      "OBJECT-TYPE", "TRAP-TYPE", "NOTIFICATION-TYPE", "TEXTUAL-CONVENTION",
      "MODULE-IDENTITY", "OBJECT-IDENTITY", "OBJECT-GROUP",
      "NOTIFICATION-GROUP", "MODULE-COMPLIANCE", "AGENT-CAPABILITIES",
      "Counter", "Gauge", "NetworkAddress", "IpAddress", "TimeTicks",
      "Opaque", "Counter32", "Gauge32", "Counter64", "Integer32",
      "Unsigned32", "Integer64", "Unsigned64" };

  private static final String V1 = "RFC1155-SMI";
  private static final String V2 = "SNMPv2-SMI";
  private static final String TC = "SNMPv2-TC";
  private static final String CONF = "SNMPv2-CONF";
  private static final String SPPI = "COPS-PR-SPPI";

  /**
   * The modules that define the {@link #KEYWORDS}: row 0 for SMIv1 modules,
   * row 1 for SMIv2 modules, <code>null</code> where a keyword is not
   * available.
   */
  public static final String[][] smiMIBs = {
      { "RFC-1212", "RFC-1215", V2, TC, V2, V2, CONF, CONF, CONF, CONF,
        V1, V1, V1, V1, V1, V1, V2, V2, V2, V2, V2, null, null },
      { V2, "RFC-1215", V2, TC, V2, V2, CONF, CONF, CONF, CONF,
        V1, V1, V1, V2, V2, V2, V2, V2, V2, V2, V2, null, null } };

  /**
   * The modules that define the {@link #KEYWORDS} for SPPI (PIB) modules;
   * row 0 is for SMI version -1.
   */
  public static final String[][] pibMIBs = {
      { SPPI, null, null, TC, SPPI, SPPI, SPPI, null, SPPI, null,
        null, null, null, SPPI, SPPI, null, null, null, null, SPPI, SPPI,
        SPPI, SPPI } };

  private static final Set<String> ASN1_KEYWORDS = new HashSet<String>(
      Arrays.asList("INTEGER", "OCTET STRING", "OBJECT IDENTIFIER",
                    "BIT STRING", "NULL", "SEQUENCE", "SEQUENCE OF",
                    "CHOICE", "BOOLEAN", "OCTET", "STRING", "OBJECT",
                    "IDENTIFIER"));

  private static final Set<String> OTHER_KEYWORDS = new HashSet<String>(
      Arrays.asList("BITS", "UInteger32", "ObjectName", "NotificationName",
                    "ObjectSyntax", "SimpleSyntax", "ApplicationSyntax",
                    "ExtUTCTime"));

  private static final List<String> KEYWORD_LIST = Arrays.asList(KEYWORDS);

  private static final Map<String, String> COMMON = new HashMap<String, String>();

  static {
    for (String[] a : new String[][] { SMI_SYNTAX, ENTRY_TYPES, ACCESS, STATUS }) {
      for (String s : a) {
        COMMON.put(s, s);
      }
    }
  }

  private SMI() {
  }

  /**
   * Returns the syntax code of a base syntax name.
   * @param syntax a syntax name like "Counter32"
   * @return the index in {@link #SMI_SYNTAX} or -1 if it is not a base syntax
   */
  public static int smiSyntax(String syntax) {
    for (int i = 0; i < SMI_SYNTAX.length; i++) {
      if (SMI_SYNTAX[i].equals(syntax)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the keyword type of a macro or type name that must be imported
   * from a module of the SMI for the given SMI version.
   * @param smiVersion 1, 2 or -1 (SPPI)
   * @param name a macro or type name like "OBJECT-TYPE" or "Counter32"
   * @return the column in {@link #smiMIBs} (or {@link #pibMIBs}), or -1
   *    if name needs no import in that version
   */
  public static int getKeyWordType(int smiVersion, String name) {
    String[] row;
    if (smiVersion == 1 || smiVersion == 2) {
      row = smiMIBs[smiVersion - 1];
    }
    else if (smiVersion == -1) {
      row = pibMIBs[0];
    }
    else {
      return -1;
    }
    int i = KEYWORD_LIST.indexOf(name);
    return (i >= 0 && row[i] != null) ? i : -1;
  }

  /**
   * Checks whether name is a keyword that may be imported but is not an
   * object: a macro, an SMI type or an ASN.1 keyword.
   */
  public static boolean isKeyWord(String name) {
    return KEYWORD_LIST.contains(name) || OTHER_KEYWORDS.contains(name) ||
        isASN1KeyWord(name);
  }

  /**
   * Checks whether name is a built-in ASN.1 type or keyword like INTEGER.
   */
  public static boolean isASN1KeyWord(String name) {
    return ASN1_KEYWORDS.contains(name);
  }

  public static boolean isCounter(String syntax) {
    return "Counter".equals(syntax) || "Counter32".equals(syntax) ||
        "Counter64".equals(syntax);
  }

  /**
   * Checks whether syntax is a numeric base syntax without negative values.
   */
  public static boolean isUnsignedNumeric(String syntax) {
    return isCounter(syntax) || "Gauge".equals(syntax) ||
        "Gauge32".equals(syntax) || "Unsigned32".equals(syntax) ||
        "UInteger32".equals(syntax) || "TimeTicks".equals(syntax);
  }

  public static boolean isNumeric(String syntax) {
    return "INTEGER".equals(syntax) || "Integer32".equals(syntax) ||
        isUnsignedNumeric(syntax);
  }

  /**
   * Ranks an access keyword: 0 for not-accessible, not-implemented,
   * unknown values and <code>null</code>; higher values give more access
   * (accessible-for-notify 1, read-only/notify/report-only 2, write-only 3,
   * read-write/install 4, read-create/install-notify 5).
   */
  public static int accessType(String access) {
    if (access == null) {
      return 0;
    }
    switch (access) {
      case "accessible-for-notify":
        return 1;
      case "read-only":
      case "notify":
      case "report-only":
        return 2;
      case "write-only":
        return 3;
      case "read-write":
      case "install":
        return 4;
      case "read-create":
      case "install-notify":
        return 5;
      default:
        return 0;
    }
  }

  public static boolean isAccessible(String access) {
    return accessType(access) != 0;
  }

  public static boolean isNotAccessible(String access) {
    return accessType(access) == 0;
  }

  /**
   * Ranks a status keyword: current and mandatory 3, deprecated and
   * optional 2, obsolete 1, none or unknown 0.
   */
  public static int statusType(String status) {
    if (status == null) {
      return 0;
    }
    switch (status) {
      case "current":
      case "mandatory":
        return 3;
      case "deprecated":
      case "optional":
        return 2;
      case "obsolete":
        return 1;
      default:
        return 0;
    }
  }

  /**
   * Parses a number constant: decimal (possibly negative), a hex string
   * <code>'..'H</code> or a binary string <code>'..'B</code>.
   * @throws NumberFormatException if value is not a number constant
   */
  public static long parseLongConstant(String value) {
    if (value == null) {
      throw new NumberFormatException("null");
    }
    String v = value.trim();
    int radix = radixOf(v);
    if (radix == 10) {
      return Long.parseLong(v);
    }
    String digits = v.substring(1, v.length() - 2);
    if (digits.length() == 0) {
      return 0;
    }
    return new BigInteger(digits, radix).longValue();
  }

  /** 16 for 'xx'H, 2 for '01'B, 10 for anything else. */
  private static int radixOf(String v) {
    if (v.length() >= 3 && v.charAt(0) == '\'' && v.charAt(v.length() - 2) == '\'') {
      char c = Character.toUpperCase(v.charAt(v.length() - 1));
      if (c == 'H') {
        return 16;
      }
      if (c == 'B') {
        return 2;
      }
    }
    return 10;
  }

  /**
   * Converts a string constant to its bytes: <code>'..'H</code> (an odd
   * digit count is padded with a trailing 0), <code>'..'B</code> (padded
   * with trailing 0 bits to whole octets) or a quoted text.
   * @return the bytes or <code>null</code> if value is no string constant
   */
  public static byte[] stringConstantToByteArray(String value) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
      return v.substring(1, v.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
    }
    int radix = radixOf(v);
    if (radix == 10) {
      return null;
    }
    String digits = v.substring(1, v.length() - 2);
    int perByte = (radix == 16) ? 2 : 8;
    byte[] bytes = new byte[(digits.length() + perByte - 1) / perByte];
    try {
      for (int i = 0; i < bytes.length; i++) {
        StringBuilder d = new StringBuilder(digits.substring(i * perByte,
            Math.min(digits.length(), (i + 1) * perByte)));
        while (d.length() < perByte) {
          d.append('0');
        }
        bytes[i] = (byte) Integer.parseInt(d.toString(), radix);
      }
    }
    catch (NumberFormatException ex) {
      return null;
    }
    return bytes;
  }

  /**
   * Converts a string constant to a String: a quoted text loses its quotes,
   * a hex or binary string becomes one character per octet; anything else
   * is returned as is.
   */
  public static String parseStringConstant(String value) {
    byte[] b = stringConstantToByteArray(value);
    if (b == null) {
      return value;
    }
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /**
   * Returns the shared instance of a known SMI identifier (syntax, access,
   * status or type name) equal to s, otherwise s itself.
   */
  public static String getCommonIdentifier(String s) {
    if (s == null) {
      return null;
    }
    String c = COMMON.get(s);
    return (c == null) ? s : c;
  }
}
