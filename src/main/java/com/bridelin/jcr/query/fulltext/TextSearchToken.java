package com.bridelin.jcr.query.fulltext;

/**
 * Common type of terms and operators in the parser's token sequence.
 */
public interface TextSearchToken {
  // marker interface
}
