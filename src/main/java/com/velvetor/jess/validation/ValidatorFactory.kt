/*
 * Maps a draft to its validator by comparing ids with Draft07. Any other draft throws
 * IllegalStateException.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.draft.Draft07
import com.velvetor.jess.draft.DraftInterface

internal class ValidatorFactory(val context: Context) {
    fun getValidator(draft: DraftInterface): ValidatorInterface {
        when (draft.id) {
            Draft07().id -> return Validator07(context)
        }

        throw IllegalStateException()
    }
}
