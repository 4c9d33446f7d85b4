/*
 * Thin static wrappers around a handful of platform constructors, setters and View methods, each
 * passing its arguments through unchanged with no logic of its own. The class holds no state and
 * is final, so it is only reached through these static calls.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.session.MediaSessionManager;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Each method only forwards to a platform API that older Android releases lack, so callers should
 * reach these only after an SDK version check. Keeping the calls here keeps those references out
 * of the calling classes.
 */
public final class PlatformApiForwarders {
    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * pid and uid go straight to the platform constructor with the package name; nothing here
     * checks that they belong to that package.
     */
    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Same call as the ViewPager2 overload below; each view type needs its own overload, and all
     * six attribute arguments reach the view unchanged.
     */
    public static void saveAttributeDataForStyleable(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the caller's array reference as is, so later changes to that array show through
        // here.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * The raw Map gets no compile-time type check here, so it must already hold the key and value
     * types the platform constructor declares.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map debugMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(debugMap);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        // Returns the builder unbuilt; the caller sets it up and calls build().
        return new TracingConfig.Builder();
    }
}
