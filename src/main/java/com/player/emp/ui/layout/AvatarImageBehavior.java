/*
 * Moves and shrinks a CircleImageView as the Toolbar it depends on moves inside a
 * CoordinatorLayout. Margins and padding come from XML attributes in the constructor, and layout
 * measurements are captured on the first dependency change and then cached. On each change, the
 * toolbar's current Y divided by its starting Y gives a ratio. Below collapseRatio the avatar
 * slides sideways and shrinks toward avatarPadding; otherwise it stays centered at full size and
 * only moves vertically.
 */
package com.player.emp.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.player.emp.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior {

    /**
     * Cached measurements where zero means not yet measured, so a value that really measures 0 is
     * read again on every call.
     */
    private int avatarSize, centerX, avatarOffset, halfToolbarHeight, toolbarTop;
    private float startMargin, endMargin, topMargin, bottomMargin, avatarPadding;
    private float toolbarStartY, collapseRatio, imageWidth, spacingNormal;
    private Context context;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            // Each attribute defaults to 0 when it is absent, and the TypedArray is recycled once
            // all of them are read.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageBehavior);
            startMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarStartMargin, 0);
            endMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarEndMargin, 0);
            topMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarTopMargin, 0);
            bottomMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarBottomMargin, 0);
            avatarPadding = a.getDimension(R.styleable.AvatarImageBehavior_avatarPadding, 0);
            a.recycle();
        }

        initDimensions();

        spacingNormal = context.getResources().getDimension(R.dimen.spacing_normal);
    }

    private void initDimensions() {
        loadImageWidth();
    }

    /**
     * Each value is taken from the first call on which it comes out non-zero. For example, a child
     * height of 100, avatarPadding of 20, toolbarTop of 300 and halfToolbarHeight of 28 give
     * collapseRatio = 80 / 544 ≈ 0.147.
     */
    private void computeLayoutValues(CircleImageView child, View dependency) {
        if (toolbarTop == 0)
            toolbarTop = (int) dependency.getY();
        if (halfToolbarHeight == 0)
            halfToolbarHeight = dependency.getHeight() / 2;
        if (avatarSize == 0)
            avatarSize = child.getHeight();
        if (centerX == 0)
            centerX = (int) (child.getX() + child.getWidth() / 2);
        if (avatarOffset == 0)
            avatarOffset = context.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material) + (int) avatarPadding / 2;
        if (toolbarStartY == 0)
            toolbarStartY = dependency.getY();
        if (collapseRatio == 0)
            collapseRatio = (child.getHeight() - avatarPadding) / (2 * (toolbarTop - halfToolbarHeight));
    }


    private void loadImageWidth() {
        imageWidth = context.getResources().getDimension(R.dimen.image_width);
    }

    public boolean isToolbarDependency(CoordinatorLayout parent, CircleImageView child, View dependency) {
        return dependency instanceof Toolbar;
    }

    public boolean updateAvatarPosition(CoordinatorLayout parent, CircleImageView child, View dependency) {
        computeLayoutValues(child, dependency);

        int toolBarStartPos = (int) toolbarStartY;

        // The ratio is 1 at the toolbar's start position and falls as the toolbar moves up. For
        // example, a start Y of 300 and a current Y of 30 give 0.1.
        float ratio = (dependency.getY() / toolBarStartPos);

        if (ratio < collapseRatio) {
            // relRatio runs from 0 at the threshold to 1 when ratio reaches 0. Continuing the
            // example, (0.147 − 0.1) / 0.147 ≈ 0.32, so an avatarSize of 100 with padding 20
            // shrinks by 80 × 0.32 ≈ 25.6, to a width of 74.
            float relRatio = (collapseRatio - ratio) / collapseRatio;
            float imageX = (child.getHeight() / 2) + (centerX - avatarOffset) * relRatio;
            // child.getHeight() / 2 is integer division, so an odd height loses half a pixel.
            float imageY = (child.getHeight() / 2) + (1 - ratio) * (toolbarTop - halfToolbarHeight);
            float xRel = centerX - imageX;
            imageX = (imageX * 90 / centerX) + xRel;
            child.setX(imageX);
            child.setY(toolbarTop - imageY);
            float collapseSize = (avatarSize - avatarPadding) * relRatio;
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            layoutParams.width = (int) (avatarSize - collapseSize);
            layoutParams.height = (int) (avatarSize - collapseSize);
            child.setLayoutParams(layoutParams);
        } else {
            // Here the avatar keeps its full size centered on centerX, and only its Y follows the
            // toolbar.
            float imageY = (avatarSize / 2) + (1 - ratio) * (toolbarTop - halfToolbarHeight);
            child.setX(centerX - child.getWidth() / 2);
            child.setY(toolbarTop - imageY);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            layoutParams.width = avatarSize;
            layoutParams.height = avatarSize;
            child.setLayoutParams(layoutParams);
        }

        // Returning true tells CoordinatorLayout that the child's size or position changed.
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast means this behavior may only be attached to a CircleImageView; any other child
        // would throw ClassCastException.
        return isToolbarDependency(parent, (CircleImageView) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateAvatarPosition(parent, (CircleImageView) child, dependency);
    }
}
