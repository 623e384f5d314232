/* Stand-in for Jackrabbit's never-released spi.logger.RepositoryServiceLogger, written from the library's caller. */
package org.apache.jackrabbit.spi.logger;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

import org.apache.jackrabbit.spi.RepositoryService;
import org.apache.jackrabbit.spi.commons.logging.LogWriter;

/**
 * Logs every call of a RepositoryService to a Writer; hands on to spi-commons'
 * {@link org.apache.jackrabbit.spi.commons.logging.RepositoryServiceLogger}.
 */
public class RepositoryServiceLogger extends org.apache.jackrabbit.spi.commons.logging.RepositoryServiceLogger {
    public RepositoryServiceLogger(RepositoryService p_service, Writer p_writer) {
        super(p_service, new WriterLogWriter(p_writer));
    }

    /** Writes one line per call: enter, leave (with result) or error. */
    private static final class WriterLogWriter implements LogWriter {
        private final PrintWriter m_out;

        WriterLogWriter(Writer p_writer) {
            m_out = p_writer instanceof PrintWriter ? (PrintWriter) p_writer : new PrintWriter(p_writer);
        }

        public long systemTime() {
            return System.currentTimeMillis();
        }

        public void enter(String p_method, Object[] p_args) {
            write("enter " + p_method + Arrays.deepToString(p_args));
        }

        public void leave(String p_method, Object[] p_args, Object p_result) {
            write("leave " + p_method + Arrays.deepToString(p_args) + " = " + p_result);
        }

        public void error(String p_method, Object[] p_args, Exception p_ex) {
            write("error " + p_method + Arrays.deepToString(p_args) + ": " + p_ex);
        }

        private void write(String p_line) {
            synchronized (m_out) {
                m_out.println(System.currentTimeMillis() + " " + Thread.currentThread().getName() + " " + p_line);
                m_out.flush();
            }
        }
    }
}
