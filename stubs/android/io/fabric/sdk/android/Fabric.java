// Stand-in for Fabric (io.fabric.sdk.android): starts nothing, sends nothing, keeps the kits it was given in memory.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;

    public final List<Kit> kits = new ArrayList<Kit>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        sInstance.kits.addAll(Arrays.asList(kits));
        return sInstance;
    }
}
