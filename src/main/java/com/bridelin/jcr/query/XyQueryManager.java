package com.bridelin.jcr.query;

import javax.jcr.query.QueryManager;

/**
 * Bridelin specific interface extending {@link javax.jcr.query.QueryManager}.
 */
public interface XyQueryManager extends QueryManager
{

}
