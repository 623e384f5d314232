/*
 * Checks how ExceptionMapper turns storage-layer exceptions into JCR RepositoryException
 * subclasses. Each case maps an exception with map(message, ex) or map(ex) and asserts three
 * things: the exact JCR class, that the cause is the exception that decided the class, and the
 * message format. Wrapping exceptions (PrepareException, PropertyException) are looked through to
 * the exception they carry. Anything with no known mapping falls back to a plain
 * RepositoryException whose cause is the exception passed in.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrepareException;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.webdav.dasl.api.ScopeException;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.junit.Test;

/** ExceptionMapper: the storage-to-JCR exception table, the unwrapping of wrapping exceptions, the fallback. */
public class ExceptionMapperTest
{
    @Test
    public void mapsEachStorageExceptionToItsJcrTypeWithMessageAndCause()
    {
        // Each row pairs a storage exception with the JCR class it must map to. The anonymous
        // VetoEventException subclass checks that a subclass gets its parent's mapping, and the
        // ScopeException and bare BridelinException rows check the RepositoryException fallback.
        Object[][] l_table = {
            { new EntryLockedException("e"), LockException.class },
            { new ClassificationPermissionsException("e"), AccessDeniedException.class },
            { new EntryPermissionDeniedException("e"), AccessDeniedException.class },
            { new RecursiveLockException("e"), LockException.class },
            { new RevisionNotFoundException("e"), ItemNotFoundException.class },
            { new VetoEventException("e"), ConstraintViolationException.class },
            { new WFSSecurityException("e"), LoginException.class },
            { new VetoEventException("e") { private static final long serialVersionUID = 1L; }, ConstraintViolationException.class },
            { new ScopeException("e"), RepositoryException.class },
            { new BridelinException("e"), RepositoryException.class },
        };
        for (Object[] l_row : l_table)
        {
            BridelinException l_ex = (BridelinException) l_row[0];
            RepositoryException l_mapped = ExceptionMapper.map("m", l_ex);
            // assertSame on the Class object demands the exact class, not a subclass; the
            // exception's class name is the failure message, so a failure names its row.
            assertSame(l_ex.getClass().getName(), l_row[1], l_mapped.getClass());
            assertSame(l_ex, l_mapped.getCause());
            // Given a message, the mapped text is "message: cause message", so "m" and "e" give
            // "m: e".
            assertEquals("m: e", l_mapped.getMessage());
            // without a message of its own the JCR exception shows only the cause's
            assertEquals("e", ExceptionMapper.map(l_ex).getMessage());
        }
    }

    @Test
    public void prepareExceptionIsJudgedByItsFirstElementOnly()
    {
        EntryLockedException l_locked = new EntryLockedException("locked");
        // Only the first element of the PrepareException decides: the locked exception gives
        // LockException even though a permission-denied exception follows it.
        RepositoryException l_mapped = ExceptionMapper.map("m",
            new PrepareException("p", l_locked, new EntryPermissionDeniedException("denied")));
        assertSame(LockException.class, l_mapped.getClass());
        assertSame(l_locked, l_mapped.getCause());
        assertEquals("m: locked", l_mapped.getMessage());

        // nothing, or no storage exception, in first place: the PrepareException itself is the cause
        for (PrepareException l_pex : new PrepareException[] { new PrepareException("p"),
            new PrepareException("p", new IOException("io"), new EntryLockedException("second")) })
        {
            // An empty PrepareException and one whose first element is an IOException both fall
            // back, so the EntryLockedException in second place is never consulted.
            l_mapped = ExceptionMapper.map("m", l_pex);
            assertSame(RepositoryException.class, l_mapped.getClass());
            assertSame(l_pex, l_mapped.getCause());
        }

        // unwrapping goes on through nested wrappers
        RevisionNotFoundException l_missing = new RevisionNotFoundException("gone");
        // A PropertyException inside a PrepareException is unwrapped too, so the
        // RevisionNotFoundException two levels down decides the class and becomes the cause.
        l_mapped = ExceptionMapper.map(new PrepareException("p", new PropertyException("prop", l_missing)));
        assertSame(ItemNotFoundException.class, l_mapped.getClass());
        assertSame(l_missing, l_mapped.getCause());
    }

    @Test
    public void propertyExceptionIsJudgedByItsCausingException()
    {
        VetoEventException l_veto = new VetoEventException("veto");
        // The PropertyException's own message "prop" does not appear; the text comes from the
        // unwrapped veto exception, giving "m: veto".
        RepositoryException l_mapped = ExceptionMapper.map("m", new PropertyException("prop", l_veto));
        assertSame(ConstraintViolationException.class, l_mapped.getClass());
        assertSame(l_veto, l_mapped.getCause());
        assertEquals("m: veto", l_mapped.getMessage());

        // A PropertyException with no cause, and one whose cause is not a storage exception, both
        // map to a plain RepositoryException carrying the PropertyException itself.
        for (PropertyException l_pex : new PropertyException[] { new PropertyException("prop"),
            new PropertyException("prop", new IllegalStateException("not storage")) })
        {
            l_mapped = ExceptionMapper.map("m", l_pex);
            assertSame(RepositoryException.class, l_mapped.getClass());
            assertSame(l_pex, l_mapped.getCause());
        }
    }
}
