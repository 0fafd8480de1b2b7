package com.belmefen.sdk.model

/**
 * The button with [title] of a notification of [category].
 */
class ActionTapped(val category: String?, val title: String)
