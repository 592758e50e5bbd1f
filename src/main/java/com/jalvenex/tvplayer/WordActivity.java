/*
 * Shows a list of section headers and a channel grid, and lets the user switch between the
 * sections. On creation it lays the window out under a transparent status bar, deletes one stored
 * preference file and adds a loading overlay over the layout. It also builds a ChannelLoader that
 * shares a set of atomic references, a header map and the views with the picker code. A background
 * thread downloads a JSON array from an address built from Lic.SHEET_URL plus "/word", and takes
 * the keys of the first object as headers. It restores the last header saved in "m3u_meta", sets
 * defaultKey to that header's value and queues the loader on a single-thread executor. A picker
 * card opens a dialog of the headers, and choosing one resets the shared state, saves the choice
 * and queues the loader again. Back first closes the dialog, then hides the content pane, then
 * finishes.
 */
package com.jalvenex.tvplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity declares no fields: all state is held in locals of initializeLogic that its lambdas
 * and listeners capture.
 */
public class WordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initializeLogic later calls setContentView again with activity_section_picker, so every
        // findViewById in this class resolves against that second layout.
        setContentView(R.layout.word);
        initialize(savedInstanceState);
        initializeLogic();
    }

    // BACK that a focused card or list leaves unhandled takes the back button's steps.
    @Override
    public void onBackPressed() {
        // performClick runs whatever listener ivBack holds when back is pressed. That is the
        // dialog-then-pane-then-finish listener attached further down in initializeLogic. If the
        // layout has no ivBack view, this call throws a NullPointerException.
        findViewById(R.id.ivBack).performClick();
    }

    /**
     * Runs entirely on the main thread and returns before any network data arrives. Everything
     * after that happens through the captured lambdas. loaderRef is filled before the sheet thread
     * starts, so that thread's UI callback always finds the loader.
     */
    private void initializeLogic() {
        // --- Tam ekran + status/nav bar seffaf ---
        {
            android.view.Window w = getWindow();
            // The translucent-status flag must be cleared, because while it is set the platform
            // ignores the color given to setStatusBarColor.
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decor = w.getDecorView();
            // LAYOUT_FULLSCREEN lets the content draw under the status bar, and LAYOUT_STABLE
            // keeps the reported insets the same when the system bars show or hide.
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.setStatusBarColor(0x00000000);
            w.setNavigationBarColor(Color.parseColor("#000000"));
        }

        setContentView(R.layout.activity_section_picker);
        // Pixels per dp. Every size below is a dp value multiplied by this factor; for example, a
        // 14dp corner at density 2.0 becomes 28px.
        final float density = getResources().getDisplayMetrics().density;

        // --- Cache temizliği ---
        try {
            // Deletes the XML file that backs the "m3u_cache" preferences, using the platform's
            // dataDir/shared_prefs path layout. Any failure is swallowed so that startup carries
            // on.
            File prefFile = new File(getApplicationInfo().dataDir + "/shared_prefs/m3u_cache.xml");
            if (prefFile.exists()) prefFile.delete();
        } catch (Throwable ignored) {}

        // Holds "last_header", the most recently chosen section. The code below also reopens the
        // same "m3u_meta" file under the names listPrefs and getSharedPreferences.
        SharedPreferences meta = getSharedPreferences("m3u_meta", MODE_PRIVATE);
        WordM3uCache playlistCache = new WordM3uCache(this);

        // ---- View refs ----
        final Toolbar _toolbar = findViewById(R.id.toolbar);
        final ImageView iv_back = findViewById(R.id.ivBack);

        // ✅ Düzenle ikonu + Arama ikonu
        final ImageView iv_edit = findViewById(R.id.ivEdit);
        final ImageView ivSearch = findViewById(R.id.ivSearch);

        final TextView _title = findViewById(R.id.tvTitle);
        final View cardPicker = findViewById(R.id.cardPicker);
        final TextView tvPickerTitle = findViewById(R.id.tvPickerTitle);
        final ImageView ivPickerDrop = findViewById(R.id.ivPickerDrop);

        final ListView _listview1 = findViewById(R.id.lvCategories);
        final ListView _listview2 = findViewById(R.id.lvChannels);

        // The scroll view and grid are created in code rather than taken from the layout. This
        // file only toggles their visibility, and both are passed to the loader.
        final android.widget.ScrollView _scrollView1 = new android.widget.ScrollView(this);
        final android.widget.GridLayout _gridLayout1 = new android.widget.GridLayout(this);
        // R.id.content acts as a detail pane. When it is VISIBLE, back returns to the grid instead
        // of leaving the activity.
        final View _tweepane = findViewById(R.id.content);

        if (_title != null) _title.setText("Live TV");
        if (tvPickerTitle != null) tvPickerTitle.setText("BOLUM SEC");
        if (iv_back != null) iv_back.setOnClickListener(v -> onBackPressed());

        // --- Loading overlay ---
        final ViewGroup root = findViewById(android.R.id.content);

        final int bgCard   = 0x1A222A31;
        final int borderGp = 0x66FFFFFF;
        // A 2dp stroke, which is 4px at density 2.0.
        final int strokeDp = (int)(2 * density);

        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setColor(bgCard); normalBg.setCornerRadius(14 * density);

        GradientDrawable focusedBg = new GradientDrawable();
        focusedBg.setColor(bgCard); focusedBg.setCornerRadius(14 * density);
        focusedBg.setStroke(strokeDp, borderGp);

        // A StateListDrawable uses the first state set that matches. The focused, selected and
        // pressed states all share the stroked background, and the empty set must come last
        // because it matches every state.
        final StateListDrawable tabSelector = new StateListDrawable();
        tabSelector.addState(new int[]{android.R.attr.state_focused},  focusedBg);
        tabSelector.addState(new int[]{android.R.attr.state_selected}, focusedBg);
        tabSelector.addState(new int[]{android.R.attr.state_pressed},  focusedBg);
        tabSelector.addState(new int[]{}, normalBg);

        // Root'a basit "Yükleniyor…" overlay
        final FrameLayout loadingOverlay = new FrameLayout(this);
        // Half-transparent ARGB fill, so the screen behind stays dimly visible while loading. The
        // overlay starts GONE.
        loadingOverlay.setBackgroundColor(0x88000000);
        loadingOverlay.setVisibility(View.GONE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int)(20 * density);
        box.setPadding(pad, pad, pad, pad);

        android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
        TextView tvLoading = new TextView(this);
        tvLoading.setText("Yükleniyor…");
        tvLoading.setTextColor(0xFFE8EDF5);
        tvLoading.setTextSize(16);
        tvLoading.setPadding(0, (int)(10 * density), 0, 0);

        box.addView(pb);
        box.addView(tvLoading);
        loadingOverlay.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Added last to android.R.id.content so that it draws above the inflated layout and covers
        // it completely.
        root.addView(loadingOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Both runnables only change visibility, so they must be run on the UI thread. They are
        // handed to the loader and used by the header click below.
        final Runnable showLoading = () -> loadingOverlay.setVisibility(View.VISIBLE);
        final Runnable hideLoading = () -> loadingOverlay.setVisibility(View.GONE);

        // --- Yön → sütun sayısı ---
        final java.util.concurrent.atomic.AtomicInteger _cols =
                new java.util.concurrent.atomic.AtomicInteger(
                        getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);

        _gridLayout1.setColumnCount(_cols.get());

        // --- Loader/Executor ---
        final java.util.concurrent.Executor exec = java.util.concurrent.Executors.newSingleThreadExecutor();
        // defaultKey holds the value of the chosen header's cell, and selectedHeader holds the
        // header's name. Both are replaced each time a header is picked.
        final java.util.concurrent.atomic.AtomicReference<String> defaultKey = new java.util.concurrent.atomic.AtomicReference<>("");
        final java.util.concurrent.atomic.AtomicReference<String> selectedHeader = new java.util.concurrent.atomic.AtomicReference<>("");
        final java.util.concurrent.atomic.AtomicReference<Runnable> loaderRef = new java.util.concurrent.atomic.AtomicReference<>(null);
        // Cleared whenever a new header is chosen, so entries from the previous section do not
        // carry over.
        final LinkedHashMap<String, String> dualUrlMap = new LinkedHashMap<>();
        // The search query and selected tab are both reset to "" on a header change.
        final java.util.concurrent.atomic.AtomicReference<String> searchQueryRef = new java.util.concurrent.atomic.AtomicReference<>("");
        final java.util.concurrent.atomic.AtomicReference<String> selectedTabRef = new java.util.concurrent.atomic.AtomicReference<>("");
        final ArrayList<String> tabTitles  = new ArrayList<>();
        final ArrayList<String> tabKeysForClick = new ArrayList<>();

        // --- Kartlar ---
        class _H {
            /**
             * The pressed state stacks a half-transparent overlay on the normal fill. The 18f
             * radius is raw pixels, because it is not multiplied by density.
             */
            Drawable cardPressedBg() {
                GradientDrawable normal = new GradientDrawable();
                normal.setColor(0xFF2A3038);
                normal.setCornerRadius(18f);
                GradientDrawable pressedOv = new GradientDrawable();
                pressedOv.setColor(0x40FF3B30);
                pressedOv.setCornerRadius(18f);
                LayerDrawable pressed = new LayerDrawable(new Drawable[]{ normal, pressedOv });
                StateListDrawable sel = new StateListDrawable();
                sel.addState(new int[]{android.R.attr.state_pressed}, pressed);
                sel.addState(new int[]{}, normal);
                return sel;
            }

            /**
             * Transparent at rest and tinted only while pressed, so the row shows whatever is
             * behind it.
             */
            Drawable rowPressedBg() {
                StateListDrawable sel = new StateListDrawable();
                sel.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x26FF3B30));
                sel.addState(new int[]{}, new ColorDrawable(0x00000000));
                return sel;
            }

            /**
             * An outer vertical row holds a horizontal line with a 34dp logo and a text column.
             * The column's weight of 1 gives it all the width left after the logo and its 10dp
             * margin.
             */
            View makeChannelRow() {
                LinearLayout row = new LinearLayout(WordActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding((int)(12*density), (int)(10*density), (int)(12*density), (int)(10*density));
                row.setBackground(rowPressedBg());

                LinearLayout topLine = new LinearLayout(WordActivity.this);
                topLine.setOrientation(LinearLayout.HORIZONTAL);
                topLine.setGravity(Gravity.CENTER_VERTICAL);

                ImageView iv = new ImageView(WordActivity.this);
                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int)(34*density), (int)(34*density));
                ivLp.rightMargin = (int)(10*density);
                iv.setLayoutParams(ivLp);
                iv.setTag("logo");

                LinearLayout textCol = new LinearLayout(WordActivity.this);
                textCol.setOrientation(LinearLayout.VERTICAL);

                TextView tvTitle = new TextView(WordActivity.this);
                tvTitle.setTextColor(0xFFFFFFFF);
                tvTitle.setTextSize(17);
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTag("title");

                TextView tvSub = new TextView(WordActivity.this);
                tvSub.setTextColor(0xFFB0B4B8);
                tvSub.setTextSize(13);
                tvSub.setTag("sub");

                textCol.addView(tvTitle);
                textCol.addView(tvSub);

                topLine.addView(iv);
                topLine.addView(textCol, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(topLine);
                return row;
            }
        }
        new _H();

        // --- Grid dizilimi ---
        final Runnable relayoutGrid = () -> {
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int gap     = (int)(12 * density);
            int colW    = Math.max(0, (screenW - (_cols.get() + 1) * gap) / _cols.get());

            for (int i = 0; i < _gridLayout1.getChildCount(); i++) {
                View child = _gridLayout1.getChildAt(i);
                // The cast expects every child to have been added with GridLayout.LayoutParams.
                GridLayout.LayoutParams lp = (GridLayout.LayoutParams) child.getLayoutParams();
                lp.width  = colW;
                lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
                // A gap-sized margin on all four sides of each child.
                lp.setMargins(gap, gap, gap, gap);
                child.setLayoutParams(lp);
            }
        };

        // --- D-Pad komşuluğu ---
        final Runnable makeGridFocusables = new Runnable() {
            @Override public void run() {
                final int n = _gridLayout1.getChildCount();
                for (int i = 0; i < n; i++) {
                    final View v = _gridLayout1.getChildAt(i);
                    v.setFocusable(true);
                    v.setClickable(true);
                    v.setOnFocusChangeListener((view, hasFocus) -> {
                        view.setScaleX(hasFocus ? 1.05f : 1f);
                        view.setScaleY(hasFocus ? 1.05f : 1f);
                    });
                    v.setOnKeyListener((view, keyCode, event) -> {
                        // Acts only on ACTION_DOWN, so one key press moves focus once.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        int total = _gridLayout1.getChildCount();

                        int idx = -1;
                        // The index is found again on every key press rather than captured, so it
                        // stays right if children are added or removed after this runs.
                        for (int k=0;k<total;k++) if (_gridLayout1.getChildAt(k)==view) { idx=k; break; }
                        if (idx < 0) return false;

                        int col = _cols.get();
                        // Row-major position. For example, with 3 columns, index 4 gives r = 1 and
                        // c = 1. LEFT then goes to 3, RIGHT to 5 if it exists, UP to 1, and DOWN
                        // to 7 if it exists.
                        int r = idx / col, c = idx % col;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (c > 0) { _gridLayout1.getChildAt(idx-1).requestFocus(); return true; }
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // Stops at the last column and also at the end of a short last
                                // row.
                                if (c < col-1 && idx+1 < total) { _gridLayout1.getChildAt(idx+1).requestFocus(); return true; }
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (r > 0 && idx-col >= 0) { _gridLayout1.getChildAt(idx-col).requestFocus(); return true; }
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                // For example, with 5 children in 3 columns, index 2 would need
                                // index 5, which is not less than 5, so DOWN falls through.
                                if (idx+col < total) { _gridLayout1.getChildAt(idx+col).requestFocus(); return true; }
                                break;
                        }
                        // Returning false at an edge leaves the key to the framework's default
                        // focus search.
                        return false;
                    });
                }
            }
        };

        // --- Güvenli UI executor ---
        final java.util.concurrent.Executor uiExec = new java.util.concurrent.Executor() {
            @Override public void execute(Runnable r) {
                if (isFinishing()) return;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    try { r.run(); } catch (Throwable ignored) {}
                });
            }
        };

        // --- ChannelLoader kurulum ---
        final SharedPreferences listPrefs = getSharedPreferences("m3u_meta", Context.MODE_PRIVATE);
        final java.util.function.Function<String,String> lastIndexKey =
                (urlOrHeader) -> "last_index_" + Integer.toHexString((urlOrHeader==null?"":urlOrHeader).hashCode());

        // Receives the same atomic references, map and views that the picker code changes.
        // Whatever the picker writes before submitting the loader is what that run reads.
        ChannelLoader chLoader = new ChannelLoader(
                this,
                defaultKey,
                playlistCache,
                uiExec,
                showLoading,
                meta,
                hideLoading,
                dualUrlMap,
                tvPickerTitle,
                selectedHeader,
                _title,
                _gridLayout1,
                _scrollView1,
                _tweepane,
                density,
                _listview1,
                _listview2,
                listPrefs,
                lastIndexKey,
                PseudoLivePlayerActivity.class,
                exec
        );


        // Stored as a Runnable and run later on exec. It reads defaultKey each run, so
        // defaultKey must be set before the loader is submitted.
        loaderRef.set(chLoader);

        // Holds the header dialog while it is open, so both back paths can dismiss it. The
        // dialog's dismiss listener clears it.
        final java.util.concurrent.atomic.AtomicReference<AlertDialog> _listDialogRef = new java.util.concurrent.atomic.AtomicReference<>(null);

        // Geri butonu
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Back goes through three steps in order: an open dialog is closed first, then a
                // visible content pane is hidden, and only then does the activity finish.
                AlertDialog dlg = _listDialogRef.get();
                if (dlg != null && dlg.isShowing()) { dlg.dismiss(); return; }

                if (_tweepane.getVisibility() == View.VISIBLE) {
                    // Leaving the pane restores the title to the current header, shows the grid
                    // and scroll view again, and hides this back button.
                    _title.setText(selectedHeader.get());
                    _tweepane.setVisibility(View.GONE);
                    _gridLayout1.setVisibility(View.VISIBLE);
                    _scrollView1.setVisibility(View.VISIBLE);
                    iv_back.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });

        // Back tuşu (TV)
        View _r = getWindow().getDecorView().findViewById(android.R.id.content);
        // The content root is made focusable in touch mode and given focus, so BACK reaches this
        // listener even when no other view holds focus.
        _r.setFocusableInTouchMode(true);
        _r.requestFocus();
        _r.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int kc, KeyEvent ev) {
                // Acts on ACTION_UP and consumes it, following the same three steps as the back
                // button. Every other key returns false and goes on to other handlers.
                if (kc == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                    AlertDialog dlg = _listDialogRef.get();
                    if (dlg != null && dlg.isShowing()) { dlg.dismiss(); return true; }
                    if (_tweepane.getVisibility() == View.VISIBLE) {
                        _title.setText(selectedHeader.get());
                        _tweepane.setVisibility(View.GONE);
                        _gridLayout1.setVisibility(View.VISIBLE);
                        _scrollView1.setVisibility(View.VISIBLE);
                        iv_back.setVisibility(View.GONE);
                        return true;
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });

        // Sheet çekme
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                final String API = Lic.SHEET_URL + "/word";
                URL url = new URL(API);
                conn = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 8 seconds and each read up to 10 seconds; after that
                // an exception sends control to the catch below.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

                final String body;
                {
                    java.io.InputStream is = conn.getInputStream();
                    java.io.Reader reader = new java.io.InputStreamReader(is, "UTF-8");
                    // The cap counts chars, not bytes: 2 * 1024 * 1024 = 2,097,152 chars. The
                    // StringBuilder starts at min(cap, 64K) = 65,536 chars.
                    final int MAX_BYTES = 2 * 1024 * 1024;
                    int read, total = 0;
                    StringBuilder sb = new StringBuilder(Math.min(MAX_BYTES, 64 * 1024));
                    char[] buf = new char[8 * 1024];
                    // Each read asks for at most min(8192, cap - total) chars, so the last read
                    // cannot go past the cap. For example, at total 2,093,000 only 4,152 more are
                    // requested. read returns -1 at the end of the stream, which ends the loop.
                    while ((read = reader.read(buf, 0, Math.min(buf.length, MAX_BYTES - total))) > 0) {
                        sb.append(buf, 0, read);
                        total += read;
                        if (total >= MAX_BYTES) break;
                    }
                    reader.close();
                    body = sb.toString();
                }

                // The body must be a JSON array whose first element is an object. A body cut off
                // at the cap, or any other malformed body, throws here and is handled by the
                // catch.
                JSONArray arr = new JSONArray(body);
                if (arr.length() == 0) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Sheet boş.", Toast.LENGTH_LONG).show());
                    // This early return still passes through the finally block, so the connection
                    // is closed.
                    return;
                }

                final JSONObject row = arr.getJSONObject(0);
                final ArrayList<String> headers = new ArrayList<>();
                JSONArray names = row.names();
                // Each key of the first object becomes a header, in the order that
                // JSONObject.names reports them. The key's value is later used as defaultKey.
                if (names != null) for (int i = 0; i < names.length(); i++) headers.add(names.getString(i));

                runOnUiThread(() -> {
                    if (headers.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Liste başlığı bulunamadı.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Sheets varsayıldı → kanal grid göster
                    getIntent().putExtra("enable_channel_list", true);

                    // Son seçili başlık
                    String lastHeader = meta.getString("last_header", "");
                    // Falls back to the first header when nothing was saved or the saved name is
                    // no longer present. For example, with headers [A, B, C]: a saved "B" gives 1,
                    // and a saved "Z" gives 0.
                    int currentIndex = 0;
                    if (lastHeader != null && lastHeader.length() > 0) {
                        for (int i = 0; i < headers.size(); i++) {
                            if (lastHeader.equals(headers.get(i))) { currentIndex = i; break; }
                        }
                    }

                    String currentHeader = headers.get(currentIndex);
                    selectedHeader.set(currentHeader);
                    _title.setText(currentHeader);
                    if (tvPickerTitle != null) tvPickerTitle.setText(currentHeader);

                    // A header with no value, or a blank one, yields "". The key is set before the
                    // loader is submitted a few lines below.
                    defaultKey.set(row.optString(currentHeader, "").trim());
                    meta.edit().putString("last_header", currentHeader).apply();

                    Runnable l0 = loaderRef.get();
                    // This first load is queued without showLoading; only the header click below
                    // shows the overlay before queuing.
                    if (l0 != null) exec.execute(l0);

                    // ====== BÖLÜM SEÇ ======
                    View.OnClickListener osc = v -> {
                        // Seçim dikdörtgenini geçici kapat
                        Drawable sel1 = _listview1 != null ? _listview1.getSelector() : null;
                        Drawable sel2 = _listview2 != null ? _listview2.getSelector() : null;
                        if (_listview1 != null) _listview1.setSelector(new ColorDrawable(Color.TRANSPARENT));
                        if (_listview2 != null) _listview2.setSelector(new ColorDrawable(Color.TRANSPARENT));

                        class CardBg {
                            /**
                             * A rounded fill of 18dp, with a border only when strokeW is above 0.
                             */
                            Drawable card(int fill, int strokeColor, int strokeW) {
                                int CARD_RADIUS_DP = 18;
                                float r = CARD_RADIUS_DP * density;
                                GradientDrawable gd = new GradientDrawable();
                                gd.setCornerRadius(r);
                                gd.setColor(fill);
                                if (strokeW > 0) gd.setStroke(strokeW, strokeColor);
                                return gd;
                            }

                            /**
                             * The activated, selected, focused and pressed states all get the
                             * white card with an accent border, and every other state gets the
                             * dark card. The empty set comes last because the first match wins.
                             */
                            StateListDrawable selector() {
                                StateListDrawable sld = new StateListDrawable();
                                int colorAccent = 0xFFFF3B30;
                                int white       = 0xFFFFFFFF;
                                int cardDark    = 0xFF2B2F36;

                                int strokePx = (int)(2 * density);
                                Drawable selectedBg = card(white, colorAccent, strokePx);
                                Drawable dark       = card(cardDark, 0, 0);

                                sld.addState(new int[]{android.R.attr.state_activated}, selectedBg);
                                sld.addState(new int[]{android.R.attr.state_selected},  selectedBg);
                                sld.addState(new int[]{android.R.attr.state_focused},   selectedBg);
                                sld.addState(new int[]{android.R.attr.state_pressed},   selectedBg);
                                sld.addState(new int[]{}, dark);
                                return sld;
                            }

                            /**
                             * Mirrors selector(): black text on the white card and light grey on
                             * the dark card, so the title stays readable in both states.
                             */
                            ColorStateList titleColors() {
                                int lightGrey= 0xFFE8EDF5;
                                int[][] s = {{android.R.attr.state_activated},{android.R.attr.state_selected},{android.R.attr.state_focused},{android.R.attr.state_pressed},{}};
                                int[] c = {Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, lightGrey};
                                return new ColorStateList(s, c);
                            }
                        }
                        final CardBg CB = new CardBg();

                        // Looks up a drawable by name at runtime. A result of 0 means no resource
                        // with that name exists, and the platform play icon is used instead.
                        int iconRes = getResources().getIdentifier("ic_playlist_red", "drawable", getPackageName());
                        if (iconRes == 0) iconRes = android.R.drawable.ic_media_play;
                        final int ICON = iconRes;

                        // Başlık
                        TextView dlgTitle = new TextView(this);
                        dlgTitle.setText("Bölüm seç");
                        dlgTitle.setTextColor(0xFFFFFFFF);
                        dlgTitle.setTextSize(20);
                        dlgTitle.setTypeface(null, android.graphics.Typeface.BOLD);
                        int dlgPad = (int)(16 * density);
                        int pad2 = (int)(12 * density);
                        dlgTitle.setPadding(dlgPad, pad2, dlgPad, pad2);
                        dlgTitle.setBackgroundColor(0xFF2A3036);

                        // Liste
                        ListView lv = new ListView(this);
                        // A transparent 10dp divider acts purely as spacing between the cards.
                        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                        lv.setDividerHeight((int)(10 * density));
                        int listPad = (int)(18 * density);
                        lv.setPadding(listPad, dlgPad, listPad, dlgPad);
                        // With clipToPadding off, rows can scroll into the 18dp side padding and
                        // the 16dp top and bottom padding instead of being cut off at it.
                        lv.setClipToPadding(false);
                        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
                        lv.setBackgroundColor(0xFF1B2128);
                        // Single choice makes the checked position the source of each row's
                        // activated state. With items unable to take focus, the ListView itself
                        // keeps D-pad focus and moves its selection.
                        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        lv.setItemsCanFocus(false);
                        lv.setFocusable(true);
                        lv.setFocusableInTouchMode(true);

                        AlertDialog dlg = new AlertDialog.Builder(this)
                                .setCustomTitle(dlgTitle)
                                .setView(lv)
                                .create();

                        if (dlg.getWindow() != null)
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF121619));
                        _listDialogRef.set(dlg);

                        // Adapter
                        final BaseAdapter hAdapter = new BaseAdapter() {
                            @Override public int getCount() { return headers.size(); }
                            @Override public Object getItem(int p) { return headers.get(p); }
                            @Override public long getItemId(int p) { return p; }

                            @Override public View getView(int p, View cv, ViewGroup parent) {
                                LinearLayout row;
                                if (cv instanceof LinearLayout) {
                                    row = (LinearLayout) cv;
                                } else {
                                    row = new LinearLayout(WordActivity.this);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                }
                                // Rows are made non-clickable and non-focusable so the ListView
                                // receives taps and key presses.
                                row.setBackground(CB.selector());
                                int pad = (int)(16 * density);
                                row.setPadding(pad, pad, pad, pad);
                                row.setClickable(false);
                                row.setFocusable(false);
                                row.setFocusableInTouchMode(false);

                                ImageView icon;
                                TextView title;

                                if (row.getChildCount() == 0) {
                                    icon = new ImageView(WordActivity.this);
                                    LinearLayout.LayoutParams ivLp =
                                            new LinearLayout.LayoutParams((int)(28 * density),(int)(28 * density));
                                    ivLp.rightMargin = (int)(12 * density);
                                    icon.setLayoutParams(ivLp);
                                    row.addView(icon);

                                    title = new TextView(WordActivity.this);
                                    title.setTextSize(18);
                                    title.setTypeface(null, Typeface.BOLD);
                                    title.setSingleLine(true);
                                    title.setEllipsize(TextUtils.TruncateAt.END);
                                    title.setTextColor(CB.titleColors());
                                    row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                } else {
                                    icon = (ImageView) row.getChildAt(0);
                                    title= (TextView)  row.getChildAt(1);
                                }

                                icon.setImageResource(ICON);
                                icon.setColorFilter(0xFFFF3B30);
                                title.setText(headers.get(p));
                                // A row looks highlighted only when it is the checked position.
                                // The selection listener keeps that position in step with the
                                // D-pad.
                                row.setActivated(p == lv.getCheckedItemPosition());
                                return row;
                            }
                        };

                        lv.setAdapter(hAdapter);

                        lv.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                // The checked item follows the D-pad selection, and
                                // notifyDataSetChanged rebinds the rows so their activated state
                                // is updated.
                                lv.setItemChecked(position, true);
                                ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
                            }
                            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
                                lv.clearChoices();
                                ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
                            }
                        });

                        // Posted so it runs after the list is attached and laid out. It checks the
                        // saved header, scrolls to it and gives the list focus, so the D-pad
                        // starts on the current section. An empty adapter skips all of this.
                        lv.post(() -> {
                            if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0) return;
                            int target = 0;
                            String last = getSharedPreferences("m3u_meta", MODE_PRIVATE).getString("last_header", "");
                            if (last != null && last.length() > 0) {
                                for (int i = 0; i < headers.size(); i++) {
                                    if (last.equals(headers.get(i))) { target = i; break; }
                                }
                            }
                            lv.setItemChecked(target, true);
                            lv.setSelection(target);
                            lv.requestFocus();
                        });

                        // Tıklama
                        android.widget.AdapterView.OnItemClickListener ilc =
                                (parent, view, position, id) -> {
                                    String chosen = headers.get(position);

                                    // Resets the map, the search query and the tab before the new
                                    // section loads, so the previous section's state does not leak
                                    // into it.
                                    dualUrlMap.clear();
                                    searchQueryRef.set("");
                                    selectedTabRef.set("");

                                    selectedHeader.set(chosen);
                                    _title.setText(chosen);
                                    if (tvPickerTitle != null) tvPickerTitle.setText(chosen);

                                    // The same steps as the first load: take the cell value, trim
                                    // it and store it in defaultKey, then save the name as
                                    // last_header so it is restored next time.
                                    defaultKey.set(row.optString(chosen, "").trim());
                                    getSharedPreferences("m3u_meta", MODE_PRIVATE)
                                            .edit().putString("last_header", chosen).apply();

                                    // Returns to the grid view in case a content pane was open.
                                    _tweepane.setVisibility(View.GONE);
                                    _gridLayout1.setVisibility(View.VISIBLE);
                                    _scrollView1.setVisibility(View.VISIBLE);
                                    iv_back.setVisibility(View.GONE);

                                    showLoading.run();
                                    Runnable l2 = loaderRef.get();
                                    // Queued on the single worker thread, behind any load already
                                    // running.
                                    if (l2 != null) exec.execute(l2);

                                    // Dismissing last fires the dismiss listener, which clears
                                    // _listDialogRef and restores the list selectors.
                                    dlg.dismiss();
                                };
                        lv.setOnItemClickListener(ilc);

                        // Clearing the reference means the back paths no longer treat a dialog as
                        // open.
                        dlg.setOnDismissListener(d -> {
                            _listDialogRef.set(null);
                            if (_listview1 != null && sel1 != null) _listview1.setSelector(sel1);
                            if (_listview2 != null && sel2 != null) _listview2.setSelector(sel2);
                        });
                        dlg.show();
                    };

                    // --- Kart/odak/klavye ---
                    if (cardPicker != null) {
                        final int CARD_RADIUS_DP   = 18;
                        final int CARD_BG_ARGB     = 0xFF2B2F36;
                        final int FOCUS_ARGB       = 0xFFFFFFFF;

                        float r = CARD_RADIUS_DP * density;
                        GradientDrawable normal = new GradientDrawable();
                        normal.setCornerRadius(r);
                        normal.setColor(CARD_BG_ARGB);

                        GradientDrawable focused = new GradientDrawable();
                        focused.setCornerRadius(r);
                        focused.setColor(FOCUS_ARGB);

                        StateListDrawable sld = new StateListDrawable();
                        sld.addState(new int[]{ android.R.attr.state_activated }, focused);
                        sld.addState(new int[]{ android.R.attr.state_selected  }, focused);
                        sld.addState(new int[]{ android.R.attr.state_focused   }, focused);
                        sld.addState(new int[]{ android.R.attr.state_pressed   }, focused);
                        sld.addState(new int[]{}, normal);
                        cardPicker.setBackground(sld);

                        cardPicker.setFocusable(true);
                        cardPicker.setFocusableInTouchMode(true);
                        cardPicker.setClickable(true);
                        // The activated state, not just focus, drives the text and icon color
                        // lists below.
                        cardPicker.setOnFocusChangeListener((vv, hasFocus) -> vv.setActivated(hasFocus));

                        // Because the card is focusable in touch mode, a first tap would normally
                        // only give it focus. Clicking on ACTION_UP opens the dialog on a single
                        // tap.
                        cardPicker.setOnTouchListener((vv, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                vv.performClick();
                                return true;
                            }
                            return false;
                        });

                        // DPAD_CENTER and ENTER click on the down event and consume it.
                        cardPicker.setOnKeyListener((vv, keyCode, event) -> {
                            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                                vv.performClick();
                                return true;
                            }
                            return false;
                        });

                        if (tvPickerTitle != null) {
                            int lightGrey   = 0xFFE8EDF5;

                            int[][] stText = {
                                    new int[]{ android.R.attr.state_activated },
                                    new int[]{ android.R.attr.state_selected  },
                                    new int[]{ android.R.attr.state_focused   },
                                    new int[]{ android.R.attr.state_pressed   },
                                    new int[]{}
                            };
                            int[] colTextFocused = {
                                    Color.BLACK,
                                    Color.BLACK,
                                    Color.BLACK,
                                    Color.BLACK,
                                    lightGrey
                            };
                            tvPickerTitle.setTextColor(new ColorStateList(stText, colTextFocused));
                            // With duplicateParentState, the title takes on the card's states, so
                            // its colors switch along with the card background.
                            tvPickerTitle.setDuplicateParentStateEnabled(true);
                            tvPickerTitle.setClickable(true);
                            tvPickerTitle.setOnClickListener(view -> cardPicker.performClick());
                        }

                        if (ivPickerDrop != null) {
                            int lightGrey   = 0xFFE8EDF5;

                            int[][] stIcon = {
                                    new int[]{ android.R.attr.state_activated },
                                    new int[]{ android.R.attr.state_selected  },
                                    new int[]{ android.R.attr.state_focused   },
                                    new int[]{ android.R.attr.state_pressed   },
                                    new int[]{}
                            };
                            int[] iconTint   = { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, lightGrey  };
                            ivPickerDrop.setImageTintList(new ColorStateList(stIcon, iconTint));
                            // The icon tint follows the card's state in the same way as the title.
                            ivPickerDrop.setDuplicateParentStateEnabled(true);
                            ivPickerDrop.setClickable(true);
                            ivPickerDrop.setOnClickListener(view -> cardPicker.performClick());
                        }

                        cardPicker.setOnClickListener(osc);
                    }
                    // Runs outside the null check: the card and the drop icon are both set to open
                    // the dialog directly. The drop icon's earlier listener, which went through
                    // cardPicker, is replaced.
                    cardPicker.setClickable(true);
                    cardPicker.setOnClickListener(osc);
                    ivPickerDrop.setClickable(true);
                    ivPickerDrop.setOnClickListener(osc);
                });

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Listeler yüklenemedi.", Toast.LENGTH_LONG).show());
            } finally {
                // Runs on success, on the early return and on failure alike.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ================= Helpers =================
    @Deprecated public void showMessage(String _s) { Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show(); }
    /**
     * Coordinates relative to the window, not the screen.
     */
    @Deprecated public int getLocationX(View _v) { int[] _loc = new int[2]; _v.getLocationInWindow(_loc); return _loc[0]; }
    @Deprecated public int getLocationY(View _v) { int[] _loc = new int[2]; _v.getLocationInWindow(_loc); return _loc[1]; }
    /**
     * Returns a value from _min to _max, both included. For example, min 3 and max 5 calls
     * nextInt(3), which gives 0 to 2, then adds 3 to give 3 to 5. If _max is less than _min,
     * nextInt receives a bound of 0 or less and throws IllegalArgumentException.
     */
    @Deprecated public int getRandom(int _min, int _max) { Random random = new Random(); return random.nextInt(_max - _min + 1) + _min; }
    @Deprecated public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
        ArrayList<Double> _result = new ArrayList<Double>();
        // A SparseBooleanArray can also hold false entries for unchecked positions, which is why
        // each value is tested. Keys come back as doubles.
        SparseBooleanArray _arr = _list.getCheckedItemPositions();
        for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
            if (_arr.valueAt(_iIdx)) _result.add((double) _arr.keyAt(_iIdx));
        }
        return _result;
    }
    @Deprecated public float getDip(int _input) {
        // Converts dp to pixels; for example, 10 at density 2.0 gives 20.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
    }
    @Deprecated public int getDisplayWidthPixels() { return getResources().getDisplayMetrics().widthPixels; }
    @Deprecated public int getDisplayHeightPixels() { return getResources().getDisplayMetrics().heightPixels; }

    /**
     * Called by onCreate before initializeLogic and does nothing.
     */
    private void initialize(Bundle _savedInstanceState) { }
}
