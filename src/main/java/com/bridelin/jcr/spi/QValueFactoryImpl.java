/*
 * Builds typed JCR SPI values (QValue) from strings, primitives, calendars, names, paths, byte
 * arrays, input streams and storage-server files, each as a private subclass of BaseQValue.
 * BaseQValue derives every conversion getter from the string form a subclass supplies through
 * getInternalString, and each subclass overrides the getters it answers directly or must refuse.
 * Binary values have three backings: a byte array, a copied input stream held in memory or spilled
 * to a temporary file, and a FileSystemFile read on demand; equality between binary values
 * compares their byte streams. A stream-backed value owns its temporary file and the file streams
 * it hands out, and releases them in discard, with finalize calling discard if it was skipped.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.FileSystemFileInputStream;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.name.NameConstants;
import org.apache.jackrabbit.spi.commons.name.PathFactoryImpl;
import org.apache.jackrabbit.util.ISO8601;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each JCR property value type a factory method returns a {@code
 * QValue} backed by an internal implementation class (i.e. {@code
 * QValueFactoryImpl.BaseQValue}).
 */
public final class QValueFactoryImpl implements XyQValueFactory
{
    /**
     * The only instance, because the constructor is private; callers reach the factory through the
     * XyQValueFactory interface.
     */
    public static final XyQValueFactory INSTANCE = new QValueFactoryImpl();

    /**
     * Registers this class's header string with ClassVersionCache once, when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QValueFactoryImpl.java#34 $");
    }

    /**
     * Dispatches on the JCR type constant to a constructor that parses or encodes the string;
     * parse failures from those constructors surface as ValueFormatException.
     */
    public QValue create(String p_value, final int p_type) throws RepositoryException
    {
        switch (p_type)
        {
        case PropertyType.STRING:
            return new StringQValue(p_value);
        case PropertyType.BINARY:
            // The string is stored as its UTF-8 bytes, so "é" becomes a two-byte binary value.
            return new BinaryQValueByteArray(p_value);
        case PropertyType.DOUBLE:
            return new DoubleQValue(p_value);
        case PropertyType.LONG:
            return new LongQValue(p_value);
        case PropertyType.BOOLEAN:
            return new BooleanQValue(p_value);
        case PropertyType.NAME:
            return new NameQValue(p_value);
        case PropertyType.REFERENCE:
            return new ReferenceQValue(p_value);
        case PropertyType.DATE:
            return new CalendarQValue(p_value);
        default:
            break;
        }
        // Reached for PATH and every type without a case, for example PropertyType.PATH yields
        // "not implemented for type Path".
        throw new RepositoryException("not implemented for type " + PropertyType.nameFromValue(p_type));
    }

    public QValue create(boolean p_value) throws RepositoryException
    {
        // Goes through the string form, which BooleanQValue parses back, so true and false
        // round-trip exactly.
        return new BooleanQValue(p_value ? "true":"false");
    }

    public QValue create(Calendar p_value)
    {
        return new CalendarQValue(p_value);
    }

    public QValue create(Name p_value)
    {
        return new NameQValue(p_value);
    }


    public QValue create(Path p_value)
    {
        return new PathQValue(p_value);
    }


    public QValue create(byte[] p_value)
    {
        return new BinaryQValueByteArray(p_value);
    }


    public QValue create(double p_value)
    {
        return new DoubleQValue(p_value);
    }


    public QValue create(long p_value)
    {
        return new LongQValue(p_value);
    }


    public QValue create(InputStream p_value) throws IOException
    {
        return new BinaryQValueInputStream(p_value);
    }


    public QValue create(File p_value) throws IOException
    {
        throw new RuntimeException("not implemented");
    }


    /**
     * Supplies values for the two auto-created properties it knows, jcr:created and jcr:uuid; any
     * other property name throws, so callers must not route other definitions here.
     */
    public QValue[] computeAutoValues(QPropertyDefinition p_propertyDefinition) throws RepositoryException
    {
        Name l_name = p_propertyDefinition.getName();

        if (NameConstants.JCR_CREATED.equals(l_name))
        {
            // Current time in the default time zone, copied by CalendarQValue.
            return new QValue[] { create(Calendar.getInstance()) };
        }

        if (NameConstants.JCR_UUID.equals(l_name))
        {
            // A random UUID string stored with type STRING, not REFERENCE.
            return new QValue[] { create(UUID.randomUUID().toString(), PropertyType.STRING) };
        }

        throw new RepositoryException("createFromDefinition not implemented for: "
                                      + p_propertyDefinition.getName());
    }

    /**
     * Nothing is read here; length and content are fetched from the file when first asked for.
     */
    public QValue create(FileSystemFile p_value) 
    {
        return new BinaryQValueWfsFile(p_value);
    }

    /**
     * Common base: subclasses provide the type and a string form, and every getter not overridden
     * converts that string, so a StringQValue holding "42" answers getLong with 42.
     */
    private static abstract class BaseQValue implements QValue
    {
        /**
         * Fixed at construction and returned unchanged by getType, which subclasses cannot
         * override.
         */
        private final int m_type;

        /**
         * The value as text; all default conversions below start from this result.
         */
        protected abstract String getInternalString() throws RepositoryException;

        public BaseQValue(final int p_type)
        {
            m_type = p_type;
        }

        /**
         * Nothing to release by default; only the stream-backed binary value overrides this.
         */
        public void discard()
        {}


        public boolean getBoolean() throws RepositoryException
        {
            // Never throws on bad text: any string other than "true" in any letter case gives
            // false.
            return Boolean.parseBoolean(getInternalString());
        }


        public Calendar getCalendar() throws RepositoryException
        {
            // ISO8601.parse returns null instead of throwing for text it cannot parse, so null is
            // turned into a format error here.
            Calendar l_cal = ISO8601.parse(getInternalString());
            if (l_cal == null)
            {
                throw new ValueFormatException("not a legal calendar value");
            }
            return l_cal;
        }


        public double getDouble() throws RepositoryException
        {
            try
            {
                return Double.parseDouble(getInternalString());
            }
            catch (NumberFormatException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        /**
         * Counts characters of the string form, not encoded bytes: "é" has length 1 though
         * getStream yields 2 bytes; binary subclasses override this with byte counts.
         */
        public long getLength() throws RepositoryException
        {
            return getInternalString().length();
        }


        public long getLong() throws RepositoryException
        {
            try
            {
                return Long.parseLong(getInternalString());
            }
            catch (NumberFormatException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        public Name getName() throws RepositoryException
        {
            try
            {
                // An IllegalArgumentException from the create call is rewrapped so callers see a
                // JCR ValueFormatException.
                return Consts.NF.create(getInternalString());
            }
            catch (IllegalArgumentException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        public Path getPath() throws RepositoryException
        {
            try
            {
                return Consts.PF.create(getInternalString());
            }
            catch (IllegalArgumentException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        public InputStream getStream() throws RepositoryException
        {
            try
            {
                // A fresh stream over the UTF-8 bytes is made on every call, so callers may read
                // it independently and the base value owns no stream.
                return  new ByteArrayInputStream(getInternalString().
                                                 getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new RepositoryException(ex);
            }
        }


        public String getString() throws RepositoryException
        {
            return getInternalString();
        }


        public final int getType()
        {
            return m_type;
        }

        /**
         * Abstract so every subclass must define its own equality and a matching hash.
         */
        public abstract boolean equals(Object p_other);
        public abstract int hashCode();

        /**
         * Compares two values byte by byte through fresh streams from both sides, so binary values
         * with different backings can be equal when their contents match.
         */
        protected boolean streamEquals(QValue p_other)
        {
            InputStream l_is1 = null, l_is2 = null;
            try
            {
                l_is1 = getStream();
                l_is2 = p_other.getStream();
                // Reads this side to its end; each byte must match the next byte of the other
                // side.
                for (int l_b1 = l_is1.read(); l_b1 != -1; l_b1 = l_is1.read())
                {
                    int l_b2 = l_is2.read();
                    // If the other side is shorter its read returns -1, which differs from any
                    // byte value 0 to 255, so the result is false.
                    if (l_b1 != l_b2)
                    {
                        return false;
                    }
                }

                // the first stream has been fully read, so the other
                // one should be at its end, too.
                if (-1 != l_is2.read())
                {
                    return false;
                }

                return true;
            }
            catch (RepositoryException ex)
            {
                // A value whose stream cannot be opened or read is treated as unequal rather than
                // propagating the error.
                return false;
            }
            catch (IOException ex)
            {
                return false;
            }
            finally
            {
                // Runs on every return path, including the early false results, so both streams
                // are closed.
                if (l_is1 != null)
                {
                    try
                    {
                        l_is1.close();
                    }
                    catch (IOException ex)
                    {}
                }
                if (l_is2 != null)
                {
                    try
                    {
                        l_is2.close();
                    }
                    catch (IOException ex)
                    {}
                }
            }
        }
    }


    /**
     * Binary value copied from a caller's stream at construction, kept in memory below the buffer
     * size and otherwise in a temporary file that this object deletes in discard.
     */
    private static class BinaryQValueInputStream extends BaseQValue
    {
        private final static Logger LOG = LoggerFactory.getLogger(BinaryQValueInputStream.class);

        /**
         * Threshold in bytes: content shorter than this stays in memory, content of this size or
         * more goes to a temporary file.
         */
        private static final int IN_MEMORY_BUFFER_SIZE = 65536;
        private final long m_length;
        @Nullable
        private final byte[] m_bytes;
        @Nullable
        private File m_file;
        /**
         * Starts as the shared immutable empty set and is replaced by a HashSet on the first file
         * stream; it lets discard close streams still open when the file is deleted.
         */
        private Set<WeakReference<InputStream>> m_streams = Collections.emptySet();

        public BinaryQValueInputStream(InputStream p_is) throws IOException
        {
            super(PropertyType.BINARY);
            byte[] l_bytes = new byte[IN_MEMORY_BUFFER_SIZE];

            int l_read = 0;
            long l_length = 0;
            int l_bpos = 0;
            File l_file = null;
            OutputStream l_os = null;
            try
            {
                // Fills the buffer until end of input or until it is full; when full, the
                // requested length is 0, read returns 0 and the loop stops.
                while ((l_read = p_is.read(l_bytes, l_bpos, l_bytes.length - l_bpos)) > 0)
                {
                    l_bpos += l_read;
                    l_length += l_read;
                }

                // Example: 1000 bytes fit and are copied into a 1000-byte array; exactly 65536
                // bytes fill the buffer and take the file branch.
                if (l_length < l_bytes.length)
                {
                    // content fits into the buffer, keep it in memory
                    m_bytes = new byte[(int)l_length];
                    System.arraycopy(l_bytes, 0, m_bytes, 0, (int)l_length);
                    m_length = l_length;
                    m_file = null;
                }
                else
                {
                    try
                    {
                        // The temporary file is also marked for deletion at JVM exit in case
                        // discard is never called.
                        l_file = File.createTempFile("wfsjcr-", ".bin");
                        l_file.deleteOnExit();
                    }
                    catch (IOException ex)
                    {
                        String l_msg = "Could not create temporary file, temporary directory ('" +
                            System.getProperty("java.io.tmpdir") + "') may not be writeable";
                        LOG.error(l_msg, ex);
                        throw ex;
                    }
                    LOG.debug("creating: " + l_file);
                    l_os = new FileOutputStream(l_file);
                    // The buffered first 65536 bytes are written first, then the rest of the input
                    // is streamed through the same buffer; 70000 bytes give one 65536-byte write
                    // and then the remaining 4464.
                    l_os.write(l_bytes, 0, (int)l_length);
                    while ((l_read = p_is.read(l_bytes, 0, l_bytes.length)) > 0)
                    {
                        l_length += l_read;
                        l_os.write(l_bytes, 0, l_read);
                    }
                    l_os.close();
                    m_file   = l_file;
                    m_bytes  = null;
                    m_length = l_length;
                }
            }
            catch (IOException ex)
            {
                // On a failed copy the partial file is closed and removed before the exception is
                // rethrown, so no half-written file is kept.
                if (l_os != null)
                {
                    l_os.close();
                }
                if (l_file != null)
                {
                    l_file.delete();
                }
                throw ex;
            }
            finally
            {
                // The caller's stream is closed in every outcome, so it must not be reused after
                // this constructor.
                p_is.close();
            }
        }


        /**
         * Closes every handed-out file stream not yet collected, then deletes the file; a second
         * call does nothing because m_file is then null.
         */
        @Override public void discard()
        {
            if (m_file != null)
            {
                for (WeakReference<InputStream> l_wr : m_streams)
                {
                    InputStream l_is = l_wr.get();
                    if (l_is != null)
                    {
                        LOG.debug("closing: " + l_is);
                        try
                        {
                            l_is.close();
                        }
                        catch (IOException ex)
                        {}
                    }
                }
                LOG.debug("deleting: " + m_file);
                m_file.delete();
                m_file = null;
            }
        }


        @Override public long getLength() throws RepositoryException
        {
            return m_length;
        }


        /**
         * In-memory content gets a fresh array stream; file content gets a new buffered file
         * stream tracked for discard.
         */
        @Override public InputStream getStream() throws RepositoryException
        {
            if (m_bytes != null)
            {
                return new ByteArrayInputStream(m_bytes);
            }
            else if (m_file != null)
            {
                try
                {
                    InputStream l_is = new BufferedInputStream(
                        new FileInputStream(m_file),
                        m_length < 1048576L ? (int)m_length : 1048576);
                    // The initial empty set cannot be added to, so a mutable set is created on
                    // first use.
                    if (m_streams.isEmpty())
                    {
                        m_streams = new HashSet<WeakReference<InputStream>>();
                    }
                    // Weak references let streams the caller dropped be collected without waiting
                    // for discard.
                    m_streams.add(new WeakReference<InputStream>(l_is));
                    return l_is;
                }
                catch (FileNotFoundException ex)
                {
                    throw new RepositoryException("internal error", ex);
                }
            }
            else
            {
                // Reached when a file-backed value has already been discarded.
                throw new RepositoryException("illegal state of binary qvalue");
            }
        }


        /**
         * Reads the whole content as UTF-8 text through a fresh stream, closing it afterwards.
         */
        @Override
        public String getInternalString() throws RepositoryException
        {
            String l_str = null;
            Reader l_r = null;
            try
            {
                char[] l_tmp = new char[16384];
                StringBuffer l_res = new StringBuffer();

                InputStream l_is = getStream();

                // A new decoder reports malformed bytes as an IOException, which becomes a
                // RepositoryException, so non-UTF-8 content cannot be read as a string.
                l_r = new BufferedReader(new InputStreamReader(l_is, getUtf8Decoder()));

                int l_len;
                while ((l_len = l_r.read(l_tmp)) >= 0)
                {
                    l_res.append(l_tmp, 0, l_len);
                }

                l_str = l_res.toString();
            }
            catch (IOException ex)
            {
                throw new RepositoryException(ex);
            }
            finally
            {
                try
                {
                    if (l_r != null)
                    {
                        l_r.close();
                    }
                }
                catch (IOException ex)
                {
                    throw new RepositoryException(ex);
                }
            }

            return l_str;
        }


        /**
         * Deletes the temporary file when the value is collected without discard having been
         * called.
         */
        @Override protected void finalize()
        {
            if (m_file != null)
            {
                LOG.debug("QValue was not discarded");
                discard();
            }
        }


        /**
         * Equal to itself, or to any binary value of any backing whose bytes match.
         */
        @Override public boolean equals(Object p_other)
        {
            if (this == p_other)
            {
                return true;
            }

            if (p_other instanceof BaseQValue &&
                ((BaseQValue)p_other).getType() == PropertyType.BINARY)
            {
                return super.streamEquals((BaseQValue)p_other);
            }

            return false;
        }


        /**
         * Because equality spans backings and depends on streamed content, a constant hash keeps
         * equal values' hashes equal without reading any content.
         */
        @Override public int hashCode()
        {
            return 42;
        }

    }


    /**
     * Binary value read from a storage-server file; each stream or string is fetched from the file
     * on demand.
     */
    private static class BinaryQValueWfsFile extends BaseQValue
    {
        private final FileSystemFile m_fsf;
        /**
         * Cached size: -2 means not yet asked, -1 means the size call failed.
         */
        private long m_length;

        public BinaryQValueWfsFile(FileSystemFile p_value)
        {
            super(PropertyType.BINARY);
            m_fsf = p_value;
            m_length = -2; // -2 == not initialized, -1 == not available 
        }


        @Override
        public long getLength() throws RepositoryException
        {
            // Asks the file for its size only once; after a failure -1 is kept and the call is not
            // retried.
            if (m_length == -2)
            {
                try 
                {
                    m_length = m_fsf.getSizeOfFileVersion();
                } 
                catch (BridelinException ex)
                {
                    m_length = -1;
                }
            }
            return m_length;
        }

        @Override
        public InputStream getStream() throws RepositoryException
        {
            // Each call opens a new stream over the file, so the caller owns and closes it.
            return getStreamFor(m_fsf);
        }

        @Override
        public String getInternalString() throws RepositoryException
        {
            String l_str = null;
            Reader l_r = null;
            try
            {
                char[] l_tmp = new char[16384];
                StringBuffer l_res = new StringBuffer();

                // Uses its own stream, which the reader closes in the finally block.
                InputStream l_is = getStreamFor(m_fsf);

                l_r = new BufferedReader(new InputStreamReader(l_is, getUtf8Decoder()));

                int l_len;
                while ((l_len = l_r.read(l_tmp)) >= 0)
                {
                    l_res.append(l_tmp, 0, l_len);
                }

                l_str = l_res.toString();
            }
            catch (IOException ex)
            {
                throw new RepositoryException(ex);
            }
            finally
            {
                try
                {
                    if (l_r != null)
                    {
                        l_r.close();
                    }
                }
                catch (IOException ex)
                {
                    throw new RepositoryException(ex);
                }
            }

            return l_str;
        }
        
        /**
         * Wraps the file stream in a 64 KiB buffer and rewraps the storage exception as a
         * RepositoryException.
         */
        private InputStream getStreamFor(FileSystemFile p_file) throws RepositoryException
        {
            try
            {
                return new BufferedInputStream(FileSystemFileInputStream.getInstance(p_file), 65536);
            }
            catch (BridelinException ex)
            {
                throw new RepositoryException(ex);
            }
        }

        /**
         * Same rule as the other binary values: equal to any binary value with matching bytes.
         */
        @Override public boolean equals(Object p_other)
        {
            if (this == p_other)
            {
                return true;
            }

            if (p_other instanceof BaseQValue &&
                ((BaseQValue)p_other).getType() == PropertyType.BINARY)
            {
                return super.streamEquals((BaseQValue)p_other);
            }

            return false;
        }


        /**
         * Constant for the same reason as the other binary values: equality follows content across
         * backings.
         */
        @Override public int hashCode()
        {
            return 42;
        }
 
    }
    

    /**
     * Binary value held as a byte array, with no temporary storage to release.
     */
    private static class BinaryQValueByteArray extends BaseQValue
    {
        private final byte[] m_value;

        public BinaryQValueByteArray(final byte[] p_value)
        {
            super(PropertyType.BINARY);
            m_value = p_value;
        }


        public BinaryQValueByteArray(String p_value) throws ValueFormatException
        {
            super(PropertyType.BINARY);
            try
            {
                // Encodes the string as UTF-8; the exception path can only arise if the JVM lacks
                // UTF-8.
                m_value = p_value.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        @Override
        public long getLength() throws RepositoryException
        {
            return m_value.length;
        }


        @Override
        public InputStream getStream() throws RepositoryException
        {
            return new ByteArrayInputStream(m_value);
        }


        @Override
        public String getInternalString() throws RepositoryException
        {
            // Strict UTF-8 decoding: bytes that are not valid UTF-8 raise a RepositoryException
            // instead of being replaced.
            return fromUTF8(m_value);
        }


        @Override public boolean equals(Object p_other)
        {
            if (this == p_other)
            {
                return true;
            }

            // Two array-backed values are compared directly with Arrays.equals, avoiding stream
            // reads.
            if (p_other instanceof BinaryQValueByteArray)
            {
                return Arrays.equals(m_value, ((BinaryQValueByteArray)p_other).m_value);
            }
            else if (p_other instanceof BaseQValue &&
                     ((BaseQValue)p_other).getType() == PropertyType.BINARY)
            {
                return super.streamEquals((BaseQValue)p_other);
            }

            return false;
        }


        @Override public int hashCode()
        {
            return 42;
        }
    }


    /**
     * Boolean value; only string, stream and length conversions apply, others are refused.
     */
    private static class BooleanQValue extends BaseQValue
    {
        private final boolean m_value;


        public BooleanQValue(String p_value)
        {
            super(PropertyType.BOOLEAN);
            // Boolean.valueOf accepts "true" in any case and maps every other string, for example
            // "yes", to false.
            m_value = Boolean.valueOf(p_value);
        }


        @Override public boolean getBoolean() throws RepositoryException
        {
            return m_value;
        }


        /**
         * Dates, numbers, names and paths have no boolean form, so these getters refuse.
         */
        @Override public Calendar getCalendar() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public double getDouble() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public long getLong() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Path getPath() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Name getName() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return Boolean.toString(m_value);
        }


        @Override public boolean equals(Object p_other)
        {
            // Only another boolean value can be equal; the hash 1 or 0 matches that rule.
            if (p_other instanceof BooleanQValue)
            {
                return m_value == ((BooleanQValue)p_other).m_value;
            }

            return false;
        }


        @Override public int hashCode()
        {
            return m_value ? 1 : 0;
        }
    }


    /**
     * Date value holding a private Calendar copy, with a lazily cached ISO 8601 string.
     */
    private static class CalendarQValue extends BaseQValue
    {
        private final Calendar m_value;

        @Nullable
        private String m_asString = null;

        public CalendarQValue(final Calendar p_value)
        {
            super(PropertyType.DATE);
            // Cloned so later changes to the caller's Calendar do not alter this value.
            m_value = (Calendar)p_value.clone();
        }


        public CalendarQValue(String p_value) throws ValueFormatException
        {
            super(PropertyType.DATE);
            Calendar l_c = ISO8601.parse(p_value);
            if (l_c == null)
            {
                // Unparseable text fails at construction rather than at first use.
                throw new ValueFormatException("not a valid date");
            }
            m_value = l_c;
        }


        @Override public Calendar getCalendar() throws RepositoryException
        {
            // Returns a copy, so callers cannot change the stored instant.
            return (Calendar) m_value.clone();
        }


        /**
         * Numeric conversions give milliseconds since the epoch.
         */
        @Override public double getDouble() throws RepositoryException
        {
            return m_value.getTimeInMillis();
        }


        @Override public long getLong() throws RepositoryException
        {
            return m_value.getTimeInMillis();
        }


        /**
         * The formatted text is computed once; every later call returns the cached string.
         */
        @Override public String getInternalString() throws RepositoryException
        {
            if (m_asString == null)
            {
                synchronized (this)
                {
                    m_asString = ISO8601.format(m_value);
                }
            }
            return m_asString;
        }

        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof CalendarQValue)
            {
                // Compares instants only, so the same moment in two time zones counts as equal.
                return m_value.getTimeInMillis() ==
                        ((CalendarQValue)p_other).m_value.getTimeInMillis();
            }

            return false;
        }


        @Override public int hashCode()
        {
            // Truncates the millisecond count to int; equal instants still give equal hashes.
            return (int)m_value.getTimeInMillis();
        }
    }


    /**
     * Double value; dates are derived through the long conversion, names and paths are refused.
     */
    private static class DoubleQValue extends BaseQValue
    {
        private final double m_value;

        public DoubleQValue(String p_value) throws ValueFormatException
        {
            super(PropertyType.DOUBLE);

            try
            {
                m_value = Double.parseDouble(p_value);
            }
            catch (NumberFormatException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        public DoubleQValue(double p_value)
        {
            super(PropertyType.DOUBLE);
            m_value = p_value;
        }


        @Override public Calendar getCalendar() throws RepositoryException
        {
            // Goes through getLong, so out-of-range or NaN values fail before any Calendar is
            // built.
            return PropertyInfoImpl.getCalendarForTimestamp(getLong());
        }


        @Override public double getDouble() throws RepositoryException
        {
            return m_value;
        }


        @Override public long getLong() throws RepositoryException
        {
            // NaN fails both comparisons and so throws, as do values beyond the long range.
            if (m_value >= -((double)Long.MAX_VALUE) && m_value <= Long.MAX_VALUE)
            {
                // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
                return (long)m_value;
            }

            throw new ValueFormatException("value out of range: " + m_value);
        }


        @Override public Path getPath() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Name getName() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return Double.toString(m_value);
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof DoubleQValue)
            {
                // Bit comparison makes NaN equal to NaN and 0.0 unequal to -0.0, matching the hash
                // below.
                return Double.doubleToLongBits(m_value) == Double.doubleToLongBits(((DoubleQValue)p_other).m_value);
            }

            return false;
        }


        @Override public int hashCode()
        {
            long l_v = Double.doubleToLongBits(m_value);
            // Folds the 64 bits of the double into 32 by XOR of the high and low halves.
            return (int)(l_v ^ (l_v >>> 32));
        }
    }


    /**
     * Long value; doubles and dates are derived from it, names and paths are refused.
     */
    private static class LongQValue extends BaseQValue
    {
        private final long m_value;

        public LongQValue(final String p_value) throws ValueFormatException
        {
            super(PropertyType.LONG);

            try
            {
                m_value = Long.parseLong(p_value);
            }
            catch (NumberFormatException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        public LongQValue(final long p_value)
        {
            super(PropertyType.LONG);
            m_value = p_value;
        }


        @Override public Calendar getCalendar() throws RepositoryException
        {
            // The number is treated as a millisecond timestamp.
            return PropertyInfoImpl.getCalendarForTimestamp(m_value);
        }


        @Override public double getDouble() throws RepositoryException
        {
            // Values beyond 2^53 in magnitude may lose precision in the conversion.
            return (double)m_value;
        }


        @Override public long getLong() throws RepositoryException
        {
            return m_value;
        }


        @Override public Path getPath() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Name getName() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return Long.toString(m_value);
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof LongQValue)
            {
                return m_value == ((LongQValue)p_other).m_value;
            }

            return false;
        }


        @Override public int hashCode()
        {
            // Keeps only the low 24 bits: 0x1000001 and 1 share hash 1, and equal values always
            // share a hash.
            return (int)(m_value & 0x0000ffffff);
        }
    }


    /**
     * Name value; it can also be read as a single-element path, numbers and dates are refused.
     */
    private static class NameQValue extends BaseQValue
    {
        private final Name m_value;

        public NameQValue(Name p_value)
        {
            super(PropertyType.NAME);
            m_value = p_value;
        }


        public NameQValue(String p_value) throws ValueFormatException
        {
            super(PropertyType.NAME);

            try
            {
                // A rejected name string fails at construction as a ValueFormatException.
                m_value = Consts.NF.create(p_value);
            }
            catch (IllegalArgumentException ex)
            {
                throw new ValueFormatException(ex);
            }
        }


        @Override public Calendar getCalendar() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public double getDouble() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public long getLong() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Path getPath() throws RepositoryException
        {
            // Builds a relative path of one element for this name with index 1.
            return PathFactoryImpl.getInstance().create(m_value, 1);
        }


        @Override public Name getName() throws RepositoryException
        {
            return m_value;
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return m_value.toString();
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof NameQValue)
            {
                return m_value.equals(((NameQValue)p_other).m_value);
            }

            return false;
        }


        @Override public int hashCode()
        {
            return m_value.hashCode();
        }
    }


    /**
     * Path value; a name is available only for one-element paths.
     */
    private static class PathQValue extends BaseQValue
    {
        private final Path m_value;

        public PathQValue(Path p_value)
        {
            super(PropertyType.PATH);
            m_value = p_value;
        }

        @Override public Calendar getCalendar() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public double getDouble() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public long getLong() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Path getPath() throws RepositoryException
        {
            return m_value;
        }


        @Override public Name getName() throws RepositoryException
        {
            // Only a path with exactly one element maps to a name, that element's name; longer
            // paths are refused.
            if (m_value.getLength() == 1)
            {
                return m_value.getElements()[0].getName();
            }

            throw new ValueFormatException("incompatible type");
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return m_value.toString();
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof PathQValue)
            {
                return m_value.equals(((PathQValue)p_other).m_value);
            }

            return false;
        }


        @Override public int hashCode()
        {
            return m_value.hashCode();
        }
    }


    /**
     * Reference value kept as the given string without validation; only string-based conversions
     * apply.
     */
    private static class ReferenceQValue extends BaseQValue
    {
        private final String m_value;

        public ReferenceQValue(String p_value)
        {
            super(PropertyType.REFERENCE);
            m_value = p_value;
        }


        @Override public Calendar getCalendar() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public double getDouble() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public long getLong() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Path getPath() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public Name getName() throws RepositoryException
        {
            throw new ValueFormatException("incompatible type");
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return m_value;
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof ReferenceQValue)
            {
                return m_value.equals(((ReferenceQValue)p_other).m_value);
            }

            return false;
        }


        @Override public int hashCode()
        {
            return m_value.hashCode();
        }
    }


    /**
     * String value; every conversion is inherited from the base, so each parses this text on every
     * call.
     */
    private static class StringQValue extends BaseQValue
    {
        private final String m_value;

        public StringQValue(String p_value)
        {
            super(PropertyType.STRING);
            m_value = p_value;
        }


        @Override public String getInternalString() throws RepositoryException
        {
            return m_value;
        }


        @Override public boolean equals(Object p_other)
        {
            if (p_other instanceof StringQValue)
            {
                return m_value.equals(((StringQValue)p_other).m_value);
            }

            return false;
        }


        @Override public int hashCode()
        {
            return m_value.hashCode();
        }
    }


    /**
     * Private so INSTANCE stays the only instance.
     */
    private QValueFactoryImpl()
    {}

    /**
     * Creates a new decoder on each call, because a CharsetDecoder keeps decoding state and cannot
     * be shared between threads.
     */
    private static CharsetDecoder getUtf8Decoder()
    {
        Charset l_charset = Charset.forName("UTF-8");
        return l_charset.newDecoder();
    }


    /**
     * Decodes a byte array as strict UTF-8 and turns charset lookup or decoding errors into a
     * RepositoryException.
     */
    private static String fromUTF8(byte[] p_bytes) throws RepositoryException
    {
        String l_res;
        try
        {
            // Decoding a wrapped buffer with a fresh decoder throws CharacterCodingException on
            // malformed input instead of substituting characters.
            CharBuffer l_tmp = getUtf8Decoder().decode(ByteBuffer.wrap(p_bytes));
            l_res = l_tmp.toString();
        }
        catch (IllegalCharsetNameException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (UnsupportedCharsetException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (CharacterCodingException ex)
        {
            throw new RepositoryException(ex);
        }

        return l_res;
    }
}
