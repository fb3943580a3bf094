// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, jfeinstein10/SlidingMenu; no registry
// serves it): a working side menu with only the members the app calls. attachToActivity moves the
// window's content into this view and puts this view in its place in the decor view; the menu set by
// setMenu lies over the content, at the left, and is visible only while the menu is showing. There is
// no sliding animation and no touch dragging; the content stays in place.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu is on the left of the content (the only side this stand-in draws). */
    public static final int LEFT = 0;
    /** attachToActivity: the menu takes the whole window content, action bar included. */
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behind;
    private boolean showing;
    private boolean slidingEnabled = true;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        behind.setClickable(true); // taps on the menu do not reach the content below it
        behind.setFitsSystemWindows(true);
        addView(behind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }

    /** Accepted; the menu is always on the left. */
    public void setMode(int mode) {
    }

    /** Accepted and ignored (there is no fade). */
    public void setFadeDegree(float degree) {
    }

    /** Accepted and ignored (there is no shadow). */
    public void setShadowWidth(int pixels) {
    }

    /**
     * Takes the decor view's child that holds the window content (android.R.id.content together
     * with the action bar), puts it into this view and puts this view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View windowContent = decor.findViewById(android.R.id.content);
        View root = null;
        for (int i = 0; i < decor.getChildCount() && root == null; i++) {
            View child = decor.getChildAt(i);
            for (View v = windowContent; v != null && v != decor;
                    v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v == child) {
                    root = child;
                    break;
                }
            }
        }
        if (root == null) root = decor.getChildAt(0);
        int index = decor.indexOfChild(root);
        ViewGroup.LayoutParams params = root.getLayoutParams();
        decor.removeView(root);
        addView(root, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (params != null) decor.addView(this, index, params);
        else decor.addView(this, index);
    }

    /** Inflates the menu layout; it fills the menu area (setBehindWidth wide, full height). */
    public void setMenu(int layoutRes) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutRes, behind, false);
        behind.removeAllViews();
        behind.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The width of the menu in pixels. */
    public void setBehindWidth(int width) {
        ViewGroup.LayoutParams params = behind.getLayoutParams();
        params.width = width;
        behind.setLayoutParams(params);
    }

    /** While false, showMenu and toggle do not open the menu; showContent still closes it. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        if (showing || !slidingEnabled) return;
        showing = true;
        behind.setVisibility(View.VISIBLE);
        if (openListener != null) openListener.onOpen();
    }

    public void showContent() {
        if (!showing) return;
        showing = false;
        behind.setVisibility(View.GONE);
        if (closeListener != null) closeListener.onClose();
    }

    public void toggle() {
        if (showing) showContent();
        else showMenu();
    }
}
