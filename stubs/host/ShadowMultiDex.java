/*
 * Stand-in for the device's VM, under Robolectric: ART on SDK 35 loads every dex file itself, so
 * MultiDex.install has nothing to do there. On the JVM java.vm.version reads as an older VM and
 * install would try to load secondary dex files; this shadow gives the device's answer instead.
 */
package host;

import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultiDex.class)
public class ShadowMultiDex {

    @Implementation
    protected static boolean isVMMultidexCapable(String versionString) {
        // Ignores the version string; MultiDex's own check parses it and answers true only from VM
        // 2.1 on.
        return true;
    }
}
