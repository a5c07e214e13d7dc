/*
 * Base class for the app's Robolectric tests. Before each test it launches MainActivity, then
 * walks the decor view tree to find its WebView, so every subclass starts with controller,
 * activity and web set. The helpers reach the WebView's shadow and its installed client, and build
 * requests for feeding client callbacks directly. Others register a provider package with the
 * shadow PackageManager, poll the main looper until a condition holds, and pop the intents the
 * activity started. Anything that replaces the activity, such as recreate(), needs a fresh call to
 * found() so the fields point at the new instance and its WebView.
 */
package chat.xunq.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as the launcher starts it, with what the WebView and the system hand back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Tests compare loaded URLs against this and build in-app paths from it, such as HOME +
     * "chat/1".
     */
    static final String HOME = "https://messenger.example/";
    /** A document provider of another app. */
    static final Uri OTHER_APP_DOCUMENT = Uri.parse("content://com.example.files.docs/document/7");

    /**
     * Kept so tests can drive later lifecycle steps such as pause, resume and recreate; a test may
     * swap in a newly built controller.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // WebView exists and has had its first load before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        found();
    }

    void found() {
        activity = controller.get();
        // This is the first WebView in layout order, whatever its content description.
        web = find(activity.getWindow().getDecorView(), WebView.class, null);
    }

    ShadowWebView shadowWeb() {
        return shadowOf(web);
    }

    WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    <T extends View> T view(Class<T> type, String description) {
        return find(activity.getWindow().getDecorView(), type, description);
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and children
     * are tested in index order, so the first match in layout order wins. A null description
     * matches anything. Otherwise String.valueOf turns a missing description into the text "null"
     * before comparing.
     */
    static <T extends View> T find(View view, Class<T> type, String description) {
        if (type.isInstance(view) && (description == null
                || description.contentEquals(String.valueOf(view.getContentDescription())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only the URL and the main-frame flag vary. Every request reports a user gesture, GET, no
     * redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Installs the app that serves OTHER_APP_DOCUMENT. */
    void installDocumentProvider() {
        ProviderInfo provider = new ProviderInfo();
        // The authority matches the document URI, so the package manager can map
        // OTHER_APP_DOCUMENT to this package rather than to the app's own.
        provider.authority = OTHER_APP_DOCUMENT.getAuthority();
        provider.packageName = "com.example.files";
        provider.name = "com.example.files.Documents";
        PackageInfo info = new PackageInfo();
        info.packageName = provider.packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = provider.packageName;
        // The provider and the package share one ApplicationInfo, so both report the same package
        // name.
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[] {provider};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds; the app's io thread runs meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep followed by a main-looper drain, about five seconds
        // in all. The sleep lets background work post its result, and idle() then runs what it
        // posted.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the final round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Pops the next started-activity intent from the shadow's queue; returns null when the queue
     * is empty, which tests use to assert that nothing was launched.
     */
    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pops the next startActivityForResult record and keeps its intent, which tests hand back to
     * receiveResult to deliver an answer.
     */
    Intent nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
