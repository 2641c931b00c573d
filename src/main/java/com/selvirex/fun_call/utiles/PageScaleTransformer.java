package com.selvirex.fun_call.utiles;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * ViewPager transform that shrinks pages and shifts them toward the center as they move away from
 * it.
 */
public class PageScaleTransformer implements ViewPager.PageTransformer {
    /**
     * Taken from the first page's parent, because the constructor receives only a Context.
     */
    private ViewPager pager;
    private int offset;
    public PageScaleTransformer(Context context) {
        // 180dp converted to pixels once; each page is shifted by a fraction of this amount.
        offset = dpToPx(context, 180f);
    }
    @Override
    public void transformPage(View view, float f) {
        if (pager == null) pager = (ViewPager) view.getParent();

        // shrink and shift pages by their distance from the pager's center
        int leftInScreen = view.getLeft() - pager.getScrollX();
        int centerXInViewPager = leftInScreen + view.getMeasuredWidth() / 2 - pager.getMeasuredWidth() / 2;
        // Example: in a 1000px pager, a page centered 500px right of center gives rate 0.19 and
        // scale 0.81, and at density 2 (offset 360px) it shifts about -68px.
        float offsetRate = (0.38f * centerXInViewPager) / pager.getMeasuredWidth();
        float scaleFactor = 1 - Math.abs(offsetRate);
        // From about 2.63 pager widths away the scale reaches zero or goes negative; the view then
        // keeps its last transform.
        if (scaleFactor > 0){
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setTranslationX(-1 * offsetRate * offset);
        }
    }
    private int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel; for example, 180dp at density
        // 1.5 gives 270.
        return (int) (dp * metrics.density + 0.5f);
    }
}
