/*
 * Holds a single success flag from a report reply, parsed from JSON text and written back as a
 * one-key object.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueReportResponse {

    /**
     * Stays false when the key is missing or null, or when parsing fails.
     */
    public boolean success = false;

    public IssueReportResponse() {
        super();
    }

    public IssueReportResponse(String str) {

        InternalLog.log("IssueReportResponseJSONVO:" + str);

        try {
            JSONObject json = new JSONObject(str);
            if (!json.isNull("success")) {
                this.success = json.getBoolean("success");
            }
        } catch (JSONException e) {
            String msg = "IssueReportResponseJSONVO:EXCEP:" + e.getMessage();
            InternalLog.logException(msg, e);
        }

    }

    public String toJson() {
        String quote = "\"";
        String delim = ":";
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        // success is always written, as the quoted string "true" or "false"; getBoolean in the
        // constructor accepts that string form.
        sb.append(quote + "success" + quote + delim
                + quote + String.valueOf(success) + quote);

        sb.append("}");

        return sb.toString();
    }

}
