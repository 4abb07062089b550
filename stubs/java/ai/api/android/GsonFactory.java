// Stand-in for the api.ai Android SDK's Gson factory (ai.api:sdk).
package ai.api.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public static Gson getGson() {
        return GSON;
    }
}
