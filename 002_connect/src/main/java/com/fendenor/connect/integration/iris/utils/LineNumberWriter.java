package com.fendenor.connect.integration.iris.utils;

import java.io.IOException;
import java.io.Writer;

/**
 * A character stream writer that inserts line numbers at the start of each line.
 * 
 */
public class LineNumberWriter
        extends Writer
{

    private final Appendable m_destination;
    private final String m_lineNumberFormat;
    private int m_lineNumber = 1;
    /**
     * Holds the number last printed. Starting at 0 makes the first write print line 1.
     */
    private int m_lastLineNumber = 0;

    /**
     * Create a LineNumberWriter. Wrap this around a StringBuilder if you want to get the resulting string.
     * 
     * @param p_destination
     *            The destination for the output.
     * @param p_lineNumberFormat
     *            The format string used to create the line numbers. For example, to put a line number followed by a
     *            colon and a space at the start of each line, use a format like this: "%1$d: "
     */
    public LineNumberWriter(Appendable p_destination, String p_lineNumberFormat)
    {
        m_destination = p_destination;
        m_lineNumberFormat = p_lineNumberFormat;
    }

    /**
     * Neither close nor flush is passed on to the destination, which stays open and unflushed.
     */
    @Override
    public void close()
            throws IOException
    {
        // No-op
    }

    @Override
    public void flush()
            throws IOException
    {
        // No-op
    }

    @Override
    public void write(char[] p_chars, int p_offset, int p_length)
            throws IOException
    {
        // The prefix is printed lazily. A newline ending the previous buffer leaves its number
        // pending until the next write, even a zero-length one.
        if (m_lastLineNumber != m_lineNumber)
        {
            m_destination.append(String.format(m_lineNumberFormat, m_lineNumber));
            m_lastLineNumber = m_lineNumber;
        }

        int lastChar = p_length - 1;
        for (int i = 0; i < p_length; i++)
        {
            char c = p_chars[p_offset + i];
            m_destination.append(c);
            if (c != '\n')
            {
                continue;
            }

            m_lineNumber++;

            // A newline at the end of the buffer gets no number yet. For example, writing "a\nb\n"
            // with "%1$d: " gives "1: a\n2: b\n", and "3: " waits for the next write.
            if (i == lastChar)
            {
                continue;
            }

            m_destination.append(String.format(m_lineNumberFormat, m_lineNumber));
            m_lastLineNumber = m_lineNumber;
        }
    }
}
