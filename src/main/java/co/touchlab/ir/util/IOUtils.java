/*
 * Stream and file copy helpers. The stream copy reads through a per-thread 2048-byte buffer, and
 * the file and byte-array overloads reuse it while opening and closing the output file themselves.
 * The InputStream-to-OutputStream copy flushes but never closes either stream, so callers keep
 * ownership of both.
 */
package co.touchlab.ir.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class IOUtils {

    /**
     * One buffer per thread lets concurrent copies run without sharing a buffer and without
     * allocating a new one on each call.
     */
    static ThreadLocal<byte[]> bufferTL = new ThreadLocal<byte[]>();

    public static void copy(InputStream in, File out) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(out);
        try {
            copy(in, fileOut);
        } finally {
            fileOut.close();
        }
    }

    public static void copy(byte[] in, File out) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(out);
        try {
            copy(new ByteArrayInputStream(in), fileOut);
        } finally {
            fileOut.close();
        }
    }

    public static byte[] loadIntoByteArray(File file) throws IOException {
        FileInputStream infile = new FileInputStream(file);
        // Presizing to the file length lets the in-memory buffer hold the whole file without
        // regrowing.
        ByteArrayOutputStream outstream = new ByteArrayOutputStream((int)file.length());
        copy(infile, outstream);
        infile.close();
        outstream.flush();
        return outstream.toByteArray();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = bufferTL.get();

        if(buffer == null){
            buffer = new byte[2048];
            bufferTL.set(buffer);
        }

        // Transfer bytes from in to out
        int len;
        int total = 0;
        while ((len = in.read(buffer)) != -1) {
            total += len;
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /**
     * Copies one byte per read and write call and does not flush, leaving that to the caller.
     */
    public static void copySlow(InputStream in, OutputStream out) throws IOException {
        int val;
        while ((val = in.read()) != -1) {
            out.write(val);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        FileInputStream input = new FileInputStream(src);
        try {
            FileOutputStream output = new FileOutputStream(dst);
            try {
                FileChannel inChannel = input.getChannel();
                FileChannel outChannel = output.getChannel();
                long insize = inChannel.size();
                // Copies the whole source in one channel transfer starting at position zero. The
                // nested finally blocks close the output before the input.
                inChannel.transferTo(0, insize, outChannel);
                outChannel.close();
                inChannel.close();
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

}
