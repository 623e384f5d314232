package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.security.api.PrepareException;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.properties.api.PropertyException;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;

public final class ExceptionMapper
{
   static
   {
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/ExceptionMapper.java#9 $");
   }


   /**
    * Maps WFS exceptions to JCR exceptions
    * 
    * @param p_ex BridelinException to map to JCR
    * 
    * @return RepositoryException
    */
   public static RepositoryException map(BridelinException p_ex)
   {
      // Delegates with a null message.
      return map(null, p_ex);
   }


   /**
    * Maps WFS exceptions to JCR exceptions
    * 
    * @param p_message Message to use for the JCR exception
    * @param p_ex BridelinException to map to JCR
    * 
    * @return RepositoryException
    */
   public static RepositoryException map(@Nullable String p_message, BridelinException p_ex)
   {
      // The first matching branch wins, so a subtype must be tested before any of its supertypes.
      // Anything unmatched becomes a plain RepositoryException. A null p_message gives a JCR
      // exception with no message.
      RepositoryException l_jcrex = null;

      if (p_ex instanceof EntryLockedException)
      {
         l_jcrex = new LockException(p_message, p_ex);
      }
      else if (p_ex instanceof ClassificationPermissionsException)
      {
         l_jcrex = new AccessDeniedException(p_message, p_ex);
      }
      else if (p_ex instanceof EntryPermissionDeniedException)
      {
         l_jcrex = new AccessDeniedException(p_message, p_ex);
      }
      else if (p_ex instanceof PrepareException)
      {
         // try the underlying exceptions as well
         PrepareException l_pex = (PrepareException) p_ex;
         Exception[] l_containedEx = l_pex.elements();

         // Only the first contained exception is looked at, and only when it is a BridelinException.
         // An empty array or a non-Bridelin first element keeps the PrepareException itself as the
         // cause.
         if (l_containedEx.length > 0 && l_containedEx[0] instanceof BridelinException)
         {
            // The result carries the contained exception as its cause, not the PrepareException,
            // but it keeps p_message.
            l_jcrex = map(p_message, (BridelinException) l_containedEx[0]);
         }
         else
         {
            l_jcrex = new RepositoryException(p_message, l_pex);
         }
      }
      else if (p_ex instanceof PropertyException)
      {
         // try the underlying exceptions as well
         PropertyException l_pex = (PropertyException) p_ex;
         BridelinException l_causingEx = l_pex.getCausingException();

         if (l_causingEx != null)
         {
            // Same unwrapping as for PrepareException: the causing exception decides the JCR type
            // and becomes the cause.
            l_jcrex = map(p_message, l_causingEx);
         }
         else
         {
            l_jcrex = new RepositoryException(p_message, l_pex);
         }
      }
      else if (p_ex instanceof RecursiveLockException)
      {
         l_jcrex = new LockException(p_message, p_ex);
      }
      else if (p_ex instanceof RevisionNotFoundException)
      {
         l_jcrex = new ItemNotFoundException(p_message, p_ex);
      }
      else if (p_ex instanceof VetoEventException)
      {
         l_jcrex = new ConstraintViolationException(p_message, p_ex);
      }
      else if (p_ex instanceof WFSSecurityException)
      {
         l_jcrex = new LoginException(p_message, p_ex);
      }
      else
      {
         l_jcrex = new RepositoryException(p_message, p_ex);
      }

      return l_jcrex;
   }

   //  ---------------------------------
   //  - private constructors
   //  ---------------------------------

   /**
    * private constructor. This class serves only as a container for static helper methods
    */
   private ExceptionMapper()
   {
   }
}
