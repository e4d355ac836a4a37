/*
 * A test harness that talks to the plugin the way the page does. envia posts a JSON message with a
 * fresh callbackId to the androidBridge interface. The bridge replies by evaluating scripts on the
 * WebView, which the WebViewAmfitrio shadow records. recull parses new fromNative scripts into
 * rebuts, advancing llegits so each script is read once, and treu removes the first reply that
 * matches. espera and quan idle the main looper and sleep in a loop until a condition holds or
 * time runs out.
 */
package cat.xoriguer.musica;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * La pàgina web a les proves: arrenca MainActivity com Android i crida els connectors pel
 * MessageHandler del bridge ("androidBridge"), com ho fa window.Capacitor. Les respostes són
 * les crides window.Capacitor.fromNative(...) que el bridge avalua a la WebView.
 */
final class Pagina {

    final ActivityController<MainActivity> controlador;
    final MainActivity activitat;
    final WebView web;
    /**
     * Parsed replies not yet claimed. A reply is removed once taken, so a listener's callbackId
     * yields one event per take.
     */
    private final List<JSObject> rebuts = new ArrayList<>();
    /**
     * Index into the shadow's list of evaluated scripts, pointing at the next one to parse.
     */
    private int llegits;
    /**
     * The counter behind the callbackIds cb1, cb2 and so on; unique within one Pagina.
     */
    private int callbacks;

    private Pagina(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.39";
        // Set before setup, so the activity finds a current WebView package when it starts.
        ShadowWebView.setCurrentWebViewPackage(webview);
        // setup drives the activity through create, start and resume before the bridge is read.
        controlador = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activitat = controlador.get();
        web = activitat.getBridge().getWebView();
    }

    static Pagina obre() { return obre(new Intent(Intent.ACTION_MAIN)); }

    static Pagina obre(Intent intent) { return new Pagina(intent); }

    /** Envia una crida a XoriguerMusica; en torna el callbackId. */
    String envia(String metode, JSObject opcions) {
        String id = "cb" + (++callbacks);
        JSObject missatge = new JSObject();
        missatge.put("type", "message");
        missatge.put("callbackId", id);
        missatge.put("pluginId", "XoriguerMusica");
        missatge.put("methodName", metode);
        // A null opcions becomes an empty object, so the plugin always receives options.
        missatge.put("options", opcions != null ? opcions : new JSObject());
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(missatge.toString());
        return id;
    }

    /** Crida un mètode i n'espera la resposta: {success, data | error}. */
    JSObject crida(String metode, JSObject opcions) {
        return espera(envia(metode, opcions));
    }

    /** addListener d'un esdeveniment; en torna el callbackId, que porten els esdeveniments. */
    String escolta(String esdeveniment) {
        return envia("addListener", new JSObject().put("eventName", esdeveniment));
    }

    /** La propera resposta amb aquest callbackId (espera fins a 10 s). */
    JSObject espera(String id) {
        JSObject[] resposta = new JSObject[1];
        // The lambda stores the reply in the one-element array so it can leave the lambda. After
        // 10 s with no reply the test fails with an assertion error.
        if (!quan(10000, () -> (resposta[0] = treu(id)) != null)) throw new AssertionError("Sense resposta per a " + id);
        return resposta[0];
    }

    /** Si hi ha cap resposta amb aquest callbackId, després de buidar el fil principal. */
    boolean teResposta(String id) {
        return treu(id) != null;
    }

    /** Treu de les rebudes la primera resposta amb aquest callbackId, o null. */
    private JSObject treu(String id) {
        recull();
        for (JSObject m : rebuts) {
            if (id.equals(m.getString("callbackId"))) {
                // Removing inside the for-each is allowed only because the method returns straight
                // away.
                rebuts.remove(m);
                return m;
            }
        }
        return null;
    }

    /** Buida el fil principal fins que es compleix la condició o passen ms; diu si s'ha complert. */
    static boolean quan(long ms, BooleanSupplier condicio) {
        long fi = System.currentTimeMillis() + ms;
        do {
            // Idle first, then test the condition, then sleep 5 ms so background threads can post
            // work. At least one pass runs even when ms is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicio.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < fi);
        return false;
    }

    /** Buida el fil principal i recull les respostes que el bridge hi ha avaluat. */
    void recull() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> avaluats = ((Ombres.WebViewAmfitrio) Shadow.extract(web)).avaluats;
        for (; llegits < avaluats.size(); llegits++) {
            String js = avaluats.get(llegits);
            // Other scripts are skipped. The JSON argument lies between the prefix and the final
            // character, the closing parenthesis.
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                rebuts.add(new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
