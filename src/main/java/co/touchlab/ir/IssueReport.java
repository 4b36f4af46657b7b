/*
 * Models an issue report, covering package and version, report id and time, description, stack
 * trace and hash, log trace, named parameters and device build details, and converts it to and
 * from JSON text. The string constructor fills each field from its key when present and non-null,
 * and reads issueParams as an array of name/value objects through addIssueParam. toJson builds the
 * text by hand, writes only set fields, passes free text and parameters through sanitize, and
 * strips trailing commas so the result stays one valid object.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueReport implements Serializable {

    public String packageName;
    /**
     * version and buildSdk use 0 as unset; toJson omits them at 0.
     */
    public int version = 0;
    public String reportId;
    public Date reportTime;
    public String description;
    public String stackTrace;
    public String stackHash;
    public String logTrace;
    /**
     * Starts as an empty list so addIssueParam works on a new report; parsing appends to it rather
     * than replacing it.
     */
    public ArrayList<IssueParam> issueParams = new ArrayList<IssueParam>();
    public String buildProduct;
    public String buildManu;
    public String buildVersion;
    public int buildSdk = 0;
    public String deviceId;
    public String language;
    public String timeZone;

    public IssueReport() {
        super();
    }

    /**
     * Keys are read in a fixed order inside one try, with issueParams last; a JSONException at any
     * step stops parsing there, and the fields read before it keep their values.
     */
    public IssueReport(String str) {

        InternalLog.log("IssueReportJSONVO:" + str);

        try {
            JSONObject json = new JSONObject(str);
            if (!json.isNull("packageName")) {
                this.packageName = json.getString("packageName");
            }
            if (!json.isNull("version")) {
                this.version = json.getInt("version");
            }
            if (!json.isNull("reportId")) {
                this.reportId = json.getString("reportId");
            }
            if (!json.isNull("reportTime")) {
                // Stored as milliseconds since the epoch; getLong also accepts the quoted number
                // that toJson writes, so the time survives a round trip.
                long tt = json.getLong("reportTime");
                this.reportTime = new Date(tt);
            }
            if (!json.isNull("description")) {
                this.description = json.getString("description");
            }
            if (!json.isNull("stackTrace")) {
                this.stackTrace = json.getString("stackTrace");
            }
            if (!json.isNull("stackHash")) {
                this.stackHash = json.getString("stackHash");
            }
            if (!json.isNull("logTrace")) {
                this.logTrace = json.getString("logTrace");
            }
            if (!json.isNull("language")) {
                this.language = json.getString("language");
            }
            if (!json.isNull("timeZone")) {
                this.timeZone = json.getString("timeZone");
            }
            if (!json.isNull("buildProduct")) {
                this.buildProduct = json.getString("buildProduct");
            }
            if (!json.isNull("buildManu")) {
                this.buildManu = json.getString("buildManu");
            }
            if (!json.isNull("buildVersion")) {
                this.buildVersion = json.getString("buildVersion");
            }
            if (!json.isNull("buildSdk")) {
                this.buildSdk = json.getInt("buildSdk");
            }
            if (!json.isNull("deviceId")) {
                this.deviceId = json.getString("deviceId");
            }
            if (!json.isNull("issueParams")) {
                JSONArray ja = json.getJSONArray("issueParams");
                for (int x = 0; x < ja.length(); x++) {
                    JSONObject jo = ja.getJSONObject(x);
                    // Each element needs both a name and a value key; a missing one throws and
                    // ends parsing, leaving the params added so far in the list.
                    this.addIssueParam(jo.getString("name"), jo.getString("value"));
                }
            }

        } catch (JSONException e) {
            String msg = "IssueReportJSONVO:EXCEP:" + e.getMessage();
            InternalLog.logException(msg, e);
        }

    }

    public String toJson() {
        String quote = "\"";
        String delim = ":";
        String separator = ",";
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        if (!isEmpty(packageName)) {
            sb.append(quote + "packageName" + quote + delim
                    + quote + packageName + quote + separator);
        }
        if (version != 0) {
            // Numbers and the time are written as quoted strings; only description, stackTrace,
            // logTrace and the issue params go through sanitize, and the other fields are appended
            // as they are.
            sb.append(quote + "version" + quote + delim
                    + quote + version + quote + separator);
        }
        if (!isEmpty(reportId)) {
            sb.append(quote + "reportId" + quote + delim
                    + quote + reportId + quote + separator);
        }
        if (reportTime != null) {
            Long tt = reportTime.getTime();
            sb.append(quote + "reportTime" + quote + delim
                    + quote + tt + quote + separator);
        }
        if (!isEmpty(description)) {
            sb.append(quote + "description" + quote + delim
                    + quote + sanitize(description) + quote + separator);
        }
        if (!isEmpty(stackTrace)) {
            sb.append(quote + "stackTrace" + quote + delim
                    + quote + sanitize(stackTrace) + quote + separator);
        }
        if (!isEmpty(stackHash)) {
            sb.append(quote + "stackHash" + quote + delim
                    + quote + stackHash + quote + separator);
        }
        if (!isEmpty(logTrace)) {
            sb.append(quote + "logTrace" + quote + delim
                    + quote + sanitize(logTrace) + quote + separator);
        }
        if (!isEmpty(language)) {
            sb.append(quote + "language" + quote + delim
                    + quote + language + quote + separator);
        }
        if (!isEmpty(timeZone)) {
            sb.append(quote + "timeZone" + quote + delim
                    + quote + timeZone + quote + separator);
        }
        // For two params the loop yields [{...},{...}, then deleteCharAt drops that last comma and
        // "]," closes the array and adds the separator for the next field; the size check
        // guarantees there is a comma to drop.
        if (issueParams != null && issueParams.size() > 0) {
            sb.append("\"issueParams\":[");
            for (IssueParam ip : issueParams) {
                sb.append("{");
                sb.append(quote + "name" + quote + delim
                        + quote + sanitize(ip.getName()) + quote + separator);
                sb.append(quote + "value" + quote + delim
                        + quote + sanitize(ip.getValue()) + quote);
                sb.append("},");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("],");
        }
        if (!isEmpty(buildProduct)) {
            sb.append(quote + "buildProduct" + quote + delim
                    + quote + buildProduct + quote + separator);
        }
        if (!isEmpty(buildManu)) {
            sb.append(quote + "buildManu" + quote + delim
                    + quote + buildManu + quote + separator);
        }
        if (!isEmpty(buildVersion)) {
            sb.append(quote + "buildVersion" + quote + delim
                    + quote + buildVersion + quote + separator);
        }
        if (buildSdk != 0) {
            sb.append(quote + "buildSdk" + quote + delim
                    + quote + buildSdk + quote + separator);
        }
        if (!isEmpty(deviceId)) {
            sb.append(quote + "deviceId" + quote + delim
                    + quote + deviceId + quote + separator);
        }

        // drop the trailing comma, if any field was written
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        // With no field set nothing is stripped, and the result is {}.
        sb.append("}");

        return sb.toString();
    }

    /**
     * Null and whitespace-only strings count as empty, so a field holding only spaces is left out
     * of the JSON.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Appends a new IssueParam; repeated names are kept as separate entries.
     */
    public void addIssueParam(String name, String value) {
        this.issueParams.add(new IssueParam(name, value));
    }

    /**
     * Escapes characters that would otherwise break a JSON string value.
     */
    public String sanitize(String value) {
        // Builds the escaped copy one character at a time: backslash and double quote get a
        // backslash before them, backspace, tab, newline, form feed and carriage return become
        // their two-character escapes, and every other character is copied unchanged.
        StringBuilder stringB = new StringBuilder();

        // A null value skips the loop and is returned as null.
        if (value != null) {
            char[] valueB = value.toCharArray();

            for (char c : valueB) {
                switch (c) {
                    case '\\':
                        stringB.append("\\\\");
                        break;
                    // For example a"b comes out as a\"b, so the quote no longer ends the JSON
                    // string.
                    case '"':
                        stringB.append("\\\"");
                        break;
                    case '\b':
                        stringB.append("\\b");
                        break;
                    case '\t':
                        stringB.append("\\t");
                        break;
                    case '\n':
                        stringB.append("\\n");
                        break;
                    case '\f':
                        stringB.append("\\f");
                        break;
                    case '\r':
                        stringB.append("\\r");
                        break;
                    default:
                        stringB.append(c);
                }
            }

            value = stringB.toString();
        }

        return value;
    }

}
