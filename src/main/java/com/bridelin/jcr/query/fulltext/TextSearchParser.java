/*
 * Turns a free-text search string into an expression tree in two passes: createTokenSequence scans
 * the characters into a list of term tokens and NOT/OR operator tokens, then createExpression
 * splits that list recursively into OR, AND, match and no-match expressions. Whitespace separates
 * tokens, a backslash takes the next character literally, double quotes group words into one term,
 * and a minus at the start of a token negates the term after it. The two passes share no state,
 * and any syntax error is thrown as TextSearchSyntaxException.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;

import java.util.LinkedList;
import java.util.List;

public final class TextSearchParser {

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchParser.java#7 $");
  }

  private static final char CHAR_ESCAPE = '\\';
  private static final char CHAR_QUOTE = '"';
  private static final char CHAR_EXCLUDE = '-';
  /**
   * These are backslash, double quote, single quote and minus; the escape branch runs first, so a
   * backslash never reaches the reserved-character checks below.
   */
  private static final String CHARS_TOBEESCAPED = "" + CHAR_ESCAPE
  + CHAR_QUOTE + '\'' + CHAR_EXCLUDE;

  /**
   * Empty or all-whitespace input yields the empty expression.
   */
  public static TextSearchExpression parse(String p_searchString)
      throws TextSearchSyntaxException {
    return createExpression(createTokenSequence(p_searchString));
  }

  // utility class
  private TextSearchParser() {
  }

  private static List<TextSearchToken> createTokenSequence(String p_searchString) throws TextSearchSyntaxException {
    int l_searchStringLength = p_searchString.length();
    boolean l_escapedMode = false;
    boolean l_quotedMode = false;
    List<TextSearchToken> l_result = new LinkedList<TextSearchToken>();
    // Null means no token is in progress; the reserved-character check relies on this to tell
    // "token start" from "mid-token".
    StringBuffer l_currentToken = null;

    for (int k = 0; k < l_searchStringLength; k++) {
      char l_currentChar = p_searchString.charAt(k);

      if (l_escapedMode) {
        l_currentToken = appendToToken(l_currentToken, l_currentChar);
        l_escapedMode = false;

      } else if (l_currentChar == CHAR_ESCAPE) {
        l_escapedMode = true;

      } else if (l_quotedMode) {

        // A quote closes the group only before whitespace or the end of input, so in "a"b" the
        // second quote is treated as a reserved symbol and throws.
        boolean l_endQuotedMode = (l_currentChar == CHAR_QUOTE)
          && (k+1 == l_searchStringLength || Character.isWhitespace(p_searchString.charAt(k + 1)));
        if (l_endQuotedMode) {
          l_quotedMode = false;
          // Passing true keeps a quoted "OR" as a plain term, and an empty pair of quotes adds no
          // token.
          appendToTokenList(l_result, l_currentToken, true); // add the current token to result
          l_currentToken = null;
        } else if (CHARS_TOBEESCAPED.indexOf(l_currentChar) != -1) {
          throw new TextSearchSyntaxException("unescaped reserved symbol <"
                  + l_currentChar + "> at position " + k);

        } else {
          l_currentToken = appendToToken(l_currentToken, l_currentChar);
        }

      } else if (Character.isWhitespace(l_currentChar)) {
        appendToTokenList(l_result, l_currentToken, false); // add the current token to result
        l_currentToken = null; // set current token back to nil

      } else if (CHARS_TOBEESCAPED.indexOf(l_currentChar) != -1) {
        // A reserved character inside a word is rejected, e.g. a-b fails at position 1.
        if (l_currentToken != null) {
          throw new TextSearchSyntaxException("illegal character '"
                  + l_currentChar + "' in token <" + l_currentToken
                  + "> ending at position " + k);
        }

        if (l_currentChar == CHAR_QUOTE) {
          l_quotedMode = true;
        } else if (l_currentChar == CHAR_EXCLUDE) {
          // Example: -foo yields the tokens [NOT, foo].
          l_result.add(TextSearchOperator.OPERATOR_NOT);
        } else {
          throw new TextSearchSyntaxException("illegal character '"
                  + l_currentChar + "' starting token at position " + k);
        }

      } else {
        l_currentToken = appendToToken(l_currentToken, l_currentChar);
      }
    }
    // Flushes the final token, since input need not end with whitespace.
    appendToTokenList(l_result, l_currentToken, false);
    // Catches an unclosed quote or a trailing backslash.
    if (l_quotedMode || l_escapedMode) {
      throw new TextSearchSyntaxException("incomplete escape sequence");
    }
    return l_result;
  }

  private static StringBuffer appendToToken(@Nullable
                                            StringBuffer p_token,
                                            char p_char)
  {
    if (p_token == null) {
      return new StringBuffer(String.valueOf(p_char));
    }
    return p_token.append(p_char);
  }

  private static void appendToTokenList(List<TextSearchToken> p_tokenList,
                                        StringBuffer p_token, boolean p_quoted)
      throws TextSearchSyntaxException {
    if (p_token != null && p_token.length() > 0) {
      String l_s = p_token.toString();
      // Only an unquoted, exact-case OR becomes an operator; or stays a term.
      if (!p_quoted && l_s.equals("OR")) {
        p_tokenList.add(TextSearchOperator.OPERATOR_OR);
      } else {
        p_tokenList.add(new TextSearchTerm(l_s));
      }
    }
  }

  private static TextSearchExpression createExpression(List<TextSearchToken> p_tokenSequence)
      throws TextSearchSyntaxException {

    if (p_tokenSequence.isEmpty()) {
      return TextSearchEmptyExpression.INSTANCE;
    }

    int l_length = p_tokenSequence.size();
    if (l_length == 1) {
      TextSearchToken l_token = p_tokenSequence.get(0);
      if (l_token instanceof TextSearchOperator) {
        throw new TextSearchSyntaxException(
            "missing operands for operator " + l_token);
      } else {
        return new TextSearchMatchExpression(l_token.toString());
      }
    }

    // Splitting at the last OR makes OR bind looser than AND and group to the left: a b OR c
    // becomes Or(And(a, b), c), and a OR b OR c becomes Or(a OR b, c).
    int l_orIndex = p_tokenSequence.lastIndexOf(TextSearchOperator.OPERATOR_OR);

    if (l_orIndex != -1) {
      // This also rejects a OR OR b, because the left part [a, OR] then ends in OR.
      if (l_orIndex == 0 || l_orIndex == l_length-1) {
        throw new TextSearchSyntaxException(
                "Operator OR needs two operands.");
      }

      List<TextSearchToken> l_leftSeq = p_tokenSequence.subList(0, l_orIndex);
      List<TextSearchToken> l_rightSeq = p_tokenSequence.subList(l_orIndex+1, l_length);

      return new TextSearchOrExpression(createExpression(l_leftSeq), createExpression(l_rightSeq));
    }

    // all tokens are AND'd together; look at last token and AND it with the other operands
    TextSearchToken l_lastToken = p_tokenSequence.get(l_length-1);
    // The list has at least two tokens here.
    TextSearchToken l_prevToken = p_tokenSequence.get(l_length-2);

    // Example: foo - gives [foo, NOT], which ends in an operator.
    if (l_lastToken instanceof TextSearchOperator) {
      throw new TextSearchSyntaxException(
          "missing operands for operator " + l_lastToken);
    }
    else if (l_prevToken instanceof TextSearchOperator) {
      // A lone -x becomes a no-match expression without an AND.
      if (l_length == 2) {
        return new TextSearchNoMatchExpression(l_lastToken.toString());
      }

      List<TextSearchToken> l_leftSeq = p_tokenSequence.subList(0, l_length-2);
      return new TextSearchAndExpression(createExpression(l_leftSeq),
              new TextSearchNoMatchExpression(l_lastToken.toString()));
    } else {
      // AND is built left-recursively: a b c becomes And(And(a, b), c).
      List<TextSearchToken> l_leftSeq = p_tokenSequence.subList(0, l_length-1);
      return new TextSearchAndExpression(createExpression(l_leftSeq),
              new TextSearchMatchExpression(l_lastToken.toString()));
    }
  }
}
