package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;

import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void startsToHome() {
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestApp.settle();
        System.out.println(TestApp.texts(home));
        assertTrue(home.getWindow().getDecorView().isShown());
    }
}
