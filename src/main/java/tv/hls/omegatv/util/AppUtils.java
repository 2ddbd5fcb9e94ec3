package tv.hls.omegatv.util;

import android.app.Activity;

import b.b.a.c;

import com.google.common.a.g;

import java.nio.charset.Charset;

/**
 * Stateless helpers, reached through the single INSTANCE created in the static initializer.
 */
public final class AppUtils {
    public static final AppUtils INSTANCE;

    private AppUtils() {
    }

    public final String md5(String in) {
        c.b(in, "in");
        // UTF-8 is named explicitly so the result does not depend on the device's default charset.
        String s = g.a().a((CharSequence) in, Charset.forName("UTF-8")).toString();
        c.a(s, "Hashing.md5().hashString…Name(\"UTF-8\")).toString()");
        return s;
    }


    static {

        AppUtils appUtils = new AppUtils();
        INSTANCE = appUtils;
    }

    public final void closeActivity(Activity activity) {
        c.b(activity, "activity");

        activity.finish();
    }
}
