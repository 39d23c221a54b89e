/*
 * An empty subclass of Unity's player activity that adds no behaviour of its own.
 */
package com.obrario.android.app;

import com.unity3d.player.UnityPlayerActivity;

public class BaseActivity extends UnityPlayerActivity {
}
