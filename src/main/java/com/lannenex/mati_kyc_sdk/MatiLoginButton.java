/*
 * Draws a 5:1 branded button that starts the verification flow when tapped. It inflates its own
 * layout and reads the layout size and an optional text attribute. Only when hosted directly in an
 * AppCompatActivity does it wire the click to MatiLoginManager and observe Mati's configuration
 * LiveData, tinting the background and choosing the text color for that activity's lifecycle.
 * onMeasure sizes the view and its two side icons from the chosen width. onDraw paints a white
 * shape behind the left icon with rounded outer corners and a curved right edge.
 */
package com.lannenex.mati_kyc_sdk;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class MatiLoginButton extends RelativeLayout {

    private ImageView mLeftImage;
    private ImageView mRightImage;
    private TextView mText;
    @Nullable
    private AppCompatActivity mActivity = null;

    /**
     * Raw layout_width and layout_height from XML: a pixel size, or the negative MATCH_PARENT or
     * WRAP_CONTENT constants; both default to WRAP_CONTENT when absent, as when built in code.
     */
    private int mAttrsWidth = 0;
    private int mAttrsHeight = 0;

    private Path mPath;
    private Paint mPaint;
    private float mCornerRadius;

    public MatiLoginButton(@NonNull Context context) {
        this(context, null);
    }

    @SuppressLint("ResourceType")
    public MatiLoginButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (context instanceof AppCompatActivity)
            mActivity = (AppCompatActivity) context;

        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mCornerRadius = Util.dpToPx(getContext(), 6);

        LayoutInflater.from(context).inflate(R.layout.widget_mati_login_button, this, true);

        mLeftImage = findViewById(R.id.image_close);
        mRightImage = findViewById(R.id.image_view_right);
        mText = findViewById(R.id.label_text);

        setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Without an activity there is nothing to start the flow from; login itself also
                // returns early until merchant data has loaded.
                if (mActivity == null)
                    return;
                MatiLoginManager.getInstance().login(mActivity);
            }
        });

        int[] platformAttrs = new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height,
        };

        TypedArray platformTypedArray = context.obtainStyledAttributes(attrs, platformAttrs);
        try {
            mAttrsWidth = platformTypedArray.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            mAttrsHeight = platformTypedArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        } finally {
            platformTypedArray.recycle();
        }

        boolean isTextSet = false;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MatiLoginButton, 0, 0);
        try {
            // Records whether XML gave explicit text, so configuration updates only overwrite the
            // built-in default label.
            if (typedArray.hasValue(R.styleable.MatiLoginButton_text)) {
                isTextSet = true;
                setText(typedArray.getString(R.styleable.MatiLoginButton_text));
            } else setText(Strings.get(R.string.label_verify_me));
        } finally {
            typedArray.recycle();
        }

        setBackgroundResource(R.drawable.bg_new_login);
        final boolean finalIsTextSet = isTextSet;
        if (mActivity != null) {
            // Mati.init must have run before such a button is created, because getInstance throws
            // otherwise. Using the activity as lifecycle owner stops updates once it is destroyed.
            Mati.getInstance().getConfigurations().observe(mActivity, new Observer<Configurations>() {
                @Override
                public void onChanged(@Nullable Configurations configurations) {
                    if (configurations == null)
                        return;
                    int color = configurations.getColor();
                    // SRC_IN replaces the drawable's colors with the accent color while keeping
                    // its shape.
                    getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    int textColor;
                    if (configurations.isDarkBackgroundColor())
                        textColor = R.color.matiPrimaryTextInverse;
                    else
                        textColor = R.color.matiPrimaryText;
                    mText.setTextColor(ContextCompat.getColor(getContext(), textColor));
                    // Refresh the default label when the language may have changed
                    if (!finalIsTextSet)
                        setText(Strings.get(R.string.label_verify_me));
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final float ratio = 5f;
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // When both dimensions wrap, width is the available width capped at 250dp and height is a
        // fifth of it; for example, 1080px available with 250dp equal to 750px gives 750x150.
        if (mAttrsWidth == ViewGroup.LayoutParams.WRAP_CONTENT && mAttrsHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = Math.min(measuredWidth, Util.dpToPx(getContext(), 250));
            height = (int) Math.min(measuredHeight, width / ratio);
        } else if (mAttrsWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A negative value here means MATCH_PARENT, so the full measured height is used; the
            // width then follows at five times the height.
            height = mAttrsHeight < 0 ? measuredHeight : Math.min(measuredHeight, mAttrsHeight);
            width = Math.min(measuredWidth, (int) (height * ratio));
        } else if (mAttrsHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = mAttrsWidth < 0 ? measuredWidth : Math.min(measuredWidth, mAttrsWidth);
            height = (int) Math.min(measuredHeight, width / ratio);
        } else if (measuredWidth > measuredHeight * ratio) {
            width = (int) (measuredHeight * ratio);
            height = measuredHeight;

        } else {
            width = measuredWidth;
            height = (int) (measuredWidth / ratio);
        }

        // Each side icon takes a fifth of the width, with a quarter of that as padding; for
        // example, width 750 gives 150px icons with 37px padding.
        int iconSize = (int) (width / 5f);
        int padding = iconSize / 4;

        mLeftImage.setPadding(padding, padding, padding, padding);
        ViewGroup.LayoutParams params = mLeftImage.getLayoutParams();
        params.width = iconSize;
        mLeftImage.setLayoutParams(params);

        mRightImage.setPadding(padding, padding, padding, padding);
        ViewGroup.LayoutParams paramsRight = mRightImage.getLayoutParams();
        paramsRight.width = iconSize;
        mRightImage.setLayoutParams(paramsRight);

        // Measuring with EXACTLY forces the layout to the computed size whatever mode the parent
        // passed.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Coordinates come from the left icon's laid-out size, so the path is rebuilt on every
        // draw. The corner curves use their start point as first control point, and the right edge
        // bows 40px outward at half the icon height.
        mPath.reset();
        mPath.moveTo(0, mCornerRadius);

        mPath.cubicTo(0, mCornerRadius, 0, 0, mCornerRadius, 0);

        mPath.lineTo(mLeftImage.getWidth(), 0);

        mPath.cubicTo(mLeftImage.getWidth(), 0, mLeftImage.getWidth() + 40, mLeftImage.getHeight() / 2, mLeftImage.getWidth(), mLeftImage.getHeight());

        mPath.lineTo(mCornerRadius, mLeftImage.getHeight());

        mPath.cubicTo(mCornerRadius, mLeftImage.getHeight(), 0, mLeftImage.getHeight(), 0, mLeftImage.getHeight() - mCornerRadius);
        mPath.close();

        // onDraw runs after the background is drawn but before the children, so the left icon
        // appears on top of the white shape.
        canvas.drawPath(mPath, mPaint);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setText(@StringRes int strRed) {
        mText.setText(strRed);
    }
}
