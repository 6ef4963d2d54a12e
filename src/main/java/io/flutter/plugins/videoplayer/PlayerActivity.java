/*
 * Shows a shared player full screen and adds chapter navigation and a live-edge indicator to the
 * stock player controls. onCreate takes the PlaybackController from the PlayerHolder singleton,
 * attaches a listener and the player view to its player, and then sets up chapters and the live
 * label. onDestroy undoes those attachments because the player outlives the activity. Timeline
 * changes record the live edge and whether a live window has grown, and updateTimeUi turns that
 * into seek-control visibility, label tint and scrubber visibility.
 */
package io.flutter.plugins.videoplayer;

import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.google.android.exoplayer2.Tracks;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;

import com.google.android.exoplayer2.util.Util;

/** An activity that plays media using {@link StyledPlayerView}. */
public class PlayerActivity extends AppCompatActivity {

  StyledPlayerView playerView;
  StyledPlayerControlView controlView;
  TimeBar timeBar;
  View vodView;
  ImageButton chapterButton;
  View chapterContainer;
  View liveLabel;
  TextView titleView;
  PlaybackController playbackController; // Initialized from player Holder
  FullRowAdapter chapterAdapter;
  ChapterTracker chapterTracker;
  ScrubListener scrubListener;
  /**
   * Set in onPause from the player, then replayed and reset in onResume, so playback restarts only
   * if it was requested when the activity paused.
   */
  boolean playWhenReady = false;
  /**
   * Default start position of the first window of the latest timeline. updateTimeUi treats it as
   * the live edge.
   */
  long lastPositionMs = C.TIME_UNSET;
  /**
   * Becomes true once the window flagged by window.isDynamic reports a longer duration than before.
   * Nothing in this class sets it back to false.
   */
  boolean windowAdvanced = false;
  /**
   * Duration of the first window at the last timeline change. The next change compares against it
   * to detect a growing live window.
   */
  long previousDuration = C.TIME_UNSET;
  /** Added to the shared player in onCreate and removed from it in onDestroy. */
  Player.Listener listener;

  // Activity lifecycle.

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutResources.playerLayout);
    // The controller is whatever was last stored in PlayerHolder. If nothing was stored it is
    // null, and the addListener call below fails.
    playbackController = PlayerHolder.getInstance().getPlaybackController();

    // Only onTimelineChanged and onPlaybackStateChanged add behaviour. Every other callback passes
    // its arguments unchanged to the Player.Listener default.
    listener = new Player.Listener() {
      @Override
      public void onTimelineChanged(Timeline timeline, int reason) {
        // Reads the first window in non-shuffled order. Only that window feeds the live-edge and
        // duration checks.
        int i = timeline.getFirstWindowIndex(false);
        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(i, window);
        lastPositionMs = window.getDefaultPositionMs();

        if (window.isDynamic) {
          // Example: a dynamic window measured at 60000 ms and then at 65000 ms sets
          // windowAdvanced. The first timeline only records the baseline, because previousDuration
          // is still unset.
          if (previousDuration != C.TIME_UNSET) {
            if (window.getDurationMs() > previousDuration) {
              windowAdvanced = true;
            }
          }
        }

        // Updated for every window, dynamic or not.
        previousDuration = window.getDurationMs();

        // Refreshed here so that the seek controls and the live label follow each timeline change,
        // not only progress ticks.
        updateTimeUi();
        Player.Listener.super.onTimelineChanged(timeline, reason);
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
          // -2 differs from RESULT_OK (-1), which the back callback sets, so the caller can tell a
          // video that ended from a user who left.
          setResult(-2);
          finish(); // Finish when video ends
        } else if (state == Player.STATE_IDLE) {
          // The idle state resets the duration baseline to the player's current duration.
          previousDuration = playbackController.getPlayer().getDuration();
        }
      }

      @Override public void onDeviceVolumeChanged(int i, boolean b) {
        Player.Listener.super.onDeviceVolumeChanged(i, b);
      }

      @Override public void onPlayWhenReadyChanged(boolean b, int i) {
        Player.Listener.super.onPlayWhenReadyChanged(b, i);
      }

      @Override public void onIsLoadingChanged(boolean b) {
        Player.Listener.super.onIsLoadingChanged(b);
      }

      @Override public void onRepeatModeChanged(int i) {
        Player.Listener.super.onRepeatModeChanged(i);
      }

      @Override public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
      }

      @Override public void onPlayerStateChanged(boolean b, int i) {
        Player.Listener.super.onPlayerStateChanged(b, i);
      }

      @Override public void onLoadingChanged(boolean b) {
        Player.Listener.super.onLoadingChanged(b);
      }

      @Override public void onMediaMetadataChanged(MediaMetadata mediaItem) {
        Player.Listener.super.onMediaMetadataChanged(mediaItem);
      }

      @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelections) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelections);
      }

      @Override public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
      }

      @Override public void onIsPlayingChanged(boolean b) {
        Player.Listener.super.onIsPlayingChanged(b);
      }

      @Override public void onShuffleModeEnabledChanged(boolean b) {
        Player.Listener.super.onShuffleModeEnabledChanged(b);
      }

      @Override public void onTracksChanged(Tracks value) {
        Player.Listener.super.onTracksChanged(value);
      }

      @Override public void onCues(List list) {
        Player.Listener.super.onCues(list);
      }

      @Override public void onSkipSilenceEnabledChanged(boolean b) {
        Player.Listener.super.onSkipSilenceEnabledChanged(b);
      }

      @Override
      public void onVideoSizeChanged(VideoSize videoSize2) {
        Player.Listener.super.onVideoSizeChanged(videoSize2);
      }

      @Override public void onCues(com.google.android.exoplayer2.text.CueGroup cues) {
        Player.Listener.super.onCues(cues);
      }

      @Override
      public void onDeviceInfoChanged(DeviceInfo value) {
        Player.Listener.super.onDeviceInfoChanged(value);
      }

      @Override
      public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
      }

      @Override
      public void onSurfaceSizeChanged(int w, int h) {
        Player.Listener.super.onSurfaceSizeChanged(w, h);
      }

      @Override
      public void onMediaItemTransition(MediaItem item, int i) {
        Player.Listener.super.onMediaItemTransition(item, i);
      }

      @Override
      public void onVolumeChanged(float f) {
        Player.Listener.super.onVolumeChanged(f);
      }

      @Override
      public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
      }

      @Override
      public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
      }

      @Override
      public void onPlaybackSuppressionReasonChanged(int value) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
      }

      @Override
      public void onAvailableCommandsChanged(Player.Commands value) {
        Player.Listener.super.onAvailableCommandsChanged(value);
      }

      @Override
      public void onMetadata(com.google.android.exoplayer2.metadata.Metadata value) {
        Player.Listener.super.onMetadata(value);
      }

      @Override
      public void onAudioSessionIdChanged(int value) {
        Player.Listener.super.onAudioSessionIdChanged(value);
      }

      @Override
      public void onPositionDiscontinuity(Player.PositionInfo first, Player.PositionInfo second, int value) {
        Player.Listener.super.onPositionDiscontinuity(first, second, value);
      }

      @Override
      public void onAudioAttributesChanged(com.google.android.exoplayer2.audio.AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
      }
    };

    playbackController.getPlayer().addListener(listener);

    playerView = findViewById(ViewIds.playerView);
    playerView.setPlayer(playbackController.getPlayer());
    titleView = findViewById(ViewIds.title);
    controlView = findViewById(ViewIds.controlView);
    timeBar = findViewById(ViewIds.timeBar);
    vodView = findViewById(ViewIds.vodView);
    chapterButton = findViewById(ViewIds.chapterButton);
    chapterContainer = findViewById(ViewIds.chapterContainer);
    liveLabel = findViewById(ViewIds.liveLabel);

    // Runs after all the findViewById calls because both methods use those views. updateChapters
    // must run first: for a seekable live item, updateLiveLabel then replaces the chapter tracker
    // as the control view's progress listener, leaving the tracker only as a scrub listener.
    updateChapters();
    updateLiveLabel();

    getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {

              @Override
              public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
              }
            });
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The player view gets each key first so its controls can handle media and d-pad keys. Keys it
    // does not handle fall back to the activity.
    return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  protected void onDestroy() {
    // Detaches this screen from the shared player, which outlives it, then clears the progress
    // listener and removes the scrub listener added for seekable live streams.
    playbackController.getPlayer().removeListener(listener);
    playerView.setPlayer(null);
    if (controlView != null) {
      controlView.setProgressUpdateListener(null);
    }
    if (timeBar != null && scrubListener != null) {
      timeBar.removeListener(scrubListener);
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {
      // Read before pausing, because pause changes the value getPlayWhenReady() reports.
      playWhenReady = playbackController.getPlayer().getPlayWhenReady();
      playbackController.pause();

      super.onPause();
  }

  @Override
  protected void onResume() {
    // Resumes only if playback was wanted when the activity paused. The flag is cleared so that a
    // later resume without a pause does not start playback again.
    if (playWhenReady) {
      playbackController.play();
      playWhenReady = false;
    }

    // The action bar is hidden only when the window has one.
    ActionBar actionBar = getActionBar();

    if (actionBar != null) {
      actionBar.hide();
    }

    // Android 11 and later hide the bars through WindowInsetsController. Older versions use the
    // system UI visibility flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);

      WindowInsetsController windowInsetsController = getWindow().getInsetsController();

      if (windowInsetsController != null) {
        getWindow()
                .getInsetsController()
                .hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());

        // Swiping from an edge shows the bars for a short time, and they hide again on their own.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // Keeps the screen on while this window is shown. Nothing in this class clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onResume();

  }

  /**
   * Does nothing when there are no chapters or when the control view or time bar is missing.
   * Otherwise it marks chapter starts on the time bar, builds the popup adapter and installs
   * ChapterTracker for progress and scrubbing.
   */
  protected void updateChapters() {
    ArrayList<Chapter> chapters = this.playbackController.getChapters();

    if (chapters.isEmpty())
      return;

    if (this.controlView == null || this.timeBar == null)
      return;

    if (this.chapterContainer != null && this.chapterButton != null) {
      this.chapterContainer.setVisibility(View.VISIBLE);
      this.chapterButton.setVisibility(View.VISIBLE);
    }

    // Only chapters after position 0 get a marker. Example: chapters at 0, 120000 and 300000 ms
    // give markers at 120000 and 300000.
    ArrayList<Chapter> extraPositions = new ArrayList<>();

    for (Chapter c : chapters) {
      if (c.getPosition() > 0) {
        extraPositions.add(c);
      }
    }

    long[] extraArr = new long[extraPositions.size()];

    for (int i = 0; i < extraPositions.size(); i++) {
      extraArr[i] = extraPositions.get(i).getPosition();
    }

    // Paired with the marker times, so every marker is drawn as not played.
    boolean[] removedArr = new boolean[extraArr.length];
    Arrays.fill(removedArr, false);
    playerView.setExtraAdGroupMarkers(extraArr, removedArr);

    Chapter[] chapterArray = chapters.toArray(new Chapter[chapters.size()]);

    chapterAdapter = new FullRowAdapter(chapterArray);

    this.chapterButton.setOnClickListener(this::onChapterButtonClick);

    // ChapterTracker scans this same list in order on every progress update and every scrub move.
    chapterTracker = new ChapterTracker(chapters);
    controlView.setProgressUpdateListener(chapterTracker);
    timeBar.addListener(chapterTracker);
  }

  private void onChapterButtonClick(View button) {
    dispatchChapterClick(chapterAdapter, button);
  }

  protected void updateLiveLabel() {
    ExoPlayer player = playbackController.getPlayer();

    // When the item is not live, the VOD view shows and the live label is hidden. Only when it is also
    // seekable does the label accept clicks and scrubbing refresh the live UI.
    if (!player.isCurrentMediaItemLive()) {
      liveLabel.setVisibility(View.GONE);
      vodView.setVisibility(View.VISIBLE);
      return;
    }

    vodView.setVisibility(View.GONE);
    liveLabel.setVisibility(View.VISIBLE);

    if (player.isCurrentMediaItemSeekable()) {
      scrubListener = new ScrubListener();
      this.timeBar.addListener(scrubListener);
      controlView.setProgressUpdateListener(scrubListener);

      // Tapping the label jumps back to the live edge.
      liveLabel.setOnClickListener(this::onLiveLabelClick);
    } else {
      liveLabel.setFocusable(false);
    }
  }

  private void onLiveLabelClick(View button) {
    // For a live item the default position is the live edge.
    playbackController.getPlayer().seekToDefaultPosition();
  }

 // Opens the control view's settings popup with the given adapter.
 private void dispatchChapterClick(RecyclerView.Adapter<?> chapterAdapter, View view) {
    // Looks up the private method displaySettingsWindow by reflection. If any lookup or
    // call fails, the click silently does nothing.
    try {
      Method f = StyledPlayerControlView.class.getDeclaredMethod("displaySettingsWindow", RecyclerView.Adapter.class, View.class);
      f.setAccessible(true);
      f.invoke(this.controlView, chapterAdapter, view);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
    }
  }

  private void seekToChapter(Chapter c) {
    playbackController.getPlayer().seekTo(c.getPosition());
  }

  private void dismissChapterPopup() {
    try {
      // Reads the private field settingsWindow as a PopupWindow. A missing field or failed access leaves the
      // popup open.
      Field field = StyledPlayerControlView.class.getDeclaredField("settingsWindow");
      field.setAccessible(true);
      PopupWindow popup = (PopupWindow) field.get(controlView);

      if (popup != null)
        popup.dismiss();
    } catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
  }

  // Private classes.

  private final class FullRowAdapter extends RecyclerView.Adapter<ChapterViewHolder> {

    private final Chapter[] chapters;
    private final StringBuilder timeBuilder;
    private final Formatter formatter;

    /**
     * The holder last bound at selectedIndex. onViewAttachedToWindow gives it focus.
     */
    ChapterViewHolder selectedHolder;
    /**
     * Starts at 0, so the first chapter shows as selected before playback syncs the selection.
     */
    private int selectedIndex;

    public FullRowAdapter(Chapter[] chapters) {
      this.chapters = chapters;
      timeBuilder = new StringBuilder();
      formatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    /**
     * Seeks only when a different row is chosen, so tapping the highlighted row just closes the
     * popup. syncSelection keeps selectedIndex in step with playback, so tapping the current
     * chapter does not jump back to its start.
     */
    private void selectChapter(final int index, View view) {
      if (index != selectedIndex) {
        selectedIndex = index;
        seekToChapter(chapters[index]);
      }
      dismissChapterPopup();
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Rows are inflated with the control view's context. A null control view fails here.
      StyledPlayerControlView controlView = Objects.requireNonNull(PlayerActivity.this.controlView);
      View chapterView = LayoutInflater.from(controlView.getContext()).inflate(LayoutResources.chapterItemLayout, parent, false);
      return new ChapterViewHolder(chapterView);
    }

    @Override
    public void onBindViewHolder(ChapterViewHolder holder, @SuppressLint("RecyclerView") final int position) {
      if (position < this.chapters.length) {
        Chapter c = this.chapters[position];
        // Formats the chapter start as a time string, reusing one builder and one formatter for
        // every row.
        String durationString = Util.getStringForTime(timeBuilder, formatter, c.getPosition());
        holder.durationView.setText(durationString);
        holder.titleView.setText(c.getTitle());
      }

      if (position == selectedIndex) {
        selectedHolder = holder;
        holder.itemView.setSelected(true);
        holder.selectedIndicator.setVisibility(View.VISIBLE);
      } else {
        holder.itemView.setSelected(false);
        holder.selectedIndicator.setVisibility(View.INVISIBLE);
      }

      // The lambda keeps the position from bind time. That position stays valid because the
      // chapters array is final and never reordered here.
      holder.itemView.setOnClickListener(v -> selectChapter(position, v));
    }

    @Override
    public int getItemCount() {
      return this.chapters.length;
    }

    @Override
    public void onViewAttachedToWindow(final ChapterViewHolder holder) {
      super.onViewAttachedToWindow(holder);

      // Moves focus to the selected row when it appears, so d-pad users start on the current
      // chapter.
      if (holder == selectedHolder) {
        holder.itemView.requestFocus();
      }
    }

    /**
     * Selects the first chapter with the same start position, and leaves the selection unchanged
     * when nothing matches. The adapter is not notified, so the highlight changes only when rows
     * are next bound, for example when the popup reopens.
     */
    public void syncSelection(Chapter chapter) {
      for (int i = 0; i < this.chapters.length; i++) {
        if (this.chapters[i].getPosition() == chapter.getPosition()) {
          this.selectedIndex = i;
          return;
        }
      }
    }
  }

  final static class ChapterViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final View selectedIndicator;
    public final TextView durationView;

    public ChapterViewHolder(View view) {
      super(view);
      // Before Android O, rows are made focusable explicitly so they can be reached by key
      // navigation.
      if (Util.SDK_INT < Build.VERSION_CODES.O) {
        view.setFocusable(true);
      }
      titleView = view.findViewById(ViewIds.chapterItemTitle);
      selectedIndicator = view.findViewById(ViewIds.chapterItemIndicator);
      durationView = view.findViewById(ViewIds.chapterItemTime);
    }
  }

  private class ChapterTracker implements StyledPlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

    ArrayList<Chapter> chapters;
    boolean scrubbing;

    public ChapterTracker(ArrayList<Chapter> chapters) {
      scrubbing = false;
      this.chapters = chapters;
    }

    /**
     * Returns the last chapter that starts at or before position, or null if every chapter starts
     * later. The early break relies on the list being in ascending order. Example: with starts at
     * 0, 120000 and 300000 ms, position 150000 gives the 120000 chapter.
     */
    private Chapter findChapterAt(long position) {
      if (this.chapters.isEmpty())
        return null;

      Chapter candidate = null;

      for (Chapter c : this.chapters) {
        if (c.getPosition() > position)
          break;

        candidate = c;
      }

      return candidate;
    }

    /**
     * While dragging, the title follows the chapter under the scrub position.
     */
    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
      Chapter candidate = findChapterAt(position);

      if (candidate != null) {
        if (titleView != null) {
          titleView.setText(candidate.getTitle());
        }
      }
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
      scrubbing = false;
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
      scrubbing = true;
    }

    @Override
    public void onProgressUpdate(long position, long bufferedPosition) {

      // Skipped during a scrub so the playback position does not overwrite the title that
      // onScrubMove set.
      if (scrubbing)
        return;

      Chapter candidate = findChapterAt(position);

      if (candidate != null) {
        if (titleView != null) {
          titleView.setText(candidate.getTitle());
         // updateChapters creates chapterAdapter before this tracker, so it is not null here.
         chapterAdapter.syncSelection(candidate);
        }
      }
    }
  }

  /**
   * Keeps the live UI current while a seekable live item plays or is scrubbed. Progress ticks are
   * ignored during a drag, and onScrubMove refreshes the UI instead.
   */
  private class ScrubListener implements StyledPlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

    boolean scrubbing;

    public ScrubListener() {
      scrubbing = false;
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
      updateTimeUi();
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) { scrubbing = false; }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) { scrubbing = true; }

    @Override
    public void onProgressUpdate(long position, long bufferedPosition) {
      if (scrubbing)
        return;

      updateTimeUi();
    }
  }
  

  /**
   * Derives the live state from the current position relative to lastPositionMs.
   */
  protected void updateTimeUi() {
    ExoPlayer player = playbackController.getPlayer();
    long duration = player.getDuration();
    long position = player.getCurrentPosition();

    // The seek buttons and the seekControls view appear only after a live window has been seen to
    // grow.
    if (windowAdvanced) {
      findViewById(ViewIds.seekControls).setVisibility(View.VISIBLE);
      playerView.setShowFastForwardButton(true);
      playerView.setShowRewindButton(true);
    } else {
      findViewById(ViewIds.seekControls).setVisibility(View.GONE);
      playerView.setShowFastForwardButton(false);
      playerView.setShowRewindButton(false);
    }

    // With no known duration, the label and scrubber are left as they are.
    if (duration == C.TIME_UNSET) return;
    // Live means no more than 7.5 s behind the recorded edge. Example: with the edge at 600000 ms,
    // position 595000 gives a gap of 5000, which is live, so the scrubber is hidden. Position
    // 590000 gives 10000, which is not live, so the scrubber is shown. A position past the edge
    // gives a negative gap and counts as live.
    boolean isLive = lastPositionMs - position < 7500.0;
    ((LiveLabel) liveLabel).setIsActive(isLive);

    // The casts require the layout to supply a LiveLabel and a DefaultTimeBar. 100 is the scrubber
    // animation time in milliseconds.
    if (isLive) {
      ((DefaultTimeBar) timeBar).hideScrubber(100);
    } else {
      ((DefaultTimeBar) timeBar).showScrubber(100);
    }
  }

}
