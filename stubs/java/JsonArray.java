// Stand-in for the phone's JSON library: a thin wrapper over org.json with only the calls the client makes.
import org.json.JSONArray;

public final class JsonArray {
    private final JSONArray a;

    public JsonArray(String s) {
        this(new JSONArray(s));
    }

    JsonArray(JSONArray a) {
        this.a = a;
    }

    public int length() {
        return a.length();
    }

    public JsonObject getJsonObject(int i) {
        return new JsonObject(a.getJSONObject(i));
    }
}
