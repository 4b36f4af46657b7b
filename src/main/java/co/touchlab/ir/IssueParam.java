package co.touchlab.ir;

import java.io.Serializable;

/**
 * One name/value pair attached to an issue report or a status check. Serializable because
 * IssueReport, which holds a list of them, is.
 */
public class IssueParam implements Serializable {
    private final String name;
    private final String value;

    public IssueParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
