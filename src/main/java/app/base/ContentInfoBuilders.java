/*
 * Static pass-throughs that build a ContentInfo.Builder from clip data and a source value and then
 * set its flags, link URI and extras; each setter changes the builder it is given.
 */
package app.base;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract class ContentInfoBuilders {
    public static ContentInfo.Builder newBuilder(ClipData data, int s){
        return new ContentInfo.Builder(data, s);
    }

    public static void setFlags(ContentInfo.Builder b, int f){
        b.setFlags(f);
    }

    public static void setLinkUri(ContentInfo.Builder b, Uri link){
        b.setLinkUri(link);
    }

    public static void setExtras(ContentInfo.Builder b, Bundle e){
        b.setExtras(e);
    }
}
