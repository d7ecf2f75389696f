/*
 * Drives SMIParser directly on in-memory module text. The tests check the node tree it builds, OID
 * resolution, the comments and token positions it records, and the error codes it reports under an
 * error limit and lenient levels. One test checks how ParseScope resolves a pending OID. The last
 * two tests go through DefaultRepositoryManager on a temporary directory, to see circular imports
 * and object replacement as a caller of the repository meets them.
 */
package com.taldatec.smiparser;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.repository.DefaultRepositoryManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parser's own rules: the tree the converters walk, OID resolution, comments, positions
 * and the errors the parser reports itself.
 */
class SMIParserTest {

  @TempDir
  File dir;

  /**
   * One of each construct the tree test looks at: comments before, inside and after the module, a
   * scalar with enums, REFERENCE and DEFVAL whose parent is defined after it, the named
   * sub-identifier org(3), an OID whose parent is never defined, a MACRO, and several type
   * assignments.
   */
  static final String TREE =
      "-- head comment\n"
      + "TREE-MIB DEFINITIONS ::= BEGIN\n"
      + "IMPORTS OBJECT-TYPE FROM SNMPv2-SMI;\n"
      + "-- leading comment\n"
      + "treeScalar OBJECT-TYPE\n"
      + "    SYNTAX INTEGER { up(1), -- going up\n"
      + "                     down(2) }\n"
      + "    MAX-ACCESS read-only\n"
      + "    STATUS current\n"
      + "    DESCRIPTION \"d\"\n"
      + "    REFERENCE \"r\"\n"
      + "    DEFVAL { up }\n"
      + "    ::= { treeRoot 1 }   -- after scalar\n"
      + "treeRoot OBJECT IDENTIFIER ::= { iso org(3) 6 99 }\n"
      + "treeLost OBJECT IDENTIFIER ::= { lostParent 3 }\n"
      + "OBJECT-TYPE MACRO ::= BEGIN TYPE NOTATION ::= \"SYNTAX\" type(ObjectSyntax) END\n"
      + "Tagged ::= [APPLICATION 9] IMPLICIT INTEGER (0..18446744073709551615)\n"
      + "Choice ::= CHOICE { a INTEGER, b OCTET STRING }\n"
      + "Counter32 ::= INTEGER\n"
      + "Plain ::= OCTET STRING (SIZE (0..4 | 8))\n"
      + "x INTEGER ::= 5\n"
      + "END\n"
      + "-- tail\n";

  static SMIParser parser(String text) {
    return new SMIParser(new StringReader(text));
  }

  /**
   * The node ids of the direct children, in order, show the shape of the tree without casting to
   * node classes.
   */
  static List<Integer> ids(SimpleNode node) {
    List<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < node.jjtGetNumChildren(); i++) {
      ids.add(((SimpleNode) node.jjtGetChild(i)).getId());
    }
    return ids;
  }

  /**
   * Distinct codes in sorted order, so the assertions depend neither on the order of errors nor on
   * how often a code repeats.
   */
  static Set<Integer> codes(List errors) {
    Set<Integer> codes = new TreeSet<Integer>();
    for (Object o : errors) {
      codes.add(((SMIParseException) o).errorType);
    }
    return codes;
  }

  @Test
  void parseTreeOidsAndComments() throws Exception {
    SMIParser p = parser(TREE);
    // The name given to Input becomes the name of the SMIFile node; createOids runs before any OID
    // is asked for below.
    SMIRepository root = p.Input("tree.mib");
    assertTrue(p.getErrors().isEmpty());
    root.createOids();
    SMIFile file = (SMIFile) root.jjtGetChild(0);
    assertEquals("tree.mib", file.getName());
    SMIMib mib = (SMIMib) file.jjtGetChild(0);
    assertEquals(2, mib.version);
    assertEquals("-- head comment", mib.asn1Comment);
    assertEquals("-- tail", mib.asn1EndComment);
    assertEquals(List.of("SNMPv2-SMI"), mib.getImportSources());
    // The user object of an import list holds its IMPORTS and FROM tokens.
    Token[] t = (Token[]) mib.getImports().get(0).getUserObject();
    assertEquals("IMPORTS", t[0].image);
    assertEquals("FROM", t[1].image);
    // the macro definition gives no node, the import group an SMIImportList
    assertEquals(List.of(-13, -1, -1, -1, -1, -1, -1, -1, -1), ids(mib));
    // One expected type for each of the eight children after the import list, in text order: the
    // scalar, the two OID assignments and the five type assignments.
    int[] types = { 1, 10, 10, 11, 11, 11, 4, 11 };
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], ((SMIObject) mib.jjtGetChild(i + 1)).getType());
    }

    SMIObject scalar = (SMIObject) mib.jjtGetChild(1);
    // The scalar's children are the object type, its REFERENCE at index 2 and its DEFVAL at index
    // 3.
    assertEquals(List.of(-16, -7, -24, -8), ids(scalar));
    assertEquals("-- leading comment", scalar.asn1Comment);
    assertEquals("-- after scalar", scalar.inlineAsn1Comment);
    // The REFERENCE text keeps its quotes.
    assertEquals("\"r\"", scalar.jjtGetChild(2).toString());
    SMIObjectType ot = (SMIObjectType) scalar.jjtGetChild(0);
    assertEquals("read-only", ot.getAccess());
    MIBEnum up = ot.syntax.getEnumsVector().get(0);
    // An enum takes the comment that follows it on its line; down has none.
    assertEquals("-- going up", up.getComment());
    assertNull(ot.syntax.getEnumsVector().get(1).getComment());
    assertEquals("up", ((SMIDefaultValue) scalar.jjtGetChild(3)).getDefaultValue().string);

    // forward reference and name(number), resolved without imports
    assertEquals("1.3.6.99.1", scalar.getPrintableOid(root));
    assertNull(scalar.getFirstUnresolvedSubId(root));
    SMIObject lost = (SMIObject) mib.jjtGetChild(3);
    assertEquals("lostParent.3", lost.getPrintableOid(root));
    StringToken unresolved = lost.getFirstUnresolvedSubId(root);
    assertEquals("lostParent", unresolved.string);
    assertEquals(15, unresolved.token.beginLine);
    assertEquals(34, unresolved.token.beginColumn);

    // Child 7 is Plain, the seventh definition after the import list, and its first child is the
    // textual convention.
    SMITextualConvention plain = (SMITextualConvention) ((SimpleNode) mib.jjtGetChild(7)).jjtGetChild(0);
    assertEquals("OCTET STRING", plain.syntax.getSyntax());
    assertEquals(0, plain.syntax.getType());
    // For SIZE (0..4 | 8) the largest bound over all ranges is 8.
    assertEquals(8L, plain.syntax.getMaxOfRanges());
    assertNull(plain.getDisplayHint());
  }

  @Test
  void tokenPositions() throws Exception {
    String text = "POS-MIB DEFINITIONS ::= BEGIN\r\n\tpos OBJECT IDENTIFIER ::= { iso 7 }\r\nEND\r\n";
    SMIParser p = new SMIParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    SMIRepository root = p.Input("");
    SMIObject pos = (SMIObject) ((SimpleNode) root.jjtGetChild(0).jjtGetChild(0)).jjtGetChild(0);
    Token t = pos.getToken();
    assertEquals(2, t.beginLine);
    assertEquals(2, t.beginColumn);
    assertEquals(4, t.endColumn);
    // endPos is the offset just past the token's last character, so subtracting the length of the
    // image gives the offset where the token starts.
    assertEquals(text.indexOf("pos "), t.endPos - t.image.length());
    // Six steps along the token chain from pos: OBJECT, IDENTIFIER, ::=, {, iso, 7.
    Token seven = t.next.next.next.next.next.next;
    assertEquals("7", seven.image);
    assertEquals(text.indexOf("7 }") + 1, seven.endPos);
  }

  @Test
  void defaultValuesAndIndexes() throws Exception {
    // Bare OBJECT-TYPE definitions without a module around them; r, the parent of every OID, is
    // passed to InputObject in the set of names.
    String text = "a OBJECT-TYPE SYNTAX BITS { x(0), y(1) } MAX-ACCESS read-write STATUS current\n"
        + "  DESCRIPTION \"\" DEFVAL { { x, y } } ::= { r 1 }\n"
        + "b OBJECT-TYPE SYNTAX OBJECT IDENTIFIER MAX-ACCESS read-write STATUS current\n"
        + "  DESCRIPTION \"\" DEFVAL { { 0 0 } } ::= { r 2 }\n"
        + "c OBJECT-TYPE SYNTAX OCTET STRING MAX-ACCESS read-write STATUS current\n"
        + "  DESCRIPTION \"\" DEFVAL { 'FF'H } ::= { r 3 }\n"
        + "d OBJECT-TYPE SYNTAX Integer32 (-5..-1) MAX-ACCESS read-write STATUS current\n"
        + "  DESCRIPTION \"\" DEFVAL { -1 } ::= { r 4 }\n"
        + "e OBJECT-TYPE SYNTAX E MAX-ACCESS not-accessible STATUS current\n"
        + "  DESCRIPTION \"\" INDEX { d, IMPLIED c } ::= { r 5 }\n"
        + "f OBJECT-TYPE SYNTAX E MAX-ACCESS not-accessible STATUS current\n"
        + "  DESCRIPTION \"\" AUGMENTS { e } ::= { r 6 }\n";
    SMIRepository root = parser(text).InputObject(2, Set.of("r"));
    // Each DEFVAL keeps the text inside its outer braces exactly as written.
    String[] defvals = { "{ x, y }", "{ 0 0 }", "'FF'H", "-1" };
    for (int i = 0; i < defvals.length; i++) {
      SimpleNode o = (SimpleNode) root.jjtGetChild(i);
      assertEquals(defvals[i], ((SMIDefaultValue) o.jjtGetChild(2)).getDefaultValue().string);
    }
    MIBObjectType d = new MIBObjectType();
    d.setSyntax(((SMIObjectType) ((SimpleNode) root.jjtGetChild(3)).jjtGetChild(0)).syntax);
    // Setting the syntax on a MIBObjectType exposes its range bounds; the lower bound of (-5..-1)
    // is -5.
    assertEquals(-5L, d.getSyntax().getMinOfRanges());
    SMIIndex index = (SMIIndex) ((SimpleNode) root.jjtGetChild(4)).jjtGetChild(1);
    // INDEX gives type 1 and AUGMENTS type 2; IMPLIED sets the flag, and the index names keep the
    // order they are written in.
    assertEquals(1, index.getType());
    assertTrue(index.getImplied());
    assertEquals("[d, c]", index.getIndecies().toString());
    SMIIndex augments = (SMIIndex) ((SimpleNode) root.jjtGetChild(5)).jjtGetChild(1);
    assertEquals(2, augments.getType());
    assertEquals("e", augments.getIndecies().get(0).toString());
  }

  @Test
  void recoverableErrorsByLenientMode() throws Exception {
    String text = "PERR-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS OBJECT-TYPE, Integer32 FROM SNMPv2-SMI\n"
        + "  TEXTUAL-CONVENTION FROM SNMPv2-TC mib-2 FROM SNMPv2-SMI;\n"
        + "perrMIB MODULE-IDENTITY LAST-UPDATED \"2024-01-01\" ORGANIZATION \"\" CONTACT-INFO \"\"\n"
        + "  DESCRIPTION \"\" REVISION \"202401011200Z\" DESCRIPTION \"\" ::= { mib-2 999 }\n"
        + "PerrHint ::= TEXTUAL-CONVENTION DISPLAY-HINT \"q7\" STATUS current DESCRIPTION \"\"\n"
        + "  SYNTAX Integer32\n"
        + "PerrText ::= TEXTUAL-CONVENTION DISPLAY-HINT \"2d-1d,1a1d:1d\" STATUS current\n"
        + "  DESCRIPTION \"\" SYNTAX OCTET STRING\n"
        + "perrTable OBJECT-TYPE SYNTAX SEQUENCE OF PerrEntry MAX-ACCESS not-accessible\n"
        + "  STATUS current DESCRIPTION \"\" ::= { perrMIB 1 }\n"
        + "perrEntry OBJECT-TYPE SYNTAX PerrEntry MAX-ACCESS not-accessible STATUS current\n"
        + "  DESCRIPTION \"\" ::= { perrTable 1 }\n"
        + "PerrEntry ::= SEQUENCE { perrValue Integer32 }\n"
        + "perrValue OBJECT-TYPE SYNTAX Integer32 (1..99999999999999999999) MAX-ACCESS read-only\n"
        + "  STATUS current DESCRIPTION \"\" ::= { perrEntry 1 }\n"
        + "perrValue OBJECT IDENTIFIER ::= { perrMIB 2 }\n"
        + "perrAnIdentifierThatIsLongerThanSixtyFourCharactersAndThusTooLongX OBJECT IDENTIFIER\n"
        + "  ::= { perrMIB 3 }\n"
        + "END\n";
    SMIParser p = parser(text);
    p.Input("");
    // 1001 hint, 1002 date, 1010 long name, 1020 duplicate, 1102 SNMPv2-SMI twice,
    // 1811 row without INDEX, 4010 range value out of numbers
    assertEquals(Set.of(1001, 1002, 1010, 1020, 1102, 1811, 4010), codes(p.getErrors()));
    for (Object o : p.getErrors()) {
      SMIParseException e = (SMIParseException) o;
      if (e.errorType == 1020) {
        assertEquals(17, e.fileError.getLine());
        assertEquals("perrValue", e.fileError.getFoundTokenImage());
        assertTrue(DefaultRepositoryManager.getErrorText(e).contains("perrValue (line 17, column 1)"));
      }
      if (e.errorType == 1811) {
        assertTrue(e.getMessage().contains("perrEntry"));
      }
    }
    p = parser(text);
    // The cap keeps only the first two errors.
    p.setMaxErrors(2);
    p.Input("");
    assertEquals(2, p.getErrors().size());
    p = parser(text);
    // Lenient level 1 keeps only the duplicate name and the number out of range; Integer.MAX_VALUE
    // drops every recoverable error.
    p.setLenient(1);
    p.Input("");
    assertEquals(Set.of(1020, 4010), codes(p.getErrors()));
    p = parser(text);
    p.setLenient(Integer.MAX_VALUE);
    p.Input("");
    assertTrue(p.getErrors().isEmpty());
  }

  @Test
  void syntaxErrorIsAlsoInErrorList() {
    SMIParser p = parser("E-MIB DEFINITIONS ::= BEGIN\nx OBJECT IDENTIFIER { iso 1 }\nEND\n");
    ParseException ex = assertThrows(ParseException.class, () -> p.Input(""));
    assertEquals(1000, ex.getErrorType());
    assertEquals(2, ex.getLine());
    assertEquals(21, ex.getColumn());
    assertEquals(1, p.getErrors().size());
    assertSame(ex, ((SMIParseException) p.getErrors().get(0)).fileError);

    // errors at different tokens differ, even at the same end position
    Token a = new Token();
    Token b = new Token();
    // Errors made at different tokens differ, while the same token with different messages
    // compares equal.
    a.endPos = b.endPos = 5;
    assertNotEquals(new ParseException("m", a, null, SMIParserConstants.tokenImage, 1000),
                    new ParseException("m", b, null, SMIParserConstants.tokenImage, 1000));
    assertEquals(new ParseException("m", a, null, SMIParserConstants.tokenImage, 1000),
                 new ParseException("n", a, null, SMIParserConstants.tokenImage, 1000));
    // an error made from a message alone has neither position nor found text
    ParseException plain = new ParseException("plain");
    assertEquals(0, plain.getLastEndPosition());
    assertEquals("", plain.getFound());
  }

  static StringToken[] tokens(String... s) {
    // Tokens without a source token, enough for ParseScope, which only uses their strings.
    StringToken[] t = new StringToken[s.length];
    for (int i = 0; i < s.length; i++) {
      t[i] = new StringToken(s[i], null);
    }
    return t;
  }

  @Test
  void pendingOidResolvedByEachOfItsNames() {
    ParseScope scope = new ParseScope("P-MIB", null);
    // Resolving alpha first only records its value; once zeta, the leading name, resolves to 1.4,
    // the parts are joined in order: 1.4, then alpha's 1.3, then 7, giving 1.4.1.3.7.
    scope.addUnresolvedName(tokens("zeta", "alpha", "7"), new StringToken("pending", null));
    scope.checkUnresolved(new StringToken("alpha", null), tokens("1", "3"));
    assertNull(scope.getObjectID("pending"));
    scope.checkUnresolved(new StringToken("zeta", null), tokens("1", "4"));
    assertEquals("1.4.1.3.7", scope.getObjectID("pending").toString());
  }

  @Test
  void circularImports() throws Exception {
    String text = "CYC-A DEFINITIONS ::= BEGIN\nIMPORTS cycB FROM CYC-B;\n"
        + "cycA OBJECT IDENTIFIER ::= { cycB 1 }\nEND\n"
        + "CYC-B DEFINITIONS ::= BEGIN\nIMPORTS cycA FROM CYC-A;\n"
        + "cycB OBJECT IDENTIFIER ::= { iso 9 }\nEND\n";
    DefaultRepositoryManager rm = new DefaultRepositoryManager();
    rm.open(dir);
    SMIParseException ex = assertThrows(SMIParseException.class, () -> rm.addModules(
        new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), "cyc"));
    List<String> cycles = new ArrayList<String>();
    for (Object o : ex.getErrorList()) {
      SMIParseException e = (SMIParseException) o;
      if (e.errorType == 1101) {
        cycles.add(e.objects.get(0) + "@" + e.fileError.getLine());
      }
    }
    assertEquals(List.of("CYC-B@2", "CYC-A@6"), cycles);
  }

  @Test
  void replaceObjectOfModule() throws Exception {
    DefaultRepositoryManager rm = new DefaultRepositoryManager();
    rm.open(dir);
    // TEST-MIB is loaded from the parser resources on the class path.
    rm.addModules(getClass().getResourceAsStream("/parser/TEST-MIB"), "TEST-MIB");
    MIBModule m = rm.getModule("TEST-MIB", true);
    String level = "testLevel OBJECT-TYPE SYNTAX TestLevel (0..10) MAX-ACCESS read-create\n"
        + "  STATUS current DESCRIPTION \"changed\" DEFVAL { %s } ::= { testEntry 2 }\n";
    // Parsed in the loaded module's context, the replacement takes its OID from testEntry and
    // keeps the new description with its quotes.
    MIBObject o = rm.parseObject(String.format(level, "7"), "testLevel", m, false, 0);
    assertEquals("1.3.6.1.4.1.99999.1.2.1.2", o.getPrintableOid());
    assertEquals("\"changed\"", o.getDescription());
    SMIParseException ex = assertThrows(SMIParseException.class,
        () -> rm.parseObject(String.format(level, "700"), "testLevel", m, false, 0));
    // A DEFVAL of 700 lies outside the range 0..10 and gives error 3000.
    assertEquals(3000, ex.errorType);
    ex = assertThrows(SMIParseException.class,
        () -> rm.parseObject(String.format(level, "7").replace("testLevel", "testName"),
                             "testLevel", m, false, 0));
    // A definition named testName where testLevel is expected gives error 1020.
    assertEquals(1020, ex.errorType);
  }
}
