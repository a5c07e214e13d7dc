/*
 * A single test that prints instead of asserting. It builds MainActivity through setup(), prints
 * its component name and app label, then walks the decor view tree. For the WebView it prints the
 * last loaded URL, plus the length and first line of each document-start script recorded for that
 * WebView. For each shown TextView (buttons included, since Button extends TextView) it prints the
 * class, text, content description and whether it is disabled.
 */
package chat.xunq.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: does the launcher's part (Robolectric is the host here) and prints what the screen
 * then holds. Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + " (" + activity.getString(R.string.app_name) + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Children get the same indent, so the output is a flat list in layout order. A WebView is
     * checked before TextView, and since it is also a ViewGroup its children are visited as well.
     */
    private static void print(View view, String indent) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            System.out.println(indent + "WebView loaded " + Shadows.shadowOf(web).getLastLoadedUrl());
            for (String script : SupportLibReflectionUtil.page(web).documentStartScripts) {
                System.out.println(indent + "Injected at document start: " + script.length()
                        + " characters, " + script.substring(0, script.indexOf('\n')));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(indent + text.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getContentDescription() == null ? "" : " (" + text.getContentDescription() + ")")
                    + (text.isEnabled() ? "" : " disabled"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
