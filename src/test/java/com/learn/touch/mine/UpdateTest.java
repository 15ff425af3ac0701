package com.learn.touch.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class UpdateTest {
    private static Intent nextInstall() {
        // The installer is read from the application's shadow, not from an activity's.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog awaitOffer(AlertDialog other) {
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != other);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void declinedAtStartThenInstalledFromMineRow() throws Exception {
        Activity home = MineTabTest.mineTab();
        // The offer appears on its own when home opens; null accepts the first alert.
        AlertDialog offered = awaitOffer(null);
        assertEquals("发现新版本 1.1.0", shadowOf(offered).getTitle().toString());
        MineTabTest.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // After a decline, reopening home must not offer again: the latest alert stays the same
        // object.
        TestApp.open("tutorly://home");
        // The value stored under APK_UPDATE_TIMES is expected to be 4 at this point.
        assertEquals(4, LTApp.resetConfiguration().getInt("APK_UPDATE_TIMES"));
        assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());

        home.findViewById(R.id.mine_update).performClick();
        awaitOffer(offered);
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The download comes first, so the test waits until the installer is started.
        TestApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = nextInstall();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is given the downloaded file itself, whose content is the bytes the server
        // serves.
        assertEquals("PK stand-in package of learner 1.1.0",
                new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void corruptDownloadIsDroppedAndCurrentVersionToasts() {
        // Replaces the served apk with bytes that are not an archive.
        TestApp.server().putFile("learner-1.1.0.apk", "truncated".getBytes(StandardCharsets.UTF_8));
        Activity home = MineTabTest.mineTab();
        awaitOffer(null);
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.toasts("出错了，请稍后再试");
        assertNull(nextInstall());
        // The bad download is not kept in the resource directory, and no installer is started.
        assertFalse(new File(ConfigManager.getInstance().getResourceDir() + "learner.apk").exists());

        // With the server's versionName set to 1.0.0, the row reports the current version instead
        // of offering an update.
        TestApp.server().area(MineEndpoints.class).upgrade.addProperty("versionName", "1.0.0");
        home.findViewById(R.id.mine_update).performClick();
        TestApp.toasts("已是最新版本");
    }
}
