/*
 * SetDeviceAttributesRequest sends the chosen constant's name as merge_rule.
 */
package com.belmefen.sdk.enums

/**
 * Whether set attributes update the device's attributes or replace them all.
 */
enum class MergeRules {
    RULE_UPDATE,
    RULE_REPLACE,
}
