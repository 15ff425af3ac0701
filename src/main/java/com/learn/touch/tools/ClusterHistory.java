/*
 * Maps group ids to names in the store returned by LTApp.resetConfiguration, one string entry per
 * id.
 */
package com.learn.touch.tools;

import com.learn.touch.app.LTApp;

/**
 * Names of the clusters the user has opened or picked, by group id, kept in the cache store so
 * page titles show at once, also after a restart.
 */
public final class ClusterHistory {
    private static final String KEY_PREFIX = "CLUSTER_NAME_";

    private ClusterHistory() {
    }

    public static void save(long groupId, String name) {
        // The key is the prefix plus the id, e.g. id 42 gives 'CLUSTER_NAME_42'; saving again
        // replaces the name.
        LTApp.resetConfiguration().putString(KEY_PREFIX + groupId, name);
    }

    /**
     * Null for a cluster never saved.
     */
    public static String getName(long groupId) {
        return LTApp.resetConfiguration().getString(KEY_PREFIX + groupId);
    }
}
