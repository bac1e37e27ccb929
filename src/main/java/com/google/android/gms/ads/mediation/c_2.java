/*
 * A subclass of a_2 whose constructor passes ten of its eleven arguments through to the a_2
 * constructor in the same order; the MediationConfig argument is accepted but neither stored nor
 * passed on.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import config.MediationConfig;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class c_2 extends a_2 {
    public c_2(@RecentlyNonNull Context context, @RecentlyNonNull String str, @RecentlyNonNull Bundle bundle, @RecentlyNonNull Bundle bundle2, boolean z, Location location, int i, int i2, @RecentlyNonNull String str2, MediationConfig mediationConfig, @RecentlyNonNull String str3) {
        super(context, str, bundle, bundle2, z, location, i, i2, str2, str3);
    }
}
