/*
 * Activity that plays video examples for a word inside a WebView. It reads the word from the
 * "search.word.key" intent extra, falls back to "courage" when that is null or empty, and loads a
 * hosted page with the URL-encoded word as its query string. The WebView is paused and resumed
 * with the activity. On destroy it is blanked, its cache is cleared and it is destroyed.
 */
package us.brinonex.elsa.screens.game.ask.elsa;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.StringUtils;

public class UserSearchWordYouglishScreen extends ScreenBase {
    private WebView webView;

    @Override
    public String getScreenIdentifier() {
        return "Ask Lingo User Practice Youglish Screen";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search_word_youtube_screen);
        webView = findViewById(R.id.wv_youtube_player);

        // back button click action
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // get search word
        String searchWord = "courage"; // default search word

        // The extra is the only input; a missing or empty value keeps the default word.
        String word = getIntent().getStringExtra("search.word.key");
        if (!StringUtils.isNullOrEmpty(word)) {
            searchWord = word;
        }

        //enable javascript from webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        // DOM storage, together with JavaScript and the database setting, must be on for the
        // page's scripts to store data.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");

        // Uri.encode escapes spaces and reserved characters, e.g. "ice cream" becomes
        // "ice%20cream", so the whole word stays one query string.
        webView.loadUrl("https://content-media.app.example/_static_/youglish.html?" + Uri.encode(searchWord));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Loading about:blank before destroy stops the page and any media it is playing.
            webView.loadUrl("about:blank");
            webView.clearCache(true);
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause video if it is playing
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
