package com.example.paimalink.models;

import a5.SerializedName;

import androidx.annotation.Keep;

import o5.EnumEntries;

import app.format.EnumEntriesKt;

@Keep
public enum SupportType {
    /**
     * Each constant is written and read as its lowercase string, so renaming a constant doesn't
     * change the serialized value.
     */
    @SerializedName(value = "yes")
    YES,
    @SerializedName(value = "no")
    NO,
    @SerializedName(value = "unknown")
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
