package client;

import androidx.annotation.RecentlyNonNull;

/**
 * Callback that receives two string values.
 */
public interface ClientCallback {
    /**
     * @param methodName Method name.
     * @param result Result.
     */
    public void onEvent(@RecentlyNonNull String methodName, @RecentlyNonNull String result);
}
