// Stand-in for the api.ai client configuration (ai.api:libai); its server is gone, so the access
// token goes nowhere: ai.api.android.AIService answers locally. The language sets the recognizer's.
package ai.api;

public class AIConfiguration {
    public enum SupportedLanguages {
        English("en-US");

        public final String languageTag;

        SupportedLanguages(String languageTag) {
            this.languageTag = languageTag;
        }
    }

    private final SupportedLanguages language;

    public AIConfiguration(String clientAccessToken, SupportedLanguages language) {
        this.language = language;
    }

    public SupportedLanguages getLanguage() {
        return language;
    }
}
