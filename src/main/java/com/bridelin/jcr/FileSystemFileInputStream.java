/*
 * Streams the selected version of a storage-server file by fetching each requested range into one
 * reused in-memory buffer and copying it out to the caller. The size is read once when the stream
 * is built, the position grows by the bytes actually received, and the first read starts a timer
 * whose elapsed time is logged at end of stream.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSystemFileInputStream extends InputStream
{
   static
   {
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/FileSystemFileInputStream.java#6 $");
   }


   public static FileSystemFileInputStream getInstance(FileSystemFile p_fsfile) throws BridelinException
   {
      return new FileSystemFileInputStream(p_fsfile);
   }


   private FileSystemFileInputStream(FileSystemFile p_fsfile) throws BridelinException
   {
      m_fsfile = p_fsfile;
      // The size is fetched once here, so every later read stops at this length.
      m_size = m_fsfile.getSizeOfFileVersion();
   }


   //  -------------------------------------------------------------------------
   //  - InputStream implementation
   //  -------------------------------------------------------------------------

   @Override
   public int read() throws IOException
   {
      byte[] l_bs = new byte[1];

      if (1 == read(l_bs))
      {
         // Masking turns the signed byte into 0 to 255, so a byte of -1 returns 255 and is never
         // mistaken for end of stream.
         return l_bs[0] & 0xFF;
      }

      return -1;
   }


   @Override
   public int read(byte[] p_buffer) throws IOException
   {
      return read(p_buffer, 0, p_buffer.length);
   }


   @Override
   public int read(byte[] p_buffer, int p_off, int p_len) throws IOException
   {
      if (m_ts == 0)
      {
         m_ts = System.currentTimeMillis();
      }

      if (m_pos >= m_size)
      {
         long l_ms = System.currentTimeMillis() - m_ts;

         LOG.debug(String.format("Read %d bytes in %dms from %s", m_pos, l_ms, m_fsfile.getName()));
         return -1;
      }

      try
      {
         // The request is clipped to what remains, e.g. size 100, position 90 and length 64 ask
         // for 10 bytes.
         long l_reqlength = m_pos + p_len > m_size ? m_size - m_pos : p_len;
         // Clearing the buffer keeps the previous chunk's bytes out of this result.
         m_bos.reset();
         m_fsfile.getFileContent(m_bos, m_pos, l_reqlength, true, true, true);

         byte[] l_bytes = m_bos.toByteArray();

         LOG.debug("got " + l_bytes.length + " byte from " + m_pos);
         System.arraycopy(l_bytes, 0, p_buffer, p_off, l_bytes.length);
         // The position moves by the bytes received, not by the length asked for.
         m_pos += l_bytes.length;

         return l_bytes.length;
      }
      catch (BridelinException ex)
      {
         LOG.debug("exception reading", ex);
         throw new IOException(ex.getMessage());
      }
   }

   private static final Logger LOG = LoggerFactory.getLogger(SessionImpl.class);
   private final FileSystemFile m_fsfile;
   private long m_pos = 0;
   private final long m_size;
   private long m_ts = 0;
   private final ByteArrayOutputStream m_bos = new ByteArrayOutputStream(65536);
}
