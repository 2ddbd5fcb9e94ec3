package tv.hls.omegatv.device;

import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable set of device identity strings. All fields are final and are set once in the
 * constructor.
 */
public final class DeviceInfo {
    public static final Companion Companion = new Companion(null);
    private final String device;
    private final String brand;
    private final String manufacturer;
    private final String os;
    private final String cpuAbi;
    private final String hardware;
    private final String build;

    /**
     * current() passes values by position and every parameter is a String, so reordering
     * parameters would silently swap fields.
     */
    public DeviceInfo(String device, String brand, String manufacturer, String os, String cpuAbi, String hardware, String build) {
        Intrinsics.checkParameterIsNotNull(device, "device");
        Intrinsics.checkParameterIsNotNull(brand, "brand");
        Intrinsics.checkParameterIsNotNull(manufacturer, "manufacturer");
        Intrinsics.checkParameterIsNotNull(os, "os");
        Intrinsics.checkParameterIsNotNull(cpuAbi, "cpu_abi");
        Intrinsics.checkParameterIsNotNull(hardware, "hw");
        Intrinsics.checkParameterIsNotNull(build, "build");
        this.device = device;
        this.brand = brand;
        this.manufacturer = manufacturer;
        this.os = os;
        this.cpuAbi = cpuAbi;
        this.hardware = hardware;
        this.build = build;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final DeviceInfo current() {

            String s = Build.DEVICE;
            Intrinsics.checkExpressionValueIsNotNull(s, "Build.DEVICE");

            String s1 = Build.BRAND;
            Intrinsics.checkExpressionValueIsNotNull(s1, "Build.BRAND");

            String s2 = Build.MANUFACTURER;
            Intrinsics.checkExpressionValueIsNotNull(s2, "Build.MANUFACTURER");

            String s3 = Build.VERSION.RELEASE;
            Intrinsics.checkExpressionValueIsNotNull(s3, "Build.VERSION.RELEASE");

            String s4 = Build.CPU_ABI;
            Intrinsics.checkExpressionValueIsNotNull(s4, "Build.CPU_ABI");

            String s5 = Build.HARDWARE;
            Intrinsics.checkExpressionValueIsNotNull(s5, "Build.HARDWARE");

            // The build field holds Build.DISPLAY, the build ID string shown to users.
            String s6 = Build.DISPLAY;
            Intrinsics.checkExpressionValueIsNotNull(s6, "Build.DISPLAY");

            return new DeviceInfo(s, s1, s2, s3, s4, s5, s6);
        }
    }
}
