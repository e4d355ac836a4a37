/*
 * Robolectric shadows that supply WebView behaviour the bridge relies on. ServiceWorkers returns
 * one controller whose settings are null and whose client setter does nothing, so the bridge's
 * startup call succeeds. WebViewAmfitrio keeps every evaluated script in call order, which Pagina
 * reads to collect bridge replies. It also sets the text zoom from the system font scale on the
 * first getSettings call.
 */
package cat.xoriguer.musica;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Les parts de la WebView de l'amfitrió que la de Robolectric no té. */
public final class Ombres {

    private Ombres() {}

    /** El bridge hi posa el seu client de service workers en arrencar. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * A single shared instance, so every getInstance call sees the same controller.
         */
        private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() { return CONTROLADOR; }
    }

    /**
     * Com la WebView real, el zoom del text comença a la mida de lletra del sistema. Desa tot el
     * JavaScript que s'hi avalua (les respostes del bridge a la pàgina), no només el darrer.
     */
    @Implements(WebView.class)
    public static class WebViewAmfitrio extends ShadowWebView {
        final List<String> avaluats = new ArrayList<>();
        private boolean escalat;

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> resposta) {
            // Recorded before delegating, so the list holds every script in order, not only the
            // last.
            avaluats.add(js);
            super.evaluateJavascript(js, resposta);
        }

        @Implementation
        @Override
        protected WebSettings getSettings() {
            WebSettings s = super.getSettings();
            // Only the first call sets the zoom, so a later setTextZoom by the activity is not
            // overwritten.
            if (!escalat) {
                escalat = true;
                float escala = RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale;
                // Scale 1.3 gives 130; scale 0.9 gives 90.
                s.setTextZoom(Math.round(100 * escala));
            }
            return s;
        }
    }
}
