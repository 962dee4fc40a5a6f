package com.velvetor.jess.draft

/**
 * A JSON Schema draft, identified by the URI that documents name in "$schema".
 */
interface DraftInterface {
    val id: String
}
