/*
 * A three-valued flag that Gson reads and writes as the strings "yes", "no" and "unknown". @Keep
 * stops code shrinking from removing or renaming the constants, so those mappings still resolve.
 */
package com.example.paimalink.models;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

@Keep
public enum SupportType {
    @SerializedName(value = "yes")
    YES,
    @SerializedName(value = "no")
    NO,
    @SerializedName(value = "unknown")
    UNKNOWN;

    /**
     * Built once at class load from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
