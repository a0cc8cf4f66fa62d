/*
 * Holds one row of a friend ranking, with its position, counts, like status and picture, in public
 * fields that callers read and write directly.
 */
package com.telvera.android.stepsapp.objects;

import android.graphics.drawable.Drawable;

/* used for managing/displaying friend ranking list */
public class friendRankingItem {
    public int rankPos;
    public long id;
    public String name;
    public long steps;
    public long likes;
    public Drawable image;
    public String url;
    public boolean likeStatus;

    public friendRankingItem(long id, String url, int pos, String name, long steps, long likes, boolean status){
        this.id = id;
        this.url = url;
        rankPos = pos;
        this.name = name;
        this.steps = steps;
        this.likes = likes;
        // image always starts null; only a direct write to the field fills it.
        image = null;
        this.likeStatus = status;
    }
}
