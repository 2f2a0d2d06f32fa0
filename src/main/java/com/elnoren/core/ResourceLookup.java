package com.elnoren.core;

import android.content.Context;

public class ResourceLookup {

    /** The id of the app's resource of that type ("anim", "drawable" ...) and name, or 0. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
