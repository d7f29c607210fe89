package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's remote settings, read from the JSON file the app ships (remote_config.json), which
 * stands in for the remote config server. initialize() reads it again once the interval since the
 * last read has passed. A file that can't be read gives an empty config.
 */
public class RemoteConfig {
    public static RemoteConfig instance;
    public static JSONObject config;
    public long interval = 12 * 60 * 60 * 1000L;
    public long loadedAt;

    public static RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public static JSONObject getConfig() {
        if (config == null) {
            getInstance().initialize();
        }
        return config;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void initialize() {
        if (config != null && System.currentTimeMillis() - loadedAt < interval) {
            return;
        }
        try (InputStream in = RemoteConfig.class.getResourceAsStream("/remote_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException | NullPointerException e) {
            e.printStackTrace();
            config = new JSONObject();
        }
        loadedAt = System.currentTimeMillis();
    }
}
