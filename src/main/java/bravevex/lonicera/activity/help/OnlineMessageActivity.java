/*
 * Shows a support page inside a WebView and identifies the current user and device to it. onCreate
 * inflates the layout and then calls loadSupportPage. That method sets up the WebView, installs a
 * client that keeps links in place or hands one URL scheme to an outside app, and POSTs the user
 * and device details as form parameters.
 */
package bravevex.lonicera.activity.help;


import bravevex.lonicera.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.util.KeyboardUtils;

/**
 * 联系我们
 *
 */
public class OnlineMessageActivity extends TitleActivity {

    private void loadSupportPage() {
        setTitle(R.string.homepage_contact_message);
        setMoreEnabled(false);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links that start with the checked scheme prefix go to whatever activity handles that
        // intent. If starting it throws, for example when nothing can handle it, returning false
        // lets the WebView try the link itself. Every other link is reloaded in this same view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (url == null) {
                    return false;
                }
                try {
                    boolean openWeiXin = url.startsWith("weixin://");
                    if (openWeiXin) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                view.loadUrl(url);
                return true;
            }
        });

        long userId = getPreferenceManager().getUserId();
        String userName = getPreferenceManager().getUserDisplayName();
        // A signed-in user (id above zero) is identified by that id; with userId 0 the device id
        // is used instead. An empty display name falls back to the device model.
        String openId = userId > 0 ? String.valueOf(userId) : KeyboardUtils.getDeviceId(this);
        String nickName = TextUtils.isEmpty(userName) ? KeyboardUtils.getModel() : userName;
        String clientInfo = KeyboardUtils.getManufacturer() + "/" + KeyboardUtils.getModel() + "/" + KeyboardUtils.getChannel(this);
        String url = "https://support.qq.com/product/YOUR_PRODUCT_ID";
        // Each variable value is URL-encoded so that spaces or ampersands in a name can't break
        // the form body. The body is then sent as the POST payload below.
        String params = "nickname=" + Uri.encode(nickName) +
                "&avatar=https://txc.qq.com/static/desktop/img/products/def-product-logo.png" +
                "&openid=" + Uri.encode(openId) +
                "&clientInfo=" + Uri.encode(clientInfo) +
                "&clientVersion=" + Uri.encode(KeyboardUtils.getVersionName(this)) +
                "&os=android" +
                "&osVersion=" + Uri.encode(KeyboardUtils.getOsVersion());
        webView.postUrl(url, params.getBytes());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lonicera_activity_online_message);
        loadSupportPage();
    }

}
