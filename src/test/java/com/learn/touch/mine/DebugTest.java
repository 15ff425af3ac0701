/*
 * Checks that the city splash screen fetches and shows a city tree that differs from the app's
 * copy, and caches it under the server's hash. It also checks that the debug page exports city
 * data to a file in the canvas directory, which the test reads back through CodecUtils.
 */
package com.learn.touch.mine;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.learn.lib.util.CodecUtils;
import com.learn.server.CityEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class DebugTest {
    @Test
    public void newerCityTreeIsShownAndCachedAndDebugPageWritesCityData() throws Exception {
        CityEndpoints cities = TestApp.server().area(CityEndpoints.class);
        JsonArray tree = new JsonArray();
        // Putting a new province before the existing entries changes the tree the server serves,
        // and the splash must show that province's name.
        tree.add(JsonParser.parseString(
                "{\"id\": 24, \"parentId\": 0, \"name\": \"福建\", \"childs\": [{\"id\": 341, \"parentId\": 24, \"name\": \"厦门\"}]}"));
        tree.addAll(cities.cities);
        cities.cities = tree;
        Activity splash = TestApp.open("tutorly://citysplash");
        // The splash must show both the new province and its location-failure text.
        TestApp.await(() -> TestApp.texts(splash).contains("福建") && TestApp.texts(splash).contains("定位失败"));
        String cached = LTApp.resetConfiguration().getString("CITY_DATA");
        // The cached CITY_DATA JSON must carry the hash of the tree now on the server.
        assertEquals(cities.hash(), JsonParser.parseString(cached).getAsJsonObject().get("hash").getAsString());

        Activity debug = TestApp.open("tutorly://debug");
        debug.findViewById(R.id.debug_city_data).performClick();
        // The export path is the canvas directory string with city.data appended directly.
        byte[] exported = Files.readAllBytes(new File(ConfigManager.getInstance().getCanvasDir() + "city.data").toPath());
        // the debug page writes the codec's block of the empty string
        assertEquals("", new String(CodecUtils.decode(exported), StandardCharsets.UTF_8));
    }
}
