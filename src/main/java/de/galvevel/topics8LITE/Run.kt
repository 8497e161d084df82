/*
 * Runs a block once, after a delay in milliseconds, on the calling thread's Looper.
 */
package de.galvevel.topics8LITE

import android.os.Handler

class Run {

    companion object {
        fun after(delay: Long, process: () -> Unit) {
            Handler().postDelayed(
                Runnable {
                    process() }, delay)
        }
    }

}
