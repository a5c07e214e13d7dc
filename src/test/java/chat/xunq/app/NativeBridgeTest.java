/*
 * Tests for the message bridge between page and app. Each post() hands a JSON request to the
 * listener the app registered on the XunqNative channel, with a chosen origin and frame. It
 * returns the live list of reply strings the app posts back, each carrying the request id with ok
 * true or an error code. Requests that write files reply only after background work, so tests
 * await the list or the pending activity before asserting. Share and save open system activities
 * whose results the test delivers through receiveResult.
 */
package chat.xunq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintJob;
import android.util.Base64;
import android.widget.Button;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import robolectric.host.PrintManagerShadow;

/** The page's messages as native-bridge.js sends them over XunqNative, and the app's replies. */
public class NativeBridgeTest extends AppTest {
    private static final String ORIGIN = "https://messenger.example";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};

    private List<String> post(String json) throws Throwable {
        return post(json, ORIGIN, true);
    }

    /**
     * The one-argument form uses the home origin and the main frame, the only source the app
     * answers.
     */
    private List<String> post(String json, String origin, boolean mainFrame) throws Throwable {
        return SupportLibReflectionUtil.page(web).postMessage("XunqNative", json, origin, mainFrame);
    }

    /**
     * Builds a file object as JSON with base64 data, NO_WRAP keeping the data on one line. Name
     * and mime are inserted as-is, so they must contain no quote or backslash.
     */
    private static String file(String name, String mime, byte[] bytes) {
        return "{\"name\":\"" + name + "\",\"mime\":\"" + mime + "\",\"data\":\""
                + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void shareOpensTheChooserWithTextOrOneFile() throws Throwable {
        // A text share replies ok at once and wraps a SEND intent in a chooser. Text and url are
        // joined by a newline, and title becomes the subject.
        List<String> replies = post("{\"id\":\"t1\",\"type\":\"share\",\"title\":\"T\",\"text\":\"hi\","
                + "\"url\":\"https://messenger.example/c/1\"}");
        assertEquals(List.of("{\"id\":\"t1\",\"ok\":true}"), replies);
        Intent chooser = nextForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("hi\nhttps://messenger.example/c/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Delivering the chooser result ends the share, which frees the bridge for the next file
        // operation.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // A file share writes in the background, so its reply is awaited. The name ../pic ends up
        // as _pic.png in a fresh 36-character directory under shared/, and the mime "Image/PNG;
        // x=1" as image/png.
        List<String> fileReplies = post("{\"id\":\"f1\",\"type\":\"share\",\"files\":["
                + file("../pic", "Image/PNG; x=1", PNG) + "]}");
        await(() -> !fileReplies.isEmpty());
        assertEquals(List.of("{\"id\":\"f1\",\"ok\":true}"), fileReplies);
        chooser = nextForResult();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("chat.xunq.app.files", stream.getAuthority());
        assertTrue(stream.getPath().matches("/shared/[0-9a-f-]{36}/_pic\\.png"));
        assertEquals(stream, send.getClipData().getItemAt(0).getUri());
        // Read permission is granted on the intent and the URI is also placed in ClipData; reading
        // it back through the resolver must return the exact bytes sent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            assertEquals(new String(PNG, StandardCharsets.ISO_8859_1), bytes.toString(StandardCharsets.ISO_8859_1));
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // Two files are refused with too_many_files and an executable mime with unsupported_type;
        // both are answered at once.
        String two = file("a.png", "image/png", PNG);
        assertEquals(List.of("{\"id\":\"f2\",\"ok\":false,\"error\":\"too_many_files\"}"),
                post("{\"id\":\"f2\",\"type\":\"share\",\"files\":[" + two + "," + two + "]}"));
        assertEquals(List.of("{\"id\":\"f3\",\"ok\":false,\"error\":\"unsupported_type\"}"),
                post("{\"id\":\"f3\",\"type\":\"share\",\"files\":[" + file("a.exe", "application/x-msdownload", PNG) + "]}"));
    }

    @Test
    public void saveCopiesTheBytesToThePickedDocument() throws Throwable {
        installDocumentProvider();
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Whatever the app writes to the picked document lands in this stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(OTHER_APP_DOCUMENT, document);
        byte[] text = "你好".getBytes(StandardCharsets.UTF_8);
        // substring(1) drops the file object's opening brace, so its name, mime and data fields
        // join the request object after id and type.
        List<String> replies = post("{\"id\":\"s1\",\"type\":\"save\"," + file("note", "text/plain", text).substring(1));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent create = nextForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/plain", create.getType());
        // The title gets an extension from the mime: note with text/plain becomes note.txt.
        assertEquals("note.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(OTHER_APP_DOCUMENT));
        await(() -> !replies.isEmpty());
        assertEquals(List.of("{\"id\":\"s1\",\"ok\":true}"), replies);
        assertEquals("你好", document.toString(StandardCharsets.UTF_8));
        File transfers = new File(activity.getCacheDir(), "transfers");
        // Nothing is left under cache/transfers after the copy.
        assertEquals(0, transfers.list().length);

        List<String> cancelled = post("{\"id\":\"s2\",\"type\":\"save\"," + file("a.pdf", "application/pdf", text).substring(1));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("{\"id\":\"s2\",\"ok\":false,\"error\":\"cancelled\"}"), cancelled);

        List<String> navigated = post("{\"id\":\"s3\",\"type\":\"save\"," + file("b", "text/plain", text).substring(1));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A page start while the picker is open also cancels the save and leaves transfers empty.
        client().onPageStarted(web, ORIGIN + "/chat/9", null);
        assertEquals(List.of("{\"id\":\"s3\",\"ok\":false,\"error\":\"cancelled\"}"), navigated);
        assertEquals(0, transfers.list().length);
    }

    @Test
    public void printFromTheMenuAndThePageReachesPrintManager() throws Throwable {
        // JOBS is a static list that outlives one test, so counts are taken relative to its size
        // at the start.
        int before = PrintManagerShadow.JOBS.size();
        view(Button.class, "更多选项").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 3 prints. The page's print request then adds the next job, which a later page
        // start cancels.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertEquals(before + 1, PrintManagerShadow.JOBS.size());

        assertEquals(List.of("{\"id\":\"p1\",\"ok\":true}"), post("{\"id\":\"p1\",\"type\":\"print\"}"));
        PrintJob job = PrintManagerShadow.JOBS.get(before + 1);
        client().onPageStarted(web, ORIGIN + "/chat/8", null);
        assertTrue(job.isCancelled());
    }

    @Test
    public void onlyTheHomeTopFrameIsAnsweredAndOneFileOperationAtATime() throws Throwable {
        String share = "{\"id\":\"x\",\"type\":\"share\",\"text\":\"hi\"}";
        // Messages from another origin or from a sub-frame get no reply at all, and neither does
        // one without an id. A field of the wrong type gets invalid_request.
        assertTrue(post(share, "https://evil.example", true).isEmpty());
        assertTrue(post(share, ORIGIN, false).isEmpty());
        assertTrue(post("{\"type\":\"print\"}").isEmpty());
        assertEquals(List.of("{\"id\":\"b\",\"ok\":false,\"error\":\"invalid_request\"}"),
                post("{\"id\":\"b\",\"type\":\"share\",\"text\":5}"));

        // This share stays pending because its chooser result is never delivered, so the save is
        // refused as busy, and print then answers unsupported.
        assertEquals(List.of("{\"id\":\"x\",\"ok\":true}"), post(share));
        assertEquals(List.of("{\"id\":\"y\",\"ok\":false,\"error\":\"busy\"}"),
                post("{\"id\":\"y\",\"type\":\"save\"," + file("a", "text/plain", PNG).substring(1)));
        assertEquals(List.of("{\"id\":\"z\",\"ok\":false,\"error\":\"unsupported\"}"), post("{\"id\":\"z\",\"type\":\"print\"}"));
    }
}
