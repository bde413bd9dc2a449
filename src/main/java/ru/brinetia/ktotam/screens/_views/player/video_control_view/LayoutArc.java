/*
 * Draws the rounded control panel behind a LinearLayout whose orientation follows the screen.
 * onLayout rebuilds three paths from the current size: the outline, and the top and bottom halves
 * used for highlighting. onDraw fills a black body and tints a half when its active or focus flag
 * is set. drawChild then strokes the outline after each child, so the border sits above the
 * children. The setters only store a flag and call invalidate(), and the paths are empty until the
 * first layout.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sup.dev.android.app.SupAndroid;
import com.sup.dev.android.tools.ToolsResources;
import com.sup.dev.android.tools.ToolsView;

import ru.brinetia.ktotam.R;

/**
 * Занимается отрисовкой, создавая вырезанный контур.
 * У выреза имеются верхняя и нижняя кромка, каждая из которых
 * может подсвечиваться в состоянии active или focus. Active имеет приоритет над focus.
 */
public class LayoutArc extends LayoutLinearScreenOrientation {
    private final int colorStyleRed;
    private final int colorFocus;
    /**
     * Two dp in pixels, used as the stroke width; half of it insets the outline so the whole
     * stroke stays inside the view bounds.
     */
    private final int size = (int) ToolsView.INSTANCE.dpToPx(2);

    private final Path path = new Path();
    private final Path pathActiveTop = new Path();
    private final Path pathActiveBottom = new Path();
    private final Paint paint = new Paint();

    private boolean activeTop;
    private boolean activeBottom;
    private boolean focusTop;
    private boolean focusBottom;

    public LayoutArc(Context context, AttributeSet attr) {
        super(context, attr);
        SupAndroid.INSTANCE.initEditMode(this);
        colorStyleRed = ToolsResources.INSTANCE.getColor(R.color.style_red);
        colorFocus = ToolsResources.INSTANCE.getColor(R.color.focus);
        paint.setAntiAlias(true);
    }

    //
    //  Draw
    //

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //
        //  Draw fill
        //
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);

        canvas.drawPath(path, paint);// draw default background
        // The branch is chosen by the view's own proportions, not by the screen orientation. For
        // width 100, height 400 and size 4, the rect spans x 2..98 and y 96..304, which is the
        // middle half widened by size.
        if (getWidth() < getHeight()) {//Portrait
            // draws residue under arcs
            canvas.drawRect(size / 2, getHeight() / 4 - size, getWidth() - size / 2, getHeight() - getHeight() / 4 + size, paint);
        } else {//horizontal
            // Mirror of the portrait rect along the x axis, covering the middle half of the width.
            canvas.drawRect(getWidth() / 4 - size, size / 2, getWidth() - getWidth() / 4 + 1, getHeight() - size / 2, paint);
        }

        // The tint is painted with FILL over the black body, using the same Paint set up above.
        if (activeTop) {
            paint.setColor(colorStyleRed);
            canvas.drawPath(pathActiveTop, paint);
        } else if (focusTop) {
            paint.setColor(colorFocus);
            canvas.drawPath(pathActiveTop, paint);
        }
        if (activeBottom) {
            paint.setColor(colorStyleRed);
            canvas.drawPath(pathActiveBottom, paint);
        } else if (focusBottom) {
            paint.setColor(colorFocus);
            canvas.drawPath(pathActiveBottom, paint);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean s = super.drawChild(canvas, child, drawingTime);
        //
        //  Draw Stroke
        //

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size);
        // When disabled, the border is white with alpha 0x40, about a quarter opacity.
        paint.setColor(isEnabled() ? 0xFFFFFFFF : 0x40FFFFFF);

        // drawChild runs once per child, so the outline is stroked again after every child; with
        // no children it is never stroked here.
        canvas.drawPath(path, paint);

        return s;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //
        //  Create clip path
        //
        path.reset();
        pathActiveTop.reset();
        pathActiveBottom.reset();

        // Half-stroke insets for each edge, so a centred stroke of width size ends exactly at the
        // view edge.
        int startL = size / 2;
        int startT = size / 2;
        int endB = getHeight() - size / 2;
        int endR = getWidth() - size / 2;

        if (getWidth() < getHeight()) {//vertical
            // Diameter of the inset end arcs. For width 100 and size 4, center is 96 and the top
            // arc fits RectF(2, 2, 98, 96).
            int center = getWidth() - size;

            //
            // creating simple full area
            //

            pathActiveTop.addArc(new RectF(0, 0, getWidth(), getWidth()), 180, 180);
            // The top highlight is a semicircle of full width plus a rect from the arc centre down
            // to mid height; the bottom highlight mirrors it.
            pathActiveTop.addRect(0, getWidth() / 2, getWidth(), getHeight() / 2, Path.Direction.CW);
            pathActiveBottom.addArc(new RectF(0, getHeight() - getWidth(), getWidth(), getHeight()), 0, 180);
            pathActiveBottom.addRect(0, getHeight() / 2, getWidth(), getHeight() - getWidth() / 2, Path.Direction.CW);

            //
            // Creating stroke for top and bottom + Vartical Center
            //
            path.addArc(new RectF(startL, startT, endR, center), 180, 180);
            path.addArc(new RectF(startL, getHeight() - center, endR, endB), 0, 180);

            // These zero-width rects act as line segments: the left side, the right side, and a
            // divider across mid height, each joining the two arcs.
            path.addRect(startL, center / 2, startL, getHeight() - center / 2, Path.Direction.CCW);
            path.addRect(endR, center / 2, endR, getHeight() - center / 2, Path.Direction.CCW);
            path.addRect(endR, getHeight() / 2, startL, getHeight() / 2, Path.Direction.CCW);

        } else {//horizontal
            int center = getHeight() - size;

            // In landscape the arcs close the left and right ends (90 to 270 degrees and 270 to
            // 450 degrees), and each highlight reaches to mid width.
            pathActiveTop.addArc(new RectF(0, 0, getHeight(), getHeight()), 90, 180);
            pathActiveTop.addRect(getHeight() / 2, 0, getWidth() / 2, getHeight(), Path.Direction.CW);
            pathActiveBottom.addArc(new RectF(getWidth() - getHeight(), 0, getWidth(), getHeight()), 270, 180);
            pathActiveBottom.addRect(getWidth() / 2, 0, getWidth() - getHeight() / 2, getHeight(), Path.Direction.CW);

            //
            // Creating stroke for Left and Right + Vartical Center
            //

            path.addArc(new RectF(startL, startT, center, endB), 90, 180);
            path.addArc(new RectF(endR - center, startT, endR, endB), 270, 180);

            // Zero-height rects draw the top and bottom edges between the arc centres, plus a
            // vertical divider at mid width.
            path.addRect(center / 2, startT, getWidth() - center / 2, startT, Path.Direction.CCW);
            path.addRect(center / 2, endB, getWidth() - center / 2, endB, Path.Direction.CCW);
            path.addRect(getWidth() / 2, startT, getWidth() / 2, endB, Path.Direction.CCW);


        }

    }

    /**
     * Each setter schedules a redraw, so toggling a flag takes effect on the next onDraw.
     */
    public void setActiveTop(boolean activeTop) {
        this.activeTop = activeTop;
        invalidate();
    }

    public void setActiveBottom(boolean activeBottom) {
        this.activeBottom = activeBottom;
        invalidate();
    }

    public void setFocusTop(boolean focusTop) {
        this.focusTop = focusTop;
        invalidate();
    }

    public void setFocusBottom(boolean focusBottom) {
        this.focusBottom = focusBottom;
        invalidate();
    }
}
