// Stand-in for Unity's player activity, which Unity's engine provides on a device; the engine is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
