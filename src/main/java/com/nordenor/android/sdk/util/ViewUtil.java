/*
 * Finds the root content view for a context or a view, and reads a view's click listener by
 * reflection on View's private fields. findRootView prefers an Activity's content view and
 * otherwise uses the content view under the given view's root. getOnClickListener chooses the
 * field layout by API level: before Ice Cream Sandwich it reads the listener directly from View,
 * and from then on it reads it from View's listener-info holder. Reflection failures are logged at
 * debug level and give null.
 */
package com.nordenor.android.sdk.util;

import static com.nordenor.android.sdk.util.AdClientLog.AD_CLIENT_LOG_TAG;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import java.lang.reflect.Field;

public class ViewUtil {

    @Nullable
    public static View findRootView(@Nullable Context context, @Nullable View view) {
        View rootViewFromActivity = findActivityContentView(context);
        View rootViewFromView = findRootViewFromView(view);
        // Both lookups always run. The result is null only when neither the context nor the view
        // produces a root.
        return rootViewFromActivity != null ? rootViewFromActivity : rootViewFromView;
    }

    @Nullable
    private static View findActivityContentView(@Nullable Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Nullable
    private static View findRootViewFromView(@Nullable View view) {
        if (view == null) {
            return null;
        }
        // An unattached view is still handled, because getRootView then returns its topmost
        // ancestor; only a debug note is logged.
        if (!ViewCompat.isAttachedToWindow(view)) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "Attempting to call View#getRootView() on an unattached View.");
        }
        View rootView = view.getRootView();
        if (rootView == null) {
            return null;
        }
        View rootContentView = rootView.findViewById(android.R.id.content);
        // Falls back to the root itself when no android.R.id.content view lies beneath it.
        return rootContentView != null ? rootContentView : rootView;
    }


    public static View.OnClickListener getOnClickListener(View view) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return getOnClickListenerLegacy(view);
        } else {
            return getOnClickListenerFromInfo(view);
        }
    }

    private static View.OnClickListener getOnClickListenerLegacy(View view) {

        View.OnClickListener retrievedListener = null;
        String viewClassName = "android.view.View";
        Field field;

        try {
            field = Class.forName(viewClassName).getDeclaredField("mOnClickListener");
            // The field is private, so access must be enabled before reading it.
            field.setAccessible(true);

            retrievedListener = (View.OnClickListener) field.get(view);
        } catch (NoSuchFieldException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "No Such Field.", ex);
        } catch (IllegalAccessException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "Illegal Access.", ex);
        } catch (ClassNotFoundException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "Class Not Found.", ex);
        }

        return retrievedListener;
    }

    private static View.OnClickListener getOnClickListenerFromInfo(View view) {

        View.OnClickListener retrievedListener = null;
        String viewClassName = "android.view.View";
        String listenerInfoClassName = "android.view.View$ListenerInfo";

        try {

            Field listenerField = Class.forName(viewClassName).getDeclaredField("mListenerInfo");
            Object listenerInfo = null;

            if (listenerField != null) {
                listenerField.setAccessible(true);
                listenerInfo = listenerField.get(view);
            }

            Field clickListenerField = Class.forName(listenerInfoClassName).getDeclaredField("mOnClickListener");

            // The listener-info holder stays null until some listener is set on the view, and in
            // that case null is returned without reading the click field.
            if (clickListenerField != null && listenerInfo != null) {
                retrievedListener = (View.OnClickListener) clickListenerField.get(listenerInfo);
            }
        } catch (NoSuchFieldException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "No Such Field.", ex);
        } catch (IllegalAccessException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "Illegal Access.", ex);
        } catch (ClassNotFoundException ex) {
            AdClientLog.d(AD_CLIENT_LOG_TAG, "Class Not Found.", ex);
        }

        return retrievedListener;
    }

}
