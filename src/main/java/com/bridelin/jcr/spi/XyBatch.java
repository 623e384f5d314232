package com.bridelin.jcr.spi;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Batch;

/**
 * Interface to add a commit method to the existing <code>Batch</code>.
 */
public interface XyBatch
    extends Batch
{

    /**
     * Submit the batch to be executed in the backend.
     * @throws RepositoryException if an error occurs
     */
    void submit()
        throws RepositoryException;

}
