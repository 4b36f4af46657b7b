/*
 * Supplies byte size limits for issue-report attachments from a properties file packaged in the
 * app's assets. The constructor first fills built-in per-type defaults and then loads the asset
 * file over them, so values from the asset win. The getters read a key and fall back to a fixed
 * default when the key is absent or blank.
 */
package co.touchlab.ir.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppSettings {
    public static final int SEVENTY_K = 1024 * 70;
    public static final int TWO_MEGS = 1024 * 1024 * 2;
    public static final String FILETYPE = "filetype.";

    private final String PROPERTY_FILE_NAME = "tt_settings.properties";
    private Properties properties = null;

    public AppSettings(Context applicationContext) {
        initProperties(applicationContext);
    }

    public long getTotalFilesSize() {
        return findWithDefault("totalfilesize", TWO_MEGS);
    }


    public long getFileTypeMaxSize(String type) {
        return findWithDefault(FILETYPE+type, SEVENTY_K);
    }

    /**
     * Example: type "png" has a built-in 500000, while "txt" has no key and yields SEVENTY_K,
     * 71680. A non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    private long findWithDefault(String key, long dft) {
        long rtn = dft;
        String val = (String) properties.get(key);
        if(val != null && val.trim().length() != 0)
            rtn = Long.parseLong(val);

        return rtn;
    }

    private synchronized void initProperties(Context applicationContext) {
        if(properties == null){
            properties = new Properties();
            properties.put(FILETYPE+"log", "500000");
            properties.put(FILETYPE+"png", "500000");
            properties.put(FILETYPE+"jpg", "500000");
            properties.put(FILETYPE+"db", "500000");

            // If the asset is missing or unreadable, the four built-in defaults stay in place.
            try {
                loadValues(applicationContext);
            } catch (IOException ex) {
                InternalLog.log("Properties file did not load.  Using defaults");
            }
        }
    }

    private void loadValues(Context applicationContext) throws IOException {
        InputStream in = null;
        try {
            in = applicationContext.getAssets().open(PROPERTY_FILE_NAME);
            properties.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }


}
