/*
 * Builds and shows a settings dialog for an ExoPlayer instance, letting the user pick a video
 * resolution, an audio track, a subtitle track or a playback speed. showUnifiedSelectionDialog
 * builds the whole view tree in code: a header with a close button and a title, a content frame,
 * and a column of four icon tabs. Tapping a tab highlights it and rebuilds the frame through
 * updateContent, which reads the selector's current mapped track info and hands it to one list
 * builder. Track choices become DefaultTrackSelector overrides or renderer disable flags, speed
 * choices go to setPlaybackSpeed, and every choice then dismisses the dialog kept in the shared
 * dialog field.
 */
package com.jalvenex.tvplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackSelectionHelper {

    /**
     * Used for every view built here, for resources and for loading the font asset.
     */
    private final Context context;

    private final ExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    /**
     * Holds the dialog most recently created by showUnifiedSelectionDialog; the close button and
     * every list click listener read it when clicked to dismiss it, so each click path checks it
     * for null first.
     */
    private AlertDialog dialog;

    private final int PRIMARY_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private final int UNSELECTED_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private final int SELECTED_ACCENT_COLOR = Color.parseColor("#901615"); // Koyu kırmızı
    private final int ICON_TINT_SELECTED = Color.parseColor("#FFFFFF");
    private final int ICON_TINT_NORMAL = Color.parseColor("#9A9A9A");
    /**
     * Indexed in parallel with PLAYBACK_SPEED_LABELS: both hold eight entries, and a list position
     * picks the label and the speed at the same index, so the arrays must keep the same order and
     * length.
     */
    private final static float[] PLAYBACK_SPEEDS = { 0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f };
    private final String[] PLAYBACK_SPEED_LABELS = { "0.25x", "0.5x", "0.75x", "normal", "1.25x", "1.5x", "1.75x", "2.0x" };

    /**
     * Applied to titles, the empty message and list rows; the constructor sets it to the asset
     * font or, if loading fails, to Typeface.DEFAULT.
     */
    private Typeface customTypeface;

    public TrackSelectionHelper(Context context, ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.context = context;
        this.player = player;
        this.trackSelector = trackSelector;
        // Loading the asset font can throw if the asset is missing or unreadable, so any exception
        // falls back to the system default font instead of breaking construction.
        try {
            this.customTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/omarfont.ttf");
        } catch (Exception e) {
            this.customTypeface = Typeface.DEFAULT;
        }

    }

    /**
     * Converts density-independent pixels to pixels with the display density, rounded to the
     * nearest int; for example 380 dp at density 2.0 gives 760 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private void applyCustomFont(TextView textView) {
        // Skips null views, so callers may pass the result of a lookup without checking it.
        if (textView != null && this.customTypeface != null) {
            textView.setTypeface(this.customTypeface);
        }
    }

    /**
     * Must run after builder.create() so the window exists; a null dialog or window leaves the
     * default styling.
     */
    private void styleAlertDialog(AlertDialog dialog) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        // A transparent window background leaves only the layout's own background drawable
        // visible, while the 0.6 dim darkens the screen behind the dialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.6f);
    }

    public void showUnifiedSelectionDialog() {
        // Does nothing when no player or selector was given, since every tab reads one of them.
        if (player == null || trackSelector == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FrameLayout rootLayout = new FrameLayout(context);

        LinearLayout dialogMainLayout = new LinearLayout(context);
        dialogMainLayout.setOrientation(LinearLayout.VERTICAL);
        dialogMainLayout.setBackgroundResource(R.drawable.bg_glass_dialog);

        // The panel has a fixed width of 380 dp and is centered inside the root FrameLayout; its
        // height follows the content.
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(dpToPx(380), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogParams.gravity = Gravity.CENTER;
        dialogMainLayout.setLayoutParams(dialogParams);

        RelativeLayout header = new RelativeLayout(context);
        header.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(8));

        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_close);
        closeButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeParams);
        // Reads the dialog field when clicked, by which time it has been set further down in this
        // method.
        closeButton.setOnClickListener(v -> { if (dialog != null) dialog.dismiss(); });
        // Reads the theme's borderless ripple as a foreground; the TypedArray is recycled right
        // after the drawable is taken.
        TypedArray ripple = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        closeButton.setForeground(ripple.getDrawable(0));
        ripple.recycle();

        TextView titleView = new TextView(context);
        titleView.setText("Ayarlar");
        titleView.setTextColor(PRIMARY_TEXT_COLOR);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        applyCustomFont(titleView);
        // Adds bold on top of whichever font applyCustomFont just set, so the order of these two
        // calls matters.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title sits at the end edge and the close button at the start edge of the same header
        // row.
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleView.setLayoutParams(titleParams);

        header.addView(closeButton);
        header.addView(titleView);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The minimum height keeps the panel from shrinking when a tab shows only the short empty
        // message.
        contentLayout.setMinimumHeight(dpToPx(280));
        contentLayout.setGravity(Gravity.CENTER);

        LinearLayout sideBar = new LinearLayout(context);
        sideBar.setOrientation(LinearLayout.VERTICAL);
        sideBar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        sideBar.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Zero width with weight 1 lets the content frame take all width left over after the 60 dp
        // sidebar.
        LinearLayout.LayoutParams contentFrameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // The frame is added before the sidebar, so in a horizontal layout the icon column ends up
        // on the trailing side.
        contentLayout.addView(contentFrame, contentFrameParams);

        LinearLayout.LayoutParams sideBarParams = new LinearLayout.LayoutParams(dpToPx(60), ViewGroup.LayoutParams.WRAP_CONTENT);
        sideBarParams.gravity = Gravity.CENTER_VERTICAL;
        contentLayout.addView(sideBar, sideBarParams);

        dialogMainLayout.addView(header);
        View divider = new View(context);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
        divider.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        dialogMainLayout.addView(divider);
        dialogMainLayout.addView(contentLayout);

        rootLayout.addView(dialogMainLayout);

        // The order of these icons must match the cases in updateContent: 0 video, 1 audio, 2
        // subtitles, 3 speed.
        int[] iconResources = {
            R.drawable.ic_quality_setting, // Video
            R.drawable.ic_audio_setting,   // Ses
            R.drawable.ic_subtitle_setting, // Altyazı
            R.drawable.ic_speed_setting    // Hız
        };
        // Filled by the loop below in tab order and captured by the click listener, so a button's
        // list index equals its tab index.
        List<ImageView> sideBarButtons = new ArrayList<>();

        // The tag holds the boxed tab index set in the loop, so the cast unboxes it; the same
        // index drives both the icon highlight and the content rebuild.
        View.OnClickListener sideBarClickListener = v -> {
            int selectedIndex = (int) v.getTag();
            updateIconTabs(sideBarButtons, selectedIndex);
            updateContent(contentFrame, selectedIndex);
        };

        for (int i = 0; i < iconResources.length; i++) {
            ImageView button = new ImageView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
            params.setMargins(0, dpToPx(8), 0, dpToPx(8));
            button.setLayoutParams(params);

            button.setImageResource(iconResources[i]);
            button.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            button.setBackgroundResource(R.drawable.bg_glass_dialog);
            // Stores the tab index that the shared click listener reads back.
            button.setTag(i);
            button.setOnClickListener(sideBarClickListener);

            // Each button gets its own ripple drawable from a fresh TypedArray, recycled once the
            // drawable is taken.
            TypedArray rippleButtonSide = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
            button.setForeground(rippleButtonSide.getDrawable(0));
            rippleButtonSide.recycle();

            sideBar.addView(button);
            sideBarButtons.add(button);
        }

        builder.setView(rootLayout);
        // The field is assigned here, before any tab content exists, so list click listeners and
        // the close button can dismiss this dialog.
        dialog = builder.create();
        styleAlertDialog(dialog);

        // Opens on the first tab, the video quality list, before the dialog is shown.
        updateIconTabs(sideBarButtons, 0);
        updateContent(contentFrame, 0);

        dialog.show();
    }

    private void updateIconTabs(List<ImageView> buttons, int selectedTabIndex) {
        // Resets every button on each call so only the selected tab stays fully opaque and tinted
        // with the selected color.
        for (int i = 0; i < buttons.size(); i++) {
            ImageView button = buttons.get(i);
            if (i == selectedTabIndex) {
                button.setAlpha(1.0f);
                button.setColorFilter(ICON_TINT_SELECTED);
            } else {
                button.setAlpha(0.7f);
                button.setColorFilter(ICON_TINT_NORMAL);
            }
        }
    }

    private void updateContent(FrameLayout contentFrame, int tabIndex) {
        // Clearing first makes a tab switch replace the old list instead of stacking views in the
        // frame.
        contentFrame.removeAllViews();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Mapped track info is null when the selector has not mapped any tracks yet, so every tab,
        // speed included, then shows the empty message.
        if (mappedTrackInfo == null) {
            showEmptyView(contentFrame);
            return;
        }

        // A tab index outside 0 to 3, or a builder that returns null because it has nothing to
        // offer, leaves listView null and falls through to the empty message.
        ListView listView = null;
        switch (tabIndex) {
            case 0: listView = createQualityListView(mappedTrackInfo); break;
            case 1: listView = createAudioListView(mappedTrackInfo); break;
            case 2: listView = createSubtitleListView(mappedTrackInfo); break;
            case 3: listView = createSpeedListView(); break;
        }

        if (listView != null) {
            contentFrame.addView(listView);
        } else {
            showEmptyView(contentFrame);
        }
    }

    /**
     * Fills the whole frame with a centered message.
     */
    private void showEmptyView(FrameLayout parent) {
        TextView emptyView = new TextView(context);
        emptyView.setText("Hiçbir seçenek mevcut değil");
        emptyView.setTextColor(PRIMARY_TEXT_COLOR);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        applyCustomFont(emptyView);
        emptyView.setGravity(Gravity.CENTER);
        parent.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private ListView createQualityListView(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        int rendererIndex = -1;
        // Only the first renderer of video type is used; if there is none the tab shows the empty
        // message.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                rendererIndex = i;
                break;
            }
        }
        if (rendererIndex == -1) return null;

        List<ResolutionTrack> resolutionTracks = new ArrayList<>();
        Set<String> addedLabels = new HashSet<>();

        // Walks every track in every group of that renderer; the override records the group and
        // track index at which each resolution label first appears.
        for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(rendererIndex).length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex).length; trackIndex++) {
                Format format = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex).getFormat(trackIndex);
                // Skips formats without known positive dimensions, which cannot be labelled.
                if (format.width > 0 && format.height > 0) {
                    String resolutionLabel = getResolutionLabel(format.width, format.height);
                    // A set rejects repeated labels, so for heights 1080, 720, 1080 only the first
                    // 1080p track and the 720p track are kept.
                    if (addedLabels.add(resolutionLabel)) {
                        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
                        resolutionTracks.add(new ResolutionTrack(resolutionLabel, format.height, override));
                    }
                }
            }
        }

        if (resolutionTracks.isEmpty()) return null;
        // Sorts by height, highest first, so the list reads from best to lowest quality.
        Collections.sort(resolutionTracks, (t1, t2) -> Integer.compare(t2.height, t1.height));

        List<String> trackNames = new ArrayList<>();
        List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
        // An automatic entry is offered only when there are at least two resolutions; with it,
        // every list position is one more than its index in overrides.
        boolean hasAutoOption = resolutionTracks.size() > 1;

        if (hasAutoOption) trackNames.add("otomatik");
        for (ResolutionTrack track : resolutionTracks) {
            trackNames.add(track.label);
            overrides.add(track.override);
        }

        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        DefaultTrackSelector.SelectionOverride currentOverride = params.getSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex));
        // Defaults to the first row, which is the automatic entry or, without one, the highest
        // resolution; a stored override that matches no kept track also ends up here.
        int selectedPosition = 0;
        if (currentOverride != null) {
            for (int i = 0; i < overrides.size(); i++) {
                if (currentOverride.equals(overrides.get(i))) {
                    selectedPosition = hasAutoOption ? i + 1 : i;
                    break;
                }
            }
        }

        ListView listView = createBaseListView();
        listView.setAdapter(new TrackItemAdapter(context, trackNames, selectedPosition));
        int finalRendererIndex = rendererIndex;
        // With the automatic entry, position 0 clears overrides and position 2 applies
        // overrides.get(1); without it, positions map straight to overrides. The track groups come
        // from the mapped info captured when this list was built.
        listView.setOnItemClickListener((p, v, pos, id) -> {
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
            if (hasAutoOption) {
                if (pos == 0) parametersBuilder.clearSelectionOverrides(finalRendererIndex);
                else parametersBuilder.setSelectionOverride(finalRendererIndex, mappedTrackInfo.getTrackGroups(finalRendererIndex), overrides.get(pos - 1));
            } else {
                parametersBuilder.setSelectionOverride(finalRendererIndex, mappedTrackInfo.getTrackGroups(finalRendererIndex), overrides.get(pos));
            }
            // Passing the builder commits the new parameters to the selector before the dialog
            // closes.
            trackSelector.setParameters(parametersBuilder);
            if (dialog != null) dialog.dismiss();
        });
        return listView;
    }

    /**
     * Uses the first audio renderer and offers one entry per track group, always selecting track 0
     * of the group.
     */
    private ListView createAudioListView(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        int rendererIndex = -1;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                rendererIndex = i;
                break;
            }
        }
        if (rendererIndex == -1) return null;

        List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
        List<String> trackNames = new ArrayList<>();
        Set<String> addedLabels = new HashSet<>();

        for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(rendererIndex).length; groupIndex++) {
            Format format = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex).getFormat(0);
            String label = format.label;
            // Label falls back to the language and then to a numbered name; the number is the
            // count of names accepted so far plus one.
            if (TextUtils.isEmpty(label)) {
                label = TextUtils.isEmpty(format.language) ? "مسار صوت " + (trackNames.size() + 1) : format.language;
            }

            // A group whose label repeats an earlier one is dropped, so two groups both tagged
            // with the same language show as a single entry.
            if (addedLabels.add(label)) {
                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, 0);
                overrides.add(override);
                trackNames.add(label);
            }
        }

        // With one distinct track or none there is nothing to choose, so the tab shows the empty
        // message.
        if (trackNames.size() <= 1) return null;

        List<String> displayNames = new ArrayList<>();
        displayNames.add("otomatik");
        displayNames.addAll(trackNames);

        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        DefaultTrackSelector.SelectionOverride currentOverride = params.getSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex));
        int selectedPosition = 0;
        if (currentOverride != null) {
            for (int i = 0; i < overrides.size(); i++) {
                if (currentOverride.equals(overrides.get(i))) {
                    // Adds one because the automatic entry occupies position 0.
                    selectedPosition = i + 1;
                    break;
                }
            }
        }

        ListView listView = createBaseListView();
        listView.setAdapter(new TrackItemAdapter(context, displayNames, selectedPosition));
        int finalRendererIndex = rendererIndex;
        listView.setOnItemClickListener((p, v, pos, id) -> {
            // Every audio choice re-enables the audio renderer, in case it was disabled earlier.
            DefaultTrackSelector.Parameters.Builder p_builder = trackSelector.buildUponParameters()
                .setRendererDisabled(finalRendererIndex, false);
            // Position 0 clears the override so the selector chooses the audio track itself; any
            // other position applies overrides.get(pos - 1).
            if (pos == 0) {
                p_builder.clearSelectionOverrides(finalRendererIndex);
            } else {
                    p_builder.setSelectionOverride(finalRendererIndex, mappedTrackInfo.getTrackGroups(finalRendererIndex), overrides.get(pos - 1));
            }

            trackSelector.setParameters(p_builder);
            if (dialog != null) dialog.dismiss();
        });
        return listView;
    }

    /**
     * Unlike the audio list, subtitle entries are not deduplicated, so every text track group gets
     * its own row.
     */
    private ListView createSubtitleListView(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        int rendererIndex = -1;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                rendererIndex = i;
                break;
            }
        }
        if (rendererIndex == -1) return null;

        List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
        List<String> trackNames = new ArrayList<>();

        for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(rendererIndex).length; groupIndex++) {
            Format format = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex).getFormat(0);
            String label = format.label;
            if (TextUtils.isEmpty(label)) {
                label = TextUtils.isEmpty(format.language) ? "çeviri " + (trackNames.size() + 1) : format.language;
            }
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, 0);
            overrides.add(override);
            trackNames.add(label);
        }

        if (trackNames.isEmpty()) return null;

        List<String> displayNames = new ArrayList<>();
        // Position 0 is the entry that turns subtitles off.
        displayNames.add("Durmak");
        displayNames.addAll(trackNames);

        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        boolean isDisabled = params.getRendererDisabled(rendererIndex);
        DefaultTrackSelector.SelectionOverride currentOverride = params.getSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex));

        int selectedPosition = 0;
        // Position 0 stays highlighted when the text renderer is disabled and also when it is
        // enabled with no override of its own.
        if (!isDisabled && currentOverride != null) {
            for (int i = 0; i < overrides.size(); i++) {
                if (currentOverride.equals(overrides.get(i))) {
                    selectedPosition = i + 1;
                    break;
                }
            }
        }

        ListView listView = createBaseListView();
        listView.setAdapter(new TrackItemAdapter(context, displayNames, selectedPosition));
        int finalRendererIndex = rendererIndex;
        listView.setOnItemClickListener((p, v, pos, id) -> {
            DefaultTrackSelector.Parameters.Builder pb = trackSelector.buildUponParameters();
            // Choosing position 0 disables the text renderer and drops its override; any other
            // position re-enables it and selects track 0 of the chosen group.
            if (pos == 0) {
                pb.setRendererDisabled(finalRendererIndex, true)
                    .clearSelectionOverrides(finalRendererIndex);
            } else {
                pb.setRendererDisabled(finalRendererIndex, false)
                    .setSelectionOverride(finalRendererIndex, mappedTrackInfo.getTrackGroups(finalRendererIndex), overrides.get(pos - 1));
            }
            trackSelector.setParameters(pb);
            if (dialog != null) dialog.dismiss();
        });

        return listView;
    }

    private ListView createSpeedListView() {
        // Float speeds are compared with a 0.01 tolerance; for example a current speed of 1.5
        // matches index 5, while 1.1 matches nothing and falls back to index 3, the normal 1.0
        // entry.
        float currentSpeed = player.getPlaybackParameters().speed;
        int selectedPosition = -1;
        for (int i = 0; i < PLAYBACK_SPEEDS.length; i++) {
            if (Math.abs(PLAYBACK_SPEEDS[i] - currentSpeed) < 0.01f) {
                selectedPosition = i;
                break;
            }
        }
        if (selectedPosition == -1) selectedPosition = 3;

        ListView listView = createBaseListView();
        listView.setAdapter(new TrackItemAdapter(context, Arrays.asList(PLAYBACK_SPEED_LABELS), selectedPosition));
        // The list position indexes PLAYBACK_SPEEDS directly, which holds because the adapter
        // shows PLAYBACK_SPEED_LABELS in the same order.
        listView.setOnItemClickListener((p, v, pos, id) -> {
            float newSpeed = PLAYBACK_SPEEDS[pos];
            player.setPlaybackSpeed(newSpeed);
            if (dialog != null) dialog.dismiss();
        });
        return listView;
    }

    /**
     * Shared by all four tabs: no dividers and 8 dp of vertical padding around the rows.
     */
    private ListView createBaseListView() {
        ListView listView = new ListView(context);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setPadding(0, dpToPx(8), 0, dpToPx(8));
        return listView;
    }

    /**
     * The label depends only on the height, taking the highest threshold reached; 1200 gives
     * 1080p, and heights below 240 keep their own value, so 144 gives 144p.
     */
    private String getResolutionLabel(int width, int height) {
        if (height >= 2160) return "4K";
        if (height >= 1440) return "1440p";
        if (height >= 1080) return "1080p";
        if (height >= 720) return "720p";
        if (height >= 480) return "480p";
        if (height >= 360) return "360p";
        if (height >= 240) return "240p";
        return height + "p";
    }

    /**
     * Pairs a resolution label with the height used for sorting and the override to apply when
     * that row is picked.
     */
    private static class ResolutionTrack {
        String label;
        int height;
        DefaultTrackSelector.SelectionOverride override;

        ResolutionTrack(String label, int height, DefaultTrackSelector.SelectionOverride override) {
            this.label = label;
            this.height = height;
            this.override = override;
        }
    }

     /**
      * An inner class, so it reuses the outer font, colors and applyCustomFont; it marks the row
      * at selectedPosition with the accent color, bold text and a visible checkmark.
      */
     private class TrackItemAdapter extends ArrayAdapter<String> {
        private final int selectedPosition;

        public TrackItemAdapter(Context context, List<String> items, int selectedPosition) {
            super(context, R.layout.custom_track_selection_item, items);
            this.selectedPosition = selectedPosition;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given; both branches below reset color, typeface
            // and checkmark visibility, so no styling carries over from a row's earlier position.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.custom_track_selection_item, parent, false);
            }

            // The item layout must contain views with these two ids, since the lookups are used
            // without null checks.
            TextView textView = v.findViewById(R.id.track_text);
            ImageView checkmark = v.findViewById(R.id.checkmark_icon);
            String item = getItem(position);
            textView.setText(item);
            applyCustomFont(textView);
            if (position == selectedPosition) {
                textView.setTextColor(SELECTED_ACCENT_COLOR);
                textView.setTypeface(customTypeface, Typeface.BOLD);
                checkmark.setVisibility(View.VISIBLE);
                checkmark.setColorFilter(SELECTED_ACCENT_COLOR);
            } else {
                textView.setTextColor(UNSELECTED_TEXT_COLOR);
                textView.setTypeface(customTypeface, Typeface.NORMAL);
                checkmark.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
