/*
 * Builds a panel from two children named by XML attributes: a handle that is clicked and a content
 * view whose height is animated. The constructor reads the attribute values, onFinishInflate finds
 * both children and pins the content to the collapsed height, and onMeasure records the content's
 * full height for later clicks. Each click picks a start and end height from mExpanded, starts an
 * ExpandAnimation between them, notifies mListener and flips the flag. The content view is only
 * found in onFinishInflate, so onMeasure and clicks depend on inflation having finished first.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandablePanel extends LinearLayout {
    /**
     * Вид, который выпадает по нажатию на {@var mHandle}
     */
    private View mContent;
    /**
     * Кнопка для разворачивания/сворачивания {@var mContent}
     */
    private View mHandle;

    // ресурсы ID, предоставленные из атрибутов XML
    private final int mHandleId;
    private final int mContentId;

    // состояние (свернуто/развернуто) панели
    private boolean mExpanded = false;
    // высота в свернутом состоянии
    private int mCollapsedHeight = 0;
    // высота в развернутом состоянии
    private int mContentHeight = 0;
    // длительность анимации разворачивания/сворачивания панели
    private int mAnimationDuration = 0;

    private OnExpandListener mListener = new DefaultOnExpandListener();

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Values are read by position in the styleable array: 0 is the animation duration (500
        // when absent), 1 the collapsed height (0 when absent), 2 the content id and 3 the handle
        // id.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel,
                                                      0, 0);

        // считываем значения, которые сохранили в определении
        mCollapsedHeight = (int) a.getDimension(
                1,
                0.0f);
        mAnimationDuration = a.getInteger(0,
                                          500);

        int handleId = a.getResourceId(3, 0);
        // getResourceId returns the default 0 when the attribute is missing, so inflating a panel
        // without a handle fails here.
        if (handleId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer "
                    + "to a valid child."
            );
        }

        int contentId = a.getResourceId(2, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer "
                    + "to a valid child."
            );
        }

        mHandleId = handleId;
        mContentId = contentId;

        // освобождаем используемый ресурс так как он больше не нужен
        a.recycle();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    // находим дочерние виды, установленные в XML
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The ids can only be resolved here, once the children have been inflated and attached.
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must refer to an"
                    + " existing child."
            );
        }

        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException(
                String.format("The content attribute must refer " +
                              "to an existing child." )
            );
        }

        // изначально панель свернута
        ViewGroup.LayoutParams lp =
            mContent.getLayoutParams();
        // The layout starts collapsed to match the initial mExpanded value of false.
        lp.height = mCollapsedHeight;
        mContent.setLayoutParams(lp);

        // назначаем событие, вызываемое при клике по кнопке Handle
        mHandle.setOnClickListener(new PanelToggler());
    }

    // автоматически вызывается для измерения размера нашего ViewGroup
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED lets the content report its full natural height even while its layout height
        // is clipped, and that height becomes the expansion target.
        mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        mContentHeight = mContent.getMeasuredHeight();

        Log.v("cHeight", mContentHeight + "");
        Log.v("cCollapseHeight", mCollapsedHeight + "");

        // скрываем, если высота меньше высоты для свернутого
        if (mContentHeight < mCollapsedHeight) {
            mHandle.setVisibility(View.GONE);
        } else {
            mHandle.setVisibility(View.VISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    private class PanelToggler implements OnClickListener {
        public void onClick(View view) {
            Animation anim = null;
            // Heights are taken when the click happens, so mContentHeight is the value from the
            // latest measure pass.
            if (mExpanded) {
                anim = new ExpandAnimation(mContentHeight, mCollapsedHeight);

                mListener.onCollapse(mHandle, mContent);
            } else {
                anim = new ExpandAnimation(mCollapsedHeight, mContentHeight);

                mListener.onExpand(mHandle, mContent);
            }

            anim.setDuration(mAnimationDuration);
            mContent.startAnimation(anim);

            // The flag flips at once, so a click during a running animation starts a new one from
            // the opposite end height.
            mExpanded = !mExpanded;
        }
    }
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            // Storing the difference lets each frame scale one value. For example, 100 to 400
            // gives a delta of 300.
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp =
                mContent.getLayoutParams();
            // Continuing the example, at interpolatedTime 0.5 the height is 100 + 300 × 0.5 = 250.
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            // Each frame rewrites the layout height, so the animation reports that it changes the
            // view's bounds.
            return true;
        }
    }

    public static interface OnExpandListener {
        public void onExpand(View handle, View content);
        public void onCollapse(View handle, View content);
    }
    /**
     * Used until setOnExpandListener is called, so clicks can notify mListener without a null
     * check.
     */
    private class DefaultOnExpandListener implements OnExpandListener {
        public void onExpand(View handle, View content) {}
        public void onCollapse(View handle, View content) {}
    }

}
