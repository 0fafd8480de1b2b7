/*
 * LogPurchaseRequest reads items and isIncomplete at the moment it is constructed.
 */
package com.belmefen.sdk.model

import org.json.JSONArray

/**
 * A purchase of [items]; an abandoned cart is one flagged incomplete.
 */
class Purchase(val items: JSONArray) {
    var isIncomplete = false
}
