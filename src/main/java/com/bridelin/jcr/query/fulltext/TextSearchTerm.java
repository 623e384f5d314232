/*
 * Immutable token that holds one search term's text, returned unchanged by toString, which the
 * parser reads when it builds match and no-match expressions.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

public final class TextSearchTerm implements TextSearchToken {

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchTerm.java#2 $");
  }

  private final String m_term;

  public TextSearchTerm(String p_term) {
    m_term = p_term;
  }

  @Override
  public String toString() {
    return m_term;
  }

}
