// Stand-in for the phone's JSON library: a thin wrapper over org.json with only the calls the client makes.
import org.json.JSONObject;

public final class JsonObject {
    private final JSONObject o;

    public JsonObject(String s) {
        this(new JSONObject(s));
    }

    JsonObject(JSONObject o) {
        this.o = o;
    }

    public String getString(String key) {
        Object v = o.get(key);
        return JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    public int getInt(String key) {
        return o.getInt(key);
    }

    public JsonObject getJsonObject(String key) {
        return new JsonObject(o.getJSONObject(key));
    }

    public JsonArray getJsonArray(String key) {
        return new JsonArray(o.getJSONArray(key));
    }

    public String optString(String key, String def) {
        return o.optString(key, def);
    }

    public int optInt(String key, int def) {
        return o.optInt(key, def);
    }

    public boolean optBoolean(String key, boolean def) {
        return o.optBoolean(key, def);
    }
}
