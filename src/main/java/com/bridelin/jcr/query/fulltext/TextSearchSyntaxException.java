/*
 * Checked exception the parser throws for malformed search strings; the message names the
 * offending character or operator, often with its position.
 */
package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

public class TextSearchSyntaxException extends Exception {

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/TextSearchSyntaxException.java#2 $");
  }

  public TextSearchSyntaxException() {
    super();
  }

  public TextSearchSyntaxException(String p_message) {
    super(p_message);
  }
}
