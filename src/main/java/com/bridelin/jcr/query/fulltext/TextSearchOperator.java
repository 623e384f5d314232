/*
 * Three shared, immutable operator tokens, AND, OR and NOT, each keeping its type code. The code
 * also indexes OP_STRINGS for toString: AND prints as an empty string, OR as OR, and NOT as a
 * minus sign. The private constructor makes these constants the only instances.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

public final class TextSearchOperator implements TextSearchToken
{
  /**
   * The codes must stay 0, 1 and 2 in this order, since toString uses them as indexes into
   * OP_STRINGS.
   */
  public static final int OPERATOR_TYPE_AND = 0;
  public static final int OPERATOR_TYPE_OR = 1;
  public static final int OPERATOR_TYPE_NOT = 2;

  public final static TextSearchOperator OPERATOR_AND = new TextSearchOperator(OPERATOR_TYPE_AND);
  public final static TextSearchOperator OPERATOR_OR = new TextSearchOperator(OPERATOR_TYPE_OR);
  public final static TextSearchOperator OPERATOR_NOT = new TextSearchOperator(OPERATOR_TYPE_NOT);

  private final int m_type;

  public int getType()
  {
    return m_type;
  }

  public String toString()
  {
    return TextSearchOperator.OP_STRINGS[m_type];
  }

 // ------ Helpers ------

  private static final String[] OP_STRINGS = { "", "OR", "-" };

  private TextSearchOperator(int p_type)
  {
    m_type = p_type;
  }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchOperator.java#5 $");
    }


}
