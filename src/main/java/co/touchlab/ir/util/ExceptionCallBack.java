/*
 * Callback hook that returns IssueParam values for a given Context.
 */
package co.touchlab.ir.util;

import android.content.Context;

import co.touchlab.ir.IssueParam;

import java.util.List;

public interface ExceptionCallBack {
    public List<IssueParam> exceptionTrigger(Context context);
}
