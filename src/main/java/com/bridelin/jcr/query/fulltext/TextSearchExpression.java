package com.bridelin.jcr.query.fulltext;

/**
 * An expression, or sub-expression in text search token.
 *
 */
public interface TextSearchExpression
{

}
