package us.brinonex.elsa.api.content.server.model;

/**
 * Holder of the per-language description entries of the older lesson format, where a speaking
 * content lists its descriptions as {lang, text} pairs.
 */
public class Challenge {

    public static class Description {
        private final String lang;
        private final String text;

        public Description(String lang, String text) {
            this.lang = lang;
            this.text = text;
        }

        public String getLang() {
            return lang;
        }

        public String getText() {
            return text;
        }
    }
}
