/*
 * Shows a see-through assistant screen that takes speech or typed text and displays the reply.
 * Unless Settings.enable_ai is 0, onCreate wires a keyboard toggle, an edit box whose submit
 * action sends text through the AIButton on a background thread, and the AIButton's own speech
 * listening. Both paths end in onResult, which speaks the fulfillment through TTS, shows the
 * resolved query and the reply as bubbles through addText, and may add a photo gallery from a
 * "Data" context parameter. The layout ll is the shared conversation area: every query bubble
 * clears it first, and the "query" and "response" tags on bubbles decide whether partial results
 * are drawn and whether errors show a toast.
 */
package com.leaf.app.ai;

import ai.api.PartialResultsListener;
import ai.api.android.AIConfiguration;
import ai.api.android.GsonFactory;
import ai.api.model.AIError;
import ai.api.model.AIOutputContext;
import ai.api.model.AIResponse;
import ai.api.model.Metadata;
import ai.api.model.Result;
import ai.api.model.Status;
import ai.api.ui.AIButton;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.leaf.app.R;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.common.uiobject.PhotoGalleryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the AIButton callbacks (onResult, onError, onCancelled) for both spoken and typed
 * requests.
 */
public class LeiaActivity extends LeafActivity implements AIButton.AIButtonListener {
    private AIButton aiButton;
    private EditText edittext;
    /**
     * Holds the bubbles of the current exchange; addText clears it for each query bubble, and it
     * is searched by tag to see what is on screen.
     */
    private LinearLayout ll;
    /**
     * At most one gallery is kept; addPhotoGallery destroys the previous one before making
     * another, and onDestroy releases the last.
     */
    private PhotoGalleryView galleryView;
    /**
     * Used only to log whole responses as JSON.
     */
    private Gson gson = GsonFactory.getGson();

    @Override
    protected void setupPage() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, because window features have to be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // When the assistant is disabled the screen closes at once; aiButton then stays null,
        // which is why onPause and onResume check it.
        if(Settings.enable_ai == 0) {
            finish();
        } else {
            // A partly transparent black backdrop lets the previous screen show through behind the
            // conversation.
            ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
            colorDrawable.setAlpha(170);
            getWindow().setBackgroundDrawable(colorDrawable);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
            setContentView(R.layout.layout_ai);

            ll = (LinearLayout) findViewById(R.id.ll);
            // Reads the current visibility before flipping it, then either hides the box and drops
            // the keyboard or shows it, focuses it and raises the keyboard. edittext is assigned a
            // few lines below, which is fine because the click can only arrive after onCreate
            // ends.
            findViewById(R.id.keyboardimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isTextInputFieldVisible =  edittext.getVisibility() == View.VISIBLE;
                    edittext.setVisibility(isTextInputFieldVisible ? View.GONE : View.VISIBLE);
                    if(isTextInputFieldVisible) {
                        edittext.clearFocus();
                        UI.hideSoftKeyboard(ctx, edittext);
                    } else {
                        edittext.requestFocus();
                        UI.showSoftKeyboard(ctx);
                    }
                }
            });
            edittext = (EditText) findViewById(R.id.edittext);
            edittext.setVisibility(View.GONE);
            edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Only action id 2 submits; any other action returns false so the default
                    // editor handling still runs. Blank or whitespace-only input is consumed
                    // without sending anything.
                    if (actionId == 2) {
                        final String txt = edittext.getText().toString().trim();
                        if(txt.length() > 0) {
                            // The typed text appears at once as the user's bubble; onResult later
                            // clears it and redraws the query as the service resolved it.
                            addText(txt, true);
                            // textRequest waits for the network, so it runs off the UI thread;
                            // onResult posts its own UI work, and the failure toast is posted with
                            // runOnUiThread because toasts need the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AIResponse response = aiButton.textRequest(txt);
                                        onResult(response);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                F.toast(ctx, R.string.please_try_again);
                                            }
                                        });
                                    }
                                }
                            }).start();
                            // Clearing the box right away is harmless to the request, since the
                            // thread already holds its own copy in txt.
                            edittext.setText("");
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Requests use English and the system speech recognizer.
            AIConfiguration config = new AIConfiguration("YOUR_API_AI_CLIENT_ACCESS_TOKEN",
                    ai.api.AIConfiguration.SupportedLanguages.English,
                    AIConfiguration.RecognitionEngine.System);
            // Sounds played when recognition starts, stops and is cancelled.
            config.setRecognizerStartSound(ctx.getResources().openRawResourceFd(R.raw.ai_mic_start));
            config.setRecognizerStopSound(ctx.getResources().openRawResourceFd(R.raw.ai_mic_stop));
            config.setRecognizerCancelSound(ctx.getResources().openRawResourceFd(R.raw.ai_mic_cancel));
            aiButton = (AIButton) findViewById(R.id.micBtn);
            aiButton.initialize(config);
            aiButton.setResultsListener(this);
            // Clears the service's stored contexts so a new conversation does not carry over
            // earlier ones; it runs off the UI thread and is not awaited.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    aiButton.getAIService().resetContexts();
                }
            }).start();
            // Listening begins as soon as the screen opens, without a tap.
            aiButton.startListening();

            aiButton.setPartialResultsListener(new PartialResultsListener() {
                @Override
                public void onPartialResults(List<String> partialResults) {
                    // Partial results are drawn 100 ms apart, so three results appear at 0, 100
                    // and 200 ms. Each is a query bubble that clears ll, which leaves the last one
                    // on screen. Once a "response" bubble exists, later partials are dropped so
                    // they cannot wipe the reply.
                    Handler handler = new Handler();
                    int delay = 0;
                    F.log("partialResults.size=" + partialResults.size());
                    for(final String partialResult : partialResults) {
                        F.log("partialResult=" + partialResult);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(ll.findViewWithTag("response") == null) {
                                    addText(partialResult, true);
                                }
                            }
                        }, delay);
                        delay += 100;
                    }
                }
            });

            TTS.init(ctx);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (aiButton != null) {
            aiButton.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (aiButton != null) {
            aiButton.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TTS.shutdown();
        if(galleryView != null) {
            galleryView.destroy();
            galleryView = null;
        }
    }

    @Override
    public void onResult(final AIResponse response) {
        // May arrive on the background thread used for typed requests, so all UI work is posted to
        // the UI thread.
        F.log("@@@ onResult=" + response.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                F.log(gson.toJson(response));
                final Status status = response.getStatus();
                F.log("Status code: " + status.getCode());
                F.log("Status type: " + status.getErrorType());
                final Result result = response.getResult();
                F.log("Resolved query: " + result.getResolvedQuery());
                F.log("Action: " + result.getAction());
                final String speech = result.getFulfillment().getSpeech();
                F.log("Speech: " + speech);
                // The speech is handed to TTS before the display text is drawn.
                TTS.speak(speech);
                final Metadata metadata = result.getMetadata();
                if (metadata != null) {
                    F.log("Intent id: " + metadata.getIntentId());
                    F.log("Intent name: " + metadata.getIntentName());
                }
                // Parameters are only logged, not used.
                final HashMap<String, JsonElement> params = result.getParameters();
                if (params != null && !params.isEmpty()) {
                    F.log("Parameters: ");
                    for (final Map.Entry<String, JsonElement> entry : params.entrySet()) {
                        F.log(String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
                    }
                }
                // Shows the resolved query as the user's bubble; this clears ll, including any
                // typed or partial bubble drawn earlier.
                addText(result.getResolvedQuery(), true);
                // Only the first output context is examined. Its "Data" parameter must hold a JSON
                // string, and a non-empty "display_images" array in it is read as a list of photo
                // strings for the gallery. Malformed JSON is only printed, and the text reply is
                // still shown.
                if(result.getContexts().size() > 0) {
                    AIOutputContext context = result.getContexts().get(0);
                    Map<String, JsonElement> parameters = context.getParameters();
                    if(parameters.containsKey("Data")) {
                        try {
                            JSONObject obj = new JSONObject(parameters.get("Data").getAsString());
                            JSONArray data = obj.optJSONArray("display_images");
                            if(data != null && data.length() > 0) {
                                ArrayList<String> photos = new ArrayList<>();
                                for(int ind = 0; ind < data.length(); ++ind) {
                                    photos.add(data.getString(ind));
                                }
                                addPhotoGallery(photos);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Falls back to the spoken text when the display text is null or blank, so a reply
                // bubble is always attempted.
                String displayText = result.getFulfillment().getDisplayText();
                if(displayText == null || displayText.trim().length() == 0) {
                    displayText = speech;
                }
                addText(displayText, false);
            }
        });
    }

    /**
     * Does nothing for a null or empty list. Otherwise it replaces any existing gallery on the UI
     * thread and sets its height to 240 dp converted to pixels.
     */
    private void addPhotoGallery(final ArrayList<String> photos) {
        if (photos != null && photos.size() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UI.convertDpToPx(ctx, 300);
                    if(galleryView != null) {
                        galleryView.destroy();
                        galleryView = null;
                    }
                    galleryView = new PhotoGalleryView(ctx, ll);
                    galleryView.customHeightPx = UI.convertDpToPx(ctx, 240);
                    galleryView.setPhotoUrls(photos, "leia");
                    galleryView.startGallery();
                }
            });
        }
    }

    /**
     * Ignores null or empty text, capitalizes the first character and builds the bubble on the UI
     * thread, so it can be called from any thread. A bubble from the user (fromMe) clears ll, is
     * left-aligned and tagged "query"; a reply is right-aligned and tagged "response".
     */
    private void addText(final String txt, final boolean fromMe) {
        if(txt == null || txt.length() == 0) {
            return;
        }
        final String text = F.capitalizeFirstChar(txt);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(fromMe) {
                    ll.removeAllViews();
                }
                TextView tv = new TextView(ctx);
                LinearLayout.LayoutParams policyTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                policyTextParam.gravity = fromMe ? Gravity.LEFT : Gravity.RIGHT;
                policyTextParam.topMargin = 10;
                policyTextParam.bottomMargin = 20;
                policyTextParam.leftMargin = 20;
                policyTextParam.rightMargin = 20;
                tv.setLayoutParams(policyTextParam);
                // Keeps each bubble 250 px narrower than the screen.
                tv.setMaxWidth(UI.getScreenWidth(ctx) - 250);
                tv.setTag(fromMe ? "query" : "response");
                tv.setGravity(fromMe ? Gravity.LEFT : Gravity.RIGHT);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(16);
                tv.setPadding(25, 25, 25, 25);
                tv.setBackgroundColor(Color.parseColor("#33ffffff"));

                // Linkify adds link spans to the text, and LinkMovementMethod makes those links
                // clickable; the text is also made selectable on API 11 and above.
                SpannableString spannableString = new SpannableString(text);
                Linkify.addLinks(spannableString, Linkify.ALL);
                tv.setAutoLinkMask(-1);
                if (F.api11above()) tv.setTextIsSelectable(true);
                tv.setText(spannableString);
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                // Bolding is applied after the text is set.
                UI.textviewMakeBold(tv, text);

                ll.addView(tv);
            }
        });
    }

    /**
     * A "No speech input." error is ignored silently, and no toast is shown while no query bubble
     * exists, meaning nothing has been asked yet; any other error after a query shows a retry
     * toast.
     */
    @Override
    public void onError(AIError error) {
        F.log("@@@ onError=" + error.toString() + "; msg=" + error.getMessage());
        if(error.getMessage().contains("No speech input.")) {
            return;
        }
        if(ll.findViewWithTag("query") == null) {
            return;
        }
        F.toast(ctx, R.string.please_try_again);
    }

    /**
     * Cancellation is only logged.
     */
    @Override
    public void onCancelled() {
        F.log("@@@ onCancelled");
    }
}
