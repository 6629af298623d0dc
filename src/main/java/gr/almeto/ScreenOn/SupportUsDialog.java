/*
 * Loads a page, built from a fixed address plus query arguments supplied by the caller, into a
 * WebView inside a ScrollView, and shows it as a dialog once loading finishes. The activity, the
 * arguments and the dialog are kept in static fields, so showDonateDialog always uses whatever
 * showSupportUsDialog stored last. All view work is posted to that activity's UI thread.
 */
package gr.almeto.ScreenOn;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shows a web page in a dialog. The dialog is kept across calls from the same activity, and each
 * call replaces its content view.
 */
public class SupportUsDialog {
	static Activity activity;
	static String urlArguments;
	
	public static void showSupportUsDialog(Activity newActivity, String arguments) {
		activity = newActivity;
		// A null argument becomes an empty string, so the query part after "?" is simply empty.
		if (arguments == null) {
			urlArguments = "";
		} else {
			urlArguments = arguments;
		}
		showDonateDialog();
	} 
	
	static Dialog dialogDonate;
	private static final void showDonateDialog() {
     	activity.runOnUiThread(new Runnable() {
 			public void run() {
 				
 				// A new Dialog is built on first use or when the caller's activity differs from
 				// the dialog's owner, so a dialog is reused only with the activity it belongs to.
 				if (dialogDonate == null || dialogDonate.getOwnerActivity() != activity) {
 					dialogDonate = new Dialog(activity);  
 					dialogDonate.setOwnerActivity(activity);
 				}
 				 
				LinearLayout linear = new LinearLayout(activity); 
				ScrollView scrollview = new ScrollView(activity);
				WebView webView = new WebView(activity); 
				scrollview.addView(webView);
				linear.addView(scrollview); 
				// Each call replaces the whole content view with a fresh WebView, so no page from
				// an earlier call remains.
				dialogDonate.setContentView(linear,
			                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
			                                        			ViewGroup.LayoutParams.FILL_PARENT));  
				dialogDonate.setTitle(activity.getString(R.string.app_name));
 				
 				webView.loadUrl("https://apps.example/applications.php?" + urlArguments);
 				// JavaScript is switched on right after loadUrl, on the same UI-thread pass as the
 				// load call.
 				webView.getSettings().setJavaScriptEnabled(true);
 				webView.setMinimumHeight(900);
 				webView.setMinimumWidth(900);
 				// The dialog is shown only once the page has loaded
 				webView.setWebViewClient(new WebViewClient() {
 					@Override
 					public void onPageFinished(WebView view, String url) {
 						// The null check covers the static field itself. If show throws,
 						// UpdateCheck.resetDonateTimer is called before the stack trace is
 						// printed.
 						if (dialogDonate != null) {
 							try {
 								dialogDonate.show();
 							} catch (Exception e) {
 								UpdateCheck.resetDonateTimer();
 								e.printStackTrace();
 							}
 						}
 					}
 				});
			}});
     }
}
