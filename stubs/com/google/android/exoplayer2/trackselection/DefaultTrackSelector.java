// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps the parameters it is given: per renderer, an override for a set of groups, and disabled renderers. */
public class DefaultTrackSelector extends MappingTrackSelector {

    private Parameters parameters = new Parameters(new HashMap<>(), new HashSet<>());

    public DefaultTrackSelector(Context context) {}

    public Parameters getParameters() {
        return parameters;
    }

    public Parameters.Builder buildUponParameters() {
        return new Parameters.Builder(parameters);
    }

    public void setParameters(Parameters.Builder builder) {
        parameters = builder.build();
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectionOverride)) return false;
            SelectionOverride other = (SelectionOverride) o;
            return groupIndex == other.groupIndex && Arrays.equals(tracks, other.tracks);
        }

        @Override
        public int hashCode() {
            return 31 * groupIndex + Arrays.hashCode(tracks);
        }
    }

    public static final class Parameters {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;
        private final Set<Integer> disabled;

        private Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides, Set<Integer> disabled) {
            this.overrides = overrides;
            this.disabled = disabled;
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> m = overrides.get(rendererIndex);
            return m == null ? null : m.get(groups);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabled.contains(rendererIndex);
        }

        public static final class Builder {
            private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();
            private final Set<Integer> disabled;

            private Builder(Parameters from) {
                from.overrides.forEach((k, v) -> overrides.put(k, new HashMap<>(v)));
                disabled = new HashSet<>(from.disabled);
            }

            public Builder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
                overrides.computeIfAbsent(rendererIndex, k -> new HashMap<>()).put(groups, override);
                return this;
            }

            public Builder clearSelectionOverrides(int rendererIndex) {
                overrides.remove(rendererIndex);
                return this;
            }

            public Builder setRendererDisabled(int rendererIndex, boolean disabled) {
                if (disabled) this.disabled.add(rendererIndex);
                else this.disabled.remove(rendererIndex);
                return this;
            }

            public Parameters build() {
                return new Parameters(overrides, disabled);
            }
        }
    }
}
