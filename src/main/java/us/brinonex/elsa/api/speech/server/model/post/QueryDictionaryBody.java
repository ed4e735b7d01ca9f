/*
 * Request body that Gson serialises with a sentence, its input language, a get-url string and a
 * list of user languages; it has no getters.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryDictionaryBody {
    @Expose
    @SerializedName("sentence")
    private final String sentence;

    @Expose
    @SerializedName("input_lang")
    private final String inputLang;

    @Expose
    @SerializedName("get_url")
    private final String getUrl;

    @Expose
    @SerializedName("user_lang")
    private final List<String> userLang;

    /**
     * The argument order puts userLang before getUrl, which is the reverse of the field order.
     */
    public QueryDictionaryBody(String sentence, String inputLang, List<String> userLang, String getUrl) {
        this.sentence = sentence;
        this.inputLang = inputLang;
        this.getUrl = getUrl;
        this.userLang = userLang;
    }
}
