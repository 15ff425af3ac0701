/*
 * Drives the album gallery from two entries: a topic list's canvas tap, which opens it with a
 * voice recording and pages, and a direct deep link carrying an albums array and a start position.
 * The first test checks the page counter, the voice bar's clock before and during playback, and
 * PDF page turning. The second checks that the counter and the pager index skip media that have no
 * page. Both read the screen through Ui.shows, so each text must match a shown text whole.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.topic.TopicMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GalleryTest {
    @Test
    public void picturesPdfPagesAndVoiceBarOfATopic() {
        Activity list = TestApp.open("tutorly://topiclist?type=1");
        TestApp.tap(list, list.getString(R.string.topic_list_canvas_click));
        // The gallery intent is only peeked here, so it stays queued for TestApp.follow below.
        TestApp.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent opened = shadowOf(list).peekNextStartedActivity();
        // The recording's duration must be registered before the gallery starts so its player
        // finds it; 61000 ms is 61 s, which shows as 01:01.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(opened.getStringExtra("record")),
                new ShadowMediaPlayer.MediaInfo(61000, 0));
        Activity gallery = TestApp.follow(list);
        assertTrue(Ui.shows(gallery, "1/3"));
        assertTrue(Ui.shows(gallery, "01:01"));
        shadowOf(gallery.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later, with nothing playing, the clock shows 00:00.
        assertTrue(Ui.shows(gallery, "00:00"));
        gallery.findViewById(R.id.voice_play).performClick();
        shadowOf(gallery.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 2500 ms of playback shows as 00:02, so part seconds are dropped.
        assertTrue(Ui.shows(gallery, "00:02"));

        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
        TestApp.settle();
        // Pager index 2 shows as 3/3, so the counter counts from one.
        assertTrue(Ui.shows(gallery, "3/3"));
        PDFView pdf = gallery.findViewById(R.id.docs_pdfView);
        // turning pages works once the document is loaded
        TestApp.await(() -> {
            // Index 1 shows as page 2 of 3, so jumpTo counts from zero.
            pdf.jumpTo(1);
            return Ui.shows(gallery, "2 of 3");
        });
    }

    @Test
    public void positionCountsOnlyTheMediaThatArePages() {
        // a voice (type 3) has no page: the third media is the second page of three
        TopicMedia[] albums = new TopicMedia[4];
        for (int i = 0; i < albums.length; i++) {
            albums[i] = new TopicMedia();
            albums[i].id = "m" + i;
            // Only the first medium is type 3; the other three are type 1.
            albums[i].type = i == 0 ? 3 : 1;
        }
        Activity gallery = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tutorly://albumGallery"))
                .putExtra("albums", albums).putExtra("position", 2));
        // Pager index 1 is the zero-based form of that second page.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(Ui.shows(gallery, "2/3"));
    }
}
