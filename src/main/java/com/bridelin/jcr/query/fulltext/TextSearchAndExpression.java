/*
 * Immutable AND node of a parsed text search tree. toString renders both operands recursively
 * inside parentheses, so operands printing (a) and (b) give ((a) AND (b)). LuceneQueryBuilder
 * reads the operands through the getters.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

/** jcr:contains expression AND AND AND... */
public final class TextSearchAndExpression implements TextSearchExpression
{
  private final TextSearchExpression m_leftOperand;
  private final TextSearchExpression m_rightOperand;

  /**
   * Both operands are stored as given; toString calls their toString, so neither may be null when
   * it is printed.
   */
  public TextSearchAndExpression(TextSearchExpression p_leftOperand, TextSearchExpression p_rightOperand)
  {
    m_leftOperand = p_leftOperand;
    m_rightOperand = p_rightOperand;
  }

  public TextSearchExpression getLeftOperand()
  {
    return m_leftOperand;
  }

  public TextSearchExpression getRightOperand()
  {
    return m_rightOperand;
  }

  public String toString()
  {
    return "(" + m_leftOperand.toString() + " AND " + m_rightOperand.toString() + ")";
  }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchAndExpression.java#2 $");
    }


}
