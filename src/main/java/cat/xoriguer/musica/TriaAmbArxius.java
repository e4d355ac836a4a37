/*
 * Handles the WebView's file inputs by sending an ACTION_GET_CONTENT intent restricted to the
 * package in ARXIUS, falling back to the default chooser from BridgeWebChromeClient when capture
 * is requested or that package cannot handle the intent. onShowFileChooser builds the intent from
 * the accept types, stores the WebView callback in pendent and launches it; the launcher
 * registered in the constructor turns the result into a Uri array and answers that callback. Only
 * one callback is pending at a time. The constructor registers with AndroidX's activity result
 * API, which requires registration before the activity reaches the STARTED state.
 */
package cat.xoriguer.musica;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Tria de fitxers amb el selector d'Arxius. Si no hi és, o si es demana
 * captura, es fa servir el selector per defecte.
 */
public class TriaAmbArxius extends BridgeWebChromeClient {
    /** Paquet del selector d'Arxius. */
    public static final String ARXIUS = "cat.xoriguer.arxius";

    private final Bridge bridge;
    private final ActivityResultLauncher<Intent> llancador;
    /**
     * The WebView callback waiting for the chooser result, or null when none is waiting.
     */
    private ValueCallback<Uri[]> pendent;

    public TriaAmbArxius(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.llancador = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cleared before answering so a new chooser can start from the callback; null
                    // means the request was already answered.
                    ValueCallback<Uri[]> cb = pendent;
                    pendent = null;
                    if (cb == null) return;
                    Intent dades = result.getData();
                    Uri[] resultat = null;
                    if (result.getResultCode() == Activity.RESULT_OK && dades != null) {
                        android.content.ClipData clip = dades.getClipData();
                        // Several picked files arrive as ClipData and a single one as getData; a
                        // cancelled pick answers null.
                        if (clip != null && clip.getItemCount() > 0) {
                            int n = clip.getItemCount();
                            resultat = new Uri[n];
                            for (int i = 0; i < n; i++) {
                                resultat[i] = clip.getItemAt(i).getUri();
                            }
                        } else if (dades.getData() != null) {
                            resultat = new Uri[]{dades.getData()};
                        }
                    }
                    cb.onReceiveValue(resultat);
                });
    }

    /** Els tipus MIME que cal demanar, traduint el .ext els que vinguin amb punt. */
    private static String[] tipus(String[] accept) {
        java.util.Set<String> mimes = new java.util.LinkedHashSet<>();
        if (accept != null) {
            for (String v : accept) {
                if (v == null) continue;
                for (String part : v.split(",")) {
                    String p = part.trim().toLowerCase();
                    // Entries that are neither an extension nor a MIME type, and extensions
                    // MimeTypeMap does not know, are skipped.
                    if (p.isEmpty()) continue;
                    if (p.startsWith(".")) {
                        String m = android.webkit.MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(p.substring(1));
                        if (m != null) mimes.add(m);
                    } else if (p.contains("/")) {
                        mimes.add(p);
                    }
                }
            }
        }
        // With no usable type any file may be picked.
        if (mimes.isEmpty()) mimes.add("*/*");
        return mimes.toArray(new String[0]);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // La captura la gestiona el selector per defecte.
        if (fileChooserParams.isCaptureEnabled()) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        String[] mimes = tipus(fileChooserParams.getAcceptTypes());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimes.length == 1 ? mimes[0] : "*/*");
        if (mimes.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Només el selector d'Arxius.
        intent.setPackage(ARXIUS);
        // Null when the package is not installed or has no activity for this intent.
        if (intent.resolveActivity(bridge.getContext().getPackageManager()) == null) {
            // Si no hi és, el selector per defecte.
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // A callback left waiting from an earlier chooser is answered with null so the WebView is
        // not left waiting on it.
        if (pendent != null) pendent.onReceiveValue(null);
        pendent = filePathCallback;
        try {
            llancador.launch(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Cleared so a later result does not answer the callback that the default chooser now
            // handles.
            pendent = null;
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }
}
