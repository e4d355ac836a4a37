/*
 * Registers two custom Capacitor plugins, then, once the bridge exists, runs a startup check,
 * installs a file-picking chrome client, allows media to start without a tap, caps text zoom and
 * sends every web request to the local music server before the bridge's own handling.
 */
package cat.xoriguer.musica;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Els plugins propis s'han de registrar abans del super.onCreate().
        registerPlugin(XoriguerActualitza.class);
        registerPlugin(XoriguerMusica.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "musica");
        getBridge().getWebView().setWebChromeClient(new TriaAmbArxius(getBridge()));

        WebView wv = bridge.getWebView();
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
// Caps system font scaling so the layout does not grow past 115%; for example 130 becomes 115,
// while 100 is left as it is.
if (wv.getSettings().getTextZoom() > 115) wv.getSettings().setTextZoom(115);

        // Les peticions que respon el servidor de música local no passen pel bridge.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
    		WebResourceResponse resp = ServidorMusica.respon(MainActivity.this, req);
    		// A null response means the local server does not handle this request, so the bridge
    		// serves it normally.
    		return resp != null ? resp : super.shouldInterceptRequest(view, req);
    	}
    	});
    }
}
