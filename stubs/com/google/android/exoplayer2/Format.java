// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
package com.google.android.exoplayer2;

public final class Format {
    public final int width;
    public final int height;
    public final String label;
    public final String language;

    private Format(Builder b) {
        width = b.width;
        height = b.height;
        label = b.label;
        language = b.language;
    }

    public static final class Builder {
        private int width = -1;
        private int height = -1;
        private String label;
        private String language;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
