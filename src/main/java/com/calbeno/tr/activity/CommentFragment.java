package com.calbeno.tr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calbeno.AppConfig;
import com.moddroid.Crunchyroll.R;

/**
 * The comment board of this source on the app's server ("AnimeTurkish"), shown in a web view.
 */
public class CommentFragment extends Fragment {

    public static CommentFragment newInstance() {
        return new CommentFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(7);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tr_frag_comment, container, false);
        WebView webView = rootView.findViewById(R.id.tr_comments);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.baseUrl + "AnimeTurkish");
        return rootView;
    }
}
