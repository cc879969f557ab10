/*
 * Runs one full scripted session. It styles the subtitle box, queues three cues, registers an end
 * callback and plays the clip. It then steps through the first five seconds, printing each change
 * of text or size. Finally it fires completion and prints the callback the stub logged.
 */
package com.evvito.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: it plays the part of the game's scripts. Android (Robolectric) starts MainActivity
 * over the Unity player stand-in; the script styles the subtitle box, adds cues and plays a clip.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setFont("DejaVuSans.ttf");
        activity.setBackgroundColor(0x80000000);
        activity.setMaxWidth(480);
        activity.setMaxHeight(90);
        activity.setPadding(8, 4, 8, 4);
        activity.setMaxTextSize(36);
        activity.addSubtitle("Welcome to the team.", 0.5f, 1.5f);
        activity.addSubtitle("This cue is a good deal longer than the others, so the subtitle box draws it smaller to fit.", 2.0f, 1.5f);
        activity.addSubtitle("Good luck!", 4.0f, 0.8f);
        activity.setCallbackUnity("GameManager", "OnIntroEnded", "intro_team");
        activity.playVideo("intro_team");

        VideoView video = activity.findViewById(2);
        TextView subtitle = activity.findViewById(3);
        // Robolectric's VideoView does not advance by itself: the clip is moved along by hand, and
        // each change of the subtitle box is printed.
        String shown = null;
        // Steps of 100 ms match the tenths that cue starts are counted in, so each start at 0.5,
        // 2.0 and 4.0 s is reached exactly.
        for (int position = 0; position <= 5000; position += 100) {
            video.seekTo(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The size is part of the compared string, so a line prints when only the size changes
            // as well as when the text does.
            String now = String.format("size %4.1f  \"%s\"", subtitle.getTextSize(), subtitle.getText());
            if (!now.equals(shown))
                System.out.printf("%5d ms  %s%n", position, shown = now);
        }
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // This idle() runs every pending task rather than a 20 ms span, so teardown and the
        // callback are done before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("end callback: " + item.msg);
    }
}
