/*
 * Robolectric tests that drive MainActivity through the calls a game script makes, then check the
 * views, the VideoView shadow state, the subtitle text and the log output. start() launches the
 * activity from the manifest's launch intent and looks up its three views by the fixed ids 1, 2
 * and 3 for root, video and subtitle. Robolectric's VideoView never advances on its own, so tests
 * seek with at() and idle the main looper so posted work can run. End callbacks are read back from
 * the log that the UnityPlayer stub writes under the tag Unity.
 */
package com.evvito.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> m_controller;
    private MainActivity m_activity;
    private View m_root;
    private VideoView m_video;
    private TextView m_subtitle;

    // Android starts the launcher activity that the manifest names.
    @Before
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvito.videoplayer");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        m_controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        m_activity = m_controller.get();
        // These are plain numbers, not R.id values, so the tests depend on MainActivity giving its
        // views exactly the ids 1, 2 and 3.
        m_root = m_activity.findViewById(1);
        m_video = m_activity.findViewById(2);
        m_subtitle = m_activity.findViewById(3);
        idle();
    }

    private void idle() {
        // Advancing the main looper clock by 20 ms runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    // Moves the clip to a position in milliseconds and lets the subtitle poll run.
    private void at(int _nPosition) {
        m_video.seekTo(_nPosition);
        idle();
    }

    private void play(String _sName) {
        m_activity.playVideo(_sName);
        idle();
    }

    private List<String> callbacks() {
        List<String> sent = new ArrayList<>();
        // Each UnitySendMessage call becomes one entry, formatted by the stub as
        // UnitySendMessage(object, method, message); tests compare the whole list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.add(item.msg);
        return sent;
    }

    private void assertTornDown() {
        assertEquals(ShadowVideoView.STOP, shadowOf(m_video).getCurrentVideoState());
        assertEquals(View.INVISIBLE, m_root.getVisibility());
        assertEquals(View.INVISIBLE, m_video.getVisibility());
        assertEquals(View.INVISIBLE, m_subtitle.getVisibility());
        assertEquals("", m_subtitle.getText().toString());
    }

    @Test
    public void startLaysHiddenOverlayOverPlayer() {
        // The overlay root hangs directly off the activity's content frame and holds the video and
        // subtitle views, all hidden until a clip plays.
        assertSame(m_activity.findViewById(android.R.id.content), m_root.getParent());
        assertSame(m_root, m_video.getParent());
        assertSame(m_root, m_subtitle.getParent());
        assertEquals(View.INVISIBLE, m_root.getVisibility());
        assertEquals(View.INVISIBLE, m_video.getVisibility());
        assertEquals(View.INVISIBLE, m_subtitle.getVisibility());
    }

    @Test
    public void playVideoShowsOverlayAndPlaysRawClip() {
        play("intro_team");
        assertEquals(View.VISIBLE, m_root.getVisibility());
        assertEquals(View.VISIBLE, m_video.getVisibility());
        assertEquals(View.VISIBLE, m_subtitle.getVisibility());
        assertTrue(m_video.isPlaying());
        // The clip name becomes a raw resource URI of this package; the next line checks that a
        // raw resource with that name exists.
        assertEquals("android.resource://com.evvito.videoplayer/raw/intro_team", shadowOf(m_video).getVideoURIString());
        assertEquals(R.raw.intro_team, m_activity.getResources().getIdentifier("intro_team", "raw", m_activity.getPackageName()));
    }

    @Test
    public void cueShowsFromItsTenthUntilItsEnd() {
        // Worked case: the start of 1.25 s is expected to count from 1200 ms, the tenth it falls
        // in, while the end stays at 1.25 + 1.0 = 2.25 s. So the cue shows at 1200 and 2250 ms but
        // not at 1190 or 2260 ms.
        m_activity.addSubtitle("Hello", 1.25f, 1.0f);
        play("intro_team");
        at(1190);
        assertEquals("", m_subtitle.getText().toString());
        at(1200);
        assertEquals("Hello", m_subtitle.getText().toString());
        at(2250);
        assertEquals("Hello", m_subtitle.getText().toString());
        at(2260);
        assertEquals("", m_subtitle.getText().toString());
    }

    @Test
    public void secondCueInSameTenthReplacesFirst() {
        // Both starts, 1.2 and 1.29 s, fall in the 1200 ms tenth, and the cue added later is the
        // one shown.
        m_activity.addSubtitle("First", 1.2f, 1.0f);
        m_activity.addSubtitle("Second", 1.29f, 1.0f);
        play("intro_team");
        at(1200);
        assertEquals("Second", m_subtitle.getText().toString());
    }

    @Test
    public void clearedCuesNoLongerShow() {
        m_activity.addSubtitle("Hello", 1.0f, 1.0f);
        m_activity.clearSubtitles();
        play("intro_team");
        at(1000);
        assertEquals("", m_subtitle.getText().toString());
    }

    @Test
    public void endVideoAndTouchTearDownAndCallBack() {
        // endVideo and a touch on the video each tear down and send exactly one callback, so after
        // the second clip the log holds two.
        m_activity.setCallbackUnity("Game", "OnVideoEnd", "intro");
        play("intro_team");
        m_activity.endVideo();
        idle();
        assertTornDown();
        assertEquals(List.of("UnitySendMessage(Game, OnVideoEnd, intro)"), callbacks());

        play("intro_android");
        m_video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertTornDown();
        assertEquals(2, callbacks().size());
    }

    @Test
    public void completionTearsDownAndCallsBack() {
        m_activity.setCallbackUnity("Game", "OnVideoEnd", "intro");
        m_activity.addSubtitle("Hello", 1.0f, 5.0f);
        play("intro_team");
        at(1000);
        // The listener is called by hand because the clip never reaches its end here; the cue
        // still showing at 1000 ms must be cleared by the teardown.
        shadowOf(m_video).getOnCompletionListener().onCompletion(null);
        idle();
        assertTornDown();
        assertEquals(List.of("UnitySendMessage(Game, OnVideoEnd, intro)"), callbacks());
    }

    @Test
    public void callbackWithTwoArgumentsSendsEmptyMessage() {
        m_activity.setCallbackUnity("Game", "OnVideoEnd");
        play("intro_team");
        m_activity.endVideo();
        idle();
        assertEquals(List.of("UnitySendMessage(Game, OnVideoEnd, )"), callbacks());
    }

    @Test
    public void noCallbackWithoutNamesOrWithoutClip() {
        // With no clip played, endVideo leaves the video unstopped and sends nothing, even once
        // callback names are set.
        m_activity.endVideo();
        idle();
        m_activity.setCallbackUnity("Game", "OnVideoEnd");
        m_activity.endVideo();
        idle();
        assertEquals(View.INVISIBLE, m_root.getVisibility());
        assertNotEquals(ShadowVideoView.STOP, shadowOf(m_video).getCurrentVideoState());

        // An empty object or method name stops the callback even though a clip was playing.
        m_activity.setCallbackUnity("Game", "");
        play("intro_team");
        m_activity.endVideo();
        idle();
        m_activity.setCallbackUnity("", "OnVideoEnd");
        play("intro_team");
        m_activity.endVideo();
        idle();
        assertEquals(List.of(), callbacks());
    }

    @Test
    public void setFontUsesFontFromAssets() {
        Typeface before = m_subtitle.getTypeface();
        // A bare font name is looked up in assets/fonts with .ttf appended, as the log message
        // checked in the next test shows for Missing.
        m_activity.setFont("DejaVuSans");
        idle();
        assertNotSame(before, m_subtitle.getTypeface());
    }

    @Test
    public void setFontTakesUpperCaseExtensionAndLogsUnknownName() {
        m_activity.setFont("DejaVuSans.TTF");
        idle();
        Typeface found = m_subtitle.getTypeface();
        assertNotSame(Typeface.DEFAULT, found);

        // An unknown name leaves the previous typeface in place and logs a message under SUBVID.
        m_activity.setFont("Missing");
        idle();
        assertSame(found, m_subtitle.getTypeface());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SUBVID");
        assertEquals("Missing.ttf is not existed in assets/fonts/ folder.", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void styleSettersShapeSubtitleBox() {
        // The setters are called before play; the box ends up exactly 300 by 80, and since
        // getTextSize reports pixels, the text size reads back as 30.
        m_activity.setBackgroundColor(0xff203040);
        m_activity.setMaxWidth(300);
        m_activity.setMaxHeight(80);
        m_activity.setPadding(1, 2, 3, 4);
        m_activity.setMaxTextSize(30);
        play("intro_team");
        assertEquals(0xff203040, ((ColorDrawable) m_subtitle.getBackground()).getColor());
        assertEquals(300, m_subtitle.getWidth());
        assertEquals(80, m_subtitle.getHeight());
        assertEquals(1, m_subtitle.getPaddingLeft());
        assertEquals(2, m_subtitle.getPaddingTop());
        assertEquals(3, m_subtitle.getPaddingRight());
        assertEquals(4, m_subtitle.getPaddingBottom());
        assertEquals(30f, m_subtitle.getTextSize(), 0f);
    }

    @Test
    public void longCueShrinksToFitBoxAndShortCueKeepsSetSize() {
        // A 200 by 60 box less 4 px padding on each side leaves 52 px of text height. The long cue
        // at 1000 ms must drop below 30 and fit in 52. The short cue at 2000 ms, after the first
        // has ended at 1.5 s, is back at 30 because fitting restarts from the set size.
        m_activity.setMaxWidth(200);
        m_activity.setMaxHeight(60);
        m_activity.setPadding(4, 4, 4, 4);
        m_activity.setMaxTextSize(30);
        m_activity.addSubtitle("A cue far too long to fit this small box at the size that was set", 1.0f, 0.5f);
        m_activity.addSubtitle("Short", 2.0f, 0.5f);
        play("intro_team");
        at(1000);
        assertTrue(m_subtitle.getTextSize() < 30f);
        assertTrue(m_subtitle.getLayout().getHeight() <= 60 - 8);
        at(2000);
        assertEquals(30f, m_subtitle.getTextSize(), 0f);
    }

    @Test
    public void pauseAndResumeKeepPositionAndCue() {
        m_activity.addSubtitle("Hello", 1.0f, 5.0f);
        play("intro_team");
        at(1000);
        at(1500);
        // Pausing is expected to suspend the clip and take m_statusChecker off m_handler, so the
        // poll stops.
        m_controller.pause();
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(m_video).getCurrentVideoState());
        assertFalse(m_activity.m_handler.hasCallbacks(m_activity.m_statusChecker));
        // A suspended clip loses its position and the box its text.
        m_video.seekTo(0);
        m_subtitle.setText("");
        m_controller.resume();
        assertEquals(ShadowVideoView.RESUME, shadowOf(m_video).getCurrentVideoState());
        assertTrue(m_activity.m_handler.hasCallbacks(m_activity.m_statusChecker));
        // Resume must restore the 1500 ms position held before the pause, which brings the cue
        // back once the poll reruns.
        assertEquals(1500, m_video.getCurrentPosition());
        assertEquals("Hello", m_subtitle.getText().toString());
    }
}
