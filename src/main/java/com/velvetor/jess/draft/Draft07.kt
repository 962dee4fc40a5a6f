package com.velvetor.jess.draft

/**
 * JSON Schema draft 07. Every instance has the same id, so instances compare by id.
 */
class Draft07 : DraftInterface {
    override val id: String = "http://json-schema.org/draft-07/schema#"
}
