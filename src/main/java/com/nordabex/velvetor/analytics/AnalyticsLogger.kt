package com.nordabex.velvetor.analytics

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * bundleOf throws IllegalArgumentException for a value type a Bundle cannot hold.
 */
fun Map<String, Any?>.toBundle(): Bundle = bundleOf(*toList().toTypedArray())
