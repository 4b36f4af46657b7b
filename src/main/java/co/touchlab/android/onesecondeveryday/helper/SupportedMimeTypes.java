package co.touchlab.android.onesecondeveryday.helper;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * MimeType prediction utility.
 * 
 * 
 */
public class SupportedMimeTypes
{
    public static final String MP4_MIME_TYPE = "video/mp4";

    private static MimeTypeMap sMimeTypeMap;
    private static Map<String,String> sFullMimeTypeMap;

    private SupportedMimeTypes()
    {
    }

    private static Map<String,String> getFullMimeTypeMap()
    {
        // Only these two extensions are supported; any other extension is rejected even if the
        // platform knows it.
        Map<String,String> mimeTypeMap = new HashMap<String, String>(2);

        mimeTypeMap.put("mp4", MP4_MIME_TYPE);
        mimeTypeMap.put("txt", "text/plain");

        return mimeTypeMap;
    }

    /**
     * Determines the mime type of a resource by using the file extension of the file path/URL.
     * 
     * @param fileNameOrPath file name, path or URL of the resource
     * @return the supported mime type
     */
    public static String getMimeType(String fileNameOrPath) throws UnsupportedMimeTypeException
    {
        // Both maps are filled together on the first call.
        if (sMimeTypeMap == null) {
            sMimeTypeMap = MimeTypeMap.getSingleton();
            sFullMimeTypeMap = getFullMimeTypeMap();
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameOrPath);
        // Lookup is exact, so only lowercase "mp4" and "txt" match. From here on the variable
        // holds the MIME type, not the extension.
        if(!TextUtils.isEmpty(extension)) extension = sFullMimeTypeMap.get(extension);

        // An empty or unknown extension throws, so null is never returned.
        if(TextUtils.isEmpty(extension)) throw new UnsupportedMimeTypeException("Mime type not identified or not supported: "+fileNameOrPath);
        
        return extension;
    }

    public static class UnsupportedMimeTypeException extends Exception
    {
        public UnsupportedMimeTypeException(String detailMessage)
        {
            super(detailMessage);
        }
    }
}
