/*
 * Declares an empty final class with no members or behaviour.
 */
package com.nordabex.velvetor.model

public final class OfferDataExternalSyntheticBackport0 {
}
