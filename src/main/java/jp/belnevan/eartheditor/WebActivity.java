package jp.belnevan.eartheditor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebActivity extends Activity{
	
	WebView webview;
	LinearLayout layout;
	String url_scheme;
	ImageButton button_ext;
	/**
	 * Host of the starting URL; the "url" extra must be present, since it is parsed here and also
	 * loaded. Pages on this host hide the external-open button.
	 */
	String host;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hardware volume keys adjust the media stream, which web audio plays on, while this
		// screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// BEHIND keeps the orientation of the activity underneath, so the browser does not rotate
		// away from its caller.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

		layout	= new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		url_scheme	= getIntent().getStringExtra("url_scheme");
		
		host	= Uri.parse(getIntent().getStringExtra("url")).getHost();
		
		webview	= new WebView(this);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.loadUrl(getIntent().getStringExtra("url"));
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				// The spinner lives in the toolbar, so it is looked up by tag rather than kept in
				// a field.
				ProgressBar progress = layout.findViewWithTag("progress");
				if(progress!=null){
					progress.setVisibility(View.VISIBLE);
				}
				// TextUtils.equals treats two null hosts as equal, so URLs without a host also
				// count as the starting site.
				if(TextUtils.equals(Uri.parse(url).getHost(), host)){
					button_ext.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				ProgressBar progress = layout.findViewWithTag("progress");
				if(progress!=null){
					progress.setVisibility(View.GONE);
				}
				// Shown only after a page from another host has finished loading. It stays visible
				// until a page on the starting host begins loading.
				if(!TextUtils.equals(Uri.parse(url).getHost(), host)){
					button_ext.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning true stops the WebView from loading the URL itself; false lets
				// navigation continue in place.
				boolean hook	= false;
				
				// A URL with the caller's scheme is decoded and returned as the result
				if(url_scheme!=null && url.startsWith(url_scheme)){
					try{
						url	= URLDecoder.decode(url, "UTF-8");
					}
					catch(UnsupportedEncodingException e){
					}
					Intent intent	= new Intent();
					intent.putExtra("url", url);
					setResult(RESULT_OK, intent);
					finish();
					hook	= true;
				}
				else if(url.startsWith("market://") || url.startsWith("amzn://")){
					Intent intent	= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e){
					}
					// The store link is consumed even when no app can open it, so the WebView
					// never tries to load these schemes.
					hook	= true;
				}
				
				return hook;
			}
		});

		LinearLayout.LayoutParams	params	= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the WebView take all height left after the 1-pixel divider and the
		// wrap-content toolbar (weight 0).
		params.weight	= 1.0f;
		layout.addView(webview, params);
		
		View divider	= new View(this);
		divider.setBackgroundColor(Color.DKGRAY);
		layout.addView(divider, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		
		LinearLayout toolbar	= new LinearLayout(this);
		toolbar.setBackgroundColor(Color.argb(255, 0xee, 0xee, 0xee));
		
		ImageButton button_close	= new ImageButton(this);
		button_close.setImageResource(android.R.drawable.ic_menu_revert);
		button_close.setScaleType(ScaleType.FIT_CENTER);
		button_close.setPadding(0, 0, 0, 0);
		button_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent	= new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		float densityDpi	= getResources().getDisplayMetrics().densityDpi;
		// Densities are in dots per inch, so 0.25 makes a quarter-inch square rounded to pixels,
		// e.g. 160 dpi gives 40.5, truncated to 40.
		LinearLayout.LayoutParams	param_close	= new LinearLayout.LayoutParams((int)(densityDpi * 0.25f + 0.5f), (int)(densityDpi * 0.25f + 0.5f));
		toolbar.addView(button_close, param_close);
		
		View view_left	= new View(this);
		LinearLayout.LayoutParams	param_left	= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The equal-weight spacers on both sides of the spinner keep it centred between the two
		// buttons.
		param_left.weight	= 1.0f;
		toolbar.addView(view_left, param_left);
		
		ProgressBar progress	= new ProgressBar(this);
		progress.setTag("progress");
		LinearLayout.LayoutParams	param_progress	= new LinearLayout.LayoutParams((int)(densityDpi * 0.15f + 0.5f), (int)(densityDpi * 0.15f + 0.5f));
		param_progress.gravity	= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		toolbar.addView(progress, param_progress);
		
		View view_right		= new View(this);
		LinearLayout.LayoutParams	param_right	= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		param_right.weight	= 1.0f;
		toolbar.addView(view_right, param_right);
		
		button_ext	= new ImageButton(this);
		button_ext.setScaleType(ScaleType.FIT_CENTER);
		button_ext.setImageResource(android.R.drawable.ic_menu_set_as);
		button_ext.setPadding(0, 0, 0, 0);
		button_ext.setVisibility(View.INVISIBLE);
		button_ext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Opens whatever page is current, not the starting URL, in an external viewer.
				Intent intent	= new Intent(Intent.ACTION_VIEW, Uri.parse(webview.getUrl()));
				startActivity(intent);
			}
		});
		toolbar.addView(button_ext, new LinearLayout.LayoutParams((int)(densityDpi * 0.25f + 0.5f), (int)(densityDpi * 0.25f + 0.5f)));
		
		LinearLayout.LayoutParams	param_toolbar	= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param_toolbar.weight	= 0.0f;
		layout.addView(toolbar, param_toolbar);
		
		setContentView(layout);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause(){
		// WebView.onPause exists only from Honeycomb on, so older devices skip the call.
		if(webview!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			webview.onPause();
		}
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume(){
		super.onResume();
		if(webview!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			webview.onResume();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onDestroy(){
		if(webview!=null){
			// Detaching the WebView from its parent before destroy, and clearing its clients,
			// means no callbacks reach the activity during teardown. The field is then nulled so
			// onPause and onResume skip it.
			ViewGroup parent	= (ViewGroup)webview.getParent();
			if(parent!=null){
				parent.removeView(webview);
			}
			webview.stopLoading();
			webview.setWebViewClient(null);
			webview.setWebChromeClient(null);
			unregisterForContextMenu(webview);
			webview.destroy();
			webview	= null;
		}
		super.onDestroy();
	}

}
