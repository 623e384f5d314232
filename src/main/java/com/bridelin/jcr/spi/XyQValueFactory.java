/*
 * Adds to the Jackrabbit QValueFactory a way to build a QValue from a storage-server
 * FileSystemFile.
 */
package com.bridelin.jcr.spi;

import com.bridelin.storageServer.api.FileSystemFile;

import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.QValueFactory;

public interface XyQValueFactory extends QValueFactory {
    QValue create(final FileSystemFile p_fsf);
}
