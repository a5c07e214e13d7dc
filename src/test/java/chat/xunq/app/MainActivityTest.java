/*
 * Behaviour tests for MainActivity. Each one starts from the activity launched by the base class
 * and feeds it the callbacks a WebView or the system would deliver: history updates, link
 * requests, load errors, renderer loss, file choosers, permission prompts, full-screen video and
 * lifecycle changes. Assertions read what Robolectric's shadows record for the WebView, the
 * activity, toasts, dialogs and popup menus. Several tests call checkActivities(true) so that
 * starting an intent with no matching activity fails, which is how the app's fallback toasts are
 * reached.
 */
package chat.xunq.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    @Test
    public void launchLoadsHomeUnderTheToolbarAndSweepsStaleFiles() throws Exception {
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
        assertEquals(activity.getString(R.string.app_name), view(TextView.class, "寻炁首页").getText().toString());
        assertFalse(view(Button.class, "返回上一页").isEnabled());
        assertNotNull(view(Button.class, "刷新网页"));
        assertNotNull(view(Button.class, "更多选项"));

        // The first activity is torn down, and files are planted in the cache, before a second
        // activity is built; that way the launch sweep sees them.
        controller.pause().stop().destroy();
        File stale = new File(activity.getCacheDir(), "transfers/old");
        File fresh = new File(activity.getCacheDir(), "shared/new");
        assertTrue(new File(stale, "a.txt").getParentFile().mkdirs() && new File(stale, "a.txt").createNewFile());
        assertTrue(fresh.mkdirs());
        // Backdated by 25 hours; the fresh directory keeps the current time. The date is set after
        // a.txt is created inside, because adding the file would refresh the directory's time.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Polled rather than checked at once, since the removal is expected to finish after
        // setup() returns.
        await(() -> !stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void toolbarAndBackGoThroughTheWebViewHistory() {
        Button back = view(Button.class, "返回上一页");
        shadowWeb().pushEntryToHistory(HOME);
        shadowWeb().pushEntryToHistory(HOME + "chat/1");
        shadowWeb().pushEntryToHistory(HOME + "chat/2");
        // History now holds three entries. doUpdateVisitedHistory is what moves the back button
        // from its launch state (disabled) to enabled.
        client().doUpdateVisitedHistory(web, HOME + "chat/1", false);
        assertTrue(back.isEnabled());
        back.performClick();
        // The toolbar click and the system back press each go back once in the WebView, giving two
        // goBack calls. Back must not finish the activity while history remains.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowWeb().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The title view loads HOME when clicked, and the refresh button calls reload() exactly
        // once.
        view(TextView.class, "寻炁首页").performClick();
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
        view(Button.class, "刷新网页").performClick();
        assertEquals(1, shadowWeb().getReloadInvocations());
    }

    @Test
    public void menuOpensHomeBrowserAndAbout() {
        // Pushing an entry makes chat/1 the current URL, which the browser item is expected to
        // hand off.
        shadowWeb().pushEntryToHistory(HOME + "chat/1");
        view(Button.class, "更多选项").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        assertEquals("首页", menu.getMenu().getItem(0).getTitle().toString());

        // Items are looked up by id, not position. Id 2 opens the current page in an outside
        // browsable activity, 1 loads HOME, and 4 shows a dialog titled with the app label and
        // version.
        listener.onMenuItemClick(menu.getMenu().findItem(2));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(HOME + "chat/1", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        listener.onMenuItemClick(menu.getMenu().findItem(1));
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());

        listener.onMenuItemClick(menu.getMenu().findItem(4));
        assertEquals("寻炁 1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void linkPolicyKeepsHomeInTheAppAndSendsTheRestOut() {
        // Main-frame requests under HOME return false and stay in the WebView. Other https
        // main-frame URLs return true and start a view intent. An intent: URL is consumed with a
        // toast and no launch.
        assertFalse(client().shouldOverrideUrlLoading(web, request(HOME + "chat/2", true)));
        assertNull(nextStarted());
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://news.example/a", true)));
        assertEquals("https://news.example/a", nextStarted().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertEquals("此链接暂不支持在应用中打开。", ShadowToast.getTextOfLatestToast());
        // Sub-frame requests are split by scheme: javascript: is blocked, while an https embed
        // loads in place with no intent.
        assertTrue(client().shouldOverrideUrlLoading(web, request("javascript:alert(1)", false)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://video.example/embed", false)));
        assertNull(nextStarted());

        // A page start on a foreign URL is handed out too, and the WebView is sent back to HOME.
        client().onPageStarted(web, "https://evil.example/login", null);
        assertEquals("https://evil.example/login", nextStarted().getDataString());
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());

        // A download with an ordinary URL opens outside; a blob: URL gets only a toast and no
        // intent.
        shadowWeb().getDownloadListener().onDownloadStart(HOME + "files/a.pdf", "", "", "application/pdf", 1);
        assertEquals(HOME + "files/a.pdf", nextStarted().getDataString());
        shadowWeb().getDownloadListener().onDownloadStart("blob:https://messenger.example/1", "", "", "", 1);
        assertEquals("此下载需要网页导出支持，请使用页面的保存按钮。", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // With activity resolution checked, the browser intent cannot resolve, so the app shows a
        // toast and the call still returns true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://news.example/b", true)));
        assertEquals("设备上没有可用的浏览器。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorScreenShowsTheMessageAndRetriesTheFailedPage() {
        // The retry button's parent is treated as the error panel; the first TextView inside it
        // holds the message.
        View errorView = (View) view(Button.class, "重新加载网页").getParent();
        // Neither a failing sub-frame request nor a 404 on the main frame shows the panel; only
        // the main-frame load error below does.
        client().onReceivedError(web, request("https://cdn.example/a.js", false), null);
        client().onReceivedHttpError(web, request(HOME + "missing", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, errorView.getVisibility());

        client().onReceivedError(web, request(HOME + "chat/3", true), null);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("暂时无法连接寻炁，请检查网络后重试。",
                find(errorView, TextView.class, null).getText().toString());
        // Retry loads the URL of the failed main-frame request, not HOME.
        view(Button.class, "重新加载网页").performClick();
        assertEquals(HOME + "chat/3", shadowWeb().getLastLoadedUrl());

        // A 503 on the main frame does set the message, unlike the 404 above.
        client().onReceivedHttpError(web, request(HOME, true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals("网站暂时繁忙，请稍后重试。", find(errorView, TextView.class, null).getText().toString());

        // SslErrorHandler has no public constructor, so reflection creates one and its shadow
        // records cancel(). The app has to cancel instead of proceeding, and show the certificate
        // message.
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, web.getUrl()));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("无法验证网站的安全连接，请稍后重试。", find(errorView, TextView.class, null).getText().toString());
    }

    @Test
    public void rendererCrashOffersToReopen() {
        // Returning true tells WebView the app has handled the lost renderer. The dead WebView is
        // detached from its parent and a dialog is shown.
        assertTrue(client().onRenderProcessGone(web, null));
        assertNull(web.getParent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面已停止", shadowOf(dialog).getTitle().toString());
        MainActivity crashed = activity;
        // The positive button restarts the activity. Idling the main looper lets that happen, and
        // found() rereads the controller's activity, which must be a new instance loading HOME.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        found();
        assertNotSame(crashed, activity);
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void uploadHandsOtherAppsDocumentsToThePage() {
        installDocumentProvider();
        // A content URI under the app's own file-provider authority. The picker result carrying it
        // is answered with null.
        Uri own = Uri.parse("content://chat.xunq.app.files/shared/x/a.png");
        List<Uri[]> answers = new ArrayList<>();
        Intent picked = new Intent().setData(OTHER_APP_DOCUMENT);
        // One ClipData holding 21 URIs; this selection is expected to be refused as a whole, with
        // null.
        ClipData tooMany = ClipData.newRawUri("", OTHER_APP_DOCUMENT);
        for (int i = 0; i < 20; i++) {
            tooMany.addItem(new ClipData.Item(OTHER_APP_DOCUMENT));
        }
        Intent tooManyPicked = new Intent();
        tooManyPicked.setClipData(tooMany);
        // Each round opens the chooser and checks the OPEN_DOCUMENT intent: type image/png even
        // though .pdf is also accepted, and multiple selection on. It then answers the intent, so
        // answers gains one callback value per round.
        for (Intent result : new Intent[] {picked, new Intent().setData(own), tooManyPicked}) {
            shadowWeb().getWebChromeClient().onShowFileChooser(web, answers::add, chooser("image/png", ".pdf"));
            Intent intent = nextForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
            assertEquals("image/png", intent.getType());
            assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[] {OTHER_APP_DOCUMENT}, answers.get(0));
        assertNull(answers.get(1));
        assertNull(answers.get(2));

        // With no picker resolvable, the callback still gets null at once so the page is not left
        // waiting, and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowWeb().getWebChromeClient().onShowFileChooser(web, answers::add, chooser("image/png"));
        assertNull(answers.get(3));
        assertEquals("设备上没有可用的文件选择器。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIsAskedForAndGivenToTheHomeOriginOnly() {
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowWeb().getWebChromeClient();
        // A foreign origin is refused at once without a permission request. The home origin, given
        // without its trailing slash, triggers a runtime request for coarse and fine location, and
        // its callback is held until the result arrives.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> answers.add(allow));
        chrome.onGeolocationPermissionsShowPrompt("https://messenger.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Only coarse is granted (results 0 and -1, PERMISSION_GRANTED and PERMISSION_DENIED). The
        // held callback still gets true, so one granted location permission is enough.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[] {0, -1});
        assertEquals(List.of(false, true), answers);
        // Once permission is granted, a later home prompt is answered true immediately.
        chrome.onGeolocationPermissionsShowPrompt("https://messenger.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true, true), answers);

        // Camera and microphone requests are denied, even from the home origin.
        boolean[] denied = new boolean[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(HOME);
            }

            public String[] getResources() {
                return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            public void grant(String[] resources) {}

            public void deny() {
                denied[0] = true;
            }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void fullScreenVideoEndsOnBack() {
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        shadowWeb().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // The container two levels above the back button stands for the normal UI. It is hidden
        // while the custom view sits in a FrameLayout.
        View normal = (View) view(Button.class, "返回上一页").getParent().getParent();
        assertEquals(View.GONE, normal.getVisibility());
        assertTrue(video.getParent() instanceof FrameLayout);
        // Back ends full screen before anything else: the video is detached, the WebView's hide
        // callback runs, the normal UI returns and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, normal.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleCancelsOnNavigationAndRestoresOnlyHomePages() throws Throwable {
        List<Uri[]> answers = new ArrayList<>();
        // A placeholder entry, so that answers.size() counts only deliveries made after it.
        answers.add(new Uri[0]);
        shadowWeb().getWebChromeClient().onShowFileChooser(web, answers::add, chooser("*/*"));
        // A reload (isReload true) keeps the pending chooser open. Moving to a new URL cancels it
        // by passing null to its callback.
        client().doUpdateVisitedHistory(web, HOME, true);
        assertEquals(1, answers.size());
        client().doUpdateVisitedHistory(web, HOME + "chat/4", false);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // Pause and resume reach the WebView's onPause and onResume.
        controller.pause();
        assertTrue(shadowWeb().wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowWeb().wasOnResumeCalled());

        // Across recreate, the current URL is restored only when it lies under HOME; a foreign
        // current URL makes the new activity load HOME instead.
        shadowWeb().pushEntryToHistory(HOME + "chat/5");
        controller.recreate();
        found();
        assertEquals(HOME + "chat/5", shadowWeb().getLastLoadedUrl());
        shadowWeb().pushEntryToHistory("https://evil.example/");
        controller.recreate();
        found();
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
    }

    /**
     * Chooser parameters with multiple selection and the given accept types. Every other field is
     * empty, and createIntent returns null.
     */
    static WebChromeClient.FileChooserParams chooser(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return types;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }
}
