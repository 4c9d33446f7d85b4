/*
 * Draggable watermark overlay that inflates a title bar with a timestamp, a logo, a fixed bottom
 * "construct unit" row and a content box whose rows are rebuilt from a MarkParamsModel.
 * onTouchEvent moves the view with layout() on each move, kept inside the screen. On release it
 * either fires the stored click listener or the position-adjusted listener, then stores the
 * position as FrameLayout margins. Nested ILayoutView strategies (fixed, bounded scroll, fling)
 * clamp translations against the static containerWidth/containerHeight shared by every instance.
 * initView builds one strategy from layoutMode. Detaching any instance zeroes those dimensions,
 * which makes onDraw return early.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.view.VelocityTrackerCompat;

import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Method;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WatermarkTopView extends RelativeLayout {

    /**
     * Mode values read by getILayoutViewByMode; any other value falls back to a plain
     * FixLayoutView.
     */
    public static final int LAYOUT_IMPL_FIXED = 0;
    public static final int LAYOUT_IMPL_SCROLL = 1;
    public static final int LAYOUT_IMPL_FLING = 2;

    /**
     * Set by checkIfHarmonyOS during initView and read only by shouldUseStatusBarInsteadOf42.
     */
    private boolean isHarmony = false;


    /**
     * Stored here instead of passing it to View, so the click is raised by onTouchEvent's
     * ACTION_UP timing check.
     */
    public View.OnClickListener onClickListener;
    /**
     * Wall-clock milliseconds of the last ACTION_DOWN; ACTION_UP subtracts it to tell a tap from a
     * drag.
     */
    long downTime;
    /**
     * Touch position relative to this view at ACTION_DOWN, used as the origin for every later move
     * of the same gesture.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Pixels kept free above the bottom screen edge while dragging; public so callers can change
     * the margin.
     */
    public int bottomH = 180;

    private TextView titleTxt;
    private TextView timeTxt;
    private RelativeLayout markTopViewLayout;
    private RelativeLayout contentBoxLayout;
    public LinearLayout titleLayout;
    private ImageView markLogo;
    private LinearLayout markConstructUnitLayout;
    private TextView markConstructUnitTitle;
    private TextView markConstructUnitValue;

    /**
     * Kept as given by setMarkList and returned by getMarkList.
     */
    private List<MarkModel> markList;

    /**
     * 水印内容发生变化监听
     */
    public interface OnContentChangedListener {
        public void onContentChanged();
    }
    private OnContentChangedListener onContentChangedListener;

    public interface OnPositionAdjustedListener {
        public void onPositionAdjusted();
    }
    private OnPositionAdjustedListener onPositionAdjustedListener;


    public WatermarkTopView(Context context) {
        super(context);
        initView(context);
    }

    public WatermarkTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WatermarkTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Strategy built once in initView from layoutMode.
     */
    private ILayoutView mILayoutView = null;

    /**
     * Static, so every instance shares these bounds. They start at 200 and are set to 0 by
     * destroyWaterMask; the FixLayoutView bounds checks and the fling use them as the container
     * size.
     */
    private static int containerWidth = 200;
    private static int containerHeight = 200;

    private int mMinimumVelocity;
    private int mMaximumVelocity;
    /**
     * Pointer id whose velocity FlingLayoutView reads from the tracker after release.
     */
    private int mActivePointerId;

    private VelocityTracker mVelocityTracker;
    /**
     * Created in initView and handed to BoundLayoutView, which uses it to animate the scroll
     * offset back to zero.
     */
    private Scroller mScroller;

    /**
     * Half the system touch slop; isInContainer treats finger offsets beyond it as movement.
     */
    private int scaledTouchSlop;

    // 布局模式
    private int layoutMode = LAYOUT_IMPL_FLING;


    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * 保存点击监听，在触摸抬起时由onTouchEvent回调
     *
     * @param onClickListener
     *            The callback that will listen for the click events.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // super is not called, so View's own click handling and clickable flag are left as they
        // are.
        this.onClickListener = onClickListener;
    }

    public void setOnContentChangedListener(OnContentChangedListener onContentChangedListener) {
        this.onContentChangedListener = onContentChangedListener;
    }

    public void setOnPositionAdjustedListener(OnPositionAdjustedListener onPositionAdjustedListener) {
        this.onPositionAdjustedListener = onPositionAdjustedListener;
    }



    /**
     * 初始化
     *
     * @param context
     */
    private void initView(Context context) {
        // Supplies the device-scaled slop and fling velocity limits read below.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        //滑动辅助类，可以帮助自己scrollTo scrollBy等操作实现平滑滚动View内容
        mScroller = new Scroller(getContext());
        // 拖拽时使用系统touchSlop的一半
        scaledTouchSlop = (configuration.getScaledTouchSlop() / 2);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        // The maximum caps the velocity computed in FlingLayoutView.afterEventUp.
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        // Must come after mScroller is created, because BoundLayoutView keeps the scroller
        // reference it receives here.
        mILayoutView = getILayoutViewByMode(layoutMode);

        // ViewGroups skip onDraw by default; this makes the container check in onDraw reachable.
        setWillNotDraw(false);
        //子View优先获取焦点
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusableInTouchMode(true);
        setFocusable(true);

        // 加载布局
        LayoutInflater li = LayoutInflater.from(context);
        // Attached to this view, so the returned view is this layout and findViewById searches the
        // inflated children.
        View view = li.inflate(R.layout.watermark_top_view, this, true);

        titleLayout = view.findViewById(R.id.mark_title);
        titleTxt = view.findViewById(R.id.mark_title_txt);
        timeTxt = view.findViewById(R.id.mark_title_time);
        // Formatted once at construction with the default locale and time zone; it is not
        // refreshed afterwards.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        timeTxt.setText(time);

        markTopViewLayout = view.findViewById(R.id.markTopView);
        contentBoxLayout = view.findViewById(R.id.content_box);
        markLogo = view.findViewById(R.id.mark_logo);

        markConstructUnitLayout = view.findViewById(R.id.mark_construct_unit);
        // Hidden until setMarkParams meets a shown option with code 99.
        markConstructUnitLayout.setVisibility(GONE);

        markConstructUnitTitle = view.findViewById(R.id.mark_construct_unit_title);
        markConstructUnitValue = view.findViewById(R.id.mark_construct_unit_value);

        checkIfHarmonyOS();
    }

    /**
     * Sets isHarmony when the lowercased display id or incremental version contains "harmony", or
     * the brand contains "huawei". For example, brand "HUAWEI" alone is enough. Any exception
     * leaves the flag false.
     */
    private void checkIfHarmonyOS() {
        try {
            // 检测Build信息
            String buildBrand = Build.BRAND;
            String buildDisplay = Build.DISPLAY;
            String buildVersion = Build.VERSION.INCREMENTAL;

            if ((buildDisplay != null && buildDisplay.toLowerCase().contains("harmony")) ||
                    (buildVersion != null && buildVersion.toLowerCase().contains("harmony")) ||
                    (buildBrand != null && buildBrand.toLowerCase().contains("huawei"))) {
                isHarmony =  true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when either shared dimension is 0, which holds after any instance has run
     * destroyWaterMask.
     */
    private boolean isNotInitContainer() {
        return containerWidth == 0 || containerHeight == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 容器的宽高如果有一个没有获取到，则不执行绘制
        if (isNotInitContainer()) {
            return;
        }
        super.onDraw(canvas);
    }

    /**
     * 获取滑动速率，最小值
     *
     * @return
     */
    public int getMinimumVelocity() {
        return mMinimumVelocity;
    }

    /**
     * 滑动速率最大值
     *
     * @return
     */
    public int getMaximumVelocity() {
        return mMaximumVelocity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates relative to this view's own left/top, not the screen.
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 记录触摸点坐标
                lastX = x;
                lastY = y;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Screen size used as the hard limit for the drag.
                DisplayMetrics dm = this.getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;  // 屏幕宽度
                int screenHeight = dm.heightPixels; // 屏幕高度

                // 计算移动增量
                int dx = x - lastX;
                int dy = y - lastY;
                // 移动当前View
                int l = getLeft() + dx;
                int r = getRight() + dx;
                int t = getTop() + dy;
                int b = getBottom() + dy;

                // Keeps the whole width on screen. For example, with width 300 and screen 1080, l
                // = -20 becomes 0..300 and r = 1100 becomes 780..1080.
                if (l < 0) {
                    r = getWidth();
                    l = 0;
                }
                if (r > screenWidth) {
                    r = screenWidth;
                    l = r - getWidth();
                }

                // The top never rises above 60 dp converted to pixels.
                int limit = ScreenUtils.dpTopx(60);
                if (t < limit) {
                    t = limit;
                    b = t + getHeight();
                }

                // Reads the platform status_bar_height dimen; it stays 0 when the resource is not
                // found.
                int statusBarH = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarH = getResources().getDimensionPixelSize(resourceId);
                }
                int harmonyStatusBarH = 0;
                // The system property is read on every move. Only HarmonyOS versions starting with
                // "2" or "3" add the status bar height to the reserved bottom space.
                String harmonyVersion = getHarmonyVersion();
                if (!harmonyVersion.isEmpty()) {
                    if (harmonyVersion.startsWith("2") || harmonyVersion.startsWith("3")) {
                        harmonyStatusBarH = statusBarH;
                    }
                }

                // Example: screenHeight 2000, bottomH 180, no extra reserve, height 400. A bottom
                // of 1900 is clamped to 1820 with top 1420. This clamp runs after the top clamp,
                // so it wins if both apply.
                if (b + harmonyStatusBarH > screenHeight - bottomH) {
                    b = screenHeight - bottomH - harmonyStatusBarH;
                    t = b - getHeight();
                }

                // Moves the view directly without touching its layout params; ACTION_UP writes
                // margins so a later parent layout pass keeps this spot.
                layout(l, t, r, b);

                break;
            case MotionEvent.ACTION_UP:
                // Any press shorter than 100 ms counts as a click, however far it moved; longer
                // presses report a position adjustment instead.
                if ((System.currentTimeMillis() - downTime) < 100) {
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                } else {
                    if (onPositionAdjustedListener != null) {
                        onPositionAdjustedListener.onPositionAdjusted();
                    }
                }
                // The current left/top become margins of new FrameLayout params; setMargins
                // repeats both and sets right and bottom to 0.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = getLeft();
                params.topMargin = getTop();
                params.setMargins(getLeft(), getTop(), 0, 0);
                setLayoutParams(params);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * 是否只要触碰即在移动，用于判断该View是否在其所在容器工作
     *
     * @param fingerOffX
     * @param fingerOffY
     * @return
     */
    private boolean isInContainer(float fingerOffX, float fingerOffY) {
        // True only when the finger moved past the slop on either axis and both shared container
        // dimensions are positive.
        if (Math.abs(fingerOffX) > scaledTouchSlop || Math.abs(fingerOffY) > scaledTouchSlop) {
            return containerWidth > 0 && containerHeight > 0;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases this view's state before the superclass detaches.
        destroyWaterMask();
        super.onDetachedFromWindow();
    }

    // 释放资源
    private void destroyWaterMask() {
        // Zeroing the static dimensions affects every instance, not only this one.
        setVisibility(GONE);

        containerWidth = 0;
        containerHeight = 0;

        postInvalidate();
        // The tracker is recycled and the reference cleared so it is not reused.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * getX/getY include the translation, so this is the drawn position, not the laid-out one.
     */
    private Pair<Float, Float> fetchCurXY() {
        float curX = getX();
        float curY = getY();
        return new Pair<>(curX, curY);
    }

    /**
     * 固定定位的View
     */
    public static class FixLayoutView implements ILayoutView {

        /**
         * Deltas of the latest initEventBound call.
         */
        protected float dx;
        protected float dy;

        /**
         * Candidate translationX/translationY; topBound is relative to the view's laid-out top.
         */
        protected float leftBound = 0;
        protected float topBound = 0;

        @Override
        public void defaultLayout(View fixView) {
            // Clears any scroll offset and translation. A FrameLayout child is also pinned to the
            // bottom-left corner by gravity.
            leftBound = 0;
            topBound = 0;
            fixView.setScrollX(0);
            fixView.setScrollY(0);
            if (fixView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fixView.getLayoutParams();
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                fixView.setLayoutParams(lp);
            }

            ViewHelper.setTranslationX(fixView, leftBound);
            ViewHelper.setTranslationY(fixView, topBound);
        }

        /**
         * A fixed view does nothing after release.
         */
        @Override
        public void afterEventUp(View fixView, VelocityTracker velocityTracker) {
        }

        @Override
        public void initEventBound(View fixView, float dx, float dy) {
            this.dx = dx;
            this.dy = dy;

            // The new candidate is the current translation plus the finger delta.
            leftBound = ViewHelper.getTranslationX(fixView) + dx;
            topBound = ViewHelper.getTranslationY(fixView) + dy;
        }

        @Override
        public void layoutView(View fixView) {
            // Clamps both candidates before applying them, so the stored bounds always hold the
            // applied values.
            leftBound = getLeftBoundary(fixView, leftBound);
            topBound = getTopBoundary(fixView, topBound);
            ViewHelper.setTranslationX(fixView, leftBound);
            ViewHelper.setTranslationY(fixView, topBound);
        }

        /**
         * Horizontal checks use the translation alone, while vertical checks add getTop() because
         * translationY is measured from the laid-out top.
         */
        protected boolean isInBoundary(View fixView, float left, float top) {
            if (left < 0 || left + fixView.getMeasuredWidth() > containerWidth) {
                return false;
            }
            if (fixView.getTop() + top < 0 || top + fixView.getMeasuredHeight() + fixView.getTop() > containerHeight) {
                return false;
            }
            return true;
        }

        /**
         * Example: container 200 and width 150; a candidate of 80 becomes 50, and -10 becomes 0.
         */
        protected float getLeftBoundary(View fixView, float initialLeft) {
            if (initialLeft < 0) {
                initialLeft = 0;
            } else {
                if (fixView.getMeasuredWidth() + initialLeft > containerWidth) {
                    initialLeft = containerWidth - fixView.getMeasuredWidth();
                }
            }
            return initialLeft;
        }

        /**
         * Example: top 100, height 50, container 200. A candidate of -120 becomes -100, putting
         * the view at the container top. A candidate of 60 overflows (210 > 200) and returns 0,
         * the laid-out position.
         */
        protected float getTopBoundary(View fixView, float initialTop) {
            if (fixView.getTop() + initialTop < 0) {
                initialTop = -fixView.getTop();
            } else {
                if (fixView.getMeasuredHeight() + initialTop + fixView.getTop() > containerHeight) {
                    initialTop = 0;
                }
            }
            return initialTop;
        }

    }

    /**
     * On top of the fixed clamping, the distance the finger goes past a boundary is applied to the
     * view's content scroll. Release animates that scroll back to zero.
     */
    public static class BoundLayoutView extends FixLayoutView {

        protected final Scroller mScroller;
        /**
         * Unclamped candidate of the previous move; 0 means no move since the last release.
         */
        protected float leftReal = 0;
        protected float topReal = 0;

        /**
         * Scroll change produced by the current move, negated when passed to scrollBy.
         */
        protected float offX = 0;
        protected float offY = 0;

        public BoundLayoutView(Scroller scroller) {
            super();
            this.mScroller = scroller;
        }

        @Override
        public void layoutView(View boundView) {
            // Saved before super clamps leftBound/topBound, so the overshoot can be measured.
            float originLeftBound = leftBound;
            float originTopBound = topBound;
            super.layoutView(boundView);
            getOffset(boundView, originLeftBound, originTopBound);
            // When the unclamped candidate was inside the container anyway, any leftover scroll is
            // reset to 0.
            boundView.scrollBy((int) -offX, (int) -offY);
            if (isInBoundary(boundView, originLeftBound, originTopBound)) {
                boundView.setScrollX(0);
                boundView.setScrollY(0);
            }
        }

        /**
         * Without a previous candidate, or without clamping, the offset is the part cut off by
         * clamping (0 if none). Otherwise it is the change since the last candidate, so the scroll
         * accumulates. Trace: candidate -30 clamped to 0 gives offX -30; next candidate -40 gives
         * offX -10, a total scroll of 40.
         */
        private void getOffset(View v, float originLeftBound, float originTopBound) {
            if (leftReal != 0 && (originLeftBound > leftBound || leftBound == 0)) {
                offX = originLeftBound - leftReal;
                leftReal = originLeftBound;
            } else {
                leftReal = originLeftBound;
                offX = originLeftBound - leftBound;
            }
            if (topReal != 0 && (originTopBound > topBound || topBound == -v.getTop())) {
                offY = originTopBound - topReal;
                topReal = originTopBound;
            } else {
                topReal = originTopBound;
                offY = originTopBound - topBound;
            }
        }

        @Override
        public void afterEventUp(View boundView, VelocityTracker velocityTracker) {
            // Forgets the previous candidates so the next drag starts fresh.
            leftReal = 0;
            topReal = 0;
            start2scroll(boundView);
        }

        private void start2scroll(View v) {
            // Starts at the current scroll offset and moves by its negation, ending at 0 on both
            // axes.
            mScroller.startScroll(v.getScrollX(), v.getScrollY(), -v.getScrollX(), -v.getScrollY());
            v.invalidate();
        }

        /**
         * True when the last move needed no overshoot scroll on either axis.
         */
        protected boolean isInContainer() {
            return offX == 0 && offY == 0;
        }

    }

    /**
     * Inner class, so startAnimation, clearAnimation and mActivePointerId belong to the enclosing
     * WatermarkTopView. Clamped translations are applied to targetView on every animation frame.
     */
    public class FlingLayoutView extends BoundLayoutView {

        /**
         * Animation length in milliseconds; it also scales the fling distance as velocity * time /
         * 1000.
         */
        private int time = 1000; // 动画时间

        private float deltaDistanceX = 0;
        private float deltaDistanceY = 0;
        private float lastDistanceX = 0;
        private float lastDistanceY = 0;

        /**
         * True means the step is forced toward the negative direction (left or up).
         */
        private boolean isLeftCursor = true;
        private boolean isTopCursor = true;

        private WatermarkTopView targetView;
        private Animation mAnimation;

        public FlingLayoutView(WatermarkTopView targetView, Scroller scroller) {
            super(scroller);
            this.targetView = targetView;
        }

        @Override
        public void afterEventUp(View flingView, VelocityTracker velocityTracker) {
            // super resets the scroll first; a fling starts only when the last move produced no
            // overshoot.
            super.afterEventUp(flingView, velocityTracker);
            if (isInContainer()) {
                // Units of 1000 give pixels per second, capped at the view's maximum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000, targetView.getMaximumVelocity());
                int xVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);
                int yVelocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker, mActivePointerId);
                fling(xVelocity, yVelocity);
            }
        }

        public void fling(final int velocityX, final int velocityY) {

            // A velocity of 0 counts as the positive direction.
            isLeftCursor = velocityX < 0;
            isTopCursor = velocityY < 0;

            mAnimation = new Animation(){ // new一个Animation，Animation是抽象类。使用内部类来实现该类的方法。
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Each frame computes a candidate translation, clamps it with the fixed-layout
                    // rules and applies it.
                    Pair<Float, Float> pair = getDistanceXY2InitPos(interpolatedTime, velocityX, velocityY);
                    float finalX = pair.first;
                    float finalY = pair.second;
                    finalX = getLeftBoundary(targetView, finalX);
                    finalY = getTopBoundary(targetView, finalY);
                    ViewHelper.setTranslationX(targetView, finalX);
                    ViewHelper.setTranslationY(targetView, finalY);
                }
            };

            // Decelerating, so interpolatedTime rises fast at first and slows toward 1.
            mAnimation.setInterpolator(new DecelerateInterpolator()); //减速
            // Resets the last distances so the first frame of the new animation is treated as a
            // fresh start, and cancels a running animation.
            stopAnim();
            mAnimation.setDuration(time); // 设置动画的执行时间 单位为毫秒
            startAnimation(mAnimation); // 使用startAnimation方法启动动画。
        }

        private void stopAnim() {
            lastDistanceX = 0;
            lastDistanceY = 0;
            if(mAnimation != null && !mAnimation.hasEnded()){
                mAnimation.cancel();
                clearAnimation();
            }
        }

        /**
         * 根据初始速度和插值器计算距离初始位置的差值
         * @param normalize
         * @param initVelocityX
         * @param initVelocityY
         * @return
         */
        private Pair<Float, Float> getDistanceXY2InitPos(float normalize, int initVelocityX, int initVelocityY) {
             // velocity * time / 1000 is integer division before scaling. Example: 1500 px/s with
             // time 1000 gives 1500, and at normalize 0.5 the cumulative distance is 750.
             float distanceX = (initVelocityX * time) / 1000 * normalize;
             float distanceY = (initVelocityY * time) / 1000 * normalize;

            // The distance is cumulative, so each frame's step is its difference from the last
            // frame; a last distance of 0 makes the whole distance the step.
            if (lastDistanceX != 0) {
                deltaDistanceX = distanceX - lastDistanceX;
                lastDistanceX = distanceX;
            } else {
                lastDistanceX = distanceX;
                deltaDistanceX = distanceX;
            }

            if (lastDistanceY != 0) {
                deltaDistanceY = distanceY - lastDistanceY;
                lastDistanceY = distanceY;
            } else {
                lastDistanceY = distanceY;
                deltaDistanceY = distanceY;
            }

            //根据方位取值
            deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor, deltaDistanceX);
            deltaDistanceY = getDeltaDistanceByCursor(isTopCursor, deltaDistanceY);

            //获取未越界X，Y。 若越界修复方位并重新取值
            float finalX = ViewHelper.getTranslationX(targetView) + deltaDistanceX;
            float finalY = ViewHelper.getTranslationY(targetView) + deltaDistanceY;
            // If the step would leave the container, the direction flips and the step is
            // recomputed, so the view bounces off the edge.
            if(finalX < 0 || finalX + targetView.getMeasuredWidth() > containerWidth) {
                isLeftCursor = !isLeftCursor;
                deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor, deltaDistanceX);
                finalX = ViewHelper.getTranslationX(targetView) + deltaDistanceX;
            }

            // The vertical test adds getTop() because translationY is measured from the laid-out
            // top.
            if(targetView.getTop() + finalY < 0 || finalY + targetView.getMeasuredHeight()+ targetView.getTop() > containerHeight) {
                isTopCursor = !isTopCursor;
                deltaDistanceY = getDeltaDistanceByCursor(isTopCursor, deltaDistanceY);
                finalY = ViewHelper.getTranslationY(targetView) + deltaDistanceY;
            }

            return new Pair<>(finalX, finalY);
        }

        /**
         * Returns -|distance| when the flag is set, otherwise |distance|.
         */
        private float getDeltaDistanceByCursor(boolean isCursor, float distance) {
            if(isCursor) {
                distance = -Math.abs(distance);
            }else{
                distance = Math.abs(distance);
            }
            return distance;
        }
    }

    /**
     * Layout strategy: defaultLayout resets, initEventBound takes a finger delta, layoutView
     * applies the clamped result and afterEventUp runs on release.
     */
    public interface ILayoutView {

        public void defaultLayout(View view);

        public void initEventBound(View view, float dx, float dy);

        public void layoutView(View view);

        public void afterEventUp(View view, VelocityTracker velocityTracker);

    }

    /**
     * Network I/O runs on a new thread, and the decoded bitmap is posted back to markLogo's UI
     * thread. Any exception is printed and the logo is left unchanged.
     */
    private void setMarkLogoUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final URL logoUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) logoUrl.openConnection();
                    conn.connect();
                    final Bitmap bitmap;
                    // The stream closes before the finally block disconnects the connection.
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    markLogo.post(new Runnable() {
                        @Override
                        public void run() {
                            markLogo.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Two decodes: the first reads only the size, the second samples down by the image width
     * divided by 300. For example, a width of 1200 gives 4, and a width of 250 gives 0, raised to
     * 1.
     */
    private Bitmap getPictureBitmap(MarkOptionModel option) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 设置成了true,不占用内存，只获取bitmap宽高
        BitmapFactory.decodeFile(option.getMarkLogoPath(), options); //图片的真实路径

        int ratio = (int) (options.outWidth / (float) 300); // 按宽度300计算缩放比例
        if (ratio <= 0) {
            ratio = 1;
        }
        options.inSampleSize = ratio;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(option.getMarkLogoPath(), options);
    }

    public List<MarkModel> getMarkList() {
        return markList;
    }

    /**
     * Only MarkTitleName entries are used, each overwriting the title text, so the last one wins.
     * A null list throws when iterated.
     */
    public void setMarkList(List<MarkModel> markList) {
        this.markList = markList;
        for (MarkModel o : markList) {
            switch (o.code) {
                case MarkTitleName: // 标题名称
                    titleTxt.setText(o.value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Color strings go through Color.parseColor, which throws for malformed values. The title
     * color also styles the time text.
     */
    public void setMarkParams(MarkParamsModel paramsModel) {

        titleTxt.setText(paramsModel.getMarkTitle());
        titleTxt.setTextColor(Color.parseColor(paramsModel.getTitleColor()));
        titleTxt.setTextSize(paramsModel.getTitleSize());

        timeTxt.setTextColor(Color.parseColor(paramsModel.getTitleColor()));
        timeTxt.setTextSize(paramsModel.getTimeSize());

        titleTxt.setVisibility(paramsModel.getShowTitle() ? VISIBLE : GONE);

        // 水印宽度
        RelativeLayout.LayoutParams contentLayoutParams = (LayoutParams) markTopViewLayout.getLayoutParams();
        // Width set in pixels on the watermark body's RelativeLayout params.
        contentLayoutParams.width = paramsModel.getMarkWidth();
        markTopViewLayout.setLayoutParams(contentLayoutParams);

        // 水印标题背景
        GradientDrawable drawable = (GradientDrawable) titleLayout.getBackground();
        // Color strings must contain '#'. The alpha, two hex digits, takes the place of any alpha
        // the colour carries to form #AARRGGBB. Example: alpha "80" with "#FF0000" or "#70FF0000"
        // gives "#80FF0000".
        String[] titleColorParts = paramsModel.getTitleBackgroundColor().split("#");

        // The text after '#' must hold at least six characters, or substring throws.
        drawable.setColor(Color.parseColor("#" + paramsModel.getAlpha() + titleColorParts[1].substring(titleColorParts[1].length() - 6)));

        // 水印圆角颜色、水印圆角背景色
        GradientDrawable top = (GradientDrawable) markTopViewLayout.getBackground();
        String[] contentColorParts = paramsModel.getContentBackgroundColor().split("#");
        // The same alpha merge is applied to the body background.
        top.setColor(Color.parseColor("#" + paramsModel.getAlpha() + contentColorParts[1].substring(contentColorParts[1].length() - 6)));

        // 内容底部标题背景颜色
        GradientDrawable bottomUnit = (GradientDrawable) markConstructUnitLayout.getBackground();
        String[] bottomColorParts = paramsModel.getBottomContentColor().split("#");
        // The same alpha merge is applied to the bottom unit row.
        bottomUnit.setColor(Color.parseColor("#" + paramsModel.getAlpha() + bottomColorParts[1].substring(bottomColorParts[1].length() - 6)));

        //水印logo图标
        markLogo.setVisibility(GONE);

        // Clears rows from a previous call without requesting layout; the addView calls below
        // request it.
        contentBoxLayout.removeAllViewsInLayout();

        List<MarkOptionModel> arrList = paramsModel.getOptions();

        // Counts only the rows actually added, unlike i. Row ids are index + 11, so row 12 is
        // placed BELOW row 11, and so on.
        int index = 0;
        for (int i = 0; i < arrList.size(); i++) {
            MarkOptionModel option = arrList.get(i);

            //建筑单位
            if (option.getCode() == 99) {
                if (option.getShow()) {
                    markConstructUnitLayout.setVisibility(VISIBLE);
                } else {
                    markConstructUnitLayout.setVisibility(GONE);
                }
                markConstructUnitTitle.setText(option.getLabel() + ":");
                markConstructUnitValue.setText(option.getContent());
                markConstructUnitTitle.setTextSize(paramsModel.getTitleFontSize());
                markConstructUnitValue.setTextSize(paramsModel.getValueFontSize());

                markConstructUnitTitle.setTextColor(Color.parseColor(paramsModel.getContentTitleColor()));
                markConstructUnitValue.setTextColor(Color.parseColor(paramsModel.getContentValueColor()));
            }

            // logo图标
            if (option.getCode() == 66) {
                markLogo.setVisibility(option.getShow() ? VISIBLE : GONE);
                if(option.getMarkLogoPath() != null && !option.getMarkLogoPath().isEmpty()) {
                    if(option.getMarkLogoPath().startsWith("http")) {
                        setMarkLogoUrl(option.getMarkLogoPath());
                    }else {
                        markLogo.setImageBitmap(getPictureBitmap(option));
                    }
                }
            }

            // 其它水印信息
            if (option.getShow() && option.getCode()!=99 && option.getCode()!=66) {
                RelativeLayout row = new RelativeLayout(getContext());
                row.setId(index + 11);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Margins here are raw pixels, not dp.
                layoutParams.setMargins(0, 5, 10, 0);
                if (index != 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, index - 1 + 11);
                }
                // The extra bottom margin goes only to the option at the list's last index. If
                // that option is hidden or uses code 99 or 66, no row gets it.
                if (i == (arrList.size() - 1)) {
                    layoutParams.setMargins(0, 5, 10, 10);
                }
                row.setLayoutParams(layoutParams);
                contentBoxLayout.addView(row);

                LinearLayout rowContent = new LinearLayout(getContext());
                LinearLayout.LayoutParams rowContentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowContent.setLayoutParams(rowContentParams);
                row.addView(rowContent);

                TextView title = new TextView(getContext());
                title.setTextSize(paramsModel.getTitleFontSize());
                title.setTextColor(Color.parseColor(paramsModel.getContentTitleColor()));
                title.setText(option.getLabel() + ":");
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                titleParams.setMargins(30, 0, 5, 0);
                title.setLayoutParams(titleParams);
                rowContent.addView(title);

                TextView txt = new TextView(getContext());
                txt.setTextSize(paramsModel.getValueFontSize());
                txt.setTextColor(Color.parseColor(paramsModel.getContentValueColor()));
                txt.setText(option.getContent());
                txt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                rowContent.addView(txt);

                index++;
            }
        }

        // 布局
        if(onContentChangedListener != null) {
            // The callback runs 50 ms later through the view's handler, not during this call.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onContentChangedListener.onContentChanged();
                }
            }, 50);
        }
    }

    /**
     * Starts from a plain FixLayoutView, so an unknown mode keeps it.
     */
    private ILayoutView getILayoutViewByMode(int mode) {
        FixLayoutView fixLayoutView = new FixLayoutView();
        switch (mode) {
            case LAYOUT_IMPL_SCROLL:
                fixLayoutView = new BoundLayoutView(mScroller);
                break;
            case LAYOUT_IMPL_FLING:
                fixLayoutView = new FlingLayoutView(this, mScroller);
                break;
        }
        return fixLayoutView;
    }

    /**
     * True for an "honor" manufacturer, or for a "huawei" one when isHarmony is false. Since a
     * "huawei" brand also sets isHarmony, such devices usually get false.
     */
    private boolean shouldUseStatusBarInsteadOf42() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        return manufacturer.contains("honor") ||
                (manufacturer.contains("huawei") && !isHarmony);
    }

    /**
     * Calls the static SystemProperties.get(key, default) by reflection; any failure returns
     * defaultValue.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            // 忽略异常
        }
        return value;
    }

    /**
     * Returns the HarmonyOS platform version property, or an empty string when it is absent or the
     * lookup fails.
     */
    public static String getHarmonyVersion() {
        String harmonyVersion = "";

        // 尝试获取HarmonyOS版本属性
        harmonyVersion = getSystemProperty("hw_sc.build.platform.version", "");
        if (!harmonyVersion.isEmpty()) {
            return harmonyVersion;
        }

        return "";
    }
}
