// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing, with only the
// members the app calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();
}
