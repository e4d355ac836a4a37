/*
 * Checks what MainActivity sets up at launch: both plugins on the bridge, TriaAmbArxius as chrome
 * client, playback without a user gesture, and a text zoom taken from the system font scale. It
 * also checks that the WebView client answers /_xmusica_/ paths itself and hands other paths to
 * the bridge. peticio builds the requests that the other tests feed to that client.
 */
package cat.xoriguer.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IniciTest {

    /** Una petició de la WebView, amb les capçaleres donades. */
    static WebResourceRequest peticio(String url, Map<String, String> capcaleres) {
        // A GET request that is never main frame, redirect or gesture; only the URL and headers
        // vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return capcaleres; }
        };
    }

    @Test
    public void arrencaAmbElsConnectorsElSelectorIElServidorLocal() {
        // The shadow starts the zoom at round(100 * 1.3) = 130, and the activity is expected to
        // bring it down to 115.
        RuntimeEnvironment.setFontScale(1.3f);
        Pagina p = Pagina.obre();
        assertNotNull(p.activitat.getBridge().getPlugin("XoriguerActualitza"));
        assertNotNull(p.activitat.getBridge().getPlugin("XoriguerMusica"));
        assertTrue(shadowOf(p.web).getWebChromeClient() instanceof TriaAmbArxius);
        assertFalse(p.web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(115, p.web.getSettings().getTextZoom());

        WebViewClient client = shadowOf(p.web).getWebViewClient();
        WebResourceResponse musica = client.shouldInterceptRequest(p.web,
                peticio("https://localhost/_xmusica_/audio/nodigits", new HashMap<>()));
        // The audio path needs a numeric id; a non-numeric one gets a plain-text 404.
        assertEquals(404, musica.getStatusCode());
        assertEquals("text/plain", musica.getMimeType());
        // Una altra ruta passa al bridge, que serveix la pàgina dels recursos de l'app.
        WebResourceResponse pagina = client.shouldInterceptRequest(p.web,
                peticio("https://localhost/", new HashMap<>()));
        assertEquals(200, pagina.getStatusCode());
        assertEquals("text/html", pagina.getMimeType());
    }

    @Test
    public void unZoomDeTextMenorEsMante() {
        RuntimeEnvironment.setFontScale(0.9f);
        Pagina p = Pagina.obre();
        // At scale 0.9 the starting zoom of 90 is left as it is.
        assertEquals(90, p.web.getSettings().getTextZoom());
    }
}
