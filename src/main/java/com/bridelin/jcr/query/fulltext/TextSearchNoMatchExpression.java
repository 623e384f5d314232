/*
 * A leaf of the text search tree holding one excluded term. getValue gives the raw term, and
 * toString prefixes NOT, so foo prints as NOT (foo).
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

/** jcr:contains expression NOT NOT NOT...*/
public final class TextSearchNoMatchExpression implements TextSearchExpression
{
  private final String m_operand;

  public TextSearchNoMatchExpression(String p_operand)
  {
    m_operand = p_operand;
  }

  public String getValue()
  {
    return m_operand;
  }

  public String toString()
  {
    return "NOT (" + m_operand + ")";
  }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchNoMatchExpression.java#3 $");
    }


}
