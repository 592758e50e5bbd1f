// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
package com.google.android.exoplayer2;

public final class C {
    private C() {}

    /** A time or duration not known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
}
