/*
 * Makes smooth scrolling to a position run at a speed set by the shared MILLISECONDS_PER_INCH
 * value instead of the LinearLayoutManager default. Each call builds a new LinearSmoothScroller,
 * sets its target and starts it through startSmoothScroll.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SpeedyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {

        val smoothScroller: LinearSmoothScroller =
            object : LinearSmoothScroller(recyclerView.context) {

                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                    return super.computeScrollVectorForPosition(targetPosition)
                }

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // Returns milliseconds per pixel. At 420 dpi, 105 / 420 gives 0.25 ms per
                    // pixel, so a larger MILLISECONDS_PER_INCH gives a slower scroll.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                }
            }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    companion object {
        /**
         * A mutable companion value shared by all instances; each scroller built after a change
         * uses the new value.
         */
        var MILLISECONDS_PER_INCH = 105f
    }
}
