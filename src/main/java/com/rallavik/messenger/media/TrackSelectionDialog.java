package com.rallavik.messenger.media;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.Arrays;

/**
 * Handles clicks in a dialog to select tracks.
 */
@SuppressWarnings("unchecked")
public final class TrackSelectionDialog implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Fixed and adaptive factories are shared by all dialogs and created once in the static block.
     */
    private static final TrackSelection.Factory fixedFactory;
    private static final TrackSelection.Factory adaptiveFactory;

    private final TrackSelection.Factory listener;
    private final DefaultTrackSelector selector;

    private CheckedTextView defaultCheck;
    private CheckedTextView disabledCheck;
    private CheckedTextView adaptiveCheck;

    private CheckedTextView[][] trackChecks;

    private TrackGroupArray trackGroups;
    private int rendererIndex;
    private boolean[] rendererDisabled;

    private boolean useDefault;
    private boolean adaptiveSelection;
    private DefaultTrackSelector.SelectionOverride override;         // We keep selected track here.

    static {
        fixedFactory = new FixedTrackSelection.Factory();
        adaptiveFactory = new RandomTrackSelection.Factory();
    }

    public TrackSelectionDialog(DefaultTrackSelector selector, TrackSelection.Factory listener) {
        this.selector = selector;
        this.listener = listener;
    }

    /// Sync CheckedTextView state with our UI logic.
    private void refreshViews() {
        defaultCheck.setChecked(useDefault);
        // Disabled shows as checked only when neither default nor an explicit selection is active.
        disabledCheck.setChecked(!useDefault && override == null);

        // Iterate all tracks
        for (int rendererIdx = 0; rendererIdx < trackChecks.length; rendererIdx++) {
            for (int trackIdx = 0; trackIdx < trackChecks[rendererIdx].length; trackIdx++) {
                CheckedTextView trackCheck = trackChecks[rendererIdx][trackIdx];

                // Check this item if the current selection contains its track.
                boolean selected = (override != null && override.groupIndex == rendererIdx)
                        && override.containsTrack(trackIdx);
                trackCheck.setChecked(selected);
            }
        }

        if (adaptiveCheck != null) {
            // The adaptive toggle is usable only for an explicit selection with more than one
            // track.
            boolean adaptiveEnabled = !useDefault && override != null && override.length > 1;
            adaptiveCheck.setEnabled(adaptiveEnabled);
            adaptiveCheck.setFocusable(adaptiveEnabled);

            if (adaptiveEnabled) {
                adaptiveCheck.setChecked(adaptiveSelection);
            }
        }

    }

    /**
     * Remove a track from current trackgroup.
     *
     * @param selection current track group
     * @param index     index of track to remove.
     */
    private static int[] removeTrack(DefaultTrackSelector.SelectionOverride selection, int index) {
        // create a copy of track index
        int[] tracks = new int[selection.length - 1];

        // Copies every entry of tracks except index. The result is one shorter, so index must appear
        // exactly once. Example: tracks [1, 4, 6] without 4 gives [1, 6].
        for (int i = 0, index2 = 0; i < tracks.length + 1; i++) {
            int track = selection.tracks[i];
            if (track != index) {
                tracks[index2++] = track;    // insert old track if no match.
            }
        }
        return tracks;
    }

    /**
     * Called when a dialog button is pressed; applies the current selection.
     *
     * @param dialog ignore
     * @param which  ignore
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The disabled flag goes first. Then either the explicit selection is applied or, with
        // none, the single-argument call is made for this renderer.
        selector.setRendererDisabled(rendererIndex, !useDefault && override == null);
        if (override != null) {
            selector.setSelectionOverride(
                    rendererIndex, trackGroups, override);
        } else {
            selector.clearSelectionOverrides(rendererIndex);
        }
    }

    /**
     * This method is post processing interaction event.
     * It will update user selection on memory and refresh user visual.
     *
     * @param view reference to the clicked item
     */
    @Override
    public void onClick(View view) {

        // Branches change only in-memory state; every branch ends in refreshViews.
        if (view == defaultCheck) {
            useDefault = true;
            override = null;
        } else if (view == disabledCheck) {
            useDefault = false;
            override = null;
        } else if (view == adaptiveCheck) {
            // Rebuilds the same renderer and tracks, taking the adaptive value from the inverted
            // check state.
            selectTracks(override.groupIndex, override.tracks, !adaptiveCheck.isChecked());
        } else {
            // Clicked on tracks item
            useDefault = false;

            // Get selected track data from the clicked view.
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            // Each track view carries a (renderer, track) Pair as its tag.
            int rendererIndex = tag.first;
            int trackIndex = tag.second;

            // A new single-track selection replaces the old one unless this renderer is flagged in
            // rendererDisabled and already owns the selection.
            if (!rendererDisabled[rendererIndex] || override == null || override.groupIndex != rendererIndex) {
                override = new DefaultTrackSelector.SelectionOverride(rendererIndex, trackIndex);    // new selection.
            } else {
                boolean isEnabled = ((CheckedTextView) view).isChecked(); // has check box been checked.

                // Number of tracks in the current selection.
                int trackCount = override.length;

                if (isEnabled) {
                    // item was checked: take it out of the selection.
                    if (trackCount == 1) {
                        // it was the only selected track, so drop the selection.
                        override = null;
                        // With nothing left selected, the default choice takes over.
                        useDefault = true;
                    } else {
                        // remove only this track from the selection.
                        selectTracks(rendererIndex, removeTrack(override, trackIndex), adaptiveCheck.isChecked());
                    }

                } else {
                    // item was unchecked: add it to the selection.
                    selectTracks(rendererIndex, addTrack(override, trackIndex), adaptiveCheck.isChecked());
                }
            }
        }

        // Sync all CheckedTextView and logic state.
        refreshViews();
    }

    /**
     * Always builds a new selection object instead of editing override in place.
     */
    private void selectTracks(int rendererIndex, int[] tracks, boolean enableAdaptiveSelection) {
        // override selection.
        override = new DefaultTrackSelector.SelectionOverride(rendererIndex, tracks);
        adaptiveSelection = enableAdaptiveSelection;
    }

    /**
     * Insert index to selection's tracks.
     *
     * @param selection current selection
     * @param index     index of the track to add
     * @return new track indices
     */
    private static int[] addTrack(DefaultTrackSelector.SelectionOverride selection, int index) {
        int[] tracks = selection.tracks; // old track
        // The copy leaves the old selection's array untouched and appends at the end. Example: [0,
        // 2] plus 3 gives [0, 2, 3].
        tracks = Arrays.copyOf(tracks, tracks.length + 1);  // resize tracks
        tracks[tracks.length - 1] = index;  // insert new index
        return tracks;
    }
}
