/*
 * Holds an app status reply, made of mode, apkDownloadId, apkDownloadVersion and versionStatus,
 * which can be parsed from JSON text and written back to it. Parsing reads each key only when it
 * is present and non-null, and toJson writes each field only when it is set, so unset fields stay
 * absent rather than appearing as null.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatusCheckResponse {

    public static enum Mode {
        None,
        Active,
        Hold
    }

    public static enum VersionStatus {
        Internal,
        Alpha,
        Beta,
        PublicBeta,
        Production
    }

    public Mode mode;
    public String apkDownloadId;
    /**
     * 0 means unset: parsing leaves it at 0 when the key is absent, and toJson omits it when it is
     * 0.
     */
    public int apkDownloadVersion = 0;
    public VersionStatus versionStatus;

    public AppStatusCheckResponse() {
        super();
    }

    public AppStatusCheckResponse(String str) {

        InternalLog.log("AppStatusCheckReturnJSONVO:" + str);

        try {
            JSONObject json = new JSONObject(str);
            if (!json.isNull("mode")) {
                // valueOf needs the exact, case-sensitive constant name, such as Active or Hold.
                this.mode = Mode.valueOf(json.getString("mode"));
            }
            if (!json.isNull("apkDownloadId")) {
                this.apkDownloadId = json.getString("apkDownloadId");
            }
            if (!json.isNull("apkDownloadVersion")) {
                this.apkDownloadVersion = json.getInt("apkDownloadVersion");
            }
            if (!json.isNull("versionStatus")) {
                this.versionStatus = VersionStatus.valueOf(json
                        .getString("versionStatus"));
            }
        } catch (JSONException e) {
            // A parse error is logged, not thrown; fields assigned before it keep their values and
            // the rest keep their defaults.
            String msg = "AppStatusCheckReturnJSONVO:EXCEP:" + e.getMessage();
            InternalLog.logException(msg, e);
        }

    }

    public String toJson() {
        String quote = "\"";
        String delim = ":";
        String separator = ",";
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        if (mode != null) {
            sb.append(quote + "mode" + quote + delim
                    + quote + mode.name() + quote + separator);
        }
        if (!isEmpty(apkDownloadId)) {
            sb.append(quote + "apkDownloadId" + quote + delim
                    + quote + apkDownloadId.toString() + quote + separator);
        }
        if (apkDownloadVersion != 0) {
            // The number is written inside quotes; the constructor's getInt still reads it back,
            // because org.json converts numeric strings.
            sb.append(quote + "apkDownloadVersion" + quote + delim
                    + quote + apkDownloadVersion + quote + separator);
        }
        if (versionStatus != null) {
            sb.append(quote + "versionStatus" + quote + delim
                    + quote + versionStatus.name() + quote + separator);
        }

        // drop the trailing comma, if any field was written
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Null and whitespace-only strings count as empty, so apkDownloadId is written only when it
     * has a non-blank character.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

}
