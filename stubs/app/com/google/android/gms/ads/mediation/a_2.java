package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Plain stand-in for the ad SDK's mediation configuration base class, which the app's ad pieces
 * extend. It takes the arguments and does nothing with them.
 */
public class a_2 {
    public a_2(Context context, String str, Bundle bundle, Bundle bundle2, boolean z, Location location, int i, int i2, String str2, String str3) {
    }
}
