package com.evbetro.plastic.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads text in the encoding of the byte order mark the stream starts with (UTF-8, UTF-16), which
 * is skipped; without one, in the given encoding (null: the platform default). The mark is looked
 * for on the first read.
 */
public class UnicodeReader extends Reader
{
    public UnicodeReader(InputStream in, String defaultEncoding)
    {
        mInput = new PushbackInputStream(in, 3);
        mDefaultEncoding = defaultEncoding;
    }

    public int read(char[] buffer, int offset, int length) throws IOException
    {
        if (mReader == null)
            mReader = new InputStreamReader(mInput, readEncoding());

        return mReader.read(buffer, offset, length);
    }

    public void close() throws IOException
    {
        mInput.close();
    }

    private Charset readEncoding() throws IOException
    {
        byte[] bom = new byte[3];
        int read = mInput.readNBytes(bom, 0, bom.length);

        Charset result = mDefaultEncoding == null ?
                Charset.defaultCharset() : Charset.forName(mDefaultEncoding);
        int bomLength = 0;

        if (read == 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            result = StandardCharsets.UTF_8;
            bomLength = 3;
        } else if (read >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            result = StandardCharsets.UTF_16BE;
            bomLength = 2;
        } else if (read >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            result = StandardCharsets.UTF_16LE;
            bomLength = 2;
        }

        mInput.unread(bom, bomLength, read - bomLength);
        return result;
    }

    private final PushbackInputStream mInput;
    private final String mDefaultEncoding;
    private Reader mReader;
}
