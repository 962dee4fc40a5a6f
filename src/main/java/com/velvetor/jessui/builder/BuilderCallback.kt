/*
 * Single callback a caller implements to get a no-argument completion notice.
 */
package com.velvetor.jessui.builder

interface BuilderCallback {
    fun onCompletion()
}
