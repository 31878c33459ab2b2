/*
 * Shows a player settings dialog where the user picks video, audio and subtitle tracks for an
 * ExoPlayer DefaultTrackSelector. The static factories call init, which creates one
 * RendererSelectionBlock per renderer that passes showSectionForRenderer, keyed by renderer index,
 * and seeds each block with the renderer's current disabled flag and override. onCreateView then
 * inflates one section per block around a TrackSelectionView. Each change in a section is written
 * back into its block and applied at once through the click listener. init must run before the
 * view is built; an instance restored without it has titleId 0 and dismisses itself.
 */
package com.lordeno.v3.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lordeno.v3.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrackSelectionDialog extends DialogFragment {

  /**
   * Holds one renderer's editable state. The section's TrackSelectionView callback writes the
   * disabled flag and overrides, and getIsDisabled and getOverrides read them back when selections
   * are applied.
   */
  private static final class RendererSelectionBlock {

    private final MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private final int rendererIndex;
    private boolean isDisabled;
    /**
     * Always replaced as a whole, never changed in place; the initial value may be
     * Collections.emptyMap(), which cannot be modified.
     */
    private Map<TrackGroup, TrackSelectionOverride> overrides;
    private final boolean allowAdaptiveSelections;
    private final boolean allowMultipleOverrides;

    RendererSelectionBlock(
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
            int rendererIndex,
            boolean isDisabled,
            DefaultTrackSelector.SelectionOverride override,
            boolean allowAdaptiveSelections,
            boolean allowMultipleOverrides) {
      this.mappedTrackInfo = mappedTrackInfo;
      this.rendererIndex = rendererIndex;
      this.isDisabled = isDisabled;
      // The stored override is kept only when its groupIndex names one of this renderer's groups:
      // with 2 groups, groupIndex 2 falls through to the empty map. A kept override is converted
      // from the index-based SelectionOverride to a TrackGroup-keyed TrackSelectionOverride.
      TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
      if (override != null
              && override.groupIndex >= 0
              && override.groupIndex < trackGroupArray.length) {
        List<Integer> initialIndices = new ArrayList<>(override.length);
        for (int i : override.tracks) {
          initialIndices.add(i);
        }
        Map<TrackGroup, TrackSelectionOverride> initialOverrides = new HashMap<>();
        TrackGroup trackGroup = trackGroupArray.get(override.groupIndex);
        TrackSelectionOverride overrideInstance = new TrackSelectionOverride(trackGroup, initialIndices);
        initialOverrides.put(trackGroup, overrideInstance);
        this.overrides = initialOverrides;
      } else {
        this.overrides = Collections.emptyMap();
      }
      this.allowAdaptiveSelections = allowAdaptiveSelections;
      this.allowMultipleOverrides = allowMultipleOverrides;
    }

    /**
     * Builds the list that TrackSelectionView renders. Each track gets its support level from
     * mappedTrackInfo and a selected flag from this block's override for its group; a group
     * without an override has every flag false.
     */
    private List<Tracks.Group> buildTrackGroups() {
      TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
      List<Tracks.Group> trackGroupsList = new ArrayList<>(trackGroups.length);
      for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
        TrackGroup group = trackGroups.get(groupIndex);
        int[] trackSupport = new int[group.length];
        boolean[] trackSelected = new boolean[group.length];
        TrackSelectionOverride override = overrides.get(group);

        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
          trackSupport[trackIndex] =
                  mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
          trackSelected[trackIndex] =
                  (override != null && override.trackIndices.contains(trackIndex));
        }
        // Depends only on the track count: a group with 3 video qualities gives true, a
        // single-track group gives false.
        boolean adaptiveSupported = group.length > 1;
        trackGroupsList.add(
                new Tracks.Group(group, adaptiveSupported, trackSupport, trackSelected));
      }
      return trackGroupsList;
    }
  }

  /**
   * Returns false when the selector has no mapped track info yet, so it can guard
   * createForTrackSelector, which asserts that info is present.
   */
  public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
    return trackInfo != null && willHaveContent(trackInfo);
  }

  /**
   * Same check, limited to renderers of the given track type.
   */
  public static boolean willHaveContent(DefaultTrackSelector trackSelector, int rendererType) {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
    return trackInfo != null && willHaveContent(trackInfo, rendererType);
  }

  /**
   * True as soon as one renderer has groups and a supported type.
   */
  public static boolean willHaveContent(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      if (showSectionForRenderer(mappedTrackInfo, i, null)) {
        return true;
      }
    }
    return false;
  }

  public static boolean willHaveContent(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererType) {
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      if (showSectionForRenderer(mappedTrackInfo, i, rendererType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passing no requested type shows every supported renderer type.
   */
  public static TrackSelectionDialog createForTrackSelector(
          DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
    return createForTrackSelector(trackSelector, null, onDismissListener);
  }

  public static TrackSelectionDialog createForTrackSelector(
          DefaultTrackSelector trackSelector,
          Integer requestedTrackType,
          DialogInterface.OnDismissListener onDismissListener) {
    // Throws when no tracks have been mapped yet.
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
    TrackSelectionDialog dialog = new TrackSelectionDialog();
    DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
    dialog.init(
            R.string.track_selection_title,
            mappedTrackInfo,
            parameters,
            true,
            false,
            requestedTrackType,
            (dialogInterface, which) -> {
              // Every call starts from the parameters captured when the dialog was built and
              // rewrites each shown renderer from its block. The result therefore reflects all
              // sections' current state, not only the section that just changed.
              DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
              for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                // Renderers without a section keep their overrides and disabled state.
                if (dialog.rendererBlocks.get(i) == null) {
                  continue;
                }
                // Every shown renderer's overrides are cleared first, so clearing a selection in
                // the dialog removes the stored override instead of leaving the old one.
                builder.clearSelectionOverrides(i).setRendererDisabled(i, dialog.getIsDisabled(i));
                Map<TrackGroup, TrackSelectionOverride> overrides = dialog.getOverrides(i);
                if (!overrides.isEmpty()) {
                  TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                  // Only the first entry is written, because a SelectionOverride covers a single
                  // group; this factory passes false for allowMultipleOverrides.
                  TrackSelectionOverride override = overrides.values().iterator().next();
                  // If the group is no longer among the renderer's groups, nothing is set, and the
                  // renderer keeps only the cleared state from above.
                  int groupIndex = findTrackGroupIndex(trackGroups, override.mediaTrackGroup);
                  if (groupIndex != C.INDEX_UNSET) {
                    // Copies the List<Integer> into the int[] form that SelectionOverride takes,
                    // keeping its order.
                    int[] trackIndices = new int[override.trackIndices.size()];
                    for (int j = 0; j < override.trackIndices.size(); j++) {
                      trackIndices[j] = override.trackIndices.get(j);
                    }
                    builder.setSelectionOverride(
                            i, trackGroups, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndices));
                  }
                }
              }
              trackSelector.setParameters(builder.build());
            },
            onDismissListener);
    return dialog;
  }

  /**
   * The caller's listener decides how selections are applied. No requested type is passed, so
   * every supported renderer with groups gets a section.
   */
  public static TrackSelectionDialog createForMappedTrackInfoAndParameters(
          @StringRes int titleId,
          MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
          DefaultTrackSelector.Parameters parameters,
          boolean allowAdaptiveSelections,
          boolean allowMultipleOverrides,
          DialogInterface.OnClickListener onClickListener,
          DialogInterface.OnDismissListener onDismissListener) {
    TrackSelectionDialog dialog = new TrackSelectionDialog();
    dialog.init(
            titleId,
            mappedTrackInfo,
            parameters,
            allowAdaptiveSelections,
            allowMultipleOverrides,
            null,
            onClickListener,
            onDismissListener);
    return dialog;
  }

  /**
   * Stays 0 until init runs; onCreateView reads 0 as a restored, uninitialized instance.
   */
  private int titleId;
  private DialogInterface.OnClickListener onClickListener;
  private DialogInterface.OnDismissListener onDismissListener;
  private Integer requestedTrackType;

  /**
   * Holds only the renderers that get a section, so a null lookup means the renderer is not shown.
   */
  private final SparseArray<RendererSelectionBlock> rendererBlocks = new SparseArray<>();
  /**
   * Track types of the shown blocks in the order they were added; read only by
   * buildDialogSubtitle.
   */
  private final ArrayList<Integer> blockTrackTypes = new ArrayList<>();

  public TrackSelectionDialog() {
    // Keeps the blocks and listeners across configuration changes, since none of them is written
    // to the Bundle.
    setRetainInstance(true);
  }

  /**
   * Fills rendererBlocks and blockTrackTypes in renderer index order, together, so both hold the
   * same renderers.
   */
  private void init(
          int titleId,
          MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
          DefaultTrackSelector.Parameters parameters,
          boolean allowAdaptiveSelections,
          boolean allowMultipleOverrides,
          Integer requestedTrackType,
          DialogInterface.OnClickListener onClickListener,
          DialogInterface.OnDismissListener onDismissListener) {
    this.titleId = titleId;
    this.requestedTrackType = requestedTrackType;
    this.onClickListener = onClickListener;
    this.onDismissListener = onDismissListener;
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      if (showSectionForRenderer(mappedTrackInfo, i, requestedTrackType)) {
        int rendererType = mappedTrackInfo.getRendererType(i);
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
        rendererBlocks.put(i, new RendererSelectionBlock(
                mappedTrackInfo,
                i,
                parameters.getRendererDisabled(i),
                parameters.getSelectionOverride(i, trackGroups),
                allowAdaptiveSelections,
                allowMultipleOverrides));
        blockTrackTypes.add(rendererType);
      }
    }
  }

  /**
   * Returns false for renderers without a section.
   */
  public boolean getIsDisabled(int rendererIndex) {
    RendererSelectionBlock block = rendererBlocks.get(rendererIndex);
    return block != null && block.isDisabled;
  }

  /**
   * Returns an empty map for renderers without a section.
   */
  public Map<TrackGroup, TrackSelectionOverride> getOverrides(int rendererIndex) {
    RendererSelectionBlock block = rendererBlocks.get(rendererIndex);
    return block == null ? Collections.emptyMap() : block.overrides;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.TrackSelectionDialogThemeOverlay);
    // The inflated layout has its own title and subtitle views, so the window title is removed.
    dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null && dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Width is 88% of the screen, capped at 440dp. On a 1080px-wide screen at density 3, 950px
      // is below 1320px, so 950px is used.
      int screenWidth = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.88f);
      int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 440, requireContext().getResources().getDisplayMetrics());
      int finalWidth = Math.min(screenWidth, maxWidth);
      dialog.getWindow().setLayout(finalWidth, WindowManager.LayoutParams.WRAP_CONTENT);
      // Places the panel against the end edge, centred vertically.
      dialog.getWindow().setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // The caller's listener runs after the fragment's own dismiss handling.
    super.onDismiss(dialogInterface);
    if (onDismissListener != null) {
      onDismissListener.onDismiss(dialogInterface);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.track_selection_dialog, container, false);

    ImageView iconView = rootView.findViewById(R.id.track_selection_dialog_icon);
    TextView titleView = rootView.findViewById(R.id.track_selection_dialog_title);
    TextView subtitleView = rootView.findViewById(R.id.track_selection_dialog_subtitle);
    LinearLayout sectionsContainer = rootView.findViewById(R.id.track_selection_sections_container);
    Button cancelButton = rootView.findViewById(R.id.track_selection_dialog_cancel_button);

    // Restored after the process was killed: the blocks and listeners were never saved, so there
    // is nothing to show.
    if (titleId == 0) {
      dismissAllowingStateLoss();
      return rootView;
    }

    // With one section, the header shows that track type's title, caption and icon, and
    // createSectionView hides the section's own headings. With several sections, the generic title
    // and a combined subtitle are used.
    if (rendererBlocks.size() == 1) {
      // keyAt(0) is the renderer index the block was stored under.
      int rendererType = rendererBlocks.valueAt(0).mappedTrackInfo.getRendererType(rendererBlocks.keyAt(0));
      titleView.setText(getTrackTypeTitle(rendererType));
      subtitleView.setText(getTrackTypeSubtitle(rendererType));
      bindHeaderIcon(iconView, rendererType);
    } else {
      titleView.setText(titleId);
      subtitleView.setText(buildDialogSubtitle());
      bindHeaderIcon(iconView, null);
    }

    // Sections are rebuilt from the blocks each time the view is created, so selections survive
    // recreation through the retained blocks.
    sectionsContainer.removeAllViews();
    for (int i = 0; i < rendererBlocks.size(); i++) {
      View sectionView = createSectionView(inflater, sectionsContainer, rendererBlocks.keyAt(i), rendererBlocks.valueAt(i));
      sectionsContainer.addView(sectionView);
    }

    // Cancel only closes the dialog; changes have already been applied by then.
    cancelButton.setOnClickListener(v -> dismiss());

    return rootView;
  }

  private View createSectionView(LayoutInflater inflater, ViewGroup container, int rendererIndex, RendererSelectionBlock block) {
    View sectionView = inflater.inflate(R.layout.track_selection_section, container, false);
    TextView sectionTitleView = sectionView.findViewById(R.id.track_selection_section_title);
    TextView sectionSubtitleView = sectionView.findViewById(R.id.track_selection_section_subtitle);
    TrackSelectionView trackSelectionView = sectionView.findViewById(R.id.track_selection_view);

    int rendererType = block.mappedTrackInfo.getRendererType(rendererIndex);
    if (rendererBlocks.size() == 1) {
      sectionTitleView.setVisibility(View.GONE);
      sectionSubtitleView.setVisibility(View.GONE);
    } else {
      sectionTitleView.setText(getTrackTypeTitle(rendererType));
      sectionSubtitleView.setText(getTrackTypeSubtitle(rendererType));
    }

    // Only subtitles offer a disable option; video and audio sections always keep a track.
    trackSelectionView.setShowDisableOption(rendererType == C.TRACK_TYPE_TEXT);
    trackSelectionView.setAllowMultipleOverrides(block.allowMultipleOverrides);
    trackSelectionView.setAllowAdaptiveSelections(block.allowAdaptiveSelections);
    // There is no confirm step: each change updates the block and is applied at once through
    // applySelectionsInPlace.
    trackSelectionView.init(
            block.buildTrackGroups(),
            block.isDisabled,
            block.overrides,
            null,
            (isDisabled, overrides) -> {
              block.isDisabled = isDisabled;
              block.overrides = overrides;
              applySelectionsInPlace();
            });

    return sectionView;
  }

  private void bindHeaderIcon(ImageView iconView, @Nullable Integer rendererType) {
    iconView.setImageResource(getTrackTypeIconRes(rendererType));
    // Only the generic and video icons are tinted; the audio and subtitle drawables keep their own
    // colours.
    if (rendererType == null || rendererType == C.TRACK_TYPE_VIDEO) {
      iconView.setColorFilter(ContextCompat.getColor(requireContext(), R.color.Home_Text_Primary));
    } else {
      iconView.clearColorFilter();
    }
  }

  // Applies the current selections right away, as if the positive button had been pressed.
  private void applySelectionsInPlace() {
    // A dialog without a click listener only records changes in its blocks.
    if (onClickListener != null) {
      onClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    }
  }

  /**
   * Video together with audio or text gives the full subtitle, video alone the quality subtitle,
   * and audio or text alone the audio/text subtitle. An empty type list falls to the default.
   */
  private String buildDialogSubtitle() {
    Resources resources = getResources();
    boolean hasVideo = false;
    boolean hasAudio = false;
    boolean hasText = false;

    for (Integer type : blockTrackTypes) {
      if (type == C.TRACK_TYPE_VIDEO) {
        hasVideo = true;
      } else if (type == C.TRACK_TYPE_AUDIO) {
        hasAudio = true;
      } else if (type == C.TRACK_TYPE_TEXT) {
        hasText = true;
      }
    }

    if (hasVideo && (hasAudio || hasText)) {
      return resources.getString(R.string.track_selection_subtitle_full);
    }
    if (hasVideo) {
      return resources.getString(R.string.track_selection_subtitle_quality);
    }
    if (hasAudio || hasText) {
      return resources.getString(R.string.track_selection_subtitle_audio_text);
    }
    return resources.getString(R.string.track_selection_subtitle_default);
  }

  /**
   * Unsupported types map to an empty title; shown blocks never have one, since
   * showSectionForRenderer filters them.
   */
  private String getTrackTypeTitle(int rendererType) {
    switch (rendererType) {
      case C.TRACK_TYPE_VIDEO:
        return getString(R.string.track_selection_section_quality);
      case C.TRACK_TYPE_AUDIO:
        return getString(R.string.track_selection_section_audio);
      case C.TRACK_TYPE_TEXT:
        return getString(R.string.track_selection_section_subtitles);
      default:
        return "";
    }
  }

  private String getTrackTypeSubtitle(int rendererType) {
    switch (rendererType) {
      case C.TRACK_TYPE_VIDEO:
        return getString(R.string.track_selection_section_quality_caption);
      case C.TRACK_TYPE_AUDIO:
        return getString(R.string.track_selection_section_audio_caption);
      case C.TRACK_TYPE_TEXT:
        return getString(R.string.track_selection_section_subtitles_caption);
      default:
        return "";
    }
  }

  /**
   * Null, used when several sections share the header, gets the same settings icon as video and
   * unknown types.
   */
  private int getTrackTypeIconRes(@Nullable Integer rendererType) {
    if (rendererType == null) {
      return R.drawable.ic_baseline_settings;
    }

    switch (rendererType) {
      case C.TRACK_TYPE_VIDEO:
        return R.drawable.ic_baseline_settings;
      case C.TRACK_TYPE_AUDIO:
        return R.drawable.player_audio_settings;
      case C.TRACK_TYPE_TEXT:
        return R.drawable.player_subtitle_settings;
      default:
        return R.drawable.ic_baseline_settings;
    }
  }

  /**
   * A renderer is hidden when it has no track groups, when a type was requested and differs, or
   * when its type is not video, audio or text.
   */
  private static boolean showSectionForRenderer(MappingTrackSelector.MappedTrackInfo info, int rendererIndex, Integer requestedTrackType) {
    if (info.getTrackGroups(rendererIndex).length == 0) return false;
    int rendererType = info.getRendererType(rendererIndex);
    if (requestedTrackType != null && rendererType != requestedTrackType) return false;
    return isSupportedTrackType(rendererType);
  }

  /**
   * Linear scan using TrackGroup.equals; returns C.INDEX_UNSET when the group is absent.
   */
  private static int findTrackGroupIndex(TrackGroupArray trackGroups, TrackGroup group) {
    for (int i = 0; i < trackGroups.length; i++) {
      if (trackGroups.get(i).equals(group)) return i;
    }
    return C.INDEX_UNSET;
  }

  private static boolean isSupportedTrackType(int trackType) {
    return trackType == C.TRACK_TYPE_VIDEO ||
            trackType == C.TRACK_TYPE_TEXT ||
            trackType == C.TRACK_TYPE_AUDIO;
  }
}
