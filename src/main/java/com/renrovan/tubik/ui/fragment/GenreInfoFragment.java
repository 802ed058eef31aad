/*
 * Loads the wiki text for one music genre and shows it. newInstance stores the URL, code and name
 * in the arguments. onViewCreated reads them back, and onActivityCreated sends the request once
 * the views exist. The AQuery callback parses the returned HTML with Jsoup, appends the text of
 * every element with the wiki class to the info view, and hides the progress bar.
 */
package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Tools;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GenreInfoFragment extends BaseFragment {

    private String mGenreUrl;
    private String mGenreName;
    private String mGenreCode;

    private AQuery aq;
    private TextView info;
    private ProgressBar progress;

    public GenreInfoFragment() {
        super();
    }

    /**
     * The argument keys "url", "code" and "name" must match the ones read in onViewCreated.
     */
    public static Fragment newInstance(String genre_url, String genre_name, String genre_code) {
        Fragment fragment = new GenreInfoFragment();
        Bundle args = new Bundle();
        args.putString("url", genre_url);
        args.putString("code", genre_code);
        args.putString("name", genre_name);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genre_info, container, false);
        if (rootView != null) {
            info = (TextView) rootView.findViewById(R.id.info);
            progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGenreUrl = getArguments().getString("url");
        mGenreCode = getArguments().getString("code");
        mGenreName = getArguments().getString("name");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aq = new AQuery(getActivity());

        getGenreInfo();
    }

    /**
     * Загружаем инфо про жанр и отображаем
     */
    private void getGenreInfo() {
        progress.setVisibility(View.VISIBLE);
        // A non-empty genre URL gets "/wiki" appended. Otherwise the Last.fm tag wiki URL is built
        // from the genre code.
        if (mGenreUrl != null && mGenreUrl.length() > 0) {
            aq.ajax(mGenreUrl + "/wiki", String.class, mGenreInfoCallback);
        } else {
            String url = String.format("http://www.last.fm/tag/%s/wiki", mGenreCode);
            aq.ajax(url, String.class, mGenreInfoCallback);
        }
    }

    private AjaxCallback<String> mGenreInfoCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String content, AjaxStatus status) {
            // Skips the callback if the view was destroyed while the request was running.
            if (getView() == null)
                return;
            if (content != null) {
                Document doc = Jsoup.parse(content);
                Elements wikiInfo = doc.getElementsByClass("wiki");
                for (Element row : wikiInfo) {
                    if(row.text() != null && row.text().length() != 0) {
                        String summary = Html.fromHtml(row.text()).toString();
                        // Each block is added to what the view already shows, so several wiki
                        // elements run together with no separator.
                        info.setText(info.getText() + summary);
                    }
                }
            } else {
                // Only the offline case gets a message; other failures leave the text empty.
                if (!Tools.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
            }

            // The progress bar is hidden on both the success and failure paths.
            progress.setVisibility(View.GONE);
        }
    };
}
