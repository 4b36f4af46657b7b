/*
 * Zips the files directly inside a directory into one archive. All input streams are opened first.
 * Each entry is named by its bare file name and copied through IOUtils.copy. Every stream is
 * closed again in a finally block, whatever happens.
 */
package co.touchlab.ir.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static class ZipPart{
        InputStream is;
        String name;

        private ZipPart(String name, InputStream is) {
            this.is = is;
            this.name = name;
        }

        public InputStream getIs() {
            return is;
        }

        public String getName() {
            return name;
        }
    }

    private static void createZipFile(List<ZipPart> ins, File outFile) throws IOException{
        //create a ZipOutputStream to zip the data to
        ZipOutputStream zos = null;
        try {
        zos = new ZipOutputStream(new FileOutputStream(outFile));

        for(ZipPart zipPart : ins) {
            //Add ZIP entry to output stream.
            zos.putNextEntry(new ZipEntry(zipPart.getName()));
            //Transfer bytes from the file to the ZIP file

            IOUtils.copy(zipPart.getIs(), zos);

            //Complete the entry
            zos.closeEntry();
            // Closed here and again in the finally block; a second close of an already closed
            // stream has no effect.
            zipPart.getIs().close();
        }
        //Complete the ZIP file
        zos.close();
        } finally {
            for(ZipPart zipPart : ins) {
                closeQuietly(zipPart.getIs());
            }
            // zos is null if the FileOutputStream constructor failed, which closeQuietly handles.
            // After a normal close, this second close does nothing.
            closeQuietly(zos);
        }
    }

    public static void createZipFileFromDirectory(File dir, File zip) throws IOException {
        File[] files = dir.listFiles();
        List<ZipPart> parts = new ArrayList<ZipPart>(files.length);
        try {
        for(File file: files){
            ZipPart part = new ZipPart(file.getName(), new FileInputStream(file));
            parts.add(part);
        }
        } catch (IOException e) {
            for(ZipPart part : parts) {
                closeQuietly(part.getIs());
            }
            throw e;
        }
        createZipFile(parts, zip);
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
