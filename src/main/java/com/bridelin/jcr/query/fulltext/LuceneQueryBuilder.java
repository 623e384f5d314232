package com.bridelin.jcr.query.fulltext;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Generates a Lucene query, or boolean query representation.
 *
 * <p>
 * TODO Sjekke at Lucene-sporringene ser riktige ut.
 *   (Generelt: er vel ikke fullstendig sikker pÃ¥ matchning i Lucene her...)
 * </p>
 */
public final class LuceneQueryBuilder
{

  /** Generates a Lucene query. */
  public static String generateLuceneQuery(TextSearchExpression p_exp)
    throws TextSearchSyntaxException
  {
    // Builds the text first, then has Lucene parse it, so a statement Lucene would reject never
    // leaves here.
    String l_res = generate(p_exp);
    try
    {
      checkLuceneStatement(l_res);
    }
    catch (ParseException ex)
    {
      // A parse failure is reported as a text search syntax error, keeping Lucene exceptions out
      // of callers.
      throw new TextSearchSyntaxException("Lucene query not accepted by Lucene parser: " + ex.getMessage());
    }
    return l_res;
  }

  private LuceneQueryBuilder()
  {
  	// no instances
  }

 // ------ Generating queries ------

  private static String generate(TextSearchExpression p_exp)
    throws TextSearchSyntaxException
  {
    if (p_exp instanceof TextSearchAndExpression)
    {
      TextSearchAndExpression l_exp = (TextSearchAndExpression)p_exp;
      // Each side is parenthesised so nesting survives. For example, AND of match "a b" and
      // no-match "c" gives ( +"a\ b" ) AND ( -"c" ).
      return "( " + generate(l_exp.getLeftOperand()) + " ) AND ( " + generate(l_exp.getRightOperand()) + " )";
    }
    else if (p_exp instanceof TextSearchOrExpression)
    {
      TextSearchOrExpression l_exp = (TextSearchOrExpression)p_exp;
      return "( " + generate(l_exp.getLeftOperand()) + " ) OR ( " + generate(l_exp.getRightOperand()) + " )";
    }
    else if (p_exp instanceof TextSearchMatchExpression)
    {
      TextSearchMatchExpression l_exp = (TextSearchMatchExpression)p_exp;
      return "+" + escapeTerm(l_exp.getValue());
    }
    else if (p_exp instanceof TextSearchNoMatchExpression)
    {
      TextSearchNoMatchExpression l_exp = (TextSearchNoMatchExpression)p_exp;
      return "-" + escapeTerm(l_exp.getValue());
    }
    else
    {
      // The empty expression and any unknown type end up here.
      throw new TextSearchSyntaxException("unexpected expression: " + p_exp.getClass().getName());
    }
  }

  /** Checks with the Lucene parser if the generated query statement is accepted. */
  private static String checkLuceneStatement(String p_statement)
    throws ParseException
  {
    QueryParser l_lqp = new QueryParser("", new SimpleAnalyzer());
    Query l_lq = l_lqp.parse(p_statement);
    // Only whether parsing throws matters; the returned string is not used by the caller.
    return l_lq.toString("");
  }

  /**
   * Lucene query syntax characters, the backslash among them, plus quote and space, each escaped
   * with a backslash even inside the quotes.
   */
  private static final String TOESCAPE = "+-&|!(){}[]^:\"~*? \'\\";

  /**
   * Always wraps the term in double quotes; an empty term gives a pair of quotes.
   */
  private static String escapeTerm(String p_term)
  {
  	StringBuffer l_res = new StringBuffer();
  	l_res.append('\"');
  	for (int i=0; i<p_term.length(); i++)
  	{
  		char c = p_term.charAt(i);
  		if (TOESCAPE.indexOf(c) >= 0)
  			l_res.append('\\');
  		l_res.append(c);
  	}
  	l_res.append('\"');
  	return l_res.toString();
  }

  static
  {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/fulltext/LuceneQueryBuilder.java#2 $");
  }

}
