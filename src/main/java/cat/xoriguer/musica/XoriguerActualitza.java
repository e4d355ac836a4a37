package cat.xoriguer.musica;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Connector d'actualitzacions de la web. MainActivity el registra; el codi natiu no en crida res. */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {
}
