/*
 * Serializable pair of a tag string and its selected flag; the one-argument constructor starts it
 * unselected.
 */
package co.touchlab.android.onesecondeveryday;

import java.io.Serializable;

public class LeapTag implements Serializable{

    public String tag;
    public boolean selected;

    public LeapTag(String tag){
        this(tag,false);
    }

    public LeapTag(String tag, boolean selected)
    {
        this.tag = tag;
        this.selected = selected;
    }
}
