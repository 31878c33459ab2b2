package app.ui;

import B.A_2;
import B.e0_2;

import app.clockwidget.UiUtils;
import app.common.ClickForwarder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordeno.v300.PlayerActivity;

import java.util.ArrayList;

/**
 * Rebuilds the track picker for the group in states[0]. It creates one focusable row per item with
 * a radio mark and dividers between rows. It then sets explicit D-pad focus links between the
 * title, the rows and the two buttons.
 */
public final class TrackListBuilder
implements Runnable {
    public final PlayerActivity activity;
    public final TextView applyView;
    public final TextView backView;
    public final LinearLayout container;
    public final View panel;
    public final TrackOption[] selected;
    public final int[] states;
    public final TextView subtitleView;
    public final TextView titleView;
    public final ArrayList views;

    public TrackListBuilder(PlayerActivity playerActivity, int[] nArray, TextView textView, TextView textView2, View view, LinearLayout linearLayout, ArrayList arrayList, TrackOption[] trackOptionArray, TextView textView3, TextView textView4) {
        this.activity = playerActivity;
        this.states = nArray;
        this.titleView = textView;
        this.subtitleView = textView2;
        this.panel = view;
        this.container = linearLayout;
        this.views = arrayList;
        this.selected = trackOptionArray;
        this.backView = textView3;
        this.applyView = textView4;
    }

    @Override
    public final void run() {
        int[] nArray = this.states;
        // Group 2 anchors the panel top-left (Gravity 51 = TOP|LEFT). Any other group anchors it
        // top-right (53 = TOP|RIGHT).
        int n = nArray[0] == 2 ? 1 : 0;
        TextView titleView = this.titleView;
        titleView.setTextColor(-1);
        TextView subtitleView = this.subtitleView;
        subtitleView.setTextColor(-1);
        View panel = this.panel;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)panel.getLayoutParams();
        layoutParams.gravity = n != 0 ? 51 : 53;
        PlayerActivity playerActivity = this.activity;
        layoutParams.leftMargin = UiUtils.dpToPx(playerActivity, 54);
        layoutParams.rightMargin = UiUtils.dpToPx(playerActivity, 54);
        panel.setLayoutParams(layoutParams);
        LinearLayout container = this.container;
        // Both the container and the row list are cleared, so they stay in step when the panel is
        // rebuilt for another group.
        container.removeAllViews();
        ArrayList arrayList = this.views;
        arrayList.clear();
        ArrayList items = playerActivity.buildTrackItems(nArray[0]);
        TrackOption[] selected = this.selected;
        TrackOption current = selected[0];
        // A remembered selection from a different group is dropped and replaced by whatever item
        // the activity reports as selected.
        if (current == null || current.groupId != nArray[0]) {
            selected[0] = PlayerActivity.findSelectedItem(items);
        }
        for (int i = 0; i < items.size(); ++i) {
            TrackOption trackOption2 = (TrackOption)items.get(i);
            TrackOption trackOption = selected[0];
            boolean bl4;
            // A row matches only with the same group and kind. Groups -101 and -102 then compare
            // by tag. Other groups compare format and index only for kind 2, so any kind 0 or 1
            // row in the group matches.
            if (trackOption2 != null && trackOption != null && trackOption2.groupId == trackOption.groupId && trackOption2.kind == trackOption.kind) {
                if (trackOption2.groupId == -101 || trackOption2.groupId == -102) {
                    bl4 = TextUtils.equals(trackOption2.tag, trackOption.tag);
                } else {
                    bl4 = trackOption2.kind != 2 || trackOption2.format == trackOption.format && trackOption2.index == trackOption.index;
                }
            } else {
                bl4 = false;
            }
            e0_2 selectAction = new e0_2(this, selected, trackOption2, 12);
            LinearLayout linearLayout = new LinearLayout(playerActivity);
            linearLayout.setGravity(16);
            linearLayout.setOrientation(0);
            linearLayout.setPadding(UiUtils.dpToPx(playerActivity, 6), 0, UiUtils.dpToPx(playerActivity, 6), 0);
            linearLayout.setFocusable(true);
            linearLayout.setClickable(true);
            linearLayout.setBackgroundColor(0);
            PlayerActivity.setNoAutofill(linearLayout);
            TextView textView = new TextView(playerActivity);
            String text;
            // A null item gets an empty label, and kinds 0 and 1 get fixed labels. Others join
            // label and detail, with " · " turned into commas. Example: "720p" with "2 Mbps ·
            // H.264" shows "720p, 2 Mbps, H.264".
            if (trackOption2 == null) {
                text = "";
            } else if (trackOption2.kind == 0) {
                text = "None";
            } else if (trackOption2.kind == 1) {
                text = "Auto";
            } else {
                text = trackOption2.label;
                String detail = trackOption2.detail;
                if (detail != null && !detail.trim().isEmpty()) {
                    text = text + ", " + detail.replace(" \u00b7 ", ", ");
                }
            }
            textView.setText(text);
            textView.setTextColor(-1);
            textView.setTextSize(2, 15.0f);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setIncludeFontPadding(false);
            textView.setGravity(16);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            RadioButton radioButton = new RadioButton(playerActivity);
            // The radio button takes neither focus nor clicks, so both land on the whole row.
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            radioButton.setChecked(bl4);
            int[] checkedState = new int[]{android.R.attr.state_checked};
            int[] defaultState = new int[]{};
            // The checked mark is white and the unchecked one is black.
            radioButton.setButtonTintList(new ColorStateList(new int[][]{checkedState, defaultState}, new int[]{-1, -16777216}));
            linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            linearLayout.addView(radioButton, new LinearLayout.LayoutParams(UiUtils.dpToPx(playerActivity, 38), -1));
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(playerActivity, 54)));
            linearLayout.setOnClickListener(new ClickForwarder(7, selectAction));
            linearLayout.setOnFocusChangeListener(new FocusTextColorListener(textView, 2));
            playerActivity.bindFocusTouch(linearLayout);
            container.addView(linearLayout);
            // No divider follows the last row.
            if (i < items.size() - 1) {
                View divider = new View(playerActivity);
                divider.setBackgroundColor(Color.argb((int)34, (int)0, (int)0, (int)0));
                divider.setFocusable(false);
                divider.setClickable(false);
                divider.setLayoutParams(new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(playerActivity, 1)));
                container.addView(divider);
            }
            // Only rows go into the list, so focus links skip the dividers.
            arrayList.add(linearLayout);
            if (!bl4) continue;
            linearLayout.postDelayed(new A_2(14, linearLayout), 70L);
        }
        for (Object object : arrayList) {
            View view = (View)object;
            // Rows need real ids before focus links can point at them. Rows that already have an
            // id keep it.
            if (view.getId() != -1) continue;
            view.setId(View.generateViewId());
        }
        TextView backView = this.backView;
        TextView applyView = this.applyView;
        // With no rows, down from the title or subtitle goes straight to the back button.
        int firstId = arrayList.isEmpty() ? backView.getId() : ((View)arrayList.get(0)).getId();
        titleView.setNextFocusRightId(subtitleView.getId());
        // Left and right at an edge point back to the view itself, so the D-pad cannot move focus
        // out of the panel.
        titleView.setNextFocusLeftId(titleView.getId());
        titleView.setNextFocusDownId(firstId);
        subtitleView.setNextFocusLeftId(titleView.getId());
        subtitleView.setNextFocusRightId(subtitleView.getId());
        subtitleView.setNextFocusDownId(firstId);
        // n is reused as the loop index. Rows form a vertical chain: the first row goes up to the
        // title and the last row down to back.
        for (n = 0; n < arrayList.size(); ++n) {
            View view = (View)arrayList.get(n);
            int upId = n == 0 ? titleView.getId() : ((View)arrayList.get(n - 1)).getId();
            int downId = n == arrayList.size() - 1 ? backView.getId() : ((View)arrayList.get(n + 1)).getId();
            view.setNextFocusUpId(upId);
            view.setNextFocusDownId(downId);
            view.setNextFocusLeftId(view.getId());
            view.setNextFocusRightId(view.getId());
        }
        // Back and apply sit side by side. Up from them reaches the last row, or the title and
        // subtitle when there are no rows.
        backView.setNextFocusLeftId(backView.getId());
        backView.setNextFocusRightId(applyView.getId());
        backView.setNextFocusUpId(arrayList.isEmpty() ? titleView.getId() : ((View)arrayList.get(arrayList.size() - 1)).getId());
        backView.setNextFocusDownId(backView.getId());
        applyView.setNextFocusLeftId(backView.getId());
        applyView.setNextFocusRightId(applyView.getId());
        applyView.setNextFocusUpId(arrayList.isEmpty() ? subtitleView.getId() : ((View)arrayList.get(arrayList.size() - 1)).getId());
        applyView.setNextFocusDownId(applyView.getId());
    }
}
