/*
 * Sizes an ImageView so that its drawable keeps its own width-to-height ratio while filling the
 * space the parent offers on the axis or axes chosen by fitMode. The constructor reads the
 * attributes once into final fields. onMeasure then works out the room left after padding and may
 * cap it by a fraction of a named ancestor's size. It then passes ImageView exact specs derived
 * from the drawable's intrinsic size. Padding is kept out of the scaling and added back
 * afterwards, so only the content area follows the ratio.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView 
        extends ImageView
{
    private final boolean matchWidth;
    private final boolean matchHeight;
	/**
	 * Resource id of the ancestor whose size, multiplied by the two ratios, caps the available
	 * space; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);       
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        
        // Get the flags
        TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleIds.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: bit 1 matches width and bit 2 matches height, so 3 sets both.
        // The default 0 leaves measuring to ImageView.
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;   
		// No id means no ancestor cap. Both ratios default to 1.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceAncestor, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);		
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every read must come before recycle, which hands the TypedArray back for reuse.
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
        // Padding is subtracted before scaling and added back to the final size, so only the
        // content area keeps the drawable's ratio.
        int unscalableWidth = getPaddingLeft() + getPaddingRight();
		int unscalableHeight = getPaddingTop() + getPaddingBottom(); 
		
        // The spec size is read whatever the mode; under UNSPECIFIED it sets no limit and may be
        // 0, which is why the two-axis branch ignores height in that mode.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - unscalableWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - unscalableHeight;
		
		// The ancestor search is skipped unless an id is set and at least one ratio differs from
		// 1.
		if (parentId != View.NO_ID
		&&  (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			// Walks up until the id matches or a parent that is not a View ends the loop; the
			// break means only the nearest matching ancestor counts.
			while (parent instanceof View) {
				View pView = (View)parent;
				if (pView.getId() == this.parentId) {
					ViewGroup.LayoutParams parentLp = pView.getLayoutParams();
					if (parentLp != null) {
						// A positive layout size is fixed pixels, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the measured size,
						// which is 0 before the ancestor's first measure. Example: layout width
						// 400, widthRatio 0.5 and 20 px of horizontal padding give 180.
						double parentScalableWidth = parentLp.width > 0 ? parentLp.width : pView.getMeasuredWidth();
						double availableParentWidth = (parentScalableWidth * widthRatio) - unscalableWidth;
						double availableParentHeight;
						if (parentLp.height > 0) {
							availableParentHeight = (parentLp.height * heightRatio) - unscalableHeight;
						} else {
							availableParentHeight = (pView.getMeasuredHeight() * heightRatio) - unscalableHeight;
						}
						// The cap can only shrink the available space, and a cap of 0 or less, as
						// from an unmeasured ancestor, is ignored.
						if (availableParentWidth > 0 && availableWidth > availableParentWidth) {
							availableWidth = availableParentWidth;
						}
						if (availableParentHeight > 0 && availableHeight > availableParentHeight) {
							availableHeight = availableParentHeight;
						}
					}
					break;
				}
				parent = pView.getParent();
			}
		}
		
        Drawable drawable = getDrawable();
        if (drawable != null) 
        {
            if (matchWidth && matchHeight) 
            {
                // Resize to fit the parent
                double desiredWidth = drawable.getIntrinsicWidth();
                double desiredHeight = drawable.getIntrinsicHeight();
                
                if (desiredWidth > 0 && desiredHeight > 0) 
                {              
                    // The smaller scale keeps the image inside both bounds, e.g. a 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150. Math.abs keeps the
                    // scale non-negative when padding exceeds the spec size. An unbounded height,
                    // as in a list row, leaves the width alone to set the scale.
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / desiredWidth)
                            : Math.min(Math.abs(availableWidth / desiredWidth), Math.abs(availableHeight / desiredHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; with 10 px
                    // padding on each side, 300x150 content becomes 320x170.
                    int newWidth = (int)((desiredWidth * scale) + 0.5) + unscalableWidth;
                    int newHeight = (int)((desiredHeight * scale) + 0.5) + unscalableHeight;
                    
                    // EXACTLY makes ImageView take this size even where it exceeds the incoming
                    // spec.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    // A drawable with no intrinsic size, such as a ColorDrawable reporting -1,
                    // falls back to normal measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (matchWidth) 
            {
                double desiredWidth = drawable.getIntrinsicWidth();
                if (desiredWidth > 0) 
                {
                    double desiredHeight = drawable.getIntrinsicHeight();
                    
                    // Height follows the available width: 300 across with a 200x100 drawable gives
                    // 300*100/200 = 150, plus vertical padding. The width spec passes through
                    // unchanged.
                    int newHeight = (int)((availableWidth * desiredHeight / desiredWidth) + 0.5) + unscalableHeight;


                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (matchHeight) 
            {
                // Resize to fit the height
                double desiredHeight = drawable.getIntrinsicHeight();
                if (desiredHeight > 0) 
                {
                    double desiredWidth = drawable.getIntrinsicWidth();
                    
                    // Width follows the available height: 150 high with a 200x100 drawable gives
                    // 150*200/100 = 300, plus horizontal padding. The height spec passes through
                    // unchanged.
                    int newWidth = (int)((availableHeight * desiredWidth / desiredHeight) + 0.5) + unscalableWidth;
                                
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }        
            else 
            {
                // Let the parent handle this             
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        }
        else 
        {
            // With no drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
