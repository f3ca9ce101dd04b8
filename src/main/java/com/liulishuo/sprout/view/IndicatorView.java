/*
 * Draws a row of text labels with a rounded bar along the bottom edge that slides between them,
 * and either animates the bar itself or follows a bound ViewPager's scroll. calculatePositions
 * turns padding, margin, spacing and measured text widths into one center point per label.
 * currentPoint holds the bar's center: updateCurrentPoint moves it from pager scroll, and
 * setIndex/animateTo move it for taps and calls. Each onDraw then derives the bar rectangle,
 * selectedIndex and offsetRatio from currentPoint. Labels must be given through
 * setTextsAndTypeface before anything is laid out or drawn.
 */
package com.liulishuo.sprout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.viewpager.widget.ViewPager;

import com.liulishuo.sprout.R;

import java.lang.reflect.Field;

/**
 * Row of texts with a sliding indicator below the selected one.
 */
public class IndicatorView extends View {

    /**
     * Log tag
     */
    private static final String TAG = "IndicatorView";
    /**
     * Default indicator color: #3388FF
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF3388FF;
    /**
     * Default animation duration: 200
     */
    private static final int DEFAULT_ANIM_DURATION = 200;
    private static final int DEFAULT_INDEX = 0;
    private static final int DEFAULT_TEXT_COLOR = 0x55555555;
    private static final int DEFAULT_TEXT_SELECTED_COLOR = 0xFF3388FF;
    /**
     * Text size in sp, turned into pixels by spToPx.
     */
    private static final int DEFAULT_TEXT_SIZE = 14;

    private static final int DEFAULT_INDICATOR_HEIGHT = 3;
    /**
     * Gap in dp between neighbouring labels' text edges when spacing is natural; it also widens
     * each label's touch area.
     */
    private static final int DEFAULT_ITEM_SPACING = 24;
    /**
     * Extra width in dp on each side of a label for the bar and the touch highlight, and the inset
     * before the first label.
     */
    private static final int DEFAULT_ITEM_MARGIN = 4;

    private static final int DEFAULT_BACKGROUND_COLOR = 0x22666666;

    private static final boolean DEFAULT_EQUAL_SPACING = false;
    private static final boolean DEFAULT_COLOR_INTERPOLATED = false;
    private static final boolean DEFAULT_SMOOTH_SCROLL = true;

    /**
     * Color the bar is painted with; with isColorInterpolated set, every draw overwrites it with a
     * blend of the two gradient colors.
     */
    private int mIndicatorColor = DEFAULT_INDICATOR_COLOR;
    private int gradientStartColor = DEFAULT_INDICATOR_COLOR;
    private int gradientEndColor = DEFAULT_INDICATOR_COLOR;
    /**
     * Bar thickness in pixels; the bar fills the bottom mIndicatorHeight rows of the view.
     */
    private int mIndicatorHeight;
    private int animDuration = DEFAULT_ANIM_DURATION;
    /**
     * Item the bar is at or has just passed; with offsetRatio it places the bar between this item
     * and the next.
     */
    private int selectedIndex = DEFAULT_INDEX;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSelectedColor = DEFAULT_TEXT_SELECTED_COLOR;
    private int textSize;

    private int itemSpacing;
    private int itemMargin;
    private int highlightColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * When true, every label gets the same slot width whatever its text.
     */
    private boolean isEqualSpacing = DEFAULT_EQUAL_SPACING;
    private boolean isColorInterpolated = DEFAULT_COLOR_INTERPOLATED;
    private boolean isSmoothScroll = DEFAULT_SMOOTH_SCROLL;

    /**
     * Corner radius
     */
    private float cornerRadius = 0;
    /**
     * Fraction in [0,1) of the way from selectedIndex to the next item; drives the color crossfade
     * of the two labels involved.
     */
    private float offsetRatio;
    /**
     * Added to a label's center y so that the drawn glyphs sit centered on that y.
     */
    private float textBaselineOffset;

    /**
     * Paint to draw indicator
     */
    private Paint indicatorPaint = new Paint();

    private Paint textPaint = new Paint();
    private Paint highlightPaint = new Paint();

    private Context mContext;
    /**
     * Rectangle of indicator
     */
    private RectF indicatorRect = new RectF();
    /**
     * Full-height band drawn behind the label under the finger.
     */
    private Rect highlightRect = new Rect();

    /**
     * Drawing position
     */
    private Point[] itemPoints;

    /**
     * Target position
     */
    private Point targetPoint = new Point();
    /**
     * Start position
     */
    private Point startPoint = new Point();
    /**
     * Current Position
     */
    private Point currentPoint = new Point();

    /**
     * Pixel width of each label, in the same order as itemPoints and texts.
     */
    private int[] textWidths;
    /**
     * Animation by value generator
     */
    private ValueGeneratorAnim animator = new ValueGeneratorAnim();
    /**
     * width
     */
    private int mWidth = 0;
    /**
     * height
     */
    private int mHeight = 0;
    /**
     * contentWidth
     */
    private int contentWidth = 0;
    /**
     * Target index
     */
    private int targetIndex = 0;

    /**
     * Labels to show; while null, layout, drawing and index changes do nothing.
     */
    private String[] texts;

    private OnIndicatorChangedListener listener;

    /**
     * Touch index before the current event, so a redraw happens only when the finger crosses to
     * another label.
     */
    private int lastTouchIndex = -1;
    /**
     * Label under the finger during a press, or -1 when there is none.
     */
    private int touchIndex = -1;

    private ViewPager viewPager;

    /**
     * Construct a `IndicatorView`
     *
     * @param context Context
     */
    public IndicatorView(Context context) {
        super(context);
        init();
    }

    /**
     * Construct a `IndicatorView`
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    /**
     * Construct a `IndicatorView`
     *
     * @param context  Context
     * @param attrs    Attributes
     * @param defStyle Default style
     */
    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    /**
     * Reads the XML attributes into fields, or keeps the field defaults when attrs is null;
     * cornerRadius is read as a plain float, so it is used as pixels unchanged, while dimension
     * attributes fall back to dp or sp defaults.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        mContext = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
        mIndicatorColor = ta.getColor(R.styleable.IndicatorView_indicatorColor, DEFAULT_INDICATOR_COLOR);
        animDuration = ta.getInt(R.styleable.IndicatorView_animDuration, DEFAULT_ANIM_DURATION);
        cornerRadius = ta.getFloat(R.styleable.IndicatorView_cornerRadius, 0);
        selectedIndex = ta.getInt(R.styleable.IndicatorView_defaultSelection, DEFAULT_INDEX);
        gradientStartColor = ta.getColor(R.styleable.IndicatorView_indicatorGradientStartColor, DEFAULT_INDICATOR_COLOR);
        gradientEndColor = ta.getColor(R.styleable.IndicatorView_indicatorGradientEndColor, DEFAULT_INDICATOR_COLOR);
        isColorInterpolated = ta.getBoolean(R.styleable.IndicatorView_isColorInterpolated, DEFAULT_COLOR_INTERPOLATED);
        textColor = ta.getColor(R.styleable.IndicatorView_textColor, DEFAULT_TEXT_COLOR);
        textSelectedColor = ta.getColor(R.styleable.IndicatorView_textSelectedColor, DEFAULT_TEXT_SELECTED_COLOR);
        textSize = ta.getDimensionPixelSize(R.styleable.IndicatorView_RElement_textSize,
                spToPx(getContext(), DEFAULT_TEXT_SIZE));
        mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.IndicatorView_indicatorHeight,
                dpToPx(getContext(), DEFAULT_INDICATOR_HEIGHT));
        itemSpacing = ta.getDimensionPixelSize(R.styleable.IndicatorView_RElement_spacing,
                dpToPx(getContext(), DEFAULT_ITEM_SPACING));
        itemMargin = ta.getDimensionPixelSize(R.styleable.IndicatorView_margin,
                dpToPx(getContext(), DEFAULT_ITEM_MARGIN));
        isEqualSpacing = ta.getBoolean(R.styleable.IndicatorView_isEqualSpacing, DEFAULT_EQUAL_SPACING);
        highlightColor = ta.getColor(R.styleable.IndicatorView_highlightColor, DEFAULT_BACKGROUND_COLOR);
        isSmoothScroll = ta.getBoolean(R.styleable.IndicatorView_isSmoothScroll, DEFAULT_SMOOTH_SCROLL);
        // TypedArray must be recycled once all values are read.
        ta.recycle();
    }

    /**
     * Initialization
     */
    private void init() {
        // Sizes still zero, as with the one-argument constructor or a zero attribute, get defaults
        // here; itemMargin has no such fallback and stays 0 without attributes.
        if (textSize == 0) {
            textSize = spToPx(getContext(), DEFAULT_TEXT_SIZE);
        }
        if (mIndicatorHeight == 0) {
            mIndicatorHeight = dpToPx(getContext(), DEFAULT_INDICATOR_HEIGHT);
        }
        if (itemSpacing == 0) {
            itemSpacing = dpToPx(getContext(), DEFAULT_ITEM_SPACING);
        }

        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(mIndicatorColor);
        indicatorPaint.setStyle(Paint.Style.FILL);

        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(highlightColor);
        highlightPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        // Depends on the paint's size and typeface, so it is recomputed whenever either changes.
        textBaselineOffset = calculateBaselineOffset(textPaint.getFontMetrics());

        // View.onTouchEvent returns true for a clickable view, so after DOWN the view keeps
        // getting MOVE and UP.
        setClickable(true);
    }

    /**
     * Replaces the labels, text size and typeface and re-lays the row; a null or empty array is
     * ignored, and the float size is truncated to whole pixels.
     */
    public void setTextsAndTypeface(String[] strs, Typeface typeface, float textSize) {
        if (strs == null || strs.length == 0) {
            return;
        }
        this.texts = strs;
        this.textSize = (int) textSize;
        textPaint.setTextSize(this.textSize);
        // set typeface
        textPaint.setTypeface(typeface);
        textBaselineOffset = calculateBaselineOffset(textPaint.getFontMetrics());
        // Positions are rebuilt for the new texts and the indicator is re-placed within range.
        calculatePositions();
        // Clamps the index to the last label, e.g. a selection of 5 with three labels puts the bar
        // under label 2.
        updateCurrentPoint(Math.min(selectedIndex, strs.length - 1), 0);
        // Keeps the fallback used by setIndex for out-of-range indexes in step with the new
        // selection.
        targetIndex = selectedIndex;
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        contentWidth = mWidth - getPaddingLeft() - getPaddingRight();
        calculatePositions();
        updateCurrentPoint(selectedIndex, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without labels or positions; otherwise the highlight goes under the
        // bar, and the texts go on top.
        if (!refresh()) {
            return;
        }
        drawHighlight(canvas);
        drawIndicator(canvas);
        drawTexts(canvas);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Only contentWidth is updated from the last known width; label positions stay as they
        // were until the next size change or setTextsAndTypeface.
        super.setPadding(left, top, right, bottom);
        contentWidth = mWidth - left - right;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before the switch so DOWN and MOVE redraw only when the touched label changes,
        // including moving off all labels to -1.
        lastTouchIndex = touchIndex;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchIndex = getTouchedIndex(event.getX(), event.getY());
                if (lastTouchIndex != touchIndex) {
                    invalidate();
                }

                break;

            case MotionEvent.ACTION_UP:
                touchIndex = getTouchedIndex(event.getX(), event.getY());
                if (touchIndex != -1) {
                    // The listener hears of a tap only when it lands on a label other than the
                    // selected one, and before the bar starts to move.
                    if (listener != null && selectedIndex != touchIndex) {
                        listener.onIndexChanged(selectedIndex, touchIndex);
                    }
                }
                // With a bound pager the page change moves the bar through onPageScrolled;
                // otherwise setIndex animates it, and a miss (-1) falls back to targetIndex.
                if (isBoundToViewPager(viewPager)) {
                    if (touchIndex != -1) {
                        viewPager.setCurrentItem(touchIndex, isSmoothScroll);
                    }
                } else {
                    setIndex(touchIndex);
                }
                invalidate();

                // Cleared before the scheduled redraw runs, so the highlight is gone when the
                // frame is drawn.
                touchIndex = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchIndex = -1;
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Blends the bar color by how far the bar has traveled from the first center to the last, e.g.
     * centers 50 and 250 with the bar at 150 give 0.5; at least two items are needed so the
     * divisor is not zero.
     */
    private void updateIndicatorColor() {
        if(isColorInterpolated && itemPoints != null && itemPoints.length > 1) {
            float f = (currentPoint.x - itemPoints[0].x) / (float) (itemPoints[itemPoints.length - 1].x - itemPoints[0].x);
            mIndicatorColor = evaluateColor(f, gradientStartColor, gradientEndColor);
        }
    }

    /**
     * Font top is negative and bottom positive, so half of their absolute sum moves the baseline
     * down to center the glyphs, e.g. top -20 and bottom 6 give 7.
     */
    private float calculateBaselineOffset(Paint.FontMetrics metrics) {
        if (metrics == null) {
            return 0f;
        }
        return Math.abs(metrics.top + metrics.bottom) / 2f;
    }

    /**
     * Rebuilds textWidths and itemPoints from texts; all centers share y = (mHeight -
     * mIndicatorHeight) / 2, the middle of the area above the bar.
     */
    private void calculatePositions() {
        if (texts != null) {
            textWidths = new int[texts.length];
            itemPoints = new Point[texts.length];
            int y = (mHeight - mIndicatorHeight) / 2;
            if (isEqualSpacing) {
                for (int i = 0; i < texts.length; i++) {
                    // Equal spacing splits contentWidth minus both margins into equal slots
                    // centered in turn, e.g. width 300, margin 10, 4 labels: slots of 70, centers
                    // at paddingLeft + 45, + 115, and so on.
                    textWidths[i] = (contentWidth - itemMargin * 2) / texts.length;
                    itemPoints[i] = new Point((int) (getPaddingLeft() + itemMargin + (contentWidth - itemMargin * 2) * (i + 0.5f) / texts.length), y);
                }
                return;
            }

            for (int i = 0; i < texts.length; i++) {
                textWidths[i] = measureTextWidth(texts[i].toString(), textPaint);
                if (i == 0) {
                    // The first center sits half its width plus itemMargin from the left padding;
                    // a negative margin counts as 0.
                    itemPoints[i] = new Point((int) (getPaddingLeft() + textWidths[i] / 2f + (itemMargin <= 0 ? 0 : itemMargin)), y);
                } else {
                    // Each later center is previous center + half previous width + itemSpacing +
                    // half this width, e.g. widths 40 and 60, spacing 24, margin 4, no padding: 24
                    // then 98; the row is not limited to the view's width.
                    itemPoints[i] = new Point(itemPoints[i - 1].x + textWidths[i - 1] / 2 + itemSpacing + textWidths[i] / 2, y);
                }
            }
        } else {
            // Clearing both arrays makes refresh, setIndex and hit testing skip work.
            textWidths = null;
            itemPoints = null;
        }
    }

    /**
     * Sets the bar center a fraction offsetRatio of the way from item index to item index + 1,
     * e.g. centers 24 and 98 with 0.5 give 61; an index outside the labels or a ratio outside
     * [0,1) throws.
     */
    private void updateCurrentPoint(int index, float offsetRatio) {
        if (texts == null) {
            return;
        }
        if (index < 0 || index > texts.length - 1) {
            throw new IllegalArgumentException(
                    "index should be larger than -1 and less than (mIndicatorTextArray.length), now index is " + index);
        }
        if (offsetRatio < 0 || offsetRatio >= 1) {
            throw new IllegalArgumentException("offsetRation should be in [0,1), now offsetRation is " + offsetRatio);
        }
        if (index != texts.length - 1) {
            // 根据index和offsetRatio得到当前位置的X,Y坐标
            currentPoint.x = (int) (itemPoints[index].x + (itemPoints[index + 1].x - itemPoints[index].x) * offsetRatio);
            currentPoint.y = itemPoints[index].y;
        } else {// 最后一个
            currentPoint.x = itemPoints[index].x;
            currentPoint.y = itemPoints[index].y;
            offsetRatio = 0;
        }
        // Stored for drawTexts; refresh recomputes both from currentPoint before each draw.
        selectedIndex = index;
        this.offsetRatio = offsetRatio;
    }

    /**
     * Returns false when there is nothing to draw; the color is updated before the rectangle so
     * drawIndicator reads the current blend.
     */
    private boolean refresh() {
        if (texts == null || texts.length == 0 || itemPoints == null || itemPoints.length == 0) {
            return false;
        }
        updateIndicatorColor();

        refreshIndicatorRect();
        return true;
    }

    /**
     * Blends each ARGB channel on its own, linearly: fraction 0 gives startColor and 1 gives
     * endColor, e.g. red 0 to 255 at 0.5 gives 127 after truncation; alpha uses an unsigned shift
     * so the top bit does not spread.
     */
    private int evaluateColor(float fraction, int startColor, int endColor) {
        int startA = (startColor & 0xff000000) >>> 24;
        int startR = (startColor & 0xff0000) >> 16;
        int startG = (startColor & 0xff00) >> 8;
        int startB = (startColor & 0xff);

        int endA = (endColor & 0xff000000) >>> 24;
        int endR = (endColor & 0xff0000) >> 16;
        int endG = (endColor & 0xff00) >> 8;
        int endB = (endColor & 0xff);

        return (int) (startA + (endA - startA) * fraction) << 24 |
                (int) (startR + (endR - startR) * fraction) << 16 |
                (int) (startG + (endG - startG) * fraction) << 8 |
                (int) (startB + (endB - startB) * fraction);
    }

    private void drawIndicator(Canvas canvas) {
        // Set on every draw because updateIndicatorColor may have changed the color since the last
        // frame.
        indicatorPaint.setColor(mIndicatorColor);
        canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
    }

    /**
     * The selected label fades from the selected color toward textColor as offsetRatio grows while
     * the next label does the reverse, e.g. at 0.3 each is 30% of the way; with
     * isColorInterpolated the selected color is the bar's current color.
     */
    private void drawTexts(Canvas canvas) {
        for (int i = 0; i < texts.length; i++) {
            if (selectedIndex == i) {
                int startColor = isColorInterpolated ? mIndicatorColor : textSelectedColor;
                textPaint.setColor(evaluateColor(offsetRatio, startColor, textColor));
            } else if (selectedIndex == i - 1) {
                int endColor = isColorInterpolated ? mIndicatorColor : textSelectedColor;
                textPaint.setColor(evaluateColor(offsetRatio, textColor, endColor));
            } else {
                textPaint.setColor(textColor);
            }
            canvas.drawText(texts[i].toString(), itemPoints[i].x,
                    itemPoints[i].y + textBaselineOffset, textPaint);
        }
    }

    /**
     * Draws a full-height band as wide as the touched label plus itemMargin on each side, only
     * while a label is pressed.
     */
    private void drawHighlight(Canvas canvas) {
        if (touchIndex > -1 && touchIndex < itemPoints.length) {
            highlightRect.left = itemPoints[touchIndex].x - (textWidths[touchIndex] / 2 + itemMargin);
            highlightRect.right = itemPoints[touchIndex].x + (textWidths[touchIndex] / 2 + itemMargin);
            highlightRect.top = 0;
            highlightRect.bottom = mHeight;
            canvas.drawRect(highlightRect, highlightPaint);
        }
    }

    /**
     * Finds the segment between two neighbouring centers that holds the bar, and widens its
     * half-width linearly from one label's to the next's plus itemMargin, e.g. widths 40 and 60,
     * margin 4, halfway: 4 + 20 + 5 = 29.
     */
    private void refreshIndicatorRect() {
        if (itemPoints == null) {
            return;
        }

        for (int i = 0; i < itemPoints.length - 1; i++) {
            if (itemPoints[i].x <= currentPoint.x && currentPoint.x <= itemPoints[i + 1].x) {
                float factor = (currentPoint.x - itemPoints[i].x) / (float) (itemPoints[i + 1].x - itemPoints[i].x);
                int indicatorWidth = (int) (itemMargin + textWidths[i] / 2f + (textWidths[i + 1] - textWidths[i]) * factor / 2);
                indicatorRect.left = currentPoint.x - indicatorWidth;
                indicatorRect.right = currentPoint.x + indicatorWidth;
                indicatorRect.top = mHeight - mIndicatorHeight;
                indicatorRect.bottom = mHeight;
                // A factor of exactly 1 means the bar is on the next item, so that item is
                // selected with offset 0 and offsetRatio stays below 1.
                if (factor < 1.0f) {
                    selectedIndex = i;
                    offsetRatio = factor;
                } else {
                    selectedIndex = i + 1;
                    offsetRatio = 0;
                }
                return;
            }
        }

        // A single item has no segment, so the indicator sits under that item.
        if (itemPoints.length == 1) {
            int indicatorWidth = (int) (itemMargin + textWidths[0] / 2f);
            indicatorRect.left = currentPoint.x - indicatorWidth;
            indicatorRect.right = currentPoint.x + indicatorWidth;
            indicatorRect.top = mHeight - mIndicatorHeight;
            indicatorRect.bottom = mHeight;
            selectedIndex = 0;
            offsetRatio = 0;
            return;
        }

        // With two or more items and the bar outside every segment, the rectangle keeps its last
        // value and only a debug line is logged.
        Log.d(TAG, "refreshSpringIndicatorRectByCurrPoint() wrong");
    }

    public int getItemCount() {
        return texts == null ? 0 : texts.length;
    }


    /**
     * Moves to the next label with wrap-around, counting from the item the bar is at or has
     * passed; throws when texts is null.
     */
    public void increaseSelectedIndex() {
        Object[] currState = getCurrIndexAndOffset();
        if (currState == null) {
            throw new IllegalArgumentException("increaseSelectedIndex wrong! currState == null");
        }
        int currIndex = (int) currState[0];
        setIndex((currIndex + 1) % texts.length);
    }

    /**
     * Same step as increaseSelectedIndex, but goes through the pager when one is bound.
     */
    public void increaseSelectedIndexWithViewPager() {
        Object[] currState = getCurrIndexAndOffset();
        if (currState == null) {
            throw new IllegalArgumentException("increaseSelectedIndex wrong! currState == null");
        }
        int currIndex = (int) currState[0];
        setIndexWithViewPager((currIndex + 1) % texts.length);
    }

    public void decreaseSelectedIndex() {
        Object[] currState = getCurrIndexAndOffset();
        if (currState == null) {
            throw new IllegalArgumentException("decreaseSelectedIndex wrong! currState == null");
        }
        int currIndex = (int) currState[0];
        // Adding the length avoids a negative remainder, e.g. from 0 with three labels the next
        // index is 2.
        setIndex((currIndex - 1 + texts.length) % texts.length);
    }

    public void decreaseSelectedIndexWithViewPager() {
        Object[] currState = getCurrIndexAndOffset();
        if (currState == null) {
            throw new IllegalArgumentException("decreaseSelectedIndex wrong! currState == null");
        }
        int currIndex = (int) currState[0];
        setIndexWithViewPager((currIndex - 1 + texts.length) % texts.length);
    }

    /**
     * With a bound pager only the pager is moved and its scroll callbacks move the bar; otherwise
     * the bar animates at once.
     */
    public void setIndexWithViewPager(int index) {
        if (isBoundToViewPager(viewPager)) {
            viewPager.setCurrentItem(index, isSmoothScroll);
        } else {
            setIndex(index);
            invalidate();
        }
    }

    /**
     * An index outside the labels, including -1, is replaced by targetIndex, the last index asked
     * for.
     */
    public void setIndex(int index) {
        if (itemPoints == null) {
            return;
        }
        if (index < 0 || index > itemPoints.length - 1) {
            index = targetIndex;
        }
        targetIndex = index;
        int targetPointX = itemPoints[index].x;
        int targetPointY = itemPoints[index].y;
        // Stop animation first
        animator.cancel();
        // Set start position and target position
        startPoint.set(currentPoint.x, currentPoint.y);
        // The start is the current position, so an animation cut short resumes smoothly from where
        // it stopped.
        targetPoint.set(targetPointX, targetPointY);
        // If the current location is equal to the location of the item, it will not play animation
        if (startPoint.x == targetPoint.x && startPoint.y == targetPoint.y) {
            return;
        }
        // Execute animation of transform
        animateTo(startPoint, targetPoint, currentPoint);
    }

    /**
     * Reads ViewPager's private page-change listener field by reflection and reports true only
     * when it holds an InternalViewPagerListener; any reflection failure gives false, so the view
     * animates the bar itself.
     */
    private boolean isBoundToViewPager(ViewPager viewPager) {
        if (viewPager == null) return false;
        try {
            Field mOnPageChangeListenerField = ViewPager.class.getDeclaredField("mOnPageChangeListener");
            if (mOnPageChangeListenerField == null) {
                return false;
            }
            mOnPageChangeListenerField.setAccessible(true);
            Object mOnPageChangeListener = mOnPageChangeListenerField.get(viewPager);
            if (mOnPageChangeListener != null && mOnPageChangeListener instanceof InternalViewPagerListener) {
                return true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Installs the pager's single page-change listener, replacing any set the same way
            // before; a null pager only clears the reference.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
        }
    }

    /**
     * Only scrolling is used: onPageScrolled passes the page and its offset straight on, so the
     * bar follows the finger frame by frame.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
            updateCurrentPoint(position, offset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // do nothing
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }
    }

    /**
     * Get the index of current item and the offset
     * @return index and offset ratio of the current point, or null if they cannot be determined
     */
    public Object[] getCurrIndexAndOffset() {
        if (texts == null) {
            return null;
        }

        // Holds a boxed Integer index and a boxed Float ratio.
        Object[] res = new Object[2];

        for (int i = 0; i < texts.length - 1; i++) {
            // Half-open segments: a point exactly on the next center is reported as that item with
            // ratio 0 by the next check.
            if (itemPoints[i].x <= currentPoint.x && currentPoint.x < itemPoints[i + 1].x) {
                float offsetRatio = (currentPoint.x - itemPoints[i].x) / (float) (itemPoints[i + 1].x - itemPoints[i].x);
                res[0] = i;
                res[1] = offsetRatio;
                return res;
            }
            if (currentPoint.x == itemPoints[i + 1].x) {
                res[0] = i + 1;
                res[1] = 0f;
                return res;
            }
        }

        // Points left of the first center clamp to item 0 and points right of the last clamp to
        // the last item; with centers in increasing order every point is covered, so null comes
        // only from texts being null.
        if (currentPoint.x <= itemPoints[0].x) {
            res[0] = 0;
            res[1] = 0f;
            return res;
        }

        if (currentPoint.x > itemPoints[texts.length - 1].x) {
            res[0] = texts.length - 1;
            res[1] = 0f;
            return res;
        }

        return null;
    }

    /**
     * Start animation
     *
     * @param start   Start point
     * @param target  Target point
     * @param current Current point
     */
    private void animateTo(final Point start, final Point target, final Point current) {
        // The single animation object is reused: reset clears its earlier run, and the callback is
        // replaced on each call.
        animator.reset();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(animDuration);
        animator.setCallback(new InterpolatedTimeCallback() {
            @Override
            public void onInterpolatedTime(float interpolatedTime) {
                // start, target and current are the view's own Point fields, so each frame writes
                // straight into currentPoint before redrawing.
                interpolatePoint(interpolatedTime, start, target, current);
                invalidate();
            }
        });
        startAnimation(animator);
    }

    /**
     * Transform between two positions
     *
     * @param factor Animation factor
     * @param start  Start point
     * @param end    End point
     * @param result Receives the interpolated point
     */
    private void interpolatePoint(float factor, Point start, Point end, Point result) {
        // Truncates to whole pixels, e.g. 24 to 98 at 0.5 gives 61.
        result.x = (int) (start.x + (end.x - start.x) * factor);
        result.y = (int) (start.y + (end.y - start.y) * factor);
    }

    private int spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font scale; adding 0.5 rounds to nearest, e.g. 14 sp
        // at 3.0 gives 42.
        return (int) (sp * scale + 0.5f);
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest, e.g. 3 dp at density 2.75 gives 8.75 + 0.5, truncated to 9.
        return (int) (dp * scale + 0.5f);
    }

    private int measureTextWidth(String text, Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            // Rounded to the nearest pixel; a null or empty text yields -1.
            return (int) (paint.measureText(text) + 0.5f);
        }
        return -1;
    }

    private int getTouchedIndex(float x, float y) {
        if (itemPoints != null) {
            for (int i=0; i<itemPoints.length; i++) {
                // Each label's hit zone is centered on it and textWidth + itemSpacing wide,
                // half-open, e.g. width 40 and spacing 24 at center 24 give [-8, 56); y is ignored
                // and the lowest index wins where zones overlap.
                if (itemPoints[i].x - (textWidths[i] + itemSpacing )/ 2 <= x && x < itemPoints[i].x + (textWidths[i] + itemSpacing) / 2) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setOnIndicatorChangedListener(OnIndicatorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnIndicatorChangedListener {
        /**
         * Called only on a tap release that lands on another label, not for pager swipes or
         * setIndex calls.
         */
        void onIndexChanged(int lastIndex, int index);
    }


    /**
     * Callback to interpolate the animation between positions
     */
    interface InterpolatedTimeCallback {
        void onInterpolatedTime(float factor);
    }

    /**
     * Animation for value generate
     */
    class ValueGeneratorAnim extends Animation {
        private InterpolatedTimeCallback callback;

        @Override
        protected void applyTransformation(float factor, Transformation t) {
            if (callback != null) {
                callback.onInterpolatedTime(factor);
            }
        }

        public void setCallback(InterpolatedTimeCallback c) {
            callback = c;
        }
    }
}
