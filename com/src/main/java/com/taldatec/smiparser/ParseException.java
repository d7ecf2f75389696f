/*
 * Carries a parse error together with the token where it happened, the token sequences the parser
 * expected, and the images used to print token kinds. It turns them into localized messages and
 * source positions. The messages come from patterns in a resource bundle, loaded once for the
 * whole class in the default locale and filled in with MessageFormat. specialConstructor says
 * whether the token fields are filled at all. useNextToken picks whether the reported token is
 * currentToken or the token after it. errorType chooses the message layout and what counts as
 * found.
 */
package com.taldatec.smiparser;

import com.taldatec.repository.DefaultRepositoryManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends java.lang.Exception implements FileError {

    /**
     * True for the parser constructors without an error type; the errorType constructor without a
     * flag sets it false. getToken and freeUnusedTokens read it.
     */
    private boolean useNextToken = true;

    /**
     * Shared by all instances and filled lazily by initResources. The message methods read their
     * pattern keys from it.
     */
    protected static ResourceBundle res = null;

    /**
     * When false, the token fields are unset, so the message methods return the plain message and
     * the position getters return 0.
     */
    protected boolean specialConstructor;

    /** Constructor with information about expected token sequences. */
    public ParseException(Token currentTokenVal,
                          int[][] expectedTokenSequencesVal,
                          String[] tokenImageVal)
    {
        // The base message is empty; getMessage builds the text from the token fields instead.
        super("");
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
        initResources();
    }

    /** Constructor with message and information about expected token sequences. */
    public ParseException(
            String message,
            Token currentTokenVal,
            int[][] expectedTokenSequencesVal,
            String[] tokenImageVal) {
        super(message);
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
        initResources();
    }

    public ParseException(
            String message,
            Token currentTokenVal,
            int[][] expectedTokenSequencesVal,
            String[] tokenImageVal, int errorType)
    {
        super(message);
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
        this.errorType = errorType;
        // With an explicit error type, the current token itself is reported, not the one after it.
        this.useNextToken = false;
        initResources();
    }

    public ParseException(
            String message,
            Token currentTokenVal,
            int[][] expectedTokenSequencesVal,
            String[] tokenImageVal, int errorType, boolean moveToNext)
    {
        super(message);
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
        this.errorType = errorType;
        this.useNextToken = moveToNext;
        initResources();
    }

    /**
     * The following constructors make the exception behave in the
     * normal way - i.e., as documented in the class "Throwable".
     * The fields "currentToken", "expectedTokenSequences", and
     * "tokenImage" do not contain relevant information.
     */

    public ParseException() {
        specialConstructor = false;
        initResources();
    }

    public ParseException(String message) {
        super(message);
        specialConstructor = false;
    }

    /**
     * Keeps the chain from currentToken through one token past the reported span, clears
     * specialToken on each kept token, and cuts the link after the last one. Example: a longest
     * expected sequence of 2 with useNextToken true gives maxSize 3, so currentToken and the next
     * two tokens are cleared, and the fourth has specialToken and next set to null.
     */
    public void freeUnusedTokens() {
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            for (int i = 0; i < expectedTokenSequences.length; i++) {
                if (maxSize < expectedTokenSequences[i].length) {
                    maxSize = expectedTokenSequences[i].length;
                }
            }
        }
        // The extra step covers the token after currentToken, which getToken reports.
        if (useNextToken) { maxSize++; }
        Token token = currentToken;
        for (int i = 0; (i < maxSize) && (token != null); token = token.next, i++) {
            token.specialToken = null;
        }
        if (token != null) {
            token.next = null;
            token.specialToken = null;
        }
    }

    public Token currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;
    /**
     * 1000 is not among the codes the switches list, so an exception built without an error type
     * takes the default branches.
     */
    public int errorType = 1000;

    public Token getToken() {
        // Can return null when useNextToken is set and currentToken has no successor; most callers
        // then fall back to currentToken.
        return (useNextToken && (currentToken != null)) ? currentToken.next : currentToken;
    }

    public int getErrorType() {
        return errorType;
    }

    private static void initResources() {
        if (res == null) {
            Locale locale = Locale.getDefault();
            // The locale is rebuilt from the language, country and variant of the default locale.
            // The bundle's base name comes from DefaultRepositoryManager.
            res = ResourceBundle.getBundle(DefaultRepositoryManager.getResourceClassName(), new Locale(locale.getLanguage(),
                locale.getCountry(), locale.getVariant()));
        }
    }

    private String encounteredText(int maxSize, boolean brief) {
        String result;
        // Chooses the short key when brief. Otherwise it uses the long key, which becomes the
        // detail-text key when the base message is non-empty.
        if (brief) {
            result = res.getString("txtEncounteredShort");
        }
        else {
            result = res.getString("txtEncountered");
        }
        if ((!brief) && (super.getMessage().length() > 0)) {
            result = res.getString("txtEncounteredAsDetailText");
        }
        StringBuffer expected = new StringBuffer();
        Token token = getToken();
        // Shows up to maxSize tokens starting at the error token. It stops at kind EOF and prints
        // tokenImage[0] for it.
        for (int i = 0; (i < maxSize) && (token != null); token = token.next, i++) {
            if (i != 0) {
                expected.append(" ");
            }
            if (token.kind == SMIParserConstants.EOF) {
                expected.append(tokenImage[0]);
                break;
            }
            expected.append(add_escapes(token.image));
        }
        // The escaped token images, separated by spaces, fill the pattern's only argument.
        return MessageFormat.format(result, expected);
    }

    /**
     * You can override this method in a subclass to customize
     * the exception message.
     */
    public String getMessage() {
        if (!specialConstructor) {
            return super.getMessage();
        }
        // Otherwise, this exception was generated by the parser.
        String expected = "";
        // Each expected sequence takes its own line, followed by the line separator and a
        // two-space indent, and maxSize becomes the longest sequence length. Example: sequences of
        // kinds {k1,k2} and {k1}, neither of them EOF, with images a and b, give "a b ..." and "a
        // ..." on separate lines and maxSize 2.
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            for (int i = 0; i < expectedTokenSequences.length; i++) {
                if (maxSize < expectedTokenSequences[i].length) {
                    maxSize = expectedTokenSequences[i].length;
                }
                for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                    expected += tokenImage[expectedTokenSequences[i][j]] + " ";
                }
                // A sequence that does not end in token kind EOF gets "..." to mark that more input
                // is expected after it.
                if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != SMIParserConstants.EOF) {
                    expected += "...";
                }
                expected += eol + "  ";
            }
        } else if ((tokenImage != null) && (tokenImage.length > 0)) {
            maxSize = 1;
            for (String image : tokenImage) {
                expected += "\"" + image + "\" ";
            }
        } else {
            maxSize = 1;
        }
        // Codes 1001, 1002, 1010 and 1020 give the message with line and column, or the bare
        // message when getToken is null. Codes 1102, 1811 and 4010 return the message unchanged.
        // Every other code gets the full pattern.
        switch (errorType) {
            case 1001:
            case 1002:
            case 1010:
            case 1020:
            {
                Token token = getToken();
                if (token != null) {
                    String pattern = res.getString("txtLocation");
                    return MessageFormat.format(pattern, super.getMessage(),
                                                Integer.valueOf(token.beginLine),
                                                Integer.valueOf(token.beginColumn));
                }
                return super.getMessage();
            }
            case 1102:
            case 1811:
            case 4010:
                return super.getMessage();
            default:
            {
                // The pattern's arguments are indexed 0 to 5 in this order: message, encountered
                // text, line, column, maxSize and the expected listing.
                String pattern = res.getString("txtLocationWithExpected");
                String encountered = encounteredText(maxSize, false);
                Token t = getToken();
                // Falls back to currentToken when the next token is missing.
                if (t == null) {
                    t = currentToken;
                }
                return MessageFormat.format(pattern, super.getMessage(), encountered,
                                            Integer.valueOf(t.beginLine), Integer.valueOf(t.beginColumn),
                                            Integer.valueOf(maxSize), expected);
            }
        }
    }

    /**
     * Built the same way as getMessage, but with the short pattern keys and the brief encountered
     * text, so changes to one usually belong in the other.
     */
    public String getShortMessage() {
        if (!specialConstructor) {
            return super.getMessage();
        }
        // Otherwise, this exception was generated by the parser.
        String expected = "";
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            for (int i = 0; i < expectedTokenSequences.length; i++) {
                if (maxSize < expectedTokenSequences[i].length) {
                    maxSize = expectedTokenSequences[i].length;
                }
                for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                    expected += tokenImage[expectedTokenSequences[i][j]] + " ";
                }
                if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != SMIParserConstants.EOF) {
                    expected += "...";
                }
                expected += eol + "  ";
            }
        } else if ((tokenImage != null) && (tokenImage.length > 0)) {
            maxSize = 1;
            for (String image : tokenImage) {
                expected += "\"" + image + "\" ";
            }
        } else {
            maxSize = 1;
        }
        switch (errorType) {
            case 1001:
            case 1002:
            case 1010:
            case 1020:
            {
                Token token = getToken();
                if (token != null) {
                    String pattern = res.getString("txtShort");
                    return MessageFormat.format(pattern, super.getMessage(),
                                                Integer.valueOf(token.beginLine),
                                                Integer.valueOf(token.beginColumn));
                }
                return super.getMessage();
            }
            case 1102:
            case 1811:
            case 4010:
                return super.getMessage();
            default:
            {
                String pattern = res.getString("txtShortWithExpected");
                String encountered = encounteredText(maxSize, true);
                Token t = getToken();
                if (t == null) {
                    t = currentToken;
                }
                return MessageFormat.format(pattern, super.getMessage(), encountered,
                                            Integer.valueOf(t.beginLine), Integer.valueOf(t.beginColumn),
                                            Integer.valueOf(maxSize), expected);
            }
        }
    }

    /**
     * One string per expected sequence, with "..." added where the sequence does not end in token
     * kind EOF.
     */
    public String[] getExpected() {
        if (!specialConstructor) {
            // An exception not built by the parser has no sequences to list, so the result is an
            // empty array.
            return new String[] {};
        }
        // Otherwise, this exception was generated by the parser.
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            // Unlike getMessage, this method has no fallback to tokenImage when there are no
            // sequences; the result is then an empty array.
            maxSize = expectedTokenSequences.length;
        }
        String[] expected = new String[maxSize];
        if (maxSize == 0) {
            return expected;
        }
        expected[0] = "";
        for (int i = 0; i < maxSize; i++) {
            expected[i] = new String();
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected[i] += tokenImage[expectedTokenSequences[i][j]] + " ";
            }
            // A sequence that does not end in EOF gets the "..." marker, as in getMessage.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != SMIParserConstants.EOF) {
                expected[i] += "...";
            }
        }
        return expected;
    }

    /**
     * Works like getExpected, but without the trailing "..." marker.
     */
    public String[] getExpectedImages() {
        if (!specialConstructor) {
            return new String[] {};
        }
        // Otherwise, this exception was generated by the parser.
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            maxSize = expectedTokenSequences.length;
        }
        String[] expected = new String[maxSize];
        if (maxSize == 0) {
            return expected;
        }
        expected[0] = "";
        for (int i = 0; i < maxSize; i++) {
            expected[i] = new String();
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected[i] += tokenImage[expectedTokenSequences[i][j]] + " ";
            }
        }
        return expected;
    }

    /**
     * Returns the length of the longest expected sequence, or 0 when there are none.
     */
    private int maxExpectedLength() {
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            maxSize = expectedTokenSequences.length;
        }
        int maxLength = 0;
        for (int i = 0; i < maxSize; i++) {
            if (expectedTokenSequences[i].length > maxLength) {
                maxLength = expectedTokenSequences[i].length;
            }
        }
        return maxLength;
    }

    public String[] getLastExpectedImages() {
        if (!specialConstructor) {
            return new String[] {};
        }
        // Otherwise, this exception was generated by the parser.
        int maxSize = 0;
        if (expectedTokenSequences != null) {
            maxSize = expectedTokenSequences.length;
        }
        ArrayList<String> images = new ArrayList<String>(maxSize);
        if (maxSize == 0) {
            return new String[] {};
        }
        // Only sequences as long as the longest one pass the length test. Starting at maxTokens-1,
        // that leaves just their final token image plus a space. Shorter sequences yield an empty
        // string, so the entries stay aligned with the sequence indexes. Example: lengths 3 and 2
        // give the image of the first sequence's third kind, and "".
        int maxTokens = maxExpectedLength();
        for (int i = 0; i < maxSize; i++) {
            String expectedLine = "";
            if (expectedTokenSequences[i].length >= maxTokens) {
                for (int j = maxTokens - 1; j < expectedTokenSequences[i].length; j++) {
                    expectedLine += tokenImage[expectedTokenSequences[i][j]] + " ";
                }
            }
            images.add(expectedLine);
        }
        return images.toArray(new String[0]);
    }

    /**
     * Works like getFound, but keeps token images raw, and only code 1020 returns the message.
     * With no expected sequences, maxSize stays 0 and the result is empty.
     */
    public String getFoundTokenImage() {
        switch (errorType) {
            case 1020:
                return super.getMessage();
            default:
            {
                String found = "";
                int maxSize = 0;
                if (expectedTokenSequences != null) {
                    for (int i = 0; i < expectedTokenSequences.length; i++) {
                        if (maxSize < expectedTokenSequences[i].length) {
                            maxSize = expectedTokenSequences[i].length;
                        }
                    }
                }
                Token token = getToken();
                for (int i = 0; (i < maxSize) && (token != null); token = token.next, i++) {
                    if (i != 0) {
                        found += " ";
                    }
                    if (token.kind == SMIParserConstants.EOF) {
                        found += tokenImage[0];
                        break;
                    }
                    found += token.image;
                }
                return found;
            }
        }
    }

    /**
     * @return a string that represents the found tokens separated by spaces.
     */
    public String getFound() {
        // Codes 1020, 1102 and 4010 return the message. Otherwise, as many tokens as the longest
        // expected sequence are shown from getToken on, each passed through add_escapes; EOF
        // prints as tokenImage[0] and ends the list.
        switch (errorType) {
            case 1020:
            case 1102:
            case 4010:
                return super.getMessage();
            default:
            {
                String found = "";
                int maxSize = 0;
                if (expectedTokenSequences != null) {
                    for (int i = 0; i < expectedTokenSequences.length; i++) {
                        if (maxSize < expectedTokenSequences[i].length) {
                            maxSize = expectedTokenSequences[i].length;
                        }
                    }
                }
                Token token = getToken();
                for (int i = 0; (i < maxSize) && (token != null); token = token.next, i++) {
                    if (i != 0) {
                        found += " ";
                    }
                    if (token.kind == SMIParserConstants.EOF) {
                        found += tokenImage[0];
                        break;
                    }
                    found += add_escapes(token.image);
                }
                return found;
            }
        }
    }

    /**
     * @return the line number of the first unexpected token.
     */
    public int getLine() {
        if (!specialConstructor) {
            return 0;
        }
        // Prefers the reported token and falls back to currentToken when there is no next token.
        Token token = getToken();
        if (token == null) {
            token = currentToken;
        }
        return token.beginLine;
    }

    /**
     * @return the last unexpected token.
     * A error might spread over multiple tokens.
     */
    public Token getEndToken() {
        // Uses findEndToken, and falls back to getToken when it yields null.
        Token last = findEndToken();
        if (last == null) {
            last = getToken();
        }
        return last;
    }

    /**
     * Walks at most as many tokens as the longest expected sequence and stops before token kind EOF,
     * so the end-of-input token is never chosen as the end.
     */
    private Token findEndToken() {
        switch (errorType) {
            case 1020:
                return getToken();
            default:
            {
                int maxSize = 0;
                if (expectedTokenSequences != null) {
                    for (int i = 0; i < expectedTokenSequences.length; i++) {
                        if (maxSize < expectedTokenSequences[i].length) {
                            maxSize = expectedTokenSequences[i].length;
                        }
                    }
                }
                // When maxSize is 0 or the first token is EOF, the loop never runs, and the
                // starting token is returned as it is.
                Token last = getToken();
                Token token = last;
                for (int i = 0; (i < maxSize) && (token != null) &&
                     (token.kind != SMIParserConstants.EOF); token = token.next, i++) {
                    last = token;
                }
                return last;
            }
        }
    }

    /**
     * @return the end position of the last unexpected token
     */
    public int getLastEndPosition() {
        if (!specialConstructor) {
            return 0;
        }
        // Uses findEndToken directly, without the getToken fallback of getEndToken.
        return findEndToken().endPos;
    }

    /**
     * @return the end position of the first unexpected token
     */
    public int getEndPosition() {
        if (!specialConstructor) {
            return 0;
        }
        Token token = getToken();
        if (token == null) {
            token = currentToken;
        }
        return token.endPos;
    }

    /**
     * @return the column number of the first unexpected token.
     */
    public int getColumn() {
        if (!specialConstructor) {
            return 0;
        }
        Token token = getToken();
        if (token == null) {
            token = currentToken;
        }
        return token.beginColumn;
    }

    /**
     * @return the endline of the last unexpected token
     */
    public int getEndLine() {
        if (!specialConstructor) {
            return 0;
        }
        // Each call to getEndToken walks the token chain again.
        if (getEndToken() == null) {
            return getLine();
        }
        return getEndToken().endLine;
    }

    /**
     * @return the end column of the last unexpected token
     */
    public int getEndColumn() {
        if (!specialConstructor) {
            return 0;
        }
        // Falls back to the start column when no end token can be found.
        if (getEndToken() == null) {
            return getColumn();
        }
        return getEndToken().endColumn;
    }

    public String toString() {
        return getMessage();
    }

    /**
     * The end of line string for this machine.
     */
    protected String eol = System.getProperty("line.separator", "\n");

    /**
     * Used to convert raw characters to their escaped version
     * when these raw version cannot be used as part of an ASCII
     * string literal.
     */
    protected String add_escapes(String str) {
        StringBuffer retval = new StringBuffer();
        char ch;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
                case 0:
                    continue;
                case '\b':
                    retval.append("\\b");
                    continue;
                case '\t':
                    retval.append("\\t");
                    continue;
                case '\n':
                    retval.append("\\n");
                    continue;
                case '\f':
                    retval.append("\\f");
                    continue;
                case '\r':
                    retval.append("\\r");
                    continue;
                case '\"':
                    retval.append("\\\"");
                    continue;
                case '\'':
                    retval.append("\\\'");
                    continue;
                case '\\':
                    retval.append("\\\\");
                    continue;
                default:
                    if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                        // Prefixing four zeros and keeping the last four characters gives a fixed
                        // width: 0xe9 becomes "0000e9" and then "00e9".
                        String s = "0000" + Integer.toString(ch, 16);
                        retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                    } else {
                        retval.append(ch);
                    }
                    continue;
            }
        }
        return retval.toString();
    }

    /**
     * Matches any FileError, not only ParseException, on error type, end position and token
     * identity. Tokens are compared with ==, so errors at equal but distinct token objects are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o instanceof FileError) {
            FileError error = (FileError) o;
            eq = ((error.getErrorType() == this.getErrorType()) &&
                (error.getEndPosition() == this.getEndPosition()) &&
                (error.getToken() == this.getToken()));
            }
        return eq;
    }

}
