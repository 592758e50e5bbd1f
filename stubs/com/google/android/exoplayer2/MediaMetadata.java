// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
package com.google.android.exoplayer2;

public final class MediaMetadata {
    public final CharSequence title;

    private MediaMetadata(CharSequence title) {
        this.title = title;
    }

    public static final class Builder {
        private CharSequence title;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(title);
        }
    }
}
