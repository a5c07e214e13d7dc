package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Stand-in for the WebView provider's support-library glue, the host's part that androidx.webkit
 * finds through WebView.getWebViewClassLoader(). Robolectric has no renderer: this stand-in keeps
 * what the app registers on each WebView (message listeners, document-start scripts) and lets a
 * test be the page, posting a message as the renderer would deliver it and reading the replies.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Page> PAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit: the provider factory, as a handler for its boundary interface. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
                case "createWebView":
                    return page((WebView) args[0]).handler;
                default:
                    return null;
            }
        };
    }

    /** What the app registered on this WebView. */
    public static Page page(WebView view) {
        return PAGES.computeIfAbsent(view, Page::new);
    }

    /** One WebView's side of the renderer. */
    public static final class Page {
        private final WebView view;
        private final Map<String, InvocationHandler> listeners = new HashMap<>();
        /** The scripts injected at document start, in order. */
        public final List<String> documentStartScripts = new ArrayList<>();
        final InvocationHandler handler;

        Page(WebView view) {
            this.view = view;
            this.handler = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "addWebMessageListener":
                        listeners.put((String) args[0], (InvocationHandler) args[2]);
                        return null;
                    case "addDocumentStartJavaScript":
                        String script = (String) args[0];
                        documentStartScripts.add(script);
                        // The script handler: its one call is remove().
                        return (InvocationHandler) (p, m, a) -> {
                            documentStartScripts.remove(script);
                            return null;
                        };
                    default:
                        return null;
                }
            };
        }

        /**
         * The page's channel.postMessage(data) from a frame of sourceOrigin. Returns the replies that
         * the app posts back to that frame: the list grows as the app answers.
         */
        public List<String> postMessage(String channel, String data, String sourceOrigin, boolean mainFrame)
                throws Throwable {
            List<String> replies = Collections.synchronizedList(new ArrayList<>());
            InvocationHandler listener = listeners.get(channel);
            if (listener == null) {
                return replies;
            }
            InvocationHandler message = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getData":
                        return data;
                    case "getPorts":
                        return new InvocationHandler[0];
                    case "getSupportedFeatures":
                        return new String[0];
                    default:
                        return null;
                }
            };
            Object[] peer = new Object[1];
            InvocationHandler replyProxy = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getOrCreatePeer":
                        if (peer[0] == null) {
                            peer[0] = ((Callable<?>) args[0]).call();
                        }
                        return peer[0];
                    case "postMessage":
                        replies.add((String) args[0]);
                        return null;
                    default:
                        return null;
                }
            };
            Class<?> boundary = Class.forName(
                    "org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface");
            listener.invoke(null, boundary.getMethod("onPostMessage", WebView.class,
                    InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
                    new Object[] {view, message, Uri.parse(sourceOrigin), mainFrame, replyProxy});
            return replies;
        }
    }
}
