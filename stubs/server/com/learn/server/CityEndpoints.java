// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Area "city": the province/city tree the city picker shows (hash = MD5 of the list, so the app
 * re-draws only when the tree changed) and the reverse lookup of a location fix to the nearest seeded
 * place (within half a degree). Both from seed_mine.json ("cities", "places").
 */
public class CityEndpoints implements StandInServer.Endpoints {
    /** The tree served; tests may change it (the next request brings a new hash). */
    public JsonArray cities;
    private JsonArray places;

    @Override
    public void register(StandInServer server) {
        JsonObject seed = server.data("seed_mine.json").getAsJsonObject();
        cities = seed.getAsJsonArray("cities");
        places = seed.getAsJsonArray("places");
        server.handle("/common/province/index", false, call -> {
            JsonObject data = new JsonObject();
            data.addProperty("hash", hash());
            if (!hash().equals(call.param("hash"))) data.add("list", cities);
            return data;
        });
        server.handle("/common/location/index", false, call -> {
            double lat = Double.parseDouble(call.param("lat", "0"));
            double lng = Double.parseDouble(call.param("lng", "0"));
            JsonObject nearest = null;
            double best = 0.5;
            for (JsonElement place : places) {
                JsonObject p = place.getAsJsonObject();
                double distance = Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lng").getAsDouble() - lng);
                if (distance < best) {
                    best = distance;
                    nearest = p;
                }
            }
            if (nearest == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "无法定位到城市");
            return nearest;
        });
    }

    /** MD5 hex of the tree's JSON. */
    public String hash() {
        return StandInServer.md5(cities.toString().getBytes(StandardCharsets.UTF_8));
    }
}
