/*
 * Stateless helpers reached through the single INSTANCE built in the static initializer: md5
 * hashes a string's UTF-8 bytes and closeActivity finishes the given activity.
 */
package tv.hls.omegatv.util;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public final class AppUtils {
    public static final AppUtils INSTANCE;

    private AppUtils() {
    }

    public final String md5(String in) {
        Intrinsics.checkParameterIsNotNull(in, "in");
        // Guava's HashCode.toString() yields 32 lowercase hex characters.
        return Hashing.md5().hashString(in, Charset.forName("UTF-8")).toString();
    }


    static {
        INSTANCE = new AppUtils();
    }

    public final void closeActivity(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");

        activity.finish();
    }
}
