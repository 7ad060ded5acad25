/*
 * Shows the page named by the "url" extra in a ProgressWebView under the title from the "title"
 * extra. When the device is offline at start or the web view reports a load error, an error view
 * appears; a successful load hides it half a second later, and reload retries the same URL only
 * while the network is available.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.util.Utils;

public class WebActivity extends Activity implements ProgressWebView.OnLoadError {

    String url;
    ProgressWebView wvHelp ;
    public static Intent getIntent(Context context, String url,String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_activity_help);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        wvHelp = findViewById(R.id.wv_help);
        url = getIntent().getStringExtra("url");
        wvHelp.setOnLoadError(this);
        String title=getIntent().getStringExtra("title");
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        if(Utils.isNetworkAvailable(this)) {
            wvHelp.loadUrl(url);
        }else {
            onLoadError();
        }
    }

    @Override
    public void onLoadError() {
        findViewById(R.id.error_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadSuccess() {
        final View v = findViewById(R.id.error_view);
        // INVISIBLE rather than GONE keeps the error view's space in the layout.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.INVISIBLE);
            }
        },500);
    }
    public void reload(View view){
        // Without a network nothing happens and the error view stays as it is.
        if(wvHelp!=null&& Utils.isNetworkAvailable(this)){
            wvHelp.loadUrl(url);
        }
    }
}
