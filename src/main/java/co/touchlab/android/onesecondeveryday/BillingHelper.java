/*
 * Declares an empty class with no fields or methods.
 */
package co.touchlab.android.onesecondeveryday;

public class BillingHelper {
}
