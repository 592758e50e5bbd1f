// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps the
// data source factory it is given and makes sources that report their media item back.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    private final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public MediaSource createMediaSource(MediaItem mediaItem) {
        return () -> mediaItem;
    }
}
