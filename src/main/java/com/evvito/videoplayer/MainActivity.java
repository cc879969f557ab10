/*
 * Overlays a full-screen video view and a subtitle caption on top of the Unity player activity,
 * and drives both from public methods. Callers queue subtitles, style the caption, register an end
 * callback and then start a raw-resource video. A handler loop polls the playback position and
 * shows or clears caption text from a map keyed by each subtitle's begin time in tenths of a
 * second. When playback completes or the video is touched, the overlay is hidden and a Unity
 * message is sent. Pause and resume stop and restart the loop and restore the saved position.
 */
package com.evvito.videoplayer;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends UnityPlayerActivity {

    final String TAG = "SUBVID";
    RelativeLayout m_Root;
    VideoView m_Video;
    AutoResizeTextView m_SubtitleText;
    /**
     * True once the current subtitle's time has run out and its text was cleared; it stops the
     * clear from repeating on every poll and stops onResume from restoring the text.
     */
    boolean m_bOnEnd;
    boolean m_bIsCurrentlyPlaying;
    String m_sNameMovie;
    Subtitle m_CurrentSub;
    String m_sEndVideoGameObjectName;
    String m_sEndVideoMethodName;
    String m_sEndVideoMessage;
    /**
     * Playback position in milliseconds saved by onPause and sought back to by onResume.
     */
    int m_nPositionPause;
    float m_fScale;
    int m_nInterval;
    float m_fTextMaxSize;
    int m_nBackgroundColor, m_nMaxWidth, m_nMaxHeight, m_nPadLeft, m_nPadTop, m_nPadRight, m_nPadBottom;
    Typeface m_CurrentFont;

    /**
     * Keyed by begin time in tenths of a second, so two subtitles that start in the same tenth
     * share a key and the later put replaces the earlier.
     */
    private TreeMap<Integer, Subtitle> m_Subtitles;

    Handler m_handler;
    Runnable m_statusChecker;

    private void callbackEndVideo() {
        // The names start as empty strings in onCreate, so no message is sent until
        // setCallbackUnity has given both an object and a method name.
        if (!"".equals(m_sEndVideoGameObjectName) && !"".equals(m_sEndVideoMethodName))
            UnityPlayer.UnitySendMessage(m_sEndVideoGameObjectName, m_sEndVideoMethodName, m_sEndVideoMessage);
    }

    private void updateSubtitles() {
        try {
            if(m_Video.isPlaying()) {
                // Milliseconds divided by 100 with integer division gives the same tenth-of-second
                // key that addSubtitle builds; for example, 2340 ms gives 23.
                int tenth = m_Video.getCurrentPosition() / 100;
                // Exact-key lookup, so a subtitle is picked up only by a poll whose position falls
                // inside its 100 ms window; between starts the last text stays until its end time.
                Subtitle sub = m_Subtitles.get(tenth);
                if (sub != null && (m_CurrentSub == null || m_CurrentSub.m_text != sub.m_text)) {
                    m_bOnEnd = false;
                    m_CurrentSub = sub;
                    m_SubtitleText.setText(sub.m_text);
                    Log.d(TAG, "SIZE " + m_SubtitleText.getTextSize());
                }

                // m_begin and m_duration are in seconds and the position is in milliseconds, hence
                // the factor of 1000; a subtitle beginning at 2.35 s and lasting 1.5 s is cleared
                // once the position passes 3850 ms.
                if (m_CurrentSub != null &&
                        (m_CurrentSub.m_begin + m_CurrentSub.m_duration) * 1000.0f < m_Video.getCurrentPosition()
                        && m_bOnEnd == false) {
                    m_SubtitleText.setText("");
                    m_bOnEnd = true;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    public void addSubtitle(String _pText, float _pBegin, float _pDuration)
    {
        // Stores by begin time in tenths, truncated: a begin of 2.35 s gives key 23.
        m_Subtitles.put((int)(_pBegin * 10), new Subtitle(_pText, _pBegin, _pDuration));
    }

    public void clearSubtitles(){
        m_Subtitles.clear();
        Log.d(TAG, "Subtitles cleared");
    }

    public void endVideo()
    {
        // The teardown runs on the video view's UI thread; the isPlaying guard makes a second
        // call, or a touch after playback has already stopped, do nothing.
        m_Video.post(new Runnable() {
            @Override
            public void run() {
                if (m_Video != null && m_Video.isPlaying()) {
                    m_Video.stopPlayback();
                    m_Video.clearFocus();
                    m_Video.setVisibility(View.INVISIBLE);
                    m_Root.post(new Runnable() {
                        @Override
                        public void run() {
                            m_Root.setVisibility(View.INVISIBLE);
                        }
                    });
                    m_SubtitleText.post(new Runnable() {
                        @Override
                        public void run() {
                            m_SubtitleText.setText("");
                            m_SubtitleText.setVisibility(View.INVISIBLE);
                        }
                    });
                    // Resetting these stops onResume from restarting the video and keeps a stale
                    // subtitle from being compared against the next video's map.
                    m_bIsCurrentlyPlaying = false;
                    m_CurrentSub = null;
                    callbackEndVideo();
                }
            }
        });

    }
    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        // The root layout is added on top of Unity's own content view, and the video and caption
        // are placed inside it.
        m_Root = new RelativeLayout(this);
        m_Root.setId(1);
        addContentView(m_Root, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        m_Video = new VideoView(this);
        m_Video.setId(2);
        // Puts the video surface above the Unity surface so it is drawn in front of the game.
        m_Video.setZOrderMediaOverlay(true);
        RelativeLayout.LayoutParams paramsVideo = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsVideo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_Root.addView(m_Video, paramsVideo);

        m_SubtitleText = new AutoResizeTextView(this);
        m_SubtitleText.setId(3);
        m_SubtitleText.setText("");

        m_SubtitleText.setIncludeFontPadding(false);
        m_SubtitleText.setGravity(Gravity.CENTER_HORIZONTAL);
        // ARGB value with alpha 0x80, a half-transparent black box behind the caption.
        m_nBackgroundColor = 0x80000000;
        m_SubtitleText.setBackgroundColor(m_nBackgroundColor);
        RelativeLayout.LayoutParams paramsTxt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The caption is anchored to the bottom centre of the root layout, over the video.
        paramsTxt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsTxt.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_Root.addView(m_SubtitleText, paramsTxt);

        m_Subtitles = new TreeMap<Integer,Subtitle>();

        m_handler = new Handler();

        m_nInterval = 10;
        // This polls the subtitles about every 10 ms and posts itself again after each run;
        // onPause stops it and onResume starts it again.
        m_statusChecker = new Runnable() {
            @Override
            public void run() {
                updateSubtitles();
                m_handler.postDelayed(m_statusChecker,  m_nInterval);
            }
        };
        // Starts the loop at once; the first polls do nothing because no video is playing yet.
        m_statusChecker.run();

        m_bOnEnd = false;
        m_bIsCurrentlyPlaying = false;
        m_nPositionPause = 0;

        DisplayMetrics metrics = m_Root.getContext().getResources().getDisplayMetrics();
        // Ratio of screen density to the 160 dpi baseline; for example, a 320 dpi screen gives
        // 2.0.
        m_fScale = metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;

        m_sEndVideoGameObjectName = "";
        m_sEndVideoMessage = "";
        m_sEndVideoMethodName = "";

        m_sNameMovie = "";

        // Everything starts hidden, and playVideo is what makes the overlay visible.
        m_Root.setVisibility(View.INVISIBLE);
        m_Video.setVisibility(View.INVISIBLE);
        m_SubtitleText.setVisibility(View.INVISIBLE);
    }

    @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG, "PAUSE");
            m_handler.removeCallbacks(m_statusChecker);

        // Only a video that is playing right now has its position saved; otherwise the last saved
        // value is kept.
        if(m_Video != null && m_Video.isPlaying()) {
            m_nPositionPause = m_Video.getCurrentPosition();
            m_Video.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate already started the loop, so removing any pending run before posting keeps a
        // single polling chain instead of adding another on each resume.
        m_handler.removeCallbacks(m_statusChecker);
        m_handler.post(m_statusChecker);
        // m_bIsCurrentlyPlaying, not isPlaying, is checked because the suspended view no longer
        // reports playing.
        if(m_Video != null && m_bIsCurrentlyPlaying) {
            m_Video.requestFocus();
            m_Video.resume();
            m_Video.seekTo(m_nPositionPause);

            // Puts back the caption of the subtitle that was showing when paused, unless its time
            // had already run out.
            if(m_CurrentSub != null && !m_bOnEnd)
                m_SubtitleText.setText(m_CurrentSub.m_text);
        }
    }
    /**
     * The name is stored and the playing flag is set at once on the caller's thread, while the
     * view changes are queued with post to run on the UI thread.
     */
    public void playVideo(String _sNameMovie){
        Log.d(TAG, _sNameMovie);
        m_sNameMovie = _sNameMovie;
        m_bIsCurrentlyPlaying = true;

        m_Root.post(new Runnable() {
            @Override
            public void run() {
                m_Root.setVisibility(View.VISIBLE);
            }
        });

        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {
                m_SubtitleText.setVisibility(View.VISIBLE);
            }
        });
                m_Video.post(new Runnable() {
                    @Override
                    public void run() {
                        m_Video.setVisibility(View.VISIBLE);
                        // Loads a raw resource by name with no extension through an
                        // android.resource URI, for example a name such as intro_team.
                        m_Video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + m_sNameMovie));
                        m_Video.start();
                        m_Video.requestFocus();
                        m_Video.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Any touch on the video ends playback early and fires the Unity
                                // callback; returning false leaves the event unconsumed.
                                endVideo();
                                return false;
                            }
                        });
                        // Repeats the teardown in endVideo without its isPlaying guard, because
                        // the player has already stopped when completion fires.
                        m_Video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                m_Video.stopPlayback();
                                m_Video.clearFocus();
                                m_Video.setVisibility(View.INVISIBLE);
                                m_Root.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_Root.setVisibility(View.INVISIBLE);
                                    }
                                });
                                m_SubtitleText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_SubtitleText.setText("");
                                        m_SubtitleText.setVisibility(View.INVISIBLE);
                                    }
                                });
                                m_bIsCurrentlyPlaying = false;
                                m_CurrentSub = null;
                                callbackEndVideo();
                            }
                        });
                    }
                });
    }

    public void setBackgroundColor(int _pHtmlColorCode){
        // The value is applied as an Android ARGB colour int.
        m_nBackgroundColor = _pHtmlColorCode;
        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {
                m_SubtitleText.setBackgroundColor(m_nBackgroundColor);
            }
        });
    }

    public void setCallbackUnity(String _sObjectName, String _sMethodName){
        setCallbackUnity(_sObjectName, _sMethodName, "");
    }

    public void setCallbackUnity(String _sObjectName, String _sMethodName, String _sMessage){
        m_sEndVideoGameObjectName = _sObjectName;
        m_sEndVideoMethodName = _sMethodName;
        m_sEndVideoMessage = _sMessage;
    }

    public void setFont(String _sNameFont) {
        // An upper-case .TTF suffix becomes .ttf, and a name with no .ttf suffix gets one
        // appended: "arial" becomes "arial.ttf", but "x.otf" becomes "x.otf.ttf".
        if(_sNameFont.endsWith(".TTF")) { // font files are looked up with a lower-case extension (.ttf)
            _sNameFont = _sNameFont.replace(".TTF", ".ttf");
        }
        if(!_sNameFont.endsWith(".ttf")) {
            _sNameFont = _sNameFont.concat(".ttf");
        }
        Log.d(TAG, _sNameFont);

        try {
            // The name must match an entry in the assets/fonts folder exactly, case included;
            // otherwise only an error is logged and the current typeface stays.
            List<String> list = Arrays.asList(this.getResources().getAssets().list("fonts"));
            if(list.contains(_sNameFont)) {
                m_CurrentFont = Typeface.createFromAsset(getAssets(), "fonts/" + _sNameFont); // can throw RuntimeException
                m_SubtitleText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_SubtitleText.setTypeface(m_CurrentFont);
                    }
                });
            } else {
                Log.e(TAG, _sNameFont + " is not existed in assets/fonts/ folder.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMaxHeight(int _nHeight){
        m_nMaxHeight = _nHeight;
        // Setting both minimum and maximum to the same value fixes the caption's height.
        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {m_SubtitleText.setMaxHeight(m_nMaxHeight); m_SubtitleText.setMinHeight(m_nMaxHeight);}
        });
    }

    public void setMaxTextSize(float _fSize) {
        m_fTextMaxSize = _fSize;

        // The size is in raw pixels with no density scaling, and the caption view may still resize
        // its text within this limit.
        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {m_SubtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_fTextMaxSize);}
        });
    }

    public void setMaxWidth(int _nWidth){
        m_nMaxWidth = _nWidth;
        // Setting both minimum and maximum to the same value fixes the caption's width.
        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {m_SubtitleText.setMaxWidth(m_nMaxWidth); m_SubtitleText.setMinWidth(m_nMaxWidth);}
        });
    }

    /**
     * The values are kept in fields and applied on the UI thread through post.
     */
    public void setPadding(int _nLeft, int _nTop, int _nRight, int _nBottom){
        m_nPadLeft = _nLeft;
        m_nPadTop = _nTop;
        m_nPadRight = _nRight;
        m_nPadBottom = _nBottom;

        m_SubtitleText.post(new Runnable() {
            @Override
            public void run() {m_SubtitleText.setPadding(m_nPadLeft, m_nPadTop, m_nPadRight, m_nPadBottom);}
        });
    }
}
