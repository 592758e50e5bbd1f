// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    /** Where the media is, and the tag the app gave it. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final Object tag;

        private LocalConfiguration(Uri uri, Object tag) {
            this.uri = uri;
            this.tag = tag;
        }
    }

    public static final class Builder {
        private Uri uri;
        private Object tag;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();

        public Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, tag), mediaMetadata);
        }
    }
}
