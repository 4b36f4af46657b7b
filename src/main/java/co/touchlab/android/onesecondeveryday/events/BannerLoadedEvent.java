/*
 * Value object carrying one LoadBannerTask.BannerResponse in a public field that the constructor
 * sets and anyone holding the event can reassign.
 */
package co.touchlab.android.onesecondeveryday.events;

import co.touchlab.android.onesecondeveryday.LoadBannerTask;

public class BannerLoadedEvent {
    public LoadBannerTask.BannerResponse response;

    public BannerLoadedEvent(LoadBannerTask.BannerResponse response)
    {
        this.response = response;
    }
}
