/*
 * Switches a LinearLayout between two orientations, depending on whether the screen is in
 * portrait. The constructor reads android:orientation from XML for portrait and derives the
 * opposite value for landscape. onMeasure applies the right value before every measure pass, so a
 * rotation that triggers a new layout flips the child order direction.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sup.dev.android.app.SupAndroid;
import com.sup.dev.android.tools.ToolsAndroid;

import ru.brinetia.ktotam.R;

/**
 * Class automatically sets in the required orientation
 * orientation = 0 - Horizontal, 1 - Vertical
 */
public class LayoutLinearScreenOrientation extends LinearLayout {

    private int orientation = LinearLayout.HORIZONTAL;
    private int landscapeOrientation = LinearLayout.VERTICAL;

    public LayoutLinearScreenOrientation(Context context) {
        this(context, null);

    }


    public LayoutLinearScreenOrientation(Context context, AttributeSet attr) {
        super(context, attr);
        SupAndroid.INSTANCE.initEditMode(this);
        // Turns drawing on for this ViewGroup; otherwise onDraw is skipped, and subclasses such as
        // LayoutArc rely on it.
        this.setWillNotDraw(false);
        TypedArray a = this.getContext().obtainStyledAttributes(attr, R.styleable.LayoutLinearScreenOrientation, 0, 0);
        // Stays HORIZONTAL when the attribute is absent, which makes landscape VERTICAL.
        orientation = a.getInt(R.styleable.LayoutLinearScreenOrientation_android_orientation, orientation);
        a.recycle();
        // landscapeOrientation is the opposite of the attribute, using 0 horizontal and 1 vertical, the
        // same as LinearLayout.
        landscapeOrientation = orientation == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setOrientation(ToolsAndroid.INSTANCE.isScreenPortrait() ? orientation : landscapeOrientation);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
