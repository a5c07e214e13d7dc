/*
 * Hosts one WebView locked to a single HTTPS origin and gives that page a native bridge to print,
 * share text or a file, or save a file. Each navigation increments pageEpoch and calls
 * cancelTransientRequests. Every asynchronous result (file picks, location grants, base64 decoding
 * and save copies on the io thread) is therefore checked against the epoch and the current URL
 * before it reaches the page. A bridge request becomes the single PendingOperation in `pending`.
 * Its decoded bytes go to a per-request cache directory and then to a save or share picker, and
 * finishOperation replies once and deletes the file. `pending` and the three picker flags keep
 * file actions mutually exclusive.
 */
package chat.xunq.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    private static final String HOME = "https://messenger.example/";
    private static final String ORIGIN = "https://messenger.example";
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Base64 length for MAX_BYTES: every 3 input bytes become 4 characters, rounded up. For 16 MiB
     * that is (16777216 + 2) / 3 = 5592406 groups, times 4 = 22369624 characters.
     */
    private static final int MAX_BASE64 = ((MAX_BYTES + 2) / 3) * 4;
    /**
     * The 64 KiB on top of the data limit leaves room for the JSON envelope and the title, text,
     * url and name fields that travel with the data string.
     */
    private static final int MAX_MESSAGE = MAX_BASE64 + 64 * 1024;
    private static final int BACKGROUND = 0xFF071413;
    private static final int FOREGROUND = 0xFFEEE8DB;
    private static final int ACCENT = 0xFFC8AD72;
    /**
     * Serves both as the allow-list of MIME types the bridge accepts for files and as the
     * extension safeFilename appends. It is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        EXTENSIONS.put("image/png", ".png");
        EXTENSIONS.put("image/jpeg", ".jpg");
        EXTENSIONS.put("image/webp", ".webp");
        EXTENSIONS.put("text/html", ".html");
        EXTENSIONS.put("text/plain", ".txt");
        EXTENSIONS.put("application/json", ".json");
        EXTENSIONS.put("application/pdf", ".pdf");
    }

    private FrameLayout root;
    private LinearLayout normalContent;
    private LinearLayout errorView;
    private TextView errorText;
    private ProgressBar progress;
    private WebView webView;
    private Button backButton;
    private OnBackPressedCallback backCallback;
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Asset script wrapped in an origin check. It is registered at document start when supported,
     * otherwise evaluated from onPageFinished.
     */
    private String bridgeScript;
    private boolean bridgeAvailable;
    /**
     * True when the WebView injects bridgeScript itself, so onPageFinished must not evaluate it a
     * second time.
     */
    private boolean documentStartInjected;
    /**
     * Set at the start of onDestroy so late io callbacks and picker results see the activity as
     * gone before the WebView is torn down.
     */
    private boolean destroyed;
    private ValueCallback<Uri[]> uploadCallback;
    private GeoRequest geoRequest;
    private PrintJob printJob;
    /**
     * At most one bridge file or share operation at a time; non-null makes fileOperationBusy true
     * and new requests get "busy".
     */
    private PendingOperation pending;
    /**
     * Incremented on every page start or client-side URL change. Requests record it, and a
     * mismatch later marks their result as belonging to a previous page.
     */
    private long pageEpoch;
    /**
     * Last URL seen by onPageStarted or doUpdateVisitedHistory, used to detect route changes that
     * never fire onPageStarted.
     */
    private String navigationUrl;
    /**
     * These flags cover the time a system picker or permission dialog is on screen, before its
     * result arrives. `pending` alone does not cover upload picks or a share chooser that has
     * already been answered.
     */
    private boolean uploadPickerOutstanding;
    private boolean locationPermissionOutstanding;
    private boolean savePickerOutstanding;
    private boolean sharePickerOutstanding;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so base64 decoding, save copies and cache cleanup run one at a time and in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Where the retry button goes after an error. It only ever holds a trusted URL or HOME.
     */
    private String failedUrl = HOME;

    private final ActivityResultLauncher<Intent> uploadPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                uploadPickerOutstanding = false;
                if (uploadCallback == null) {
                    return;
                }
                ValueCallback<Uri[]> callback = uploadCallback;
                uploadCallback = null;
                // parseResult is only consulted on RESULT_OK with data; a cancelled or empty pick
                // gives null.
                Uri[] uris = result.getResultCode() == RESULT_OK && result.getData() != null
                        ? WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData())
                        : null;
                // Reject oversized selections and any URI served by this application's own providers.
                if (uris != null && uris.length <= 20) {
                    boolean safe = true;
                    // All URIs are checked, and one unsafe URI rejects the whole selection. A
                    // selection of 21 or more files is also rejected as a whole, since the length
                    // test above fails.
                    for (Uri uri : uris) {
                        safe &= safePickedUri(uri);
                    }
                    if (!safe) {
                        uris = null;
                    }
                } else {
                    uris = null;
                }
                // The WebView's chooser callback is answered exactly here, with the filtered array
                // or null for cancel or rejection.
                callback.onReceiveValue(uris);
            });

    private final ActivityResultLauncher<Intent> savePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                savePickerOutstanding = false;
                PendingOperation operation = pending;
                if (operation == null || !"save".equals(operation.type)) {
                    return;
                }
                // If the page navigated while the document picker was open, the temporary file is
                // discarded and the page gets "cancelled".
                if (!operationCurrent(operation)) {
                    finishOperation(operation, "cancelled", true);
                    return;
                }
                Uri destination = result.getData() == null ? null : result.getData().getData();
                if (result.getResultCode() != RESULT_OK || destination == null) {
                    finishOperation(operation, "cancelled", true);
                    return;
                }
                if (!safePickedUri(destination)) {
                    // Refuse destinations served by this application's own providers.
                    finishOperation(operation, "invalid_file", true);
                    return;
                }
                // The copy runs on the io thread. `cancelled` is volatile and shutdownNow
                // interrupts the thread, so the loop can observe either between 32 KiB chunks.
                io.execute(() -> {
                    String error = null;
                    try {
                        if (operation.cancelled || Thread.currentThread().isInterrupted()) {
                            // A replacement navigation must end an in-flight copy rather
                            // than allow new bytes to reach the previous page's save.
                            throw new IllegalStateException();
                        }
                        try (FileInputStream input = new FileInputStream(operation.file)) {
                            if (operation.cancelled || Thread.currentThread().isInterrupted()) {
                                throw new IllegalStateException();
                            }
                            try (OutputStream sink = getContentResolver().openOutputStream(destination, "w")) {
                                if (sink == null) {
                                    throw new IllegalStateException();
                                }
                                byte[] buffer = new byte[32768];
                                int read;
                                while ((read = input.read(buffer)) != -1) {
                                    // Stop before more bytes reach a user-selected document if
                                    // the page changed or the Activity was destroyed.
                                    if (operation.cancelled || Thread.currentThread().isInterrupted()) {
                                        throw new IllegalStateException();
                                    }
                                    sink.write(buffer, 0, read);
                                }
                                sink.flush();
                            }
                        }
                    } catch (Exception exception) {
                        // A failure caused by cancellation reports "cancelled". Any other I/O
                        // problem or a null stream reports "write_failed".
                        error = operation.cancelled ? "cancelled" : "write_failed";
                    }
                    String finalError = error;
                    // finishOperation touches `pending`, the reply proxy and toasts, so it is
                    // posted back to the main thread. The temporary file is deleted in every
                    // outcome.
                    main.post(() -> finishOperation(operation, finalError, true));
                });
            });

    private final ActivityResultLauncher<Intent> sharePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // No file is deleted here. A shared file stays in cache/shared until
                // cleanExpiredSharedFiles removes directories older than a day.
                sharePickerOutstanding = false;
                PendingOperation operation = pending;
                if (operation == null || !"share".equals(operation.type)) {
                    return;
                }
                // The page was already answered when the chooser opened; only the
                // pending slot is released here.
                pending = null;
            });

    private final ActivityResultLauncher<String[]> locationPermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                locationPermissionOutstanding = false;
                GeoRequest request = geoRequest;
                geoRequest = null;
                if (request == null) {
                    return;
                }
                // The grant is only passed on if the same page is still showing. Permission is
                // re-read rather than taken from `grants`, and either coarse or fine location is
                // enough.
                boolean allowed = request.epoch == pageEpoch && trustedCurrentPage()
                        && hasLocationPermission();
                // retain is false, so the WebView does not remember the decision and asks again on
                // the next request.
                request.callback.invoke(request.origin, allowed, false);
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing edge-to-edge; the insets listener in createUi supplies the padding instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // createUi must run first because it creates the WebView that configureWebView and
        // installBridge configure.
        createUi();
        configureWebView();
        installBridge();
        // Leftover share and save directories from earlier runs are pruned off the main thread.
        io.execute(this::cleanExpiredSharedFiles);
        // Created disabled; updateBack enables it only while there is full-screen video or
        // history, so otherwise the system's default back handling applies.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (fullScreenView != null) {
                    hideFullScreen();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                }
                updateBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Saved state is used only if it restores and lands on the trusted origin. The `||` chain
        // short-circuits, so no state or a null restore loads HOME without checking the page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null
                || !trustedCurrentPage()) {
            webView.loadUrl(HOME);
        }
        updateBack();
    }

    /**
     * Builds the view tree in code. A toolbar, a 2 dp progress bar and a weighted container fill
     * `normalContent`, and the error panel sits over the WebView in the same container. `root`
     * also holds full-screen video views.
     */
    private void createUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        normalContent = new LinearLayout(this);
        normalContent.setOrientation(LinearLayout.VERTICAL);
        root.addView(normalContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(4), 0, dp(4), 0);
        backButton = toolbarButton("‹", "返回上一页");
        backButton.setOnClickListener(view -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        toolbar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView title = new TextView(this);
        title.setText("寻炁");
        title.setTextSize(18);
        title.setTextColor(FOREGROUND);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setContentDescription("寻炁首页");
        // Tapping the title always returns to HOME.
        title.setOnClickListener(view -> webView.loadUrl(HOME));
        toolbar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));

        Button refresh = toolbarButton("↻", "刷新网页");
        refresh.setOnClickListener(view -> webView.reload());
        toolbar.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));

        Button menu = toolbarButton("⋮", "更多选项");
        menu.setOnClickListener(this::showMenu);
        toolbar.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        normalContent.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        normalContent.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        FrameLayout webContainer = new FrameLayout(this);
        normalContent.addView(webContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        webView = new WebView(this);
        webView.setBackgroundColor(BACKGROUND);
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorView.setBackgroundColor(BACKGROUND);
        errorText = new TextView(this);
        errorText.setTextColor(FOREGROUND);
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        errorView.addView(errorText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = toolbarButton("重新加载", "重新加载网页");
        // Retries the URL that failed if it is on the trusted origin, otherwise HOME.
        retry.setOnClickListener(view -> webView.loadUrl(isTrustedUrl(failedUrl) ? failedUrl : HOME));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        retryParams.topMargin = dp(16);
        errorView.addView(retry, retryParams);
        webContainer.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until showPageError; onPageStarted hides it again on the next trusted load.
        errorView.setVisibility(View.GONE);

        setContentView(root);
        // The activity is edge-to-edge; reserve both system bars and the keyboard so
        // page content is not drawn beneath the IME when it is opened.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard. For
            // example, bars.bottom 48 and keyboard.bottom 900 give 900, so the WebView shrinks
            // above the keyboard.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Returning CONSUMED stops child views from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    /**
     * Zero minimum width and padding with a transparent background let a single glyph fit the 48
     * dp square the toolbar gives each button.
     */
    private Button toolbarButton(String label, String description) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(ACCENT);
        button.setTextSize(20);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        return button;
    }

    /**
     * Turns on JavaScript and DOM storage for the page. It turns off file access, mixed content,
     * popups and third-party cookies, then installs the navigation, chrome and download handlers.
     */
    private void configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        // A suffix on the platform user agent lets the site detect the app.
        settings.setUserAgentString(settings.getUserAgentString() + " XunqAndroid/1.0.0");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!request.isForMainFrame()) {
                    return !isWebUrl(uri);
                }
                if (isTrustedOrigin(uri)) {
                    return false;
                }
                openExternal(uri);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page start ends requests belonging to the previous page before the new page
                // can issue its own.
                pageEpoch += 1;
                cancelTransientRequests();
                // A main-frame load that arrives here off the trusted origin is stopped, offered
                // to the external browser and replaced with HOME.
                if (!isTrustedUrl(url)) {
                    view.stopLoading();
                    openExternal(Uri.parse(url));
                    view.loadUrl(HOME);
                    return;
                }
                failedUrl = url;
                navigationUrl = url;
                errorView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                updateBack();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This is the fallback when document-start injection is unavailable. The script
                // runs only if both the finished URL and the WebView's current URL are trusted.
                if (bridgeAvailable && !documentStartInjected && isTrustedUrl(url) && trustedCurrentPage()) {
                    view.evaluateJavascript(bridgeScript, null);
                }
                updateBack();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // The first call after start-up only records the URL, because navigationUrl is
                // still null.
                if (navigationUrl != null && !navigationUrl.equals(url)) {
                    // Client-side routes do not necessarily call onPageStarted; a
                    // changed URL is still treated as a new page.
                    pageEpoch += 1;
                    cancelTransientRequests();
                }
                navigationUrl = url;
                updateBack();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are left to the page; only a failed top-level load replaces
                // the view with the error panel.
                if (request.isForMainFrame()) {
                    showPageError("暂时无法连接寻炁，请检查网络后重试。", request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only server errors (500 and above) show the native panel; 4xx responses are left
                // for the page to render.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    showPageError("网站暂时繁忙，请稍后重试。", request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never proceed with an invalid certificate. Surface it as a page error.
                handler.cancel();
                // Only a certificate failure on the top-level URL shows the panel. Retry then goes
                // to HOME because that URL is passed.
                if (error.getUrl().equals(view.getUrl())) {
                    showPageError("无法验证网站的安全连接，请稍后重试。", HOME);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                cancelTransientRequests();
                hideFullScreen();
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
                webView = null;
                normalContent.setVisibility(View.GONE);
                if (backCallback != null) {
                    backCallback.setEnabled(false);
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("页面已停止")
                        .setMessage("请重新打开寻炁。网站登录和已保存数据会保留。")
                        .setPositiveButton("重新打开", (dialog, which) -> recreate())
                        .setCancelable(false)
                        .show();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides at 100 but keeps its layout space, because INVISIBLE is used
                // rather than GONE.
                progress.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true means this method now owns `callback` and every path below must
                // answer it exactly once.
                if (!trustedCurrentPage() || fileOperationBusy()) {
                    callback.onReceiveValue(null);
                    notifyUser("请先完成当前文件操作。");
                    return true;
                }
                int mode = params.getMode();
                if (mode != FileChooserParams.MODE_OPEN && mode != FileChooserParams.MODE_OPEN_MULTIPLE) {
                    callback.onReceiveValue(null);
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String[] requestedTypes = Arrays.stream(params.getAcceptTypes())
                        .filter(type -> type != null && type.matches(
                                "(?:[A-Za-z0-9!#$&^_.+-]+|\\*)/(?:[A-Za-z0-9!#$&^_.+-]+|\\*)"))
                        .distinct()
                        .toArray(String[]::new);
                intent.setType(requestedTypes.length == 1 ? requestedTypes[0] : "*/*");
                if (requestedTypes.length > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, requestedTypes);
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Stored before launch so the result handler can find the callback; the catch
                // below undoes both fields if no picker exists.
                uploadCallback = callback;
                uploadPickerOutstanding = true;
                try {
                    uploadPicker.launch(intent);
                } catch (ActivityNotFoundException error) {
                    uploadPickerOutstanding = false;
                    uploadCallback = null;
                    callback.onReceiveValue(null);
                    notifyUser("设备上没有可用的文件选择器。");
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The page has no authority to receive camera, microphone, or protected-media
                // resources through the WebView and must not trigger Android runtime prompts.
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // The request is refused if the asker is not the trusted origin, the page has
                // changed, or a system permission dialog is already showing.
                if (!isTrustedUrl(origin) || !trustedCurrentPage() || locationPermissionOutstanding) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // An earlier unanswered request is answered with a denial before it is replaced.
                cancelGeoRequest();
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                } else {
                    // The epoch is recorded so a grant that arrives after navigation is denied.
                    geoRequest = new GeoRequest(origin, callback, pageEpoch);
                    locationPermissionOutstanding = true;
                    locationPermissions.launch(new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    });
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                cancelGeoRequest();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time; a second one is dismissed at once
                // through its own callback.
                if (fullScreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreenView = view;
                fullScreenCallback = callback;
                normalContent.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Full-screen video hides the status and navigation bars; hideFullScreen shows
                // them again.
                WindowCompat.getInsetsController(getWindow(), root).hide(WindowInsetsCompat.Type.systemBars());
                updateBack();
            }

            @Override
            public void onHideCustomView() {
                hideFullScreen();
            }
        });

        // Downloads are never fetched in-app. Web URLs go to the external browser through
        // openExternal, which also refuses other schemes.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // blob: and data: URLs cannot be handed to another app; the page
                // has to export them through its own save action.
                notifyUser("此下载需要网页导出支持，请使用页面的保存按钮。");
                return;
            }
            openExternal(Uri.parse(url));
        });
    }

    /**
     * Registers the XunqNative message listener and the bridge script. Both are limited to ORIGIN,
     * and incoming messages are re-checked for main frame, origin, current page and a live
     * activity. If WEB_MESSAGE_LISTENER is missing, or the asset cannot be read within its limit,
     * nothing is registered and bridgeAvailable stays false.
     */
    private void installBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Without a verifiable message channel, the page simply has no native file bridge.
            bridgeAvailable = false;
            return;
        }
        bridgeAvailable = true;
        try (InputStream stream = getAssets().open("native-bridge.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The asset is capped at 256 KiB. Anything larger aborts the read, and the catch
                // below disables the bridge.
                if (output.size() + read > 256 * 1024) {
                    throw new IllegalStateException();
                }
                output.write(buffer, 0, read);
            }
            String script = output.toString(StandardCharsets.UTF_8.name());
            // The wrapper keeps the script inactive outside the trusted top-level page.
            bridgeScript = "if(window.top===window&&location.origin==='" + ORIGIN + "'){\n"
                    + script + "\n}";
        } catch (Exception error) {
            bridgeAvailable = false;
            return;
        }
        // The allowed-origin set makes the WebView refuse to expose the listener elsewhere. The
        // lambda still re-checks because the top-level page may have changed since the message was
        // sent.
        WebViewCompat.addWebMessageListener(webView, "XunqNative",
                Collections.singleton(ORIGIN),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (isMainFrame && isTrustedOrigin(sourceOrigin) && trustedCurrentPage() && !destroyed) {
                        receiveMessage(message, replyProxy);
                    }
                });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The script is injected only into the trusted origin; the message listener
            // above still checks every sender.
            WebViewCompat.addDocumentStartJavaScript(webView, bridgeScript,
                    Collections.singleton(ORIGIN));
            documentStartInjected = true;
        }
    }

    /**
     * Message format: a JSON string with an `id` of 1 to 128 characters and a `type` of print,
     * share or save; replies carry that id. Messages without a usable id are dropped silently
     * because no reply could be matched. Once an id is known, any parse or validation exception
     * becomes "invalid_request".
     */
    private void receiveMessage(WebMessageCompat message, JavaScriptReplyProxy replyProxy) {
        if (message.getType() != WebMessageCompat.TYPE_STRING || message.getData() == null
                || message.getData().length() > MAX_MESSAGE) {
            return;
        }
        String id = "";
        try {
            JSONObject payload = new JSONObject(message.getData());
            Object idValue = payload.opt("id");
            if (!(idValue instanceof String) || ((String) idValue).isEmpty() || ((String) idValue).length() > 128) {
                return;
            }
            id = (String) idValue;
            String type = payload.optString("type", "");
            if ("print".equals(type)) {
                // Print needs no pending slot; it succeeds or reports "unsupported" right away.
                respond(replyProxy, id, printPage() ? null : "unsupported");
                return;
            }
            if (!"share".equals(type) && !"save".equals(type)) {
                respond(replyProxy, id, "unsupported");
                return;
            }
            if (fileOperationBusy()) {
                respond(replyProxy, id, "busy");
                return;
            }

            // The epoch and reply proxy are captured at arrival, so later stages can tell whether
            // the page that asked is still current.
            PendingOperation operation = new PendingOperation(id, type, pageEpoch, replyProxy);
            // limitedString throws on a non-string or overlong field, which the outer catch turns
            // into "invalid_request".
            String title = limitedString(payload, "title", 200);
            String text = limitedString(payload, "text", 16384);
            String url = limitedString(payload, "url", 4096);
            // A supplied url must be http or https with a host; an empty one is allowed.
            if (!url.isEmpty() && !isWebUrl(Uri.parse(url))) {
                respond(replyProxy, id, "invalid_url");
                return;
            }
            // A save request carries its file fields on the message itself.
            JSONObject file = payload;
            if (!"save".equals(type)) {
                // A share takes at most one file, from a `files` array; an empty or absent array
                // makes it a text share.
                JSONArray files = payload.optJSONArray("files");
                // A `files` value that is present but not an array is malformed.
                if (payload.has("files") && files == null) {
                    throw new IllegalArgumentException();
                }
                if (files != null && files.length() > 1) {
                    respond(replyProxy, id, "too_many_files");
                    return;
                }
                // getJSONObject throws if the element is not an object, which ends in
                // "invalid_request".
                file = files == null || files.length() == 0 ? null : files.getJSONObject(0);
            }
            // A text-only share needs no file, so it skips the io thread and opens the chooser at
            // once.
            if (file == null) {
                if (title.isEmpty() && text.isEmpty() && url.isEmpty()) {
                    respond(replyProxy, id, "invalid_request");
                    return;
                }
                pending = operation;
                launchShare(operation, title, text, url);
                return;
            }
            // Parameters and case are removed, so "Image/PNG; charset=x" becomes "image/png", and
            // then the result is checked against EXTENSIONS.
            operation.mime = limitedString(file, "mime", 128).split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!EXTENSIONS.containsKey(operation.mime)) {
                respond(replyProxy, id, "unsupported_type");
                return;
            }
            operation.name = safeFilename(limitedString(file, "name", 240), operation.mime);
            // An empty or absent data field is rejected here; the decoded size is checked on the
            // io thread.
            String base64 = limitedString(file, "data", MAX_BASE64);
            if (base64.isEmpty()) {
                respond(replyProxy, id, "invalid_file");
                return;
            }
            // The slot is claimed before the decode is queued, so a second request sees "busy"
            // while this one decodes.
            pending = operation;
            io.execute(() -> {
                File output = null;
                String error = null;
                try {
                    // Invalid base64 throws IllegalArgumentException and reports "invalid_file",
                    // as does an empty or over-16-MiB result.
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes.length == 0 || bytes.length > MAX_BYTES) {
                        throw new IllegalArgumentException();
                    }
                    if (operation.cancelled) {
                        // Skip writing once the operation has been cancelled.
                        throw new IllegalStateException();
                    }
                    // A fresh random directory per operation keeps two files with the same
                    // sanitized name apart. deleteTemporary removes the directory with the file.
                    File directory = new File(getCacheDir(), (
                            "share".equals(operation.type) ? "shared/" : "transfers/") + UUID.randomUUID());
                    if (!directory.mkdirs()) {
                        throw new IllegalStateException();
                    }
                    output = new File(directory, operation.name);
                    try (OutputStream sink = new FileOutputStream(output)) {
                        sink.write(bytes);
                    }
                } catch (Exception exception) {
                    error = operation.cancelled ? "cancelled" : "invalid_file";
                }
                String finalError = error;
                File finalOutput = output;
                // Back on the main thread, the result is rechecked. A cancelled or stale operation
                // was already answered by cancelTransientRequests while `file` was still null, so
                // only the file is deleted here.
                main.post(() -> {
                    // The file is attached before any branch so finishOperation and
                    // deleteTemporary can find it.
                    operation.file = finalOutput;
                    if (!operationCurrent(operation)) {
                        deleteTemporary(finalOutput);
                        return;
                    }
                    if (finalError != null) {
                        finishOperation(operation, finalError, true);
                    } else if ("save".equals(operation.type)) {
                        launchSave(operation);
                    } else {
                        launchShare(operation, title, text, url);
                    }
                });
            });
        } catch (Exception error) {
            if (!id.isEmpty()) {
                respond(replyProxy, id, "invalid_request");
            }
        }
    }

    /**
     * Opens the system document creator with the normalized MIME type and sanitized name as a
     * suggestion. savePicker then copies the temporary file into the chosen document.
     */
    private void launchSave(PendingOperation operation) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(operation.mime);
        intent.putExtra(Intent.EXTRA_TITLE, operation.name);
        savePickerOutstanding = true;
        try {
            savePicker.launch(intent);
        } catch (ActivityNotFoundException error) {
            savePickerOutstanding = false;
            finishOperation(operation, "unsupported", true);
        }
    }

    private void launchShare(PendingOperation operation, String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(operation.file == null ? "text/plain" : operation.mime);
        if (!title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        String body = text + (!text.isEmpty() && !url.isEmpty() ? "\n" : "") + url;
        // A text-only share with no body falls back to the title.
        String shared = !body.isEmpty() || operation.file != null ? body : title;
        if (!shared.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, shared);
        }
        try {
            if (operation.file != null) {
                // The cache file is exposed through the app's FileProvider authority, the same
                // authority safePickedUri refuses as an upload or save target.
                Uri uri = FileProvider.getUriForFile(this, "chat.xunq.app.files", operation.file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The ClipData plus the read-grant flag let the app picked in the chooser read the
                // content URI.
                intent.setClipData(ClipData.newRawUri(operation.name, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            sharePickerOutstanding = true;
            sharePicker.launch(Intent.createChooser(intent, "分享"));
            // The page is answered as soon as the chooser opens.
            respond(operation.reply, operation.id, null);
            // Marking the reply prevents finishOperation or cancellation from answering the same
            // id again.
            operation.replied = true;
        } catch (Exception error) {
            // Any exception here comes before the reply was sent, so finishOperation still answers
            // "unsupported" and deletes the file.
            sharePickerOutstanding = false;
            finishOperation(operation, "unsupported", true);
        }
    }

    /**
     * All five conditions must hold: a live activity, not cancelled, still in the slot, the same
     * epoch, and a trusted current page.
     */
    private boolean operationCurrent(PendingOperation operation) {
        return !destroyed && !operation.cancelled && pending == operation
                && operation.epoch == pageEpoch && trustedCurrentPage();
    }

    /**
     * Replies at most once, and cancellation overrides the given error. The slot is only released
     * if this operation still holds it. The toast appears only for real failures, never for
     * cancellations or after destroy.
     */
    private void finishOperation(PendingOperation operation, String error, boolean removeFile) {
        if (!operation.replied) {
            respond(operation.reply, operation.id, operation.cancelled ? "cancelled" : error);
            operation.replied = true;
        }
        if (pending == operation) {
            pending = null;
        }
        if (removeFile) {
            deleteTemporary(operation.file);
        }
        if (error != null && !"cancelled".equals(error) && !destroyed) {
            notifyUser("文件操作未完成，请重试。");
        }
    }

    /**
     * Reply format is {"id":…,"ok":true} or {"id":…,"ok":false,"error":…}. Example:
     * {"id":"a1","ok":false,"error":"busy"}.
     */
    private void respond(JavaScriptReplyProxy replyProxy, String id, String error) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        try {
            JSONObject response = new JSONObject().put("id", id).put("ok", error == null);
            if (error != null) {
                response.put("error", error);
            }
            replyProxy.postMessage(response.toString());
        } catch (Exception ignored) {
            // Replies are best effort.
        }
    }

    /**
     * Runs on navigation, renderer loss and destroy. It cancels and answers the pending operation,
     * denies the upload and location callbacks, and stops an unfinished print job.
     */
    private void cancelTransientRequests() {
        PendingOperation operation = pending;
        if (operation != null) {
            operation.cancelled = true;
            finishOperation(operation, "cancelled",
                    !operation.replied || !"share".equals(operation.type));
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        cancelGeoRequest();
        if (printJob != null && !printJob.isCompleted() && !printJob.isCancelled() && !printJob.isFailed()) {
            printJob.cancel();
        }
        printJob = null;
    }

    private void cancelGeoRequest() {
        GeoRequest request = geoRequest;
        if (request != null) {
            geoRequest = null;
            // A denial is reported without retention, so the page may ask again later.
            request.callback.invoke(request.origin, false, false);
        }
    }

    /**
     * Also true while a picker is open without a pending operation, such as an upload pick or a
     * share chooser already answered.
     */
    private boolean fileOperationBusy() {
        return pending != null || uploadPickerOutstanding || savePickerOutstanding || sharePickerOutstanding;
    }

    /**
     * A missing key gives an empty string. A present value that is not a string, or is longer than
     * `limit`, throws; for example {"title": 5} fails.
     */
    private static String limitedString(JSONObject object, String key, int limit)
            throws JSONException {
        if (!object.has(key)) {
            return "";
        }
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).length() > limit) {
            throw new IllegalArgumentException();
        }
        return (String) value;
    }

    /**
     * Keeps letters, digits and `._ ()-`, strips leading dots and spaces, caps the base at 100
     * characters and appends the type's extension if missing. Example: "../a?.PNG" with image/png
     * becomes ".._a_.PNG", then "_a_.PNG", and is kept because ".png" already ends it
     * case-insensitively. An empty result for application/pdf becomes "xunqi.pdf".
     */
    private static String safeFilename(String requested, String mime) {
        String base = requested.replaceAll("[^\\p{L}\\p{N}._ ()-]", "_")
                .replaceAll("^[. ]+", "").trim();
        if (base.length() > 100) {
            base = base.substring(0, 100);
        }
        if (base.isEmpty()) {
            base = "xunqi";
        }
        String extension = EXTENSIONS.get(mime);
        if (!base.toLowerCase(Locale.ROOT).endsWith(extension)) {
            base = base + extension;
        }
        return base;
    }

    /**
     * Accepts only content URIs whose authority resolves to a provider in another package. This
     * excludes the app's own FileProvider and any authority that does not resolve.
     */
    private boolean safePickedUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority();
        if (authority == null || authority.equals("chat.xunq.app.files")) {
            return false;
        }
        ProviderInfo provider = getPackageManager().resolveContentProvider(authority, 0);
        return provider != null && !getPackageName().equals(provider.packageName);
    }

    private static boolean isTrustedOrigin(Uri uri) {
        try {
            return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                    && "messenger.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getEncodedAuthority() != null
                    // Percent-encoded authorities are rejected outright.
                    && !uri.getEncodedAuthority().contains("%");
        } catch (Exception error) {
            return false;
        }
    }

    private static boolean isTrustedUrl(String url) {
        return url != null && isTrustedOrigin(Uri.parse(url));
    }

    /**
     * Any http or https URI with a host and no user info, trusted or not; used for external links,
     * share urls and subframes.
     */
    private static boolean isWebUrl(Uri uri) {
        try {
            return uri != null && ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Uses the WebView's current URL, not the URL of any callback, so a message or result is tied
     * to what is actually showing.
     */
    private boolean trustedCurrentPage() {
        return webView != null && isTrustedUrl(webView.getUrl());
    }

    private void openExternal(Uri uri) {
        if (!isWebUrl(uri)) {
            notifyUser("此链接暂不支持在应用中打开。");
            return;
        }
        try {
            // BROWSABLE limits the target to activities that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            notifyUser("设备上没有可用的浏览器。");
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Item ids 1 to 4 are matched in the switch below.
     */
    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "首页");
        menu.getMenu().add(0, 2, 1, "在浏览器打开");
        menu.getMenu().add(0, 3, 2, "打印当前页面");
        menu.getMenu().add(0, 4, 3, "关于寻炁");
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    webView.loadUrl(HOME);
                    return true;
                case 2:
                    // Only a trusted current page is handed to the browser, otherwise HOME.
                    openExternal(Uri.parse(trustedCurrentPage() ? webView.getUrl() : HOME));
                    return true;
                case 3:
                    if (!printPage()) {
                        notifyUser("当前页面暂不能打印。");
                    }
                    return true;
                case 4:
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("寻炁 1.0.0")
                            .setMessage("连接 messenger.example。网站内容更新后，重新加载即可使用。")
                            .setPositiveButton("知道了", null)
                            .show();
                    return true;
                default:
                    return false;
            }
        });
        menu.show();
    }

    private boolean printPage() {
        // Printing is refused during a file operation and when the page is not trusted.
        if (!trustedCurrentPage() || destroyed || fileOperationBusy()) {
            return false;
        }
        try {
            PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
            if (manager == null) {
                return false;
            }
            // The job is kept so cancelTransientRequests can cancel it if the page changes.
            printJob = manager.print("寻炁", webView.createPrintDocumentAdapter("寻炁"),
                    new PrintAttributes.Builder().build());
            return printJob != null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Detaches the video view and restores the normal layout and system bars before telling the
     * WebView through the saved callback. Both fields are cleared first, so a second call returns
     * early.
     */
    private void hideFullScreen() {
        if (fullScreenView == null) {
            return;
        }
        root.removeView(fullScreenView);
        fullScreenView = null;
        WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        fullScreenCallback = null;
        normalContent.setVisibility(View.VISIBLE);
        WindowCompat.getInsetsController(getWindow(), root).show(WindowInsetsCompat.Type.systemBars());
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        updateBack();
    }

    private void updateBack() {
        if (webView == null) {
            return;
        }
        boolean canGoBack = webView.canGoBack();
        if (backButton != null) {
            backButton.setEnabled(canGoBack);
            // A disabled back button is dimmed to 35% opacity.
            backButton.setAlpha(canGoBack ? 1f : 0.35f);
        }
        if (backCallback != null) {
            // Stays enabled while video is full screen so back leaves the video first.
            backCallback.setEnabled(fullScreenView != null || canGoBack);
        }
    }

    private void showPageError(String message, String url) {
        // Untrusted failing URLs are never stored, so the retry button cannot load them.
        failedUrl = isTrustedUrl(url) ? url : HOME;
        errorText.setText(message);
        errorView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes share and save directories last modified at least 24 hours ago (86,400,000 ms). Only
     * regular files one level down are deleted, and a directory that still holds anything else
     * fails to delete and stays.
     */
    private void cleanExpiredSharedFiles() {
        long threshold = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (String namespace : new String[] {"shared", "transfers"}) {
            File[] children = new File(getCacheDir(), namespace).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory() && child.lastModified() <= threshold) {
                    File[] files = child.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                    child.delete();
                }
            }
        }
    }

    /**
     * Deletes the file and then its per-operation directory. The directory delete succeeds only
     * once it is empty.
     */
    private static void deleteTemporary(File file) {
        if (file == null) {
            return;
        }
        File directory = file.getParentFile();
        file.delete();
        if (directory != null) {
            directory.delete();
        }
    }

    private void notifyUser(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, density 2.75 turns 48 into 132.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After renderer loss webView is null and no page state is saved, so the next onCreate
        // loads HOME.
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        // Flushing on pause writes in-memory cookies to disk in case the process is killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so finishOperation skips toasts and operationCurrent rejects anything that
        // finishes during teardown.
        destroyed = true;
        cancelTransientRequests();
        hideFullScreen();
        // shutdownNow interrupts an in-flight save copy, which checks isInterrupted between
        // chunks.
        io.shutdownNow();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * State for one bridge share or save request. `cancelled` is volatile because the io thread
     * reads it. The other mutable fields are only written on the main thread, and `file` is set
     * once the decode finishes.
     */
    private static final class PendingOperation {
        final String id;
        final String type;
        final long epoch;
        final JavaScriptReplyProxy reply;
        volatile boolean cancelled;
        String mime;
        String name;
        File file;
        boolean replied;

        PendingOperation(String id, String type, long epoch, JavaScriptReplyProxy reply) {
            this.id = id;
            this.type = type;
            this.epoch = epoch;
            this.reply = reply;
        }
    }

    /**
     * A location prompt waiting on the system permission dialog, with the epoch it was asked
     * under.
     */
    private static final class GeoRequest {
        final String origin;
        final GeolocationPermissions.Callback callback;
        final long epoch;

        GeoRequest(String origin, GeolocationPermissions.Callback callback, long epoch) {
            this.origin = origin;
            this.callback = callback;
            this.epoch = epoch;
        }
    }
}
