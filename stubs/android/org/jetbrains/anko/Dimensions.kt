// Stand-in for Anko's dip() (anko-commons is no longer served): density-independent pixels to
// pixels.
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
