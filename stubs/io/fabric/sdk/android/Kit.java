/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit: a plain stand-in (no network), only the type
 * that Fabric.with accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit
{
}
