/*
 * Draws a horizontally centred row of page dots for a ViewPager and redraws when the selected page
 * changes. setViewPager stores the pager and its current page, then adds a listener that updates
 * currentPage and invalidates. onDraw reads the adapter's page count on every pass, fills the dot
 * at currentPage and outlines the others. Nothing is drawn until a pager with an adapter is set.
 */
package com.alnovel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of the ViewPager it follows; the current page's dot is filled.
 */
public class CirclePageIndicator extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.parseColor("#424242"));
        strokePaint.setColor(Color.parseColor("#424242"));
        strokePaint.setStyle(Paint.Style.STROKE);
        // Density converts one dp into pixels, so the outline is one dp wide.
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // The listener fires only on later selections, so the starting page is read here.
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = 3 * radius;
        // Centres are spaced by gap, so centring the span between the first and last centre works:
        // width 100, density 1, count 3 gives gap 12 and startX 38, with centres at 38, 50 and 62.
        float startX = (getWidth() - (count - 1) * gap) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * gap, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
