/*
 * Captures the running device's identity strings from android.os.Build in one immutable object.
 * The nested Companion's current() reads the Build constants and passes them in order to the
 * constructor, which rejects null for every argument.
 */
package tv.hls.omegatv.device;

import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceInfo {
    public static final Companion Companion = new Companion(null);
    private final String device;
    private final String brand;
    private final String manufacturer;
    private final String os;
    private final String cpuAbi;
    private final String hardware;
    private final String build;

    public DeviceInfo(String device, String brand, String manufacturer, String os, String cpuAbi, String hardware, String build) {
        Intrinsics.checkParameterIsNotNull(device, "device");
        Intrinsics.checkParameterIsNotNull(brand, "brand");
        Intrinsics.checkParameterIsNotNull(manufacturer, "manufacturer");
        Intrinsics.checkParameterIsNotNull(os, "os");
        // The second argument is only the name reported in the null-argument exception, so a
        // failure here reads "cpu_abi" (and "hw" below) rather than the Java parameter name.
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
         * The marker argument is ignored; the field initializer passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final DeviceInfo current() {
            // Arguments are positional, so os gets the Android release string and build gets
            // Build.DISPLAY, the user-visible build ID string.
            return new DeviceInfo(Build.DEVICE, Build.BRAND, Build.MANUFACTURER, Build.VERSION.RELEASE, Build.CPU_ABI, Build.HARDWARE, Build.DISPLAY);
        }
    }
}
