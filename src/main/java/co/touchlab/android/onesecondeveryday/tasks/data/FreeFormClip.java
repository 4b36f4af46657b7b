/*
 * Serializable id holder for a free-form clip. The no-argument constructor assigns a fresh random
 * UUID string, while the other constructor keeps a given id.
 */
package co.touchlab.android.onesecondeveryday.tasks.data;

import java.io.Serializable;
import java.util.UUID;

public class FreeFormClip implements Serializable
{
    private String clipId;

    public FreeFormClip()
    {
        clipId = generateClipId();
    }

    public FreeFormClip(String clipId)
    {
        this.clipId = clipId;
    }

    public String getClipId()
    {
        return clipId;
    }

    private String generateClipId()
    {
        return UUID.randomUUID().toString();
    }
}
