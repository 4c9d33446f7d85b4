/*
 * Provides a draggable logo overlay: a RelativeLayout that inflates an image view, downloads its
 * bitmap from a URL on a worker thread and hands it to the main thread, and moves itself under the
 * finger in onTouchEvent. Moves are clamped to the screen, and on release the spot is stored as
 * FrameLayout margins. A short press fires the stored click listener. Three nested ILayoutView
 * strategies move a view by translation instead: FixLayoutView clamps to containerWidth by
 * containerHeight, BoundLayoutView adds an overscroll drawn with scrollBy that a Scroller eases
 * back, and FlingLayoutView adds a bouncing fling; initEventBound must come before layoutView,
 * which clamps and applies what it stored.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.view.VelocityTrackerCompat;

import com.nineoldandroids.view.ViewHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LargeLogo extends RelativeLayout {

    /**
     * Mode values read by getILayoutViewByMode; any other value falls back to FixLayoutView.
     */
    public static final int LAYOUT_IMPL_FIXED = 0;

    public static final int LAYOUT_IMPL_SCROLL = 1;

    public static final int LAYOUT_IMPL_FLING = 2;

    ImageView markLogo;
    public OnClickListener onClickListener;
    /**
     * Wall-clock time of the last ACTION_DOWN, compared at ACTION_UP to tell a click from a drag.
     */
    long downTime;
    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Keeps the listener here rather than passing it to View; onTouchEvent calls it itself on a
     * short press.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    /**
     * Strategy for moving a view by translation: initEventBound takes a finger delta, layoutView
     * applies it inside the container, defaultLayout resets, and afterEventUp runs at release with
     * the gesture's velocity tracker.
     */
    public interface ILayoutView {

        public void initEventBound(View view, float dx, float dy);

        public void layoutView(View view);

        public void defaultLayout(View view);

        public void afterEventUp(View view, VelocityTracker velocityTracker);

    }

    public static class FixLayoutView implements ILayoutView {

        protected float dx;

        protected float dy;

        protected float leftBound = 0;

        protected float topBound = 0;

        /**
         * Adds the delta to the current translation to get the wanted, still unclamped position,
         * e.g. translationX 140 plus dx 30 gives leftBound 170.
         */
        @Override
        public void initEventBound(View view, float dx, float dy) {
            this.dx = dx;
            this.dy = dy;

            leftBound = ViewHelper.getTranslationX(view) + dx;
            topBound = ViewHelper.getTranslationY(view) + dy;

        }

        /**
         * Clamps in place, so leftBound and topBound hold the applied values afterwards; with
         * containerWidth 200 and width 50, 170 becomes 150.
         */
        @Override
        public void layoutView(View view) {
            leftBound = getLeftBoundary(view, leftBound);
            topBound = getTopBoundary(view, topBound);
            // 有些环境下无法像layout一样层叠共存。
            ViewHelper.setTranslationX(view, leftBound);
            ViewHelper.setTranslationY(view, topBound);
        }

        /**
         * Returns the view to zero translation and zero scroll; the gravity is changed only when
         * the parent gave FrameLayout params.
         */
        @Override
        public void defaultLayout(View view) {
            leftBound = 0;
            topBound = 0;
            // 以免由sc的位置影响 left和translationX的关系
            // 使这2个值变成 完全独立 没有联系的情况处理
            view.setScrollX(0);
            view.setScrollY(0);
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                // 作为父类Layout可以不是FrameLayout
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view
                        .getLayoutParams();
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                view.setLayoutParams(lp);
            }
            // 有些环境下无法像layout一样层叠共存。
            ViewHelper.setTranslationX(view, leftBound);
            ViewHelper.setTranslationY(view, topBound);
        }

        @Override
        public void afterEventUp(View view, VelocityTracker velocityTracker) {

        }

        /**
         * True when the translation keeps the whole view inside the container on both axes, the
         * vertical test counting from the view's top.
         */
        protected boolean isInBoundary(View view, float leftReal, float topReal) {
            return !(leftReal < 0)
                    && !(leftReal + view.getMeasuredWidth() > containerWidth)
                    && !(view.getTop() + topReal < 0)
                    && !(topReal + view.getMeasuredHeight() + view.getTop() > containerHeight);
        }

        /**
         * Limits value to 0..containerWidth-width; a view wider than the container gets a negative
         * result from the second branch.
         */
        protected float getLeftBoundary(View view, float value) {
            if (value < 0) {
                return 0;
            }
            if (view.getMeasuredWidth() + value > containerWidth) {
                return containerWidth - view.getMeasuredWidth();
            }
            return value;
        }

        /**
         * Above the container it returns -getTop() so the top edge sits at 0; past the bottom it
         * returns 0, dropping the translation. With top 100, height 40 and container 200, value 80
         * gives 220 > 200 and so 0, while -120 gives -100.
         */
        protected float getTopBoundary(View view, float value) {
            if (view.getTop() + value < 0) {
                return -view.getTop();
            }
            if (view.getMeasuredHeight() + value + view.getTop() > containerHeight) {
                // 顶部不会像超过底边的痕迹
                return 0;
            }
            return value;
        }

    }

    /**
     * Adds a rubber-band effect: the part of a move the clamp removes is applied as a content
     * scroll, then eased back to zero at release.
     */
    public static class BoundLayoutView extends FixLayoutView {

        /**
         * Unclamped wish from the previous layoutView while past an edge; 0 means none, so
         * getOffset measures from the clamp instead.
         */
        protected float leftReal = 0;

        protected float topReal = 0;

        /**
         * Overshoot step from the last layoutView; isInContainer treats both being 0 as no
         * overshoot.
         */
        protected float offX = 0;

        protected float offY = 0;

        protected final Scroller mScroller;

        public BoundLayoutView(Scroller mScroller) {
            this.mScroller = mScroller;
        }

        @Override
        public void layoutView(View view) {
            // Kept before super clamps leftBound and topBound, so the wish can be compared with
            // the clamped result.
            float tmpLeftReal = leftBound;
            float tmpTopReal = topBound;
            super.layoutView(view);

            // The negated step then shifts the content past the edge while the view itself stays
            // clamped.
            getOffset(view, tmpLeftReal, tmpTopReal);
            // 超出边界
            view.scrollBy((int) -offX, (int) -offY);
            // A wish fully inside needs no overshoot, so any earlier scroll is dropped.
            if (isInBoundary(view, tmpLeftReal, tmpTopReal)) {
                // 以免拖动穿底
                view.setScrollX(0);
                view.setScrollY(0);
            }
        }

        /**
         * 现在接受的left top 可能==0 但是都是其他运算过的， leftReal 就表示 已经layout过的left
         *
         * @param view
         * @param tmpLeftReal 这次想要layout到的位置
         * @param tmpTopReal
         */
        private void getOffset(View view, float tmpLeftReal, float tmpTopReal) {
            // On the first call past an edge leftReal is 0 and offX is the whole overshoot; later
            // calls give only the change since the last wish, so repeated scrollBy steps add up.
            // With containerWidth 200 and width 50, a wish of 160 (clamped to 150) gives offX 10,
            // then 170 gives 10 more, total scroll -20. leftBound == 0 and topBound == -getTop()
            // mark the left and top clamps.
            if (leftReal != 0
                    && (tmpLeftReal > leftBound || leftBound == 0)) {
                offX = tmpLeftReal - leftReal;
                leftReal = tmpLeftReal;
            } else {
                leftReal = tmpLeftReal;
                offX = tmpLeftReal - leftBound;
            }
            if (topReal != 0
                    && (tmpTopReal > topBound || topBound == -view.getTop())) {
                offY = tmpTopReal - topReal;
                topReal = tmpTopReal;
            } else {
                topReal = tmpTopReal;
                offY = tmpTopReal - topBound;
            }


        }

        @Override
        public void afterEventUp(View view, VelocityTracker velocityTracker) {
            // Clears the remembered wishes so the next drag measures its first overshoot from the
            // clamp again.
            leftReal = 0;
            topReal = 0;

            start2scroll(view);
        }

        private void start2scroll(View view) {
            // Scrolls from the current offset by its negation, so the Scroller ends at 0;
            // invalidate requests the redraw.
            mScroller.startScroll(view.getScrollX(), view.getScrollY(),
                    -view.getScrollX(), -view.getScrollY());
            view.invalidate();
        }

        /**
         * Reflects only the last layoutView call.
         */
        protected boolean isInContainer() {
            return offX == 0 && offY == 0;
        }

    }

    /**
     * Inner class: it uses the outer LargeLogo's mActivePointerId, startAnimation and
     * clearAnimation, while targetView is the view it moves.
     */
    public class FlingLayoutView extends BoundLayoutView {

        private LargeLogo targetView;

        public FlingLayoutView(LargeLogo targetView, Scroller mScroller) {
            super(mScroller);
            this.targetView = targetView;
        }

        /**
         * Fling duration in milliseconds, also used to turn velocity into distance.
         */
        private int time = 1000;

        @Override
        public void afterEventUp(View view, VelocityTracker velocityTracker) {
            // super resets the overshoot memory and eases any scroll back; a fling starts only
            // when the last move had no overshoot.
            super.afterEventUp(view, velocityTracker);
            if (isInContainer()) {
                // use your view/velocity own
                velocityTracker.computeCurrentVelocity(1000,
                        targetView.getMaximumVelocity());
                // computeCurrentVelocity with units 1000 gives pixels per second, capped at the
                // system's maximum fling velocity.
                int initialVelocityX = (int) VelocityTrackerCompat.getXVelocity(
                        velocityTracker, mActivePointerId);
                int initialVelocityY = (int) VelocityTrackerCompat.getYVelocity(
                        velocityTracker, mActivePointerId);
                fling(initialVelocityX, initialVelocityY);
            }
        }

        private Animation mAnimation;

        public void fling(final int velocityX, final int velocityY) {
            // A negative velocity means moving left or up; the flags flip later whenever the path
            // meets a container edge.
            isLeftCursor = velocityX < 0;
            isTopCursor = velocityY < 0;
            (mAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Each frame turns the frame's distance step into a translation, clamps it
                    // with the same bounds as dragging and applies it.
                    Pair<Float, Float> pair = getDistanceXY2InitPos(interpolatedTime, velocityX, velocityY);
                    float tmpLeftReal = pair.first;
                    float tmpTopReal = pair.second;
                    tmpLeftReal = getLeftBoundary(targetView, tmpLeftReal);
                    tmpTopReal = getTopBoundary(targetView, tmpTopReal);

                    ViewHelper.setTranslationX(targetView, tmpLeftReal);
                    ViewHelper.setTranslationY(targetView, tmpTopReal);

                }

            }).setInterpolator(new DecelerateInterpolator());
            // Resets the last distances so the first frame's step is measured from zero.
            stopAnim();
            mAnimation.setDuration(time);
            startAnimation(mAnimation);
        }

        private float deltaDistanceX = 0.0f;

        private float deltaDistanceY = 0.0f;

        private void stopAnim() {
            lastDistanceX = 0;
            lastDistanceY = 0;
            if (mAnimation != null && !mAnimation.hasEnded()) {
                mAnimation.cancel();
                clearAnimation();
            }
        }

        private float lastDistanceX = 0.0f;

        private float lastDistanceY = 0.0f;

        private boolean isLeftCursor = true;

        private boolean isTopCursor = true;

        private Pair<Float, Float> getDistanceXY2InitPos(float interpolatedTime,
                                                         int velocityX, int velocityY) {
            // velocityX * time / 1000 is integer math, then scaled by the decelerated time: 800
            // px/s over 1000 ms at interpolatedTime 0.5 gives 400 px so far.
            float distanceX = velocityX * time / 1000 * interpolatedTime;
            float distanceY = velocityY * time / 1000 * interpolatedTime;
            // Turns the running distance into this frame's step, e.g. 400 then 450 gives 50; while
            // lastDistanceX is 0 the whole distance is the step.
            if (lastDistanceX != 0) {
                deltaDistanceX = distanceX - lastDistanceX;
                lastDistanceX = distanceX;
            } else {
                deltaDistanceX = lastDistanceX = distanceX;
            }
            if (lastDistanceY != 0) {
                deltaDistanceY = distanceY - lastDistanceY;
                lastDistanceY = distanceY;
            } else {
                deltaDistanceY = lastDistanceY = distanceY;
            }

            // Only the magnitude is kept; direction comes from the cursor flags, so a bounce can
            // reverse it.
            deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor,
                    deltaDistanceX);
            deltaDistanceY = getDeltaDistanceByCursor(isTopCursor,
                    deltaDistanceY);

            float tmpX = ViewHelper.getTranslationX(targetView)
                    + deltaDistanceX;
            float tmpY = ViewHelper.getTranslationY(targetView)
                    + deltaDistanceY;

            // If the step would carry the view past either side, the direction flips and the step
            // is redone: translationX 145, width 50, container 200 and step +10 give 205, so the
            // step becomes -10 and tmpX 135.
            if (tmpX < 0
                    || tmpX + targetView.getMeasuredWidth() > containerWidth) {
                isLeftCursor = !isLeftCursor;
                deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor,
                        deltaDistanceX);
                tmpX = ViewHelper.getTranslationX(targetView)
                        + deltaDistanceX;
            }
            if (tmpY + targetView.getTop() < 0
                    || tmpY + targetView.getMeasuredHeight() + targetView.getTop() > containerHeight) {

                isTopCursor = !isTopCursor;
                deltaDistanceY = getDeltaDistanceByCursor(isTopCursor,
                        deltaDistanceY);
                tmpY = ViewHelper.getTranslationY(targetView)
                        + deltaDistanceY;
            }
            return new Pair<Float, Float>(tmpX, tmpY);
        }

        /**
         * true gives a negative step (left or up), false a positive one.
         */
        private float getDeltaDistanceByCursor(boolean cursor, float distance) {
            return cursor ? -Math.abs(distance) : Math.abs(distance);
        }
    }

    /**
     * Chosen once in initView; layoutMode's initializer has already run then, so it is a
     * FlingLayoutView.
     */
    private ILayoutView mILayoutView = null;

    private int layoutMode = LAYOUT_IMPL_FLING;

    private Handler mainThreadHandler;

    public LargeLogo(Context context) {
        super(context);
        initView(context);
    }

    public LargeLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LargeLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Pointer whose velocity FlingLayoutView reads.
     */
    private int mActivePointerId;

    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int lastX = 0;
    private int lastY = 0;

    public int getMinimumVelocity() {
        return mMinimumVelocity;
    }

    public int getMaximumVelocity() {
        return mMaximumVelocity;
    }

    private VelocityTracker mVelocityTracker;

    private Scroller mScroller;

    /**
     * Half the system touch slop, the movement threshold in isInContainer(float, float).
     */
    private int scaledTouchSlop;

    private void initView(Context context) {
        mainThreadHandler = new Handler(Looper.getMainLooper());
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Created before getILayoutViewByMode so BoundLayoutView and FlingLayoutView get a
        // non-null Scroller.
        mScroller = new Scroller(getContext());
        scaledTouchSlop = configuration.getScaledTouchSlop() / 2;

        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mILayoutView = getILayoutViewByMode(layoutMode);

        // ViewGroups skip onDraw by default; this enables it so the size check in onDraw runs.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusableInTouchMode(true);
        this.setFocusable(true);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaching to this makes the inflated layout a child of this view and returns this view,
        // so findViewById searches it.
        View root = layoutInflater.inflate(R.layout.large_logo, this, true);
        markLogo = root.findViewById(R.id.mark_logo);
    }

    public void setMarkParams(MarkParamsModel markParamsModel){
        setMarkLogoUrl(markParamsModel.getLargeLogo());
    }

    private void setMarkLogoUrl(final String markLogoUrl){
        // Network I/O may not run on the main thread, so each call starts a new thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL logoUrl = new URL(markLogoUrl);
                    HttpURLConnection conn= (HttpURLConnection)logoUrl.openConnection();
                    conn.connect();
                    final Bitmap bitmap;
                    // try-with-resources closes the stream and finally disconnects even if
                    // decoding throws; decodeStream returns null for undecodable data, which then
                    // clears the image.
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    // Views may only be touched on the main thread, hence the post.
                    mainThreadHandler.post(new Runnable() {
                        public void run() {
                            // 执行主线程操作
                            markLogo.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or an I/O error, is only printed and
                    // the image keeps its previous content.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private boolean isNotInitContainer() {
        return (containerWidth == 0 || containerHeight == 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isNotInitContainer()) {
            return;
        }
        super.onDraw(canvas);
    }

    /**
     * Static, so every LargeLogo and all three strategies share one size; destroyWaterMask zeroes
     * it, making onDraw skip and isInContainer(float, float) false for every instance.
     */
    private static int containerWidth = 200;
    private static int containerHeight = 200;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Coordinates relative to this view, not the screen.
        int curX = (int) ev.getX();
        int curY = (int) ev.getY();

        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastX = curX;
                lastY = curY;
                downTime=System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidth =dm.widthPixels;
                int screenHeight =dm.heightPixels;

                // lastX stays at the down point: the view moves with the finger, so the finger's
                // spot relative to the view returns near it after each layout, and dx is the
                // movement since then.
                int dx = curX - lastX;
                int dy = curY - lastY;
                int left = getLeft() + dx;
                int top = getTop() + dy;
                int right = getRight() + dx;
                int bottom = getBottom() + dy;
                // Clamps the frame to the screen, with the bottom limit 180 px above the screen's
                // bottom. With width 100 on a 1080 px screen, left 1000 gives right 1100, so right
                // becomes 1080 and left 980.
                if (left<0){
                    right = this.getWidth();
                    left = 0;
                }
                if (right>screenWidth){
                    right = screenWidth;
                    left = screenWidth - this.getWidth();
                }
                if (top < 0) {
                    top = 0;
                    bottom = top+this.getHeight();
                }
                if (bottom > screenHeight-180) {
                    bottom = screenHeight-180;
                    top = bottom - this.getHeight();
                }
                // layout() moves the view at once but the parent's next layout pass overrides it;
                // ACTION_UP stores the spot as margins.
                this.layout(left, top, right, bottom);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A press released within 100 ms counts as a click, as on the watermark view.
                if ((System.currentTimeMillis() - downTime) < 100 && onClickListener != null) {
                    onClickListener.onClick(this);
                }
                // Margins equal to the current left and top keep the dragged position through
                // later layouts; these params assume a FrameLayout parent.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                //设置布局距离其父布局的屏幕边距，top,bottom可以调用layoutParams.topMargin = top;
                layoutParams.leftMargin = getLeft();
                layoutParams.topMargin = getTop();
                layoutParams.setMargins(getLeft(), getTop(), 0, 0);
                this.setLayoutParams(layoutParams);
                break;
            }
        }
        // Consuming every event keeps the whole gesture coming to this view.
        return true;

    }

    /**
     * True when the offset exceeds the half slop on either axis and the shared container size is
     * set.
     */
    private boolean isInContainer(float offsetX, float offsetY) {
        return (Math.abs(offsetX) > scaledTouchSlop
                || Math.abs(offsetY) > scaledTouchSlop)
                && containerWidth > 0 &&

                containerHeight > 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super so cleanup happens while the view is still attached.
        destroyWaterMask();
        super.onDetachedFromWindow();
    }

    private void destroyWaterMask() {
        setVisibility(GONE);
        containerWidth = 0;
        containerHeight = 0;
        postInvalidate();
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

    }

    /**
     * getX and getY are left and top plus translation, giving the visible position in the parent.
     */
    private Pair<Float, Float> fetchCurXY() {
        float curX = getX();
        float curY = getY();
        return new Pair<Float, Float>(curX, curY);
    }

    private ILayoutView getILayoutViewByMode(int layoutMode) {
        // Starts as FixLayoutView so an unknown mode still yields a strategy.
        ILayoutView result = new FixLayoutView();
        switch (layoutMode) {

            case LAYOUT_IMPL_FIXED:
                result = new FixLayoutView();
                break;
            case LAYOUT_IMPL_SCROLL:
                result = new BoundLayoutView(mScroller);
                break;
            case LAYOUT_IMPL_FLING:
                result = new FlingLayoutView(this, mScroller);
                break;
            default:
                break;
        }

        return result;
    }


}
