// Stand-in for the Unity engine's UnityPlayerActivity, which cannot be had here: a plain Activity
// for MainActivity to extend, with no game behind it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
