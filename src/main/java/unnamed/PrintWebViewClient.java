/*
 * Prints a WebView's page once it has loaded. onPageFinished gets the system PrintManager and
 * starts a job named jobName with default print attributes, using the adapter made from the stored
 * webView. shouldOverrideUrlLoading keeps every navigation inside the WebView. The client must be
 * set on the WebView before its content is loaded, or the finish callback that starts printing is
 * not delivered to it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PrintWebViewClient extends WebViewClient {
    PrintWebViewClient(Activity activity, WebView webView, String jobName) {
        this.activity = activity;
        this.webView = webView;
        this.jobName = jobName;
    }

    private final Activity activity;
    private final WebView webView;
    private final String jobName;
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load each URL itself instead of handing it to another
        // app.
        return false;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i("Brasarex", "Loaded page for printing.");
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printDocumentAdapter = null;
        // From API 21 the print adapter takes the document name; older versions use the
        // no-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            printDocumentAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printDocumentAdapter = webView.createPrintDocumentAdapter();
        }
        printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
    }
}
