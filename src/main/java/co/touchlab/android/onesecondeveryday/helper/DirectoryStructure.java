/*
 * Declares an empty public helper class with no fields or methods.
 */
package co.touchlab.android.onesecondeveryday.helper;

public class DirectoryStructure
{
}
