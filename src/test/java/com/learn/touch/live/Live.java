/*
 * Builds the live tests' setting on the test server and in the form the app expects from a
 * teacher: named users, an interactive question whose canvas file holds one red line, a call's
 * encoded invitation text, and the page the app opens by itself. Canvas and invitation are
 * serialized with Peer.GSON, the same Gson the tests use to read operations. The canvas file is
 * gzipped and passed through CodecUtils before upload, and the app has to read it back in that
 * form.
 */
package com.learn.touch.live;

import android.app.Activity;

import com.google.gson.JsonParser;
import com.learn.lib.util.CodecUtils;
import com.learn.lib.util.GzipUtils;
import com.learn.server.AccountEndpoints;
import com.learn.server.LiveEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.TestApp;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.topic.Topic;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The live area's tests' setting: users, the asker's question with its canvas, taps. */
final class Live {
    private Live() {
    }

    static LiveEndpoints live() {
        return TestApp.server().area(LiveEndpoints.class);
    }

    static AccountEndpoints.User user(String phone, String name) {
        AccountEndpoints.User user = TestApp.server().area(AccountEndpoints.class).create(phone);
        // The display name is set on the returned user object after the account is created by
        // phone.
        user.username = name;
        return user;
    }

    /** The asker's question taking interaction, its canvas 400 x 300 with one red line. */
    static TopicEndpoints.Topic question(AccountEndpoints.User asker) {
        DrawLine line = new DrawLine();
        line.id = "L1";
        line.path = "M10,10L200,10";
        line.width = 2;
        line.color = "FFFF0000";
        DrawCanvas canvas = new DrawCanvas();
        canvas.version = "2018001";
        // The initial and final sizes are both 400 x 300, matching the canvas size in invitation.
        canvas.initialWidth = canvas.finalWidth = 400;
        canvas.initialHeight = canvas.finalHeight = 300;
        canvas.linesBeforeRecord = new DrawLine[]{line};
        // The canvas JSON is gzipped, then encoded with CodecUtils, and the stored file's URL goes
        // into the topic's resource.
        String url = TestApp.server().putFile("live/canvas.cvs", CodecUtils.encode(GzipUtils.gzip(Peer.GSON.toJson(canvas))));
        TopicEndpoints.Topic topic = new TopicEndpoints.Topic();
        topic.comment = "这道几何题怎么做？";
        topic.interact = 1;
        // The resource JSON repeats the final size next to the canvas URL.
        topic.resource = JsonParser.parseString("{\"canvas\":{\"canvas\":\"" + url + "\",\"finalWidth\":400,\"finalHeight\":300}}");
        return TestApp.server().area(TopicEndpoints.class).add(asker.id, topic);
    }

    /** A call's extra as the teacher's app sends it: the interaction and its history topics. */
    static String invitation(String id, TopicEndpoints.Topic... history) {
        IMInteractionCommand command = new IMInteractionCommand();
        command.id = id;
        command.senderUsername = "王老师";
        command.canvasWidth = 400;
        command.canvasHeight = 300;
        // History topics are round-tripped through JSON to turn server topics into the app's Topic
        // type; a null array stays null, and CallReceiveTest shows the app ignores such a call.
        command.historyTopics = history == null ? null : Peer.GSON.fromJson(Peer.GSON.toJson(history), Topic[].class);
        // The command JSON is wrapped with Peer.encodeText, the form the call's extra carries.
        return Peer.encodeText(Peer.GSON.toJson(command));
    }

    /** The page the app opened by itself (from the application context), as the app routed it. */
    static Activity opened() {
        // The wait ends once the application context has queued the page.
        TestApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return TestApp.follow(null);
    }
}
