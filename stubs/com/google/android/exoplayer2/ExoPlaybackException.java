// Stand-in for ExoPlayer 2.x's ExoPlaybackException (ExoPlayer 2.x with this API is not served
// here): a type the player's listener callbacks name; nothing here throws one.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
