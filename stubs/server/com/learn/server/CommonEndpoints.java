// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

/**
 * Area "common": the remote config the app reads at start (ConfigManager, LTConfigBean).
 */
public class CommonEndpoints implements StandInServer.Endpoints {
    @Override
    public void register(final StandInServer server) {
        server.handle("/common/config/index", false, call -> server.seed("config"));
    }
}
