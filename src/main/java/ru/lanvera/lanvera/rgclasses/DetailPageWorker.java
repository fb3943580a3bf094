/*
 * Switches a detail page, or its download-more block, between loading, loaded, error and idle
 * layouts, and reads that state back from which views are visible. It also starts the network
 * request for an article and renders article HTML into a WebView. showStateDetail and
 * showStateDetailDownload write a state code through showState on the UI thread, and
 * getStateDetail and getStateDetailDownload decode codes from view visibility, so both sides must
 * keep one numbering: 0 idle, 1 loading, 2 loaded, 3 error. ShowDetail hands the request to RGHttp
 * with the activity as listener, and OutDetail wraps given content into a full page.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ru.lanvera.lanvera.R;

public class DetailPageWorker {

    /**
     * Used to post UI updates and, in ShowDetail, as the event listener, so it must implement
     * CustEventListener.Listener.
     */
    private Activity activity;
    /**
     * Replaced on every ShowDetail call, so only the latest request is held here.
     */
    private RGHttp rgHttp;
    /**
     * Width passed in by the caller; OutDetail switches to the larger font sizes only when this
     * exceeds 480.
     */
    private int screenWidth = 0;

    public DetailPageWorker(Activity _activity, int _screenWidth) {
        this.activity = _activity;
        this.screenWidth = _screenWidth;
    }

    /**
     * Type 1 targets the full detail layout, which also holds detailContent and the
     * download_next_err block. Type 2 targets the download block, where those two stay null and
     * are touched only inside type == 1 branches. The page value picks promo wording only on an
     * exact match with "promo"; any other value gets news wording, and page must be non-null
     * wherever text is chosen.
     */
    private void showState(final int state, final String page, final View view, final int type) {

        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it, so a getState call made from another thread right after may still see the previous
        // state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RelativeLayout detailContent = null;
                LinearLayout detailErrBlock = null;

                if (type == 1) {
                    detailContent = (RelativeLayout) view.findViewById(R.id.detailContent);
                    detailErrBlock = (LinearLayout) view.findViewById(R.id.download_next_err);
                }

                TextView detailTryAgain = (TextView) view.findViewById(R.id.detail_tryagain);
                LinearLayout downloadNext = (LinearLayout) view.findViewById(R.id.download_next);
                TextView detailText = (TextView) view.findViewById(R.id.detail_download_text);
                ImageView detailLogo = (ImageView) view.findViewById(R.id.detail_icon_logo);
                ImageView logoError = (ImageView) view.findViewById(R.id.detail_icon_logo_error);

                ImageView detailIcon = (ImageView) view.findViewById(R.id.detail_icon_before);
                ProgressBar detailProccess = (ProgressBar) view.findViewById(R.id.detail_icon_proccess);

                switch (state) {

                    // Loading: the spinner replaces the icon; on the full page the content and
                    // error parts are hidden and the plain logo shown.
                    case 1:

                        if (type == 1) {
                            detailContent.setVisibility(View.GONE);
                            detailTryAgain.setVisibility(View.GONE);
                            detailErrBlock.setVisibility(View.GONE);
                            detailText.setVisibility(View.GONE);
                            detailLogo.setVisibility(View.VISIBLE);
                            logoError.setVisibility(View.GONE);
                        } else {
                            detailTryAgain.setVisibility(View.GONE);
                            detailText.setVisibility(View.VISIBLE);
                            detailText.setText(page.equals("promo") ? activity.getString(R.string.detail_downloading_promo) : activity.getString(R.string.detail_downloading_news));
                        }

                        downloadNext.setVisibility(View.VISIBLE);
                        detailIcon.setVisibility(View.GONE);
                        detailProccess.setVisibility(View.VISIBLE);
                        break;

                    // Loaded: on the download block only downloadNext is hidden, and every other
                    // view keeps its visibility.
                    case 2:

                        if (type == 1) {
                            detailContent.setVisibility(View.VISIBLE);
                            detailLogo.setVisibility(View.VISIBLE);
                            logoError.setVisibility(View.GONE);
                        }

                        downloadNext.setVisibility(View.GONE);
                        break;

                    // Error: try-again and the message are shown and the spinner and icon hidden;
                    // the full page swaps the logo for its error logo, and its try-again text
                    // names the first promo or news download.
                    case 3:
                        if (type == 1) {
                            detailContent.setVisibility(View.GONE);
                            detailTryAgain.setVisibility(View.VISIBLE);
                            detailTryAgain.setText(page.equals("promo") ? activity.getString(R.string.detail_download_promo_first) : activity.getString(R.string.detail_download_news_first));
                            detailErrBlock.setVisibility(View.VISIBLE);
                            detailText.setVisibility(View.VISIBLE);
                            detailLogo.setVisibility(View.GONE);
                            logoError.setVisibility(View.VISIBLE);
                        } else {
                            detailTryAgain.setVisibility(View.VISIBLE);
                            detailText.setVisibility(View.VISIBLE);
                            detailText.setText(activity.getString(R.string.detail_download_error));
                        }
                        downloadNext.setVisibility(View.VISIBLE);
                        detailIcon.setVisibility(View.GONE);
                        detailProccess.setVisibility(View.GONE);
                        break;

                    // Any other code, including 0, gives the idle state: icon visible, spinner and
                    // try-again hidden, and on the download block a prompt to load promo or news.
                    default:
                        if (type == 1) {
                            detailContent.setVisibility(View.GONE);
                            detailErrBlock.setVisibility(View.GONE);
                            detailText.setVisibility(View.GONE);
                            detailLogo.setVisibility(View.VISIBLE);
                            logoError.setVisibility(View.GONE);
                        } else {
                            detailText.setVisibility(View.VISIBLE);
                            detailText.setText(page.equals("promo") ? activity.getString(R.string.detail_download_promo) : activity.getString(R.string.detail_download_news));
                        }

                        detailTryAgain.setVisibility(View.GONE);
                        downloadNext.setVisibility(View.VISIBLE);
                        detailIcon.setVisibility(View.VISIBLE);
                        detailProccess.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    public void showStateDetail(int state, String page, View view) {
        showState(state, page, view, 1);
    }

    public void showStateDetailDownload(int state, String page, View view) {
        showState(state, page, view, 2);
    }

    /**
     * Checks in order: content shown (full page only) gives 2, try-again shown gives 3, spinner
     * not shown gives 0, otherwise 1. For the download block it never returns 2. isShown also
     * needs the view attached and every ancestor visible. Example: after showState with state 1
     * the spinner is visible and try-again gone, so the result is 1.
     */
    private int getState(View view, int viewNum) {
        int result = 1;
        if (viewNum == 1) {
            RelativeLayout detailContent = (RelativeLayout) view.findViewById(R.id.detailContent);
            if (detailContent.isShown()) {
                return 2;
            }
        }

        Button detailTryAgain = null;
        TextView detailTryAgainDownload = null;

        // The same id is read as a Button on the full page and as a TextView on the download
        // block; showState treats both as TextView, which fits because Button extends TextView.
        if (viewNum == 1)
            detailTryAgain = (Button) view.findViewById(R.id.detail_tryagain);
        else
            detailTryAgainDownload = (TextView) view.findViewById(R.id.detail_tryagain);

        if ((viewNum == 1 && detailTryAgain.isShown()) || (viewNum != 1 && detailTryAgainDownload.isShown())) {
            return 3;
        } else {
            ProgressBar detailProccess = (ProgressBar) view.findViewById(R.id.detail_icon_proccess);
            if (!detailProccess.isShown()) {
                return 0;
            }
        }
        return result;
    }

    public int getStateDetail(View view) {
        return getState(view, 1);
    }

    public int getStateDetailDownload(View view) {
        return getState(view, 2);
    }

    /**
     * The cast throws ClassCastException if the activity does not implement
     * CustEventListener.Listener. The map carries all arguments, the view included, to RGHttp with
     * the "detail" tag, and the url is also given as the execute argument.
     */
    public void ShowDetail(String date, String url, String title, String page, View view, Boolean next) {

        CustEventListener custListener = new CustEventListener();
        custListener.addListener((CustEventListener.Listener) activity);

        HashMap<String,Object> additionalParams = new HashMap<String,Object>();

        additionalParams.put("date",date);
        additionalParams.put("url",url);
        additionalParams.put("title",title);
        additionalParams.put("page",page);
        additionalParams.put("view",view);
        additionalParams.put("next",next);

        rgHttp = new RGHttp(activity,"detail",custListener,additionalParams);
        rgHttp.execute(new String[]{url});
    }

    /**
     * Looks up the detailUrl WebView inside the given view and clears what it showed before.
     */
    public void OutDetail(String content, String date, View view) {
        WebView webView = (WebView) view.findViewById(R.id.detailUrl);

        webView.clearView();

        // Make site-relative links and images absolute
        content = content.replaceAll("href=\"/", "href=\"http://www.shop.example/");
        // Only double-quoted href and src values starting with a slash are rewritten; other paths
        // are left as they are.
        content = content.replaceAll("src=\"/", "src=\"http://www.shop.example/");
        // Removes every occurrence of that exact inline width and centring text; replaceAll treats
        // it as a regex, and it has no special characters.
        content = content.replaceAll("width: 95%; margin: 0 auto", "");

        StringBuilder contentBulder = new StringBuilder();
        // Sizes switch at widths above 480. Example: 720 gives body 12pt, h1 18pt and list padding
        // 18px with a -16px indent, while 480 itself gives 9pt, 11pt, 14px and -11px. The date
        // sits in its own padded paragraph above the content.
        contentBulder.append("<html>\n")
                .append("<head>\n")
                .append("  <meta charset=\"utf-8\" />\n")
                .append("  <meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"/>")
                .append("  <meta name=\"format-detection\" content=\"telephone=yes\" />")
                .append("  <meta name=\"format-detection\" content=\"email=yes\" />")
                .append("  <style type=\"text/css\">\n")
                .append("    *{margin:0; padding:0; line-height: 1.5;}")
                .append("    html, body{width:100%; font-family: \"Roboto\"; font-size: ")
                .append(this.screenWidth > 480 ? 12 : 9)
                .append("pt;}")
                .append("    body{margin: 10px 0;}")
                .append("    #main-image{margin: 20px 0;}")
                .append("    h1 {font-size: ")
                .append(this.screenWidth > 480 ? 18 : 11)
                .append("pt;}")
                .append("    h1, .textContent, #some-image {padding: 0 4%;}")
                .append("    ul li, ol li {list-style-position: inside; padding-left: ")
                .append(this.screenWidth > 480 ? 18 : 14)
                .append("px; text-indent: -")
                .append(this.screenWidth > 480 ? 16 : 11)
                .append("px;}")
                .append("  </style>\n")
                .append("</head>\n")
                .append("<body>\n")
                .append("<p style=\"padding: 0 4%;\">")
                .append(date)
                .append("</p>")
                .append(content)
                .append("</body>\n")
                .append("</html>");

        String contentHTML = contentBulder.toString();

        Log.i("MSG", contentHTML);

        // With a null base URL, relative paths would not point at the site, so the links were made
        // absolute above; a null mime type means text/html. scrollTo moves the view back to the
        // top, away from any scroll left by the previous article.
        webView.loadDataWithBaseURL(null, contentHTML, null, "utf-8", null);
        webView.scrollTo(0, 0);
    }

}
