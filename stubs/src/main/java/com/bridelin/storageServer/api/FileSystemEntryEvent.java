/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

/** An event about one file-system entry. */
public interface FileSystemEntryEvent {
    /** Entry id of the affected entry. */
    String getEntryID();

    /** Runtime class of the affected entry (file or directory). */
    Class<? extends FileSystemEntry> getFileSystemEntryClass();

    /** Full path of the affected entry. */
    String getFileSystemEntryName();
}
