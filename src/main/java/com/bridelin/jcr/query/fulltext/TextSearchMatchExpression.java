/*
 * A leaf of the text search tree holding one term that must match. getValue gives the raw term,
 * and toString wraps it in parentheses, so foo prints as (foo).
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

public final class TextSearchMatchExpression implements TextSearchExpression
{
  private final String m_match;

  public TextSearchMatchExpression(String p_match)
  {
    m_match = p_match;
  }

  public String getValue()
  {
    return m_match;
  }

  public String toString()
  {
    return "(" + m_match + ")";
  }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchMatchExpression.java#2 $");
    }


}
