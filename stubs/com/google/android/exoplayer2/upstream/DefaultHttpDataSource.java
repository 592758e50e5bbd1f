// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. Its factory
// keeps the request headers it is given, with only the members the app calls.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {

    private DefaultHttpDataSource() {}

    public static final class Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clear();
            this.defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }
    }
}
