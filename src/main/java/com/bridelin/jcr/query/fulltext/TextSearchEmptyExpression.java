/*
 * A singleton leaf that stands for an empty text search and prints as the empty string. The
 * private constructor leaves INSTANCE as its only object.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

public final class TextSearchEmptyExpression implements TextSearchExpression
{
  public final static TextSearchEmptyExpression INSTANCE = new TextSearchEmptyExpression();

  public String toString()
  {
    return "";
  }

  private TextSearchEmptyExpression()
  {
  }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchEmptyExpression.java#2 $");
    }


}
