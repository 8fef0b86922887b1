// Stand-in for the WebView's engine (the device's browser): a Robolectric shadow that runs the
// <script> of a file:///android_asset/ page in Rhino, with each JavaScript interface bound under
// its name, calls the client's onPageFinished on the main looper, and runs "javascript:" URLs in
// that page.
package ae.zendavik.dubaiparking;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs pages in Rhino instead of a browser engine, so only the text between the first <script> and
 * the first </script> of an asset page is run, and it runs at once inside loadUrl rather than
 * later. The onPageFinished call is still posted to the main looper.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private Scriptable scope;

    @Override
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Override
    @Implementation
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()));
        } else if (url.startsWith("file:///android_asset/")) {
            String page;
            try (InputStream in = realView.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Context cx = Context.enter();
            try {
                scope = cx.initStandardObjects();
                for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                    ScriptableObject.putProperty(scope, entry.getKey(), bind(entry.getValue()));
                }
            } finally {
                Context.exit();
            }
            run(page.substring(page.indexOf("<script>") + "<script>".length(), page.indexOf("</script>")));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getWebViewClient() != null) getWebViewClient().onPageFinished((WebView) realView, url);
                }
            });
        }
    }

    // One JavaScript function for each @JavascriptInterface method of the object
    private static Scriptable bind(final Object object) {
        NativeObject bound = new NativeObject();
        for (final Method method : object.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            ScriptableObject.putProperty(bound, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] javaArgs = new Object[method.getParameterCount()];
                    for (int i = 0; i < javaArgs.length; i++) {
                        javaArgs[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
                    }
                    try {
                        // Interface methods run here on the thread that called the script, unlike
                        // a real WebView, which calls them on its own background thread.
                        return Context.javaToJS(method.invoke(object, javaArgs), scope);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return bound;
    }

    private void run(String script) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.evaluateString(scope, script, "page", 1, null);
        } finally {
            Context.exit();
        }
    }
}
