/*
 * Carries two optional Integer layout values across a Parcel and rebuilds them from one.
 */
package com.github.pellafen.amplify.prompt;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import unnamed.CustomLayoutPromptViewConfigCreator;

/**
 * A configuration class for customizing Amplify Prompt views.
 */
public final class CustomLayoutPromptViewConfig implements Parcelable {

    public static final Creator<CustomLayoutPromptViewConfig> CREATOR
            = new CustomLayoutPromptViewConfigCreator();

    /**
     * Nullable because writeValue and readValue carry null as well as numbers.
     */
    private final Integer a;

    private final Integer b;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written a then b; the Parcel constructor must read in this same order or the values
        // swap.
        dest.writeValue(a);
        dest.writeValue(b);
    }
    @SuppressLint("ParcelClassLoader")
    public CustomLayoutPromptViewConfig(final Parcel in) {
        // A null class loader is enough here since the values are Integers.
        a = (Integer) in.readValue(null);
        b = (Integer) in.readValue(null);
    }
}
