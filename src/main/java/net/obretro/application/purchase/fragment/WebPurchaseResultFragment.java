/*
 * Shows the outcome page of a purchase in a WebView and reports the outcome to the controller.
 * create stores the page URL and an optional message in the fragment arguments. onCreateView posts
 * the message as JSON when there is one, and otherwise just loads the URL. A back press, or a
 * custom-scheme link with a success or error action, ends the flow through controller().onSuccess
 * or onFailed.
 */
package net.obretro.application.purchase.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.io.UnsupportedEncodingException;

import kz.mobikino.app.R;

import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPurchaseResultFragment extends PurchaseFragment {

    private static final String EXTRA_URL = "extra_result_url";
    private static final String EXTRA_MESSAGE = "extra_result_message";

    @InjectView(R.id.browser)
    WebView browser;
    @InjectView(R.id.progress)
    View progress;

    /**
     * The url should be one of the purchase result URL strings, because onBackPressed compares it
     * with the success URL to decide the outcome.
     */
    public static Fragment create(String url, String message) {
        Fragment fragment = new WebPurchaseResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_URL, url);
        arguments.putString(EXTRA_MESSAGE, message);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ButterKnife.inject(this, view);
        configureWebView();
        Bundle arguments = getArguments();
        String messageString = arguments.getString(EXTRA_MESSAGE);
        // A null or empty message loads the page with a plain GET; otherwise the message is posted
        // as a UTF-8 JSON body under the key "message".
        if (!TextUtils.isEmpty(messageString)) {
            JSONObject data = new JSONObject();
            try {
                data.put("message", messageString);
                browser.postUrl(arguments.getString(EXTRA_URL), data.toString().getBytes("UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            browser.loadUrl(arguments.getString(EXTRA_URL));
        }
        // No page-load callbacks drive the spinner in this fragment, so it is hidden straight
        // away.
        ViewUtils.gone(progress);
        ViewUtils.visible(browser);
        return view;
    }

    private void configureWebView() {
        // Same transparent background and cache mode as WebPurchaseFragment, but without the
        // cookie setup or the JavaScript bridge.
        browser.setBackgroundColor(0xffffff);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);
        browser.setWebViewClient(new ActionInterceptor());
    }

    /**
     * Always consumes the press. It ends the flow as a success only when the stored URL equals the
     * success URL string, and as a failure for any other URL.
     */
    @Override
    public boolean onBackPressed() {
        String resultUrl = getArguments().getString(EXTRA_URL);
        if (getString(R.string.purchase_success_url).equals(resultUrl)) {
            controller().onSuccess();
        } else {
            controller().onFailed();
        }
        return true;
    }

    private final class ActionInterceptor extends WebViewClient {

        private static final String SCHEME_URL = "mobikino://";
        private static final String ACTION_PURCHASE_SUCCESS = "success_purchase";
        private static final String ACTION_PURCHASE_ERROR = "error_purchase";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;

            // Custom-scheme links are never loaded, and hosts other than the two actions are
            // ignored. Any other URL gets the default handling and loads in this WebView.
            if (LangUtils.isNotEmpty(url) && url.startsWith(SCHEME_URL)) {
                Uri urlData = Uri.parse(url);
                String action = urlData.getHost();
                if (ACTION_PURCHASE_SUCCESS.equals(action)) {
                    controller().onSuccess();
                } else if (ACTION_PURCHASE_ERROR.equals(action)) {
                    controller().onFailed();
                }
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    }
}
