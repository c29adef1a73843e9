/*
 * One class serves many callback interfaces, and the kind passed to the constructor picks the
 * behaviour of d, i, isSplashEnabled and queryPackageInfo, while the other methods ignore it. As a
 * SplashCondition, kind 0 ends the splash at once and any other kind keeps it shown. It also
 * offers a static, size-limited HTTP text fetch and an event hook that cuts a request URL down to
 * scheme, host and path.
 */
package app.base;

import app.diagnostics.ErrorReport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.activity.o_2;
import androidx.core.app.FrameMetricsAggregator;

import app.callback.ListenerDispatcher;

import app.hotupdate.UpdateFailure;
import app.hotupdate.UpdateCallback;

import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.c2;
import io.sentry.c4;
import io.sentry.d7;
import io.sentry.f1_2;
import io.sentry.f7;
import io.sentry.g4;
import io.sentry.g6;
import io.sentry.hints.k_2;
import io.sentry.i5;
import io.sentry.l0_2;
import io.sentry.n_2;
import io.sentry.p7;
import io.sentry.protocol.q_2;
import io.sentry.r4;
import io.sentry.t6;
import io.sentry.u4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;

/**
 * 按 kind 分派的多用途回调实现
 */
public final class SentryProxy implements SplashCondition,UpdateCallback,g6,c2,
        io.sentry.util.c_2,g4,c4,
        io.sentry.transport.f_2,p7,
        io.sentry.android.core.util.a_2,
        r4,
        io.sentry.android.core.cache.a_2,
        io.sentry.util.f_2 {
    public final int kind;
    public SentryProxy(int kind){
        this.kind = kind;
    }

    /**
     * Sends a GET with redirects not followed, 1.3-second connect and read timeouts and caching
     * off, and returns the body as UTF-8. Any non-200 code, including a 3xx redirect, throws
     * IOException, as does a body over 4096 bytes.
     */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(1300);
        connection.setReadTimeout(1300);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try{
            int code = connection.getResponseCode();
            if(code != 200)
                throw new IOException("HTTP " + code);
            // Fails early when the server declares a length over the limit; an unknown length is
            // reported as -1, passes here and is caught by the check inside the loop.
            if(connection.getContentLength() > 4 * 1024)
                throw new IOException("响应超过大小上限");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try(InputStream in = connection.getInputStream()){
                int count;
                while((count = in.read(buffer)) > 0){
                    output.write(buffer, 0 ,count);
                    // Counts the bytes actually buffered, so a body sent without a declared length
                    // still fails as soon as the running total passes 4096, for example at 5000
                    // bytes.
                    if(output.size() > 4 * 1024)
                        throw new IOException("响应超过大小上限");
                }
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }finally{
            // Runs on success and on every thrown IOException, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    @Override
    public void a(Object hint) {
        ((k_2) hint).d(false);
    }

    @Override
    public void b(f7 value) {

    }

    @Override
    public long c() {
        // Milliseconds since boot, not counting deep sleep, so the value never jumps when the wall
        // clock is changed.
        return SystemClock.uptimeMillis();
    }

    @Override
    public Object d() {
        // Kinds 0, 1, 2, 3 and 5 return a fixed object, and every other kind falls through to
        // build the counter map.
        switch (this.kind){
            case 0:
                return t6.empty();
            case 1:
                return t6.empty();
            case 2:
                return new u4(0);
            case 3:
                return new FrameMetricsAggregator();
            case 5:
                return new Timer(true);
        }
        // Creates a zero counter for every pairing of the two enums' values up front, so callers
        // can increment without inserting; the map is read-only, but each AtomicLong inside it can
        // still change.
        java.util.Map<io.sentry.clientreport.b_2, AtomicLong> map = new ConcurrentHashMap<>();
        for(io.sentry.clientreport.d_2 reason : io.sentry.clientreport.d_2.values()){
            for(n_2 category : n_2.values()){
                map.put(new io.sentry.clientreport.b_2(reason.getReason(), category.getCategory()), new AtomicLong(0));
            }
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public void e(d7 data) {
        io.sentry.android.core.performance.g_2.f().v = data.b.b;
    }

    /**
     * Keeps only scheme, host and path of the request URL and sets req.c to null, so a query
     * string or fragment never stays on the event; an event without a request or URL is returned
     * unchanged.
     */
    @Override
    public i5 f(i5 event, l0_2 hint) {
        //移除不必要的请求查询与片段信息(?xx=yy&zz=qq)
        q_2 req = event.d;
        if(req == null)
            return event;
        String url = req.a;
        if(url == null)
            return event;
        String host = ErrorReport.hostOf(url);
        //主机为空时清空地址
        if(host.isEmpty()){
            url = "";
        }else{
            String scheme = url.startsWith("http://") ? "http" : "https";
            URI uri = ErrorReport.parseHttpUri(url);
            // When the URI does not parse or has no path, only the scheme and host are kept.
            url = scheme + "://" + host + (uri == null || uri.getPath() == null ? "" : uri.getPath());
        }
        req.a = url;
        req.c = null;
        return event;
    }

    @Override
    public void onUpdateFailed(UpdateFailure failure) {

    }

    @Override
    public Object h() {
        return null;
    }

    @Override
    public void i(f1_2 scope) {
        // Kinds 9 and 10 clear the scope, kinds 22 and 23 each call one scope method, and every
        // other kind registers a kind-20 ListenerDispatcher bound to the same scope.
        switch (this.kind){
            case 9:
            case 10:
                scope.clear();
                return;
            case 22:
                Intrinsics.checkNotNullParameter(scope, "it");
                scope.o(io.sentry.protocol.v_2.b);
                return;
            case 23:
                scope.U();
                return;
        }
        scope.G(new ListenerDispatcher(20, scope));
    }

    @Override
    public boolean isSplashEnabled() {
        switch (this.kind){
            case 0:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void k(SentryAndroidOptions s) {
    }

    /**
     * Looks up data for the app's own package, chosen by kind, and any Throwable during a lookup
     * yields null. Kinds 14 and 17 pass flags from o_2, kind 15 passes no flags, kind 16 returns
     * the app label, and every other kind returns ApplicationInfo with meta-data.
     */
    public Object queryPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        ApplicationInfo applicationInfo = null;
        switch (kind){
            default:
                try{
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }catch(Throwable ignore){}
                return applicationInfo;
            case 14:
                try{
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), o_2.d());
                }catch(Throwable ignore){}
                return packageInfo;
            case 15:
                try{
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                }catch(Throwable ignore){}
                return packageInfo;
            case 16:
                try{
                    applicationInfo = context.getApplicationInfo();
                    int res = applicationInfo.labelRes;
                    // A labelRes of 0 means there is no string resource, so the plain
                    // nonLocalizedLabel is used, and the PackageManager label lookup is used only
                    // when that is also null.
                    if(res == 0){
                        CharSequence label = applicationInfo.nonLocalizedLabel;
                        return label != null ? label.toString() : context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                    }
                    return context.getString(res);
                }catch(Throwable ignore){}
                return null;
            case 17:
                try{
                    return context.getPackageManager().getApplicationInfo(context.getPackageName(), o_2.c());
                }catch(Throwable ignore){}
                return null;
        }
    }
}
