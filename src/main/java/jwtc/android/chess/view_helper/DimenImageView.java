/*
 * Image view that keeps a fixed aspect ratio by deriving one side from the other after the normal
 * measurement. With baseDimen "width", height = width / ratio; with "height", width = height ×
 * ratio. For example, ratio 2 and a measured width of 300 give a 300 × 150 view. The image comes
 * from a resource id or a path, loaded through ImageUtil.
 */
package jwtc.android.chess.view_helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import jwtc.android.chess.R;

public class DimenImageView extends AppCompatImageView {

    public static final String BASE_WIDTH = "width";
    public static final String BASE_HEIGHT = "height";

    private String mBaseDimen;
    private float mRatio;
    private int mImgRes;
    private String mImgPath;
    /**
     * Last positive base size seen in onMeasure, reused when a later pass measures 0. It is reset
     * to -1 whenever the base or ratio changes.
     */
    private int mDimenSize;

    public DimenImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public DimenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public DimenImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DimenImageView, defStyleAttr, defStyleRes);

        mBaseDimen = typedArray.getString(R.styleable.DimenImageView_baseDimen);
        mRatio = typedArray.getFloat(R.styleable.DimenImageView_ratio, 1f);
        mImgRes = typedArray.getResourceId(R.styleable.DimenImageView_imgRes, 0);

        // A ratio of 0 from the attributes becomes 1, so the derived side is neither zero nor
        // infinite.
        if(mRatio == 0){
            mRatio = 1;
        }

        // The typed array must be recycled once the values are read.
        typedArray.recycle();

        if(mImgRes != 0){
            ImageUtil.loadImage(this, mImgRes);
        }
    }

    /**
     * Reloads the image after the setters. The path is loaded after the resource id, so it is the
     * last load when both are set.
     */
    public void apply(){
        if(mImgRes != 0){
            ImageUtil.loadImage(this, mImgRes);
        }
        if(mImgPath != null && mImgPath.length() > 0){
            ImageUtil.loadImage(this, mImgPath);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no base dimension set, the view keeps its normal measurement and no ratio is
        // applied.
        if(mBaseDimen != null) {
            final boolean baseWidth = mBaseDimen.equals(BASE_WIDTH);

            final int dimenSize = baseWidth ? getMeasuredWidth() : getMeasuredHeight();

            if (dimenSize > 0) {
                mDimenSize = dimenSize;
            }

            if (mDimenSize > 0) {
                // Example with base "height", a measured height of 200 and ratio 1.5: width =
                // (int)(200 × 1.5) = 300, height = 200.
                setMeasuredDimension(baseWidth ? mDimenSize : (int) (mDimenSize * mRatio), baseWidth ? (int) (mDimenSize / mRatio) : mDimenSize);
            }
        }
    }

    public String getBaseDimen() {
        // Any base other than "width", including null, is reported as height, even though
        // onMeasure applies no ratio when the base is null.
        return mBaseDimen != null && mBaseDimen.equals(BASE_WIDTH) ? BASE_WIDTH : BASE_HEIGHT;
    }

    public DimenImageView setBaseDimen(String mBaseDimen) {
        this.mBaseDimen = mBaseDimen;
        // -1 forces the next onMeasure to take a fresh base size instead of reusing the cached
        // one.
        mDimenSize = -1;
        return this;
    }

    public float getRatio() {
        return mRatio;
    }

    public DimenImageView setRatio(float mRatio) {
        this.mRatio = mRatio;
        mDimenSize = -1;
        return this;
    }

    public int getImgRes() {
        return mImgRes;
    }

    public DimenImageView setImgRes(int _imgRes) {
        this.mImgRes = _imgRes;
        return this;
    }

    public String getImgPath() {
        return mImgPath;
    }

    public DimenImageView setImgPath(String _imgPath) {
        this.mImgPath = _imgPath;
        return this;
    }
}
