/*
 * Stand-in for in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView of the
 * "alphabetsindex-fast-scroll-recyclerview" library, which no registry here serves: a
 * RecyclerView that draws a letter bar down its right edge from its adapter's SectionIndexer
 * sections and scrolls to a section's first row when the bar is touched. Only the setters the app
 * calls are present.
 */
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Each frame, draw rebuilds the bar's rectangle at the right edge from the view's size and the
 * adapter's current sections, or clears it when there are none. The touch handlers read that
 * rectangle, so a touch can only start indexing after a draw has placed the bar. A press inside
 * the bar is intercepted from the rows, and the press and each later move until release or cancel
 * scroll to the section under the finger. The finger's height is split evenly among the sections
 * and clamped to the first or last.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private int indexBarTextColor = Color.WHITE;
    private float indexBarTransparentValue = 0.6f;
    private boolean indexBarStrokeVisible = true;

    private final float indexBarWidth;
    private final float indexBarMargin;
    private final float indexTextSize;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF indexBarRect;
    private boolean isIndexing = false;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        indexBarWidth = 20 * density;
        indexBarMargin = 5 * density;
        indexTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());

        backgroundPaint.setColor(Color.BLACK);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(indexTextSize);

        // The bar is drawn over the rows, so this view must draw itself.
        setWillNotDraw(false);
    }

    public void setIndexBarTextColor(@ColorRes int color) {
        indexBarTextColor = ContextCompat.getColor(getContext(), color);
        invalidate();
    }

    /**
     * Opacity of the bar's background, from 0 (none) to 1.
     */
    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean shown) {
        indexBarStrokeVisible = shown;
        invalidate();
    }

    private String[] getSections() {
        Adapter<?> adapter = getAdapter();
        if (!(adapter instanceof SectionIndexer)) {
            return new String[0];
        }
        Object[] sections = ((SectionIndexer) adapter).getSections();
        if (sections == null) {
            return new String[0];
        }
        String[] titles = new String[sections.length];
        for (int i = 0; i < sections.length; i++) {
            titles[i] = String.valueOf(sections[i]);
        }
        return titles;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        String[] sections = getSections();
        if (sections.length == 0) {
            indexBarRect = null;
            return;
        }

        indexBarRect = new RectF(getWidth() - indexBarMargin - indexBarWidth, indexBarMargin,
                                 getWidth() - indexBarMargin, getHeight() - indexBarMargin);

        backgroundPaint.setAlpha((int) (255 * indexBarTransparentValue));
        canvas.drawRoundRect(indexBarRect, indexBarWidth / 2, indexBarWidth / 2, backgroundPaint);
        if (indexBarStrokeVisible) {
            canvas.drawRoundRect(indexBarRect, indexBarWidth / 2, indexBarWidth / 2, strokePaint);
        }

        // The letters share the bar's height evenly.
        textPaint.setColor(indexBarTextColor);
        float sectionHeight = indexBarRect.height() / sections.length;
        float textOffset = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2 - textPaint.ascent();
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i], indexBarRect.centerX(), indexBarRect.top + sectionHeight * i + textOffset, textPaint);
        }
    }

    private boolean contains(float x, float y) {
        return indexBarRect != null && x >= indexBarRect.left && y >= indexBarRect.top && y <= indexBarRect.bottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(event.getX(), event.getY())) {
                    isIndexing = true;
                    scrollToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isIndexing) {
                    scrollToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isIndexing) {
                    isIndexing = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void scrollToSectionAt(float y) {
        String[] sections = getSections();
        if (sections.length == 0 || indexBarRect == null) {
            return;
        }
        int section = (int) ((y - indexBarRect.top) / (indexBarRect.height() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));

        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
