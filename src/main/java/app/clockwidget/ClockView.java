/*
 * Draws a one-line clock, centred in the view, with four text segments: date, weekday, AM/PM
 * marker and time. Each segment gets a dark outline from strokePaint, then a fill from fillPaint
 * with its own horizontal gradient. refreshTime rebuilds the four strings and invalidates, and
 * onDraw lays them out left to right. Text size, stroke width and gap drive both onMeasure and
 * onDraw, and setClockTextSize keeps the three in proportion. The refresher runs when the view is
 * attached, and every pending uiHandler callback is removed on detach.
 */
package app.clockwidget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.task.ActionRunnable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ClockView extends View {
  /**
   * Sunday-first order, so index 0 is Sunday and 6 is Saturday, matching Calendar.DAY_OF_WEEK
   * minus one.
   */
  public static final String[] WEEKDAY_NAMES = new String[] { "الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت" };
  public final Handler uiHandler = new Handler(Looper.getMainLooper());
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * The month is not zero-padded but the day is. Locale.US keeps the digits Western whatever the
   * device locale.
   */
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd", Locale.US);
  /**
   * "hh" is a 12-hour clock (01 to 12), so the AM/PM marker is drawn as a separate segment.
   */
  public final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss", Locale.US);
  public final ActionRunnable refresher = new ActionRunnable(9, this);
  public float textSize = 42f;
  public float strokeWidth = 8f;
  public float gap = 4f;
  public String dateText = "";
  public String dayText = "";
  public String timeText = "";
  public String amPmText = "";
  public final String separator = " | ";

  public ClockView(Activity ctx) {
    super(ctx);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    Typeface typeface = UiUtils.loadFont(getContext(), R.font.like, true);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setColor(Color.rgb(5, 8, 24));
    strokePaint.setTypeface(typeface);
    strokePaint.setTextAlign(Paint.Align.LEFT);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setTypeface(typeface);
    fillPaint.setTextAlign(Paint.Align.LEFT);
    // Fills the strings before the first measure, so measureContent works on real text rather than
    // empty strings.
    refreshTime();
  }

  /**
   * Sets the text size first because widths depend on it. Sums the fill widths of the six drawn
   * pieces (four texts, two separators) plus five gaps between them; the trailing gap after the
   * time is left out. The stroke's overhang is not counted here, so onMeasure adds it.
   */
  public final float measureContent() {
    strokePaint.setTextSize(textSize);
    fillPaint.setTextSize(textSize);
    float x = 0f;
    x += fillPaint.measureText(dateText);
    x += fillPaint.measureText(dayText);
    x += fillPaint.measureText(timeText);
    x += fillPaint.measureText(amPmText);
    x += fillPaint.measureText(separator) * 2f;
    x += gap * 5f;
    return x;
  }

  public final float drawGradientText(Canvas canvas, String text, float x, float baseline, int start, int end) {
    float width = fillPaint.measureText(text);
    // The gradient spans exactly this text's width, so every segment shows its full start-to-end
    // colour run however long it is.
    fillPaint.setShader(new LinearGradient(x, 0f, x + width, 0f, start, end, Shader.TileMode.CLAMP));
    // The stroke is drawn first so the fill covers its inner half, leaving only an outline around
    // the glyphs.
    canvas.drawText(text, x, baseline, strokePaint);
    canvas.drawText(text, x, baseline, fillPaint);
    // Clears the shader so later draws with fillPaint use its plain colour again.
    fillPaint.setShader(null);
    return x + width + gap;
  }

  public final float drawSeparator(Canvas canvas, float x, float baseline) {
    fillPaint.setShader(null);
    fillPaint.setColor(Color.rgb(255, 255, 255));
    canvas.drawText(separator, x, baseline, strokePaint);
    canvas.drawText(separator, x, baseline, fillPaint);
    return x + fillPaint.measureText(separator) + gap;
  }

  public final void refreshTime() {
    Calendar calendar = Calendar.getInstance();
    Date now = calendar.getTime();
    dateText = dateFormat.format(now);
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an index from 0 to 6.
    int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    dayText = WEEKDAY_NAMES[Math.max(0, dayIndex)];
    timeText = timeFormat.format(calendar.getTime());
    amPmText = calendar.get(Calendar.AM_PM) == Calendar.AM ? "ص" : "م";
    invalidate();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Starts the refresher once each time the view is attached to a window.
    refresher.run();
  }

  @Override
  public void onDetachedFromWindow() {
    // Removes every pending callback and message on uiHandler, so nothing queued there runs after
    // detach.
    uiHandler.removeCallbacksAndMessages(null);
    super.onDetachedFromWindow();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    strokePaint.setTextSize(textSize);
    strokePaint.setStrokeWidth(strokeWidth);
    fillPaint.setTextSize(textSize);
    Paint.FontMetrics metrics = fillPaint.getFontMetrics();
    // FontMetrics.top is negative, so this centres the glyph box vertically. For example, height
    // 100, top -40 and bottom 10 give (100 - 10 + 40) / 2 = 65.
    float baseline = ((float) getHeight() - metrics.bottom - metrics.top) / 2f;
    // Centres the content horizontally. If the view is narrower than the content, x goes negative
    // and the left edge is clipped.
    float x = ((float) getWidth() - measureContent()) / 2f;
    x = drawGradientText(canvas, dateText, x, baseline, Color.rgb(0, 171, 255), Color.rgb(166, 68, 255));
    x = drawSeparator(canvas, x, baseline);
    x = drawGradientText(canvas, dayText, x, baseline, Color.rgb(195, 88, 255), Color.rgb(255, 94, 201));
    x = drawSeparator(canvas, x, baseline);
    x = drawGradientText(canvas, amPmText, x, baseline, Color.rgb(255, 98, 190), Color.rgb(255, 179, 55));
    // The time follows the marker with only a gap, no separator.
    drawGradientText(canvas, timeText, x, baseline, Color.rgb(255, 111, 118), Color.rgb(255, 181, 44));
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    strokePaint.setTextSize(textSize);
    strokePaint.setStrokeWidth(strokeWidth);
    fillPaint.setTextSize(textSize);
    int width = Math.round(measureContent() + strokeWidth * 2f);
    // For example, textSize 42 and strokeWidth 8 give round(42 + 17.6) = 60 px.
    int height = Math.round(textSize + strokeWidth * 2.2f);
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  public void setClockTextSize(float value) {
    textSize = value;
    // Stroke is 18% and gap 8% of the text size, with floors. Size 42 gives 7.56 and 3.36; size 20
    // gives 3.6 raised to 5 and 1.6 raised to 2.
    strokeWidth = Math.max(5f, textSize * 0.18f);
    gap = Math.max(2f, textSize * 0.08f);
    strokePaint.setTextSize(textSize);
    strokePaint.setStrokeWidth(strokeWidth);
    fillPaint.setTextSize(textSize);
    // requestLayout is needed because the measured size depends on these values; invalidate alone
    // would only redraw.
    requestLayout();
    invalidate();
  }
}
