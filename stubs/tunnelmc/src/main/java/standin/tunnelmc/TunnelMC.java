package standin.tunnelmc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the TunnelMC plug-in, which cannot be had here. It opens no tunnel: it reports the
 * tunnels listed in its config.yml through the members PyRunner reaches by reflection
 * (getTunnelManager, getAllTunnels, getPort, getPublicUrl).
 */
public class TunnelMC extends JavaPlugin {

    private final TunnelManager tunnelManager = new TunnelManager();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        List<?> entries = getConfig().getList("tunnels");
        if (entries == null) return;
        for (Object entry : entries) {
            if (entry instanceof Map<?, ?> map && map.get("port") instanceof Number port) {
                Object url = map.get("public-url");
                tunnelManager.tunnels.add(new Tunnel(port.intValue(), url == null ? null : url.toString()));
            }
        }
    }

    public TunnelManager getTunnelManager() {
        return tunnelManager;
    }

    /** The open tunnels. */
    public static class TunnelManager {
        private final List<Tunnel> tunnels = new ArrayList<>();

        public Collection<Tunnel> getAllTunnels() {
            return tunnels;
        }
    }

    /** A tunnel from a local port to a public address. */
    public static class Tunnel {
        private final int    port;
        private final String publicUrl;

        public Tunnel(int port, String publicUrl) {
            this.port      = port;
            this.publicUrl = publicUrl;
        }

        public int getPort()         { return port; }
        public String getPublicUrl() { return publicUrl; }
    }
}
