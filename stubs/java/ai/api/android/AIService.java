// Stand-in for the api.ai Android SDK's AIService (ai.api:sdk); the api.ai server is gone, so a
// query is answered here from a small local rule set: image links in the query come back as a
// "Data" output context with "display_images" (the photo gallery LeiaActivity shows), greetings
// are returned, "time"/"date" questions are answered from the clock, anything else gets a
// fallback reply.
package ai.api.android;

import ai.api.model.AIOutputContext;
import ai.api.model.AIResponse;
import ai.api.model.Fulfillment;
import ai.api.model.Metadata;
import ai.api.model.Result;
import ai.api.model.Status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIService {
    private static final Pattern IMAGE = Pattern.compile("https?://\\S+?\\.(jpe?g|png|gif|webp)(\\?\\S*)?(?=\\s|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GREETING = Pattern.compile("\\b(hello|hi|hey|good (morning|afternoon|evening))\\b");
    private static final Pattern TIME = Pattern.compile("\\btime\\b");
    private static final Pattern DATE = Pattern.compile("\\b(date|today|day)\\b");

    private final List<AIOutputContext> contexts = new ArrayList<>();

    public synchronized boolean resetContexts() {
        contexts.clear();
        return true;
    }

    public synchronized AIResponse textRequest(String query) {
        contexts.removeIf(c -> !c.age());
        String q = query.toLowerCase(Locale.US);
        HashMap<String, JsonElement> params = new HashMap<>();
        Date now = new Date();
        String action, speech, display = null;
        Matcher m;
        JsonArray images = new JsonArray();
        for (m = IMAGE.matcher(query); m.find(); ) images.add(m.group());
        if (images.size() > 0) {
            action = "display_images";
            JsonObject data = new JsonObject();
            data.add("display_images", images);
            HashMap<String, JsonElement> ctxParams = new HashMap<>();
            ctxParams.put("Data", new JsonPrimitive(data.toString()));
            contexts.add(0, new AIOutputContext("display_images", 1, ctxParams));
            speech = images.size() == 1 ? "Here is the photo." : "Here are the " + images.size() + " photos.";
        } else if ((m = GREETING.matcher(q)).find()) {
            action = "smalltalk.greetings";
            speech = Character.toUpperCase(m.group().charAt(0)) + m.group().substring(1) + "! How can I help you?";
        } else if (TIME.matcher(q).find()) {
            action = "clock.time";
            display = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(now);
            params.put("time", new JsonPrimitive(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now)));
            speech = "It is " + display + ".";
        } else if (DATE.matcher(q).find()) {
            action = "clock.date";
            display = DateFormat.getDateInstance(DateFormat.FULL, Locale.US).format(now);
            params.put("date", new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)));
            speech = "Today is " + display + ".";
        } else {
            action = "input.unknown";
            speech = "Sorry, I didn't get that. Can you say it another way?";
        }
        Metadata meta = new Metadata(UUID.nameUUIDFromBytes(action.getBytes(StandardCharsets.UTF_8)).toString(), action);
        Result result = new Result(query, action, params, new ArrayList<>(contexts), meta, new Fulfillment(speech, display));
        return new AIResponse(result, new Status(200, "success"));
    }
}
