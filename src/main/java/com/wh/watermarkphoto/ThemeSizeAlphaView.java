/*
 * Builds a three-tab watermark settings panel for alpha, size and theme colour, and passes the
 * user's choices to one OnTabSelectedListener. init inflates the theme_size_alpha layout, looks up
 * its child views, sets the starting width and selection state, and wires every click and seek-bar
 * listener. Tab clicks go through setCurrentShowView, which selects one tab and shows only its
 * panel. Alpha tiles and colour buttons first update their own highlight and then report a fixed
 * string code. resetCurrentShowValue pushes the values of a stored MarkParamsModel back into the
 * same controls.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mohammedalaa.seekbar.OnRangeSeekBarChangeListener;
import com.mohammedalaa.seekbar.RangeSeekBarView;

/**
 * Each public constructor stores the context and runs init, so every child field is assigned
 * before any other method can use it.
 */
public class ThemeSizeAlphaView extends FrameLayout {
    /**
     * Kept for the theme colour lookup in setCurrentAlpha.
     */
    private Context mContext;
    /**
     * Stays null until setOnTabSelectedListener is called, so every callback checks it before
     * reporting.
     */
    private OnTabSelectedListener listener;

    private TextView tv_alpha;
    private TextView tv_size;
    private TextView tv_theme;
    private LinearLayout alphaLayout;
    private LinearLayout sizeLayout;
    private RangeSeekBarView sizeSeekBar;
    private RangeSeekBarView widthSeekBar;
    private LinearLayout themeLayout;

    /**
     * Four clickable alpha tiles; alphaTV1 to alphaTV4 below are the labels inside them whose
     * background colour marks the current choice.
     */
    private LinearLayout alphaLayout1;
    private LinearLayout alphaLayout2;
    private LinearLayout alphaLayout3;
    private LinearLayout alphaLayout4;
    private TextView alphaTV1;
    private TextView alphaTV2;
    private TextView alphaTV3;
    private TextView alphaTV4;

    /**
     * Seven colour swatches; setCurrentColor keeps exactly one of them selected when given one of
     * these buttons.
     */
    private ImageButton btnBlue;
    private ImageButton btnCyan;
    private ImageButton btnGreen;
    private ImageButton btnOrange;
    private ImageButton btnRed;
    private ImageButton btnYellow;
    private ImageButton btnPurple;


    public ThemeSizeAlphaView(Context context) {
        super(context);
        mContext = context;
        init(mContext);
    }

    public ThemeSizeAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(mContext);
    }

    public ThemeSizeAlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(mContext);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.theme_size_alpha, this, true);

        sizeSeekBar = findViewById(R.id.size_seekbar);
        widthSeekBar = findViewById(R.id.width_seekbar);
        // The width bar ranges up to the full screen width in pixels and starts at 240dp converted
        // to pixels. On a 1080-pixel screen, for example, the range ends at 1080.
        int screenWidth = ScreenUtils.getScreenWidth();
        widthSeekBar.setMaxValue(screenWidth);
        widthSeekBar.setCurrentValue(ScreenUtils.dp2px(240.0F));
        widthSeekBar.setMaxValue(screenWidth);

        // Either bar reports both values, reading the other bar's current value, so the listener
        // always gets a complete size and width pair. Sizes and widths are passed as decimal
        // strings.
        sizeSeekBar.setOnRangeSeekBarViewChangeListener(new OnRangeSeekBarChangeListener() {
            @Override
            public void onProgressChanged(RangeSeekBarView rangeSeekBarView, int progress, boolean fromUser) {
                if (listener != null) {
                    int widthSize = widthSeekBar.getCurrentValue();
                    listener.onSizeSelected(String.valueOf(progress), String.valueOf(widthSize));
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress) {

            }
        });

        widthSeekBar.setOnRangeSeekBarViewChangeListener(new OnRangeSeekBarChangeListener() {
            @Override
            public void onProgressChanged(RangeSeekBarView rangeSeekBarView, int progress, boolean fromUser) {
                if (listener != null) {
                    int size = sizeSeekBar.getCurrentValue();
                    listener.onSizeSelected(String.valueOf(size), String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBarView rangeSeekBarView, int progress) {

            }
        });

        tv_alpha = findViewById(R.id.tv_alpha);
        tv_size = findViewById(R.id.tv_size);
        tv_theme = findViewById(R.id.tv_theme);
        alphaLayout = findViewById(R.id.ll_alpha);
        sizeLayout = findViewById(R.id.ll_size);
        themeLayout = findViewById(R.id.ll_theme);

        // Starts with the alpha tab highlighted; the panels' visibility comes from the layout, not
        // from setCurrentShowView.
        tv_alpha.setSelected(true);

        // 透明度控件
        alphaLayout1 = findViewById(R.id.alpha_view_1);
        alphaLayout2 = findViewById(R.id.alpha_view_2);
        alphaLayout3 = findViewById(R.id.alpha_view_3);
        alphaLayout4 = findViewById(R.id.alpha_view_4);

        // 颜色
        btnBlue = findViewById(R.id.btnBlue);
        btnCyan = findViewById(R.id.btnCyan);
        btnGreen = findViewById(R.id.btnGreen);
        btnOrange = findViewById(R.id.btnOrange);
        btnRed = findViewById(R.id.btnRed);
        btnYellow = findViewById(R.id.btnYellow);
        btnPurple = findViewById(R.id.btnPurple);

        // Blue is highlighted at start until resetCurrentShowValue or a click chooses another
        // colour.
        btnBlue.setSelected(true);

        alphaTV1 = findViewById(R.id.alpha_tv1);
        alphaTV2 = findViewById(R.id.alpha_tv2);
        alphaTV3 = findViewById(R.id.alpha_tv3);
        alphaTV4 = findViewById(R.id.alpha_tv4);

        // 设置点击监听器
        setupClickListeners();
    }

    /**
     * Maps 1, 2 and 3 to the alpha, size and theme tabs; any other index leaves the current tab
     * unchanged.
     */
    public void resetTabSelect(int index) {
        if (index == 1) {
            setCurrentShowView(tv_alpha);
        } else if (index == 2) {
            setCurrentShowView(tv_size);
        } else if (index == 3) {
            setCurrentShowView(tv_theme);
        }
    }

    /**
     * Restores the controls from a model. equals is called on alpha and titleColor, so both must
     * be non-null. A value that matches no option leaves that highlight as it was.
     */
    public void resetCurrentShowValue(MarkParamsModel model) {
        String alpha = model.getAlpha();
        int titleSize = model.getTitleSize();
        String titleColor = model.getTitleBackgroundColor();
        int markWidth = model.getMarkWidth();
        // The code "full" from the fourth tile is not matched here; the fourth tile is instead
        // chosen by the width check below.
        if (alpha.equals("FF")) {
            setCurrentAlpha(alphaLayout1);
        } else if (alpha.equals("B3")) {
            setCurrentAlpha(alphaLayout2);
        } else if(alpha.equals("66")){
            setCurrentAlpha(alphaLayout3);
        }
        // A full-screen width overrides the alpha match above. For example, alpha "B3" with
        // markWidth 1080 on a 1080-pixel screen first highlights tile 2, and this line then moves
        // the highlight to tile 4.
        if(markWidth == ScreenUtils.getScreenWidth()){
            setCurrentAlpha(alphaLayout4);
        }

        sizeSeekBar.setCurrentValue(titleSize);
        widthSeekBar.setCurrentValue(markWidth);

        // These hex strings must stay identical to the ones reported by the swatch click handlers
        // in setupClickListeners. If they differ, a saved colour will not be highlighted again.
        if (titleColor.equals("#155DDD")) {
            setCurrentColor(btnBlue);
        } else if (titleColor.equals("#00C7FF")) {
            setCurrentColor(btnCyan);
        } else if (titleColor.equals("#27B148")) {
            setCurrentColor(btnGreen);
        } else if (titleColor.equals("#FF6200")) {
            setCurrentColor(btnOrange);
        } else if (titleColor.equals("#FF2525")) {
            setCurrentColor(btnRed);
        } else if (titleColor.equals("#A411D1")) {
            setCurrentColor(btnPurple);
        } else if(titleColor.equals("#FCCA00")){
            setCurrentColor(btnYellow);
        }
    }

    /**
     * Every handler updates the on-screen highlight before telling the listener, so the view
     * reflects the click even when no listener is set.
     */
    private void setupClickListeners() {
        // 设置选项卡点击事件
        tv_alpha.setOnClickListener(v -> selectAlpha());
        tv_size.setOnClickListener(v -> selectSize());
        tv_theme.setOnClickListener(v -> selectTheme());

        // The tiles report "FF", "B3", "66" and "full"; resetCurrentShowValue relies on the first
        // three codes matching its checks.
        alphaLayout1.setOnClickListener(v -> {
            setCurrentAlpha(alphaLayout1);
            if (listener != null) {
                listener.onAlphaSelected("FF");
            }
        });
        alphaLayout2.setOnClickListener(v -> {
            setCurrentAlpha(alphaLayout2);
            if (listener != null) {
                listener.onAlphaSelected("B3");
            }
        });
        alphaLayout3.setOnClickListener(v -> {
            setCurrentAlpha(alphaLayout3);
            if (listener != null) {
                listener.onAlphaSelected("66");
            }
        });
        alphaLayout4.setOnClickListener(v -> {
            setCurrentAlpha(alphaLayout4);
            if (listener != null) {
                listener.onAlphaSelected("full");
            }
        });

        btnBlue.setOnClickListener(v -> {
            setCurrentColor(btnBlue);
            if (listener != null) {
                listener.onThemeSelected("#155DDD");
            }
        });
        btnCyan.setOnClickListener(v -> {
            setCurrentColor(btnCyan);
            if (listener != null) {
                listener.onThemeSelected("#00C7FF");
            }
        });
        btnGreen.setOnClickListener(v -> {
            setCurrentColor(btnGreen);
            if (listener != null) {
                listener.onThemeSelected("#27B148");
            }
        });
        btnOrange.setOnClickListener(v -> {
            setCurrentColor(btnOrange);
            if (listener != null) {
                listener.onThemeSelected("#FF6200");
            }
        });
        btnRed.setOnClickListener(v -> {
            setCurrentColor(btnRed);
            if (listener != null) {
                listener.onThemeSelected("#FF2525");
            }
        });
        btnPurple.setOnClickListener(v -> {
            setCurrentColor(btnPurple);
            if (listener != null) {
                listener.onThemeSelected("#A411D1");
            }
        });
        btnYellow.setOnClickListener(v -> {
            setCurrentColor(btnYellow);
            if (listener != null) {
                listener.onThemeSelected("#FCCA00");
            }
        });
    }

    public void selectAlpha() {
        setCurrentShowView(tv_alpha);
    }

    public void selectSize() {
        setCurrentShowView(tv_size);
    }

    public void selectTheme() {
        setCurrentShowView(tv_theme);
    }

    /**
     * Compares by reference, so exactly one tab is selected and exactly one panel is visible. A
     * view that is not one of the three tabs would deselect all tabs and hide all panels.
     */
    private void setCurrentShowView(TextView textView) {
        boolean alphaSelected = textView == tv_alpha;
        boolean sizeSelected = textView == tv_size;
        boolean themeSelected = textView == tv_theme;

        tv_alpha.setSelected(alphaSelected);
        tv_size.setSelected(sizeSelected);
        tv_theme.setSelected(themeSelected);

        alphaLayout.setVisibility(alphaSelected ? View.VISIBLE : View.GONE);
        sizeLayout.setVisibility(sizeSelected ? View.VISIBLE : View.GONE);
        themeLayout.setVisibility(themeSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks only the given swatch as selected and clears the other six, so at most one colour
     * appears chosen.
     */
    private void setCurrentColor(ImageButton imageButton) {
        btnBlue.setSelected(btnBlue == imageButton);
        btnCyan.setSelected(btnCyan == imageButton);
        btnGreen.setSelected(btnGreen == imageButton);
        btnOrange.setSelected(btnOrange == imageButton);
        btnRed.setSelected(btnRed == imageButton);
        btnYellow.setSelected(btnYellow == imageButton);
        btnPurple.setSelected(btnPurple == imageButton);
    }

    /**
     * Paints the chosen tile's label with the app theme colour and the other three labels black. A
     * layout that is not one of the four tiles leaves every label unchanged.
     */
    private void setCurrentAlpha(LinearLayout layout) {
        // 取出主题颜色
        int themeColor = ContextCompat.getColor(mContext, R.color.theme_color);
        if (layout == alphaLayout1) {
            setAlphaTextViewBg(alphaTV1, themeColor);
            setAlphaTextViewBg(alphaTV2, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV3, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV4, Color.parseColor("#000000"));
        } else if (layout == alphaLayout2) {
            setAlphaTextViewBg(alphaTV2, themeColor);
            setAlphaTextViewBg(alphaTV1, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV3, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV4, Color.parseColor("#000000"));
        } else if (layout == alphaLayout3) {
            setAlphaTextViewBg(alphaTV3, themeColor);
            setAlphaTextViewBg(alphaTV1, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV2, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV4, Color.parseColor("#000000"));
        } else if (layout == alphaLayout4) {
            setAlphaTextViewBg(alphaTV4, themeColor);
            setAlphaTextViewBg(alphaTV1, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV2, Color.parseColor("#000000"));
            setAlphaTextViewBg(alphaTV3, Color.parseColor("#000000"));
        }
    }

    /**
     * The label's background must be a GradientDrawable, otherwise the cast throws a
     * ClassCastException. The color is set directly on that drawable.
     */
    private void setAlphaTextViewBg(TextView textView, int color) {
        GradientDrawable d = (GradientDrawable) textView.getBackground();
        d.setColor(color);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the user's picks: an alpha code, a size and width pair as decimal strings, or a
     * theme colour as a "#RRGGBB" string.
     */
    public interface OnTabSelectedListener {
        void onAlphaSelected(String alpha);

        void onSizeSelected(String size, String width);

        void onThemeSelected(String theme);
    }
}
