/*
 * Runs a purchase inside a WebView. On view creation it posts a JSON description of the
 * controller's current product to a purchase page chosen by product type. It then intercepts links
 * in the app's custom scheme to start movie or subscription payments or to play a trailer. The
 * page reports its view state through a JavaScript bridge into currentState, which onBackPressed
 * and onPageFinished use to move the page between its init and tariffs views. PaymentCallback
 * receives the API reply and swaps in a result fragment on success or failure, or hands a pending
 * payment to SubscriptionValidator.
 */
package net.obretro.application.purchase.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.RequestBuilder;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.DomainUtils;
import net.obretro.api.model.PaymentResult;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.Tariff;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.purchase.model.Option;
import net.obretro.application.purchase.model.Product;
import net.obretro.application.purchase.model.Tier;
import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPurchaseFragment extends PurchaseFragment {

    public static final String TAG = WebPurchaseFragment.class.getSimpleName();
    private static final String JAVASCRIPT_CALLBACK_NAME = "androidClient";
    private static final String VIEW_STATE_INIT = "init";
    private static final String VIEW_STATE_TARIFFS = "tariffs";

    @InjectView(R.id.browser)
    WebView browser;
    @InjectView(R.id.progress)
    View progress;

    /**
     * True while a page load or payment request is running; updateViews reads it to restore the
     * right visibility after the view is rebuilt.
     */
    private boolean inProgress;
    /**
     * The last view state reported by the page; it starts as init and is set back to init when
     * back leaves the tariffs view.
     */
    private String currentState = VIEW_STATE_INIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, with inProgress and currentState, survives activity recreation,
        // but onCreateView still builds a new WebView and posts the purchase data again each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        // The fields must be bound before configureWebView and postUrl touch browser.
        ButterKnife.inject(this, view);
        configureWebView();
        Product product = controller().product();
        // The request is a POST with a UTF-8 JSON body, and the body is empty if building it
        // failed.
        browser.postUrl(getPurchaseUrlForProduct(product), getPurchaseDataForProduct(product));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // CookieSyncManager.createInstance ran in configureWebView during onCreateView, which
        // comes before onResume, so getInstance has an instance here.
        CookieSyncManager.getInstance().startSync();
        updateViews();
    }

    private void updateViews() {
        ViewUtils.setVisible(!inProgress, browser);
        ViewUtils.setVisible(inProgress, progress);
        updateTitle();
    }

    /**
     * For subscription products, the subscription's own title is used when it is found in the
     * controller's list; otherwise, and for every other type, the product title is used.
     */
    private void updateTitle() {
        Product product = controller().product();
        if (Product.Type.SUBSCRIPTION.equals(product.getType())) {
            Subscription subscription = DomainUtils.findById(product.getSubscriptionId(),
                    controller().getSubscriptionsList());
            if (subscription != null) {
                controller().setTitle(subscription.title);
            } else {
                controller().setTitle(product.getTitle());
            }
        } else {
            controller().setTitle(product.getTitle());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Only VIDEO and SUBSCRIPTION have a purchase page; any other type throws
     * IllegalArgumentException, which propagates out of onCreateView.
     */
    public String getPurchaseUrlForProduct(Product product) {
        String url;
        switch (product.getType()) {
            case VIDEO:
                url = getString(R.string.purchase_tvod_dto_quality_url);
                break;
            case SUBSCRIPTION:
                url = getString(R.string.purchase_services_url);
                break;
            default:
                throw new IllegalArgumentException("Unsupported product type " + product.getType());
        }
        return url;
    }

    /**
     * Returns null when the tier has no option for the quality. Otherwise it returns the quality
     * in lower case (for example "HD" becomes "hd") with that option's tariff id, period, price
     * and currency.
     */
    private JSONObject buildDataForQuality(String quality, Tier tier) throws JSONException {
        Option option = tier.getOptionsByQuality(quality);
        JSONObject data = null;
        if (option != null) {
            data = new JSONObject();
            data.put("quality", quality.toLowerCase());
            data.put("tariff_id", option.getTariffId());
            data.put("period", option.getPeriod());
            data.put("price", option.getPrice());
            data.put("currency", option.getCurrency());
        }
        return data;
    }

    /**
     * Video products send their ids plus tvod and dto arrays, with one entry per quality the tier
     * offers, HD before SD. Subscription products send their ids plus the subscription's title,
     * promo phrase, id and one svod entry per tariff.
     */
    public byte[] getPurchaseDataForProduct(Product product) {
        byte[] postData;
        try {
            JSONObject data = new JSONObject();
            switch (product.getType()) {
                case VIDEO:
                    data.put("video_id", product.getVideoId());
                    if (product.hasTrailer()) {
                        data.put("trailer_id", product.getTrailerId());
                    }
                    if (product.tvod() != null) {
                        JSONArray tvod = new JSONArray();
                        if (product.tvod().hasQuality("HD")) {
                            tvod.put(buildDataForQuality("HD", product.tvod()));
                        }
                        if (product.tvod().hasQuality("SD")) {
                            tvod.put(buildDataForQuality("SD", product.tvod()));
                        }
                        data.put("tvod", tvod);
                    }
                    if (product.dto() != null) {
                        JSONArray dto = new JSONArray();
                        if (product.dto().hasQuality("HD")) {
                            dto.put(buildDataForQuality("HD", product.dto()));
                        }
                        if (product.dto().hasQuality("SD")) {
                            dto.put(buildDataForQuality("SD", product.dto()));
                        }
                        data.put("dto", dto);
                    }
                    break;
                case SUBSCRIPTION:
                    data.put("video_id", product.getVideoId());
                    if (product.hasTrailer()) {
                        data.put("trailer_id", product.getTrailerId());
                    }
                    // If the product's subscription id is not in the controller's list, no title,
                    // promo, subscription id or svod fields are sent.
                    Subscription subscription = DomainUtils.findById(product.getSubscriptionId(),
                            controller().getSubscriptionsList());
                    if (subscription != null) {
                        data.put("title", subscription.title);
                        data.put("promo_phrase", subscription.promoPhrase);
                        data.put("subscription_id", subscription.id);
                        JSONArray svod = new JSONArray();
                        ArrayList<Tariff> tariffs = subscription.tariffs;
                        for (Tariff tariff : tariffs) {
                            JSONObject tariffObj = new JSONObject();
                            // Each tariff entry repeats the parent subscription's id and currency
                            // next to the tariff's own id and price. -1 is the fallback value
                            // passed to asInt for the tariff id.
                            tariffObj.put("id", subscription.id);
                            tariffObj.put("tariff_id", LangUtils.asInt(tariff.id, -1));
                            tariffObj.put("price", tariff.price);
                            tariffObj.put("currency", subscription.currency);
                            svod.put(tariffObj);
                        }
                        data.put("svod", svod);
                    }
                    break;
                default:
                    // IllegalArgumentException is neither of the caught types, so it escapes this
                    // method.
                    throw new IllegalArgumentException("Unsupported product type " + product.getType());
            }
            // A JSON or encoding error skips this return and falls through to the log, and an
            // empty body is returned, so the page is posted with no data.
            postData = data.toString().getBytes("UTF-8");
            return postData;
        } catch (JSONException e1) {
        } catch (UnsupportedEncodingException e1) {
        }
        Ln.e(TAG, "Could not obtain data from product");
        return new byte[0];
    }

    /**
     * Unlike updateViews, this only switches visibility and leaves the title alone.
     */
    private void setProgress(boolean visible) {
        inProgress = visible;
        ViewUtils.setVisible(visible, progress);
        ViewUtils.setVisible(!visible, browser);
    }

    private void configureWebView() {
        // 0xffffff has a zero alpha byte, so the WebView background is transparent rather than
        // white.
        browser.setBackgroundColor(0xffffff);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        // Cached responses are used even when expired; the network is used only when nothing is
        // cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);

        // createInstance has to come before any getInstance call, and onResume and onPause both
        // rely on it having run here.
        CookieSyncManager.createInstance(getActivity().getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        // Page script reaches AndroidCallback under the name androidClient, so it reports state
        // changes as androidClient.onViewStateChanged(state).
        browser.addJavascriptInterface(new AndroidCallback(this), JAVASCRIPT_CALLBACK_NAME);
        browser.setWebViewClient(new ActionInterceptor());
    }

    /**
     * Called by AndroidCallback, which WebView invokes on a background thread rather than the main
     * thread, and directly by onBackPressed.
     */
    @JavascriptInterface
    public void onViewStateChanged(String state) {
        this.currentState = state;
    }

    /**
     * Calls the page's setPurchaseViewState function with the state placed between single quotes;
     * callers here pass only the init and tariffs constants.
     */
    private void doSwitchState(String state) {
        browser.loadUrl("javascript:setPurchaseViewState('" + state + "');");
    }

    /**
     * Back first walks the WebView history, then returns the tariffs view to init, setting
     * currentState directly because the page is not asked to report it. Otherwise it falls back to
     * the base result of false. Every press consumed here returns true.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (browser.canGoBack()) {
            browser.goBack();
        } else {
            if (VIEW_STATE_TARIFFS.equals(this.currentState)) {
                this.onViewStateChanged(VIEW_STATE_INIT);
                doSwitchState(VIEW_STATE_INIT);
            } else {
                handled = super.onBackPressed();
            }
        }

        return handled;
    }

    public static class AndroidCallback {

        private WebPurchaseFragment fragment;

        public AndroidCallback(WebPurchaseFragment fragment) {
            this.fragment = fragment;
        }

        @JavascriptInterface
        public void onViewStateChanged(String state) {
            if (fragment != null) {
                fragment.onViewStateChanged(state);
            }
        }
    }

    /**
     * In custom-scheme links the host is the action and the last path segment is its argument. For
     * example, a link with host tvod and last segment 42 calls purchaseMovie for the current
     * product's video with 42 as the second argument. Other URLs get the default WebViewClient
     * handling.
     */
    private final class ActionInterceptor extends WebViewClient {

        private static final String SCHEME_URL = "mobikino://";
        private static final String ACTION_PURCHASE_SUBSCRIPTION = "subscription";
        private static final String ACTION_PURCHASE_TVOD = "tvod";
        private static final String ACTION_PURCHASE_DTO = "dto";
        private static final String ACTION_WATCH_TRAILER = "watch_trailer";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Custom-scheme links always report as handled, even for unknown actions or a missing
            // argument, so the WebView never tries to load them.
            boolean handled = true;

            if (LangUtils.isNotEmpty(url) && url.startsWith(SCHEME_URL)) {
                Uri urlData = Uri.parse(url);
                String action = urlData.getHost();
                String data = LangUtils.last(urlData.getPathSegments());
                // An action runs only when both host and argument pass the check; otherwise the
                // link only refreshes the views.
                if (LangUtils.isNotNull(action, data)) {
                    RequestBuilder api;
                    switch (action) {
                        case ACTION_PURCHASE_DTO:
                        case ACTION_PURCHASE_TVOD:
                            Product product = controller().product();
                            // Movie purchases pass -1 to PaymentCallback, so a pending movie
                            // result starts validation with -1.
                            api = Api.getInstance().withCallbacks(new PaymentCallback(-1));
                            api.purchaseMovie(product.getVideoId(), LangUtils.asInt(data, -1));
                            // The spinner stays up until the payment fails or a later page load
                            // finishes.
                            setProgress(true);
                            break;
                        case ACTION_PURCHASE_SUBSCRIPTION:
                            int tariffId = LangUtils.asInt(data, -1);
                            api = Api.getInstance().withCallbacks(new PaymentCallback(tariffId));
                            api.purchaseSubscription(tariffId);
                            setProgress(true);
                            break;
                        case ACTION_WATCH_TRAILER:
                            int trailerId = LangUtils.asInt(data, -1);
                            // A non-numeric argument, which asInt turns into -1, plays no trailer.
                            if (trailerId != -1) {
                                controller().watchTrailer(trailerId);
                            }
                            break;
                    }
                }
                // After any custom-scheme link, visibility is re-applied from inProgress and the
                // title is refreshed.
                updateViews();
            } else {
                // The framework's WebViewClient returns false here, so ordinary links load inside
                // this WebView.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page load hides the browser behind the spinner until onPageFinished.
            setProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // If the page had reported any state other than init, the newly loaded page is told to
            // show tariffs; for example, after goBack from a page in the tariffs state, the
            // earlier page reopens tariffs.
            if (!VIEW_STATE_INIT.equals(currentState)) {
                doSwitchState(VIEW_STATE_TARIFFS);
            }
            setProgress(false);
        }
    }

    /**
     * Handles the reply to one purchase request; tariffId is used only when the result is pending.
     */
    private final class PaymentCallback extends ApiCallback {

        private final int tariffId;

        public PaymentCallback(int tariffId) {
            super(new Handler(), true);
            this.tariffId = tariffId;
        }

        @Override
        public void onReceive(DataType type, Parcelable resultData, Bundle metaData) {
            // On success the success page opens, but only while the fragment is attached. A
            // pending result starts validation of tariffId and notifies the controller. Any other
            // result is treated as a failure, with the result's message.
            PaymentResult result = (PaymentResult) type.getData(resultData);
            if (result.isSuccess()) {
                if (isAdded()) {
                    controller().setFragment(WebPurchaseResultFragment.create(getString(R.string.purchase_success_url), null), WebPurchaseResultFragment.TAG);
                }
            } else if (result.isPending()) {
                SubscriptionValidator.instance().startValidation(tariffId);
                controller().onPending();
            } else {
                onFail(result.getMessage());
            }
        }

        @Override
        public void onError(DataType type, int statusCode, CharSequence error, Bundle metaData) {
            onFail(error);
        }

        /**
         * Shows the browser again and replaces this screen with the error page, posting the error
         * text. A null error becomes an empty string, which makes the result page load its URL
         * without posting.
         */
        private void onFail(CharSequence error) {
            setProgress(false);
            updateViews();
            controller().setFragment(WebPurchaseResultFragment.create(getString(R.string.purchase_error_url),
                    error != null ? String.valueOf(error) : ""), WebPurchaseResultFragment.TAG);
        }
    }
}
