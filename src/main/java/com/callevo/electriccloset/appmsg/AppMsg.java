/*
 * Builds a message bar view, either a padded white-on-colour TextView or an inflated layout, and
 * adds it to the activity's content frame on show. A static curMsg keeps at most one bar on
 * screen, because show cancels the previous one first. A shared main-looper handler runs
 * hideRunnable after the style's duration. cancel removes that callback and takes the view out of
 * its parent. Gravity and animations take effect only if set before show.
 */
package com.callevo.electriccloset.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callevo.electriccloset.R;

/**
 * 显示在Activity内容上方的消息条: 按样式的时长显示后自动消失,
 * 时长为LENGTH_STICKY时一直显示, 直到cancel()(如sticky布局的关闭按钮).
 * 同一时间只显示一条, 新消息替换旧消息.
 */
public class AppMsg {

    /**
     * Durations are in milliseconds and are used directly as postDelayed delays.
     */
    public static final int LENGTH_SHORT = 3000;
    public static final int LENGTH_LONG = 5000;
    /**
     * show checks for -1 and then schedules no automatic hide.
     */
    public static final int LENGTH_STICKY = -1;

    public static final Style STYLE_ALERT = new Style(LENGTH_LONG, R.color.alert);
    public static final Style STYLE_CONFIRM = new Style(LENGTH_SHORT, R.color.confirm);
    public static final Style STYLE_INFO = new Style(LENGTH_SHORT, R.color.info);

    private static AppMsg curMsg = null;
    /**
     * Bound to the main looper, so hideRunnable runs on the UI thread whichever thread posted it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity mActivity;
    private final View mView;
    private final int mDuration;
    private int mGravity = Gravity.TOP;
    private int mInAnimation = 0;
    private int mOutAnimation = 0;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    private AppMsg(Activity activity, View view, int duration) {
        mActivity = activity;
        mView = view;
        mDuration = duration;
    }

    public static AppMsg makeText(Activity context, CharSequence text, Style style) {
        TextView view = new TextView(context);
        // 12dp of padding converted to pixels; at density 2.0 this is 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        view.setBackgroundResource(style.background);
        return new AppMsg(context, view, style.duration);
    }

    public static AppMsg makeText(Activity context, CharSequence text, Style style, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        // android.R.id.message is tried first; otherwise the tree search below picks the first
        // plain TextView.
        TextView message = (TextView) view.findViewById(android.R.id.message);
        if (message == null) {
            message = findTextView(view);
        }
        // If the layout has no usable TextView, the text is dropped and the bar shows the layout
        // alone.
        if (message != null) {
            message.setText(text);
        }
        view.setBackgroundResource(style.background);
        return new AppMsg(context, view, style.duration);
    }

    // 布局里没有android:id/message时, 取第一个非按钮的TextView显示消息
    private static TextView findTextView(View view) {
        // Button extends TextView, so buttons are skipped. The search is depth-first, in child
        // index order.
        if (view instanceof TextView && !(view instanceof Button)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View getView() {
        return mView;
    }

    public void setLayoutGravity(int gravity) {
        mGravity = gravity;
    }

    public void setAnimation(int inAnimation, int outAnimation) {
        mInAnimation = inAnimation;
        mOutAnimation = outAnimation;
    }

    public void show() {
        // Cancelling first removes the previous bar and its pending hide. Calling show twice on
        // the same message removes its view before adding it again.
        if (curMsg != null) {
            curMsg.cancel();
        }
        curMsg = this;
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        // FrameLayout params carry mGravity, which defaults to the top edge; the bar is full width
        // with wrapped height.
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
        if (mInAnimation != 0) {
            mView.startAnimation(AnimationUtils.loadAnimation(mActivity, mInAnimation));
        }
        if (mDuration != LENGTH_STICKY) {
            handler.postDelayed(hideRunnable, mDuration);
        }
    }

    public void cancel() {
        // Removing the callback first stops a pending auto-hide from firing after a manual cancel.
        handler.removeCallbacks(hideRunnable);
        // curMsg is cleared only while it still points here, so cancelling an older message keeps
        // the current one tracked.
        if (curMsg == this) {
            curMsg = null;
        }
        // A null parent means the view was never added or was already removed, so a second cancel
        // does nothing more.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            // 带动画移除时, 视图移出后动画仍会播放完
            if (mOutAnimation != 0) {
                mView.startAnimation(AnimationUtils.loadAnimation(mActivity, mOutAnimation));
            }
            parent.removeView(mView);
        }
    }

    /**
     * Pairs a display duration with a background resource; makeText reads both fields.
     */
    public static class Style {
        private final int duration;
        private final int background;

        /**
         * @param duration   显示时长(毫秒), LENGTH_STICKY为一直显示
         * @param background 背景颜色资源
         */
        public Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }
}
