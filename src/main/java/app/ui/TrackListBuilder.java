package app.ui;

import B.A_2;
import B.e0_2;

import app.clockwidget.UiUtils;
import app.common.ClickForwarder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordeno.v300.PlayerActivity;

import java.util.ArrayList;

/**
 * Rebuilds the track picker for the track type in activeTrackType[0]. It creates one focusable row
 * per item with a radio mark and dividers between rows. It then sets explicit D-pad focus links
 * between the tabs, the rows and the two buttons.
 */
public final class TrackListBuilder
implements Runnable {
    public final PlayerActivity activity;
    public final TextView okButton;
    public final TextView cancelButton;
    public final LinearLayout container;
    public final View markerLine;
    public final TrackOption[] selectedOption;
    public final int[] activeTrackType;
    public final TextView audioTab;
    public final TextView videoTab;
    public final ArrayList rows;

    public TrackListBuilder(PlayerActivity playerActivity, int[] activeTrackType, TextView videoTab, TextView audioTab, View markerLine, LinearLayout container, ArrayList rows, TrackOption[] selectedOption, TextView cancelButton, TextView okButton) {
        this.activity = playerActivity;
        this.activeTrackType = activeTrackType;
        this.videoTab = videoTab;
        this.audioTab = audioTab;
        this.markerLine = markerLine;
        this.container = container;
        this.rows = rows;
        this.selectedOption = selectedOption;
        this.cancelButton = cancelButton;
        this.okButton = okButton;
    }

    @Override
    public final void run() {
        // Track type 2 anchors the marker line top-left (Gravity 51 = TOP|LEFT). Any other type
        // anchors it top-right (53 = TOP|RIGHT).
        boolean markerLeft = activeTrackType[0] == 2;
        videoTab.setTextColor(Color.WHITE);
        audioTab.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)markerLine.getLayoutParams();
        layoutParams.gravity = markerLeft ? 51 : 53;
        PlayerActivity playerActivity = this.activity;
        layoutParams.leftMargin = UiUtils.dpToPx(playerActivity, 54);
        layoutParams.rightMargin = UiUtils.dpToPx(playerActivity, 54);
        markerLine.setLayoutParams(layoutParams);
        // Both the container and the row list are cleared, so they stay in step when the panel is
        // rebuilt for another track type.
        container.removeAllViews();
        rows.clear();
        ArrayList items = playerActivity.buildTrackItems(activeTrackType[0]);
        TrackOption current = selectedOption[0];
        // A remembered selection from a different track type is dropped and replaced by whatever
        // item the activity reports as selected.
        if (current == null || current.trackType != activeTrackType[0]) {
            selectedOption[0] = PlayerActivity.findSelectedItem(items);
        }
        for (int i = 0; i < items.size(); ++i) {
            TrackOption option = (TrackOption)items.get(i);
            TrackOption chosen = selectedOption[0];
            boolean checked;
            // A row matches only with the same track type and kind. Types -101 and -102 then
            // compare by tag. Other types compare group and index only for kind 2, so any kind 0
            // or 1 row of the type matches.
            if (option != null && chosen != null && option.trackType == chosen.trackType && option.kind == chosen.kind) {
                if (option.trackType == PlayerActivity.LIST_CHANNELS || option.trackType == PlayerActivity.LIST_SERVERS) {
                    checked = TextUtils.equals(option.tag, chosen.tag);
                } else {
                    checked = option.kind != 2 || option.group == chosen.group && option.trackIndex == chosen.trackIndex;
                }
            } else {
                checked = false;
            }
            e0_2 selectAction = new e0_2(this, selectedOption, option, 12);
            LinearLayout row = new LinearLayout(playerActivity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(UiUtils.dpToPx(playerActivity, 6), 0, UiUtils.dpToPx(playerActivity, 6), 0);
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackgroundColor(Color.TRANSPARENT);
            PlayerActivity.disableFocusHighlight(row);
            TextView textView = new TextView(playerActivity);
            String text;
            // A null item gets an empty label, and kinds 0 and 1 get fixed labels. Others join
            // label and detail, with " · " turned into commas. Example: "720p" with "2 Mbps ·
            // H.264" shows "720p, 2 Mbps, H.264".
            if (option == null) {
                text = "";
            } else if (option.kind == 0) {
                text = "None";
            } else if (option.kind == 1) {
                text = "Auto";
            } else {
                text = option.label;
                String detail = option.detail;
                if (detail != null && !detail.trim().isEmpty()) {
                    text = text + ", " + detail.replace(" \u00b7 ", ", ");
                }
            }
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            RadioButton radioButton = new RadioButton(playerActivity);
            // The radio button takes neither focus nor clicks, so both land on the whole row.
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            radioButton.setChecked(checked);
            int[] checkedState = new int[]{android.R.attr.state_checked};
            int[] defaultState = new int[]{};
            // The checked mark is white and the unchecked one is black.
            radioButton.setButtonTintList(new ColorStateList(new int[][]{checkedState, defaultState}, new int[]{Color.WHITE, Color.BLACK}));
            row.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            row.addView(radioButton, new LinearLayout.LayoutParams(UiUtils.dpToPx(playerActivity, 38), LinearLayout.LayoutParams.MATCH_PARENT));
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(playerActivity, 54)));
            row.setOnClickListener(new ClickForwarder(7, selectAction));
            row.setOnFocusChangeListener(new FocusTextColorListener(textView, 2));
            playerActivity.bindFocusTouch(row);
            container.addView(row);
            // No divider follows the last row.
            if (i < items.size() - 1) {
                View divider = new View(playerActivity);
                divider.setBackgroundColor(Color.argb(34, 0, 0, 0));
                divider.setFocusable(false);
                divider.setClickable(false);
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(playerActivity, 1)));
                container.addView(divider);
            }
            // Only rows go into the list, so focus links skip the dividers.
            rows.add(row);
            if (!checked) continue;
            row.postDelayed(new A_2(14, row), 70L);
        }
        for (Object object : rows) {
            View view = (View)object;
            // Rows need real ids before focus links can point at them. Rows that already have an
            // id keep it.
            if (view.getId() != View.NO_ID) continue;
            view.setId(View.generateViewId());
        }
        // With no rows, down from either tab goes straight to the cancel button.
        int firstId = rows.isEmpty() ? cancelButton.getId() : ((View)rows.get(0)).getId();
        videoTab.setNextFocusRightId(audioTab.getId());
        // Left and right at an edge point back to the view itself, so the D-pad cannot move focus
        // out of the panel.
        videoTab.setNextFocusLeftId(videoTab.getId());
        videoTab.setNextFocusDownId(firstId);
        audioTab.setNextFocusLeftId(videoTab.getId());
        audioTab.setNextFocusRightId(audioTab.getId());
        audioTab.setNextFocusDownId(firstId);
        // Rows form a vertical chain: the first row goes up to the video tab and the last row down
        // to cancel.
        for (int i = 0; i < rows.size(); ++i) {
            View view = (View)rows.get(i);
            int upId = i == 0 ? videoTab.getId() : ((View)rows.get(i - 1)).getId();
            int downId = i == rows.size() - 1 ? cancelButton.getId() : ((View)rows.get(i + 1)).getId();
            view.setNextFocusUpId(upId);
            view.setNextFocusDownId(downId);
            view.setNextFocusLeftId(view.getId());
            view.setNextFocusRightId(view.getId());
        }
        // Cancel and OK sit side by side. Up from them reaches the last row, or the tabs when
        // there are no rows.
        cancelButton.setNextFocusLeftId(cancelButton.getId());
        cancelButton.setNextFocusRightId(okButton.getId());
        cancelButton.setNextFocusUpId(rows.isEmpty() ? videoTab.getId() : ((View)rows.get(rows.size() - 1)).getId());
        cancelButton.setNextFocusDownId(cancelButton.getId());
        okButton.setNextFocusLeftId(cancelButton.getId());
        okButton.setNextFocusRightId(okButton.getId());
        okButton.setNextFocusUpId(rows.isEmpty() ? audioTab.getId() : ((View)rows.get(rows.size() - 1)).getId());
        okButton.setNextFocusDownId(okButton.getId());
    }
}
