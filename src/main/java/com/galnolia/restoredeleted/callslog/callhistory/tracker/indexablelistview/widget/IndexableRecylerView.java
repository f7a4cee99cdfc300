/*
 * Adds a touchable letter index to a RecyclerView whose adapter implements SectionIndexer. draw
 * paints the sections into a strip 24 dp wide on the right, inset 8 dp at top and bottom and split
 * into equal slots. Touch handling maps the finger's y inside that strip to a slot, then scrolls
 * that section's first row to the top. Nothing is drawn or handled while fast scroll is off or the
 * adapter has no sections.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker.indexablelistview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A RecyclerView that, with fast scroll enabled, shows its adapter's SectionIndexer sections as a
 * column of letters down the right edge. Touching or dragging along that column scrolls to the
 * first row of the section under the finger.
 */
public class IndexableRecylerView extends RecyclerView {

    private boolean mFastScrollEnabled = false;
    /**
     * True from a press inside the strip until that gesture ends. While it holds, moves keep
     * scrolling even outside the strip, and draw shades the strip.
     */
    private boolean mIndexing = false;
    private final float mDensity;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexableRecylerView(Context context) {
        this(context, null);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mBackgroundPaint.setColor(0x33000000);
    }

    public void setFastScrollEnabled(boolean enabled) {
        mFastScrollEnabled = enabled;
        // Drops any drag in progress and redraws, so the strip appears or disappears at once.
        mIndexing = false;
        invalidate();
    }

    /** The adapter's sections, or null when fast scroll is off or the adapter has none. */
    private Object[] getSections() {
        if (!mFastScrollEnabled || !(getAdapter() instanceof SectionIndexer))
            return null;
        Object[] sections = ((SectionIndexer) getAdapter()).getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private float stripLeft() {
        return getWidth() - 24 * mDensity;
    }

    private float stripTop() {
        return getPaddingTop() + 8 * mDensity;
    }

    private float stripBottom() {
        return getHeight() - getPaddingBottom() - 8 * mDensity;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        // A view too short for the 16 dp of insets has no room for slots, so only the list is
        // drawn.
        if (sections == null || stripBottom() <= stripTop())
            return;
        float slot = (stripBottom() - stripTop()) / sections.length;
        if (mIndexing)
            canvas.drawRect(stripLeft(), stripTop(), getWidth(), stripBottom(), mBackgroundPaint);
        // Letters fill 80% of a slot but never exceed 12 dp. At density 2, 26 sections in 968
        // pixels give slots of about 37 pixels and a text size of 24.
        mTextPaint.setTextSize(Math.min(slot * 0.8f, 12 * mDensity));
        float centerX = (stripLeft() + getWidth()) / 2f;
        for (int i = 0; i < sections.length; i++) {
            // ascent is negative, so this places the middle of the text's ascent-to-descent box at
            // the middle of slot i.
            float baseline = stripTop() + slot * i + (slot - mTextPaint.ascent() - mTextPaint.descent()) / 2f;
            canvas.drawText(String.valueOf(sections[i]), centerX, baseline, mTextPaint);
        }
    }

    private boolean inStrip(float x, float y) {
        return x >= stripLeft() && y >= stripTop() && y <= stripBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Claiming the press here stops child rows from taking a touch that lands on the strip, so
        // onTouchEvent receives it.
        if (getSections() != null && e.getAction() == MotionEvent.ACTION_DOWN && inStrip(e.getX(), e.getY()))
            return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Object[] sections = getSections();
        if (sections != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (inStrip(e.getX(), e.getY())) {
                        mIndexing = true;
                        scrollToSection(sections.length, e.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIndexing) {
                        scrollToSection(sections.length, e.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mIndexing) {
                        mIndexing = false;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(e);
    }

    /** Maps y to a section and scrolls so that section's first row is at the top. */
    private void scrollToSection(int count, float y) {
        // Uses the same slot arithmetic as draw. At density 2, height 1000 and no padding, y = 500
        // gives (500 - 16) / 37.2 = 13. A drag above or below the strip gives values outside 0 to
        // count - 1, and the clamp pulls them back.
        int section = (int) ((y - stripTop()) / ((stripBottom() - stripTop()) / count));
        section = Math.max(0, Math.min(count - 1, section));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        // An offset of 0 puts the section's row at the top; plain scrollToPosition only brings it
        // into view.
        if (getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        else
            scrollToPosition(position);
        invalidate();
    }
}
