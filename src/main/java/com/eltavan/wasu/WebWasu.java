/*
 * Hosts a full-screen WebView that fetches portal pages itself over HTTP, rewrites their HTML
 * (plugin objects, key handling, query shims) and loads the result as data under a computed base
 * URL. Startup loads a local asset page with flag=active; the "demo" JavaScript bridge receives a
 * user key and key and runs active(), whose XML reply either authorizes and loads the home page or
 * loads a registration page. shouldOverrideUrlLoading routes every navigation to loadWasu,
 * loadWasuBind or a plain load and records it in historyUrlVec, which the key listener pops on
 * BACK. A polling thread posts connectivity codes to netHandler, and open3d/close3d send commands
 * through a bound UART service, tracked by threeD.
 */
package com.eltavan.wasu;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog.Builder;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.eltavan.uartservice.MyUartService;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebWasu extends Activity {
    
    static final String ENCODING_UTF8 = "utf-8";
    static final String ENCODING_GB2312 = "gb2312";
    static final String ENCODING_GBK =  "gbk";    
	
	private static final String TAG = "webwasu";
    
    /**
     * Null until TvConnection's onServiceConnected runs and again after a disconnect; open3d and
     * close3d check for null and then send nothing.
     */
    private MyUartService myUartService;
    
	private static final String MouseDev = "inputdev.enable.mouse";
	
    /**
     * Assigned in initMWebView, which onCreate calls before any page load or key handling can
     * reach this field.
     */
    private WasuWebView mWebView;
    private Button homeButton;
    private Button test3dButton;
    private Button exitButton;
    
    private String setKeysLocalPage = "file:///android_asset/setKeys.html";
    
    private String homePage = "http://hisenseaml8726.itv.wasu.cn/index/tvportal_hisenseaml/index_hisenseaml.jsp";
    private String activePage="http://hisenseaml8726.itv.wasu.cn/internetTVService.do?action=active";
    private String authPage = "http://hisenseaml8726.itv.wasu.cn/internetTVService.do?action=auth";
    /**
     * URL of the previously loaded page. It is passed as the history URL of loadDataWithBaseURL
     * and then overwritten with the URL just loaded.
     */
    String historyUrl;
    private String test3dPage="http://hisenseaml8726.itv.wasu.cn/player/hisenseaml/playrease.htm?id=4da3f761000ec82eb0468bd1062330ea&returnURL=/nettv_006,0,nettv_001_021_002,10,1941416.page&type=3d&program_name=&program_type=ts&server_ip=cr2.wasu.cn:9906&cdn_http_is=http://ais.wasu.cn/ppcdnborrow01/3/2011412238369143.ts&starthttp=0&begin_time=&end_time=&href=";
    final Activity myActivity = this;
    final Application myApp = this.getApplication();
    ForceControl forceControl = new ForceControl();
    
    /**
     * Written by a short-lived checker thread each polling round. lastNetFlag keeps the previous
     * round's value, so the offline branch needs two failed rounds in a row.
     */
    boolean netFlag;
    boolean lastNetFlag;
    
    /**
     * Set only when the auth reply is longer than 100 characters; it gates the MENU-key shortcut
     * to the home page.
     */
    private boolean authable;
    
    /**
     * Read once, when the activity object is constructed. It goes into the User-Agent of every
     * httpGet and into the activation token.
     */
    String tvid = WasuService.getTVID();
    /**
     * userKey and key come from the page through the bridge. Once userKey is non-null, httpGet
     * sends it as X-User-Key. key encrypts the activation token.
     */
    private String userKey;
    private String key;
    
    /**
     * Last URL routed without redirectFlag. A "playrease.htm" match here changes how BACK, MENU,
     * the arrows and the network events behave.
     */
    private String currentPage = "";
    
    /**
     * Navigation stack. active() adds the first entry, and shouldOverrideUrlLoading appends only
     * to a non-empty stack, so nothing is recorded before activation has loaded the home or
     * registration page.
     */
    private Vector<String> historyUrlVec = new Vector<String>();
    
    private Thread networkThread;
    private Thread forceTVThread;
    
    /**
     * Shared by every httpGet call; ajaxOnAndroid makes its own client instead.
     */
    HttpClient httpClient = new DefaultHttpClient();
    
    /**
     * True after an open command was last requested. The buttons, the bridge, key 110 and leaving
     * a 3D player URL flip it, so open and close commands alternate.
     */
    private boolean threeD = false;
    
    public static final int NONE_NET_STATUS = 0;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages posted by the polling thread run on the UI thread. A single dialog ad is reused:
     * 100 and 101 create it only when null, so whichever came first keeps its text; 102 only
     * dismisses it.
     */
    private Handler netHandler = new Handler(){    	 
    	AlertDialog ad = null;
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		// Polling sends 100 every half second while offline, so the isShowing check keeps one
    		// dialog on screen instead of stacking them.
    		case 100:
    			if (ad == null)  			
        			ad = new Builder(myActivity).setPositiveButton(
        					R.string.exit, new DialogInterface.OnClickListener(){
        						public void onClick(DialogInterface dialog, int which) {
        							// onDestroy reaches exitApp, which ends the process, so this
        							// button leaves the app.
        							onDestroy();					
        						}}).setMessage(R.string.no_net).create(); 
        		
        		if(!ad.isShowing())
        			ad.show();
    			break;
    		case 101:
    			if (ad == null)
    				ad = new Builder(myActivity).setPositiveButton(
        					R.string.exit, new DialogInterface.OnClickListener(){
        						public void onClick(DialogInterface dialog, int which) {
        							onDestroy();					
        						}}).setMessage(R.string.no_wasu_net).create(); 
    		
    			if (!ad.isShowing())
    				ad.show();
    			break;
    		case 102:
    			if (ad != null)
    				ad.dismiss();
    			break;
			case 103:
				// Polling is interrupted first, so its loop ends at its next sleep and stops
				// sending 102, which would dismiss this dialog. A new dialog is always built here
				// so it carries the error code from msg.obj.
				stopDetectNetwork();
				if (ad != null) ad.dismiss();
				ad = new Builder(myActivity).setPositiveButton(
        					R.string.exit, new DialogInterface.OnClickListener(){
        						public void onClick(DialogInterface dialog, int which) {
        							onDestroy();					
        						}}).setMessage(getString(R.string.err_code)+":"+msg.obj.toString()).create();
				if (!ad.isShowing())
    				ad.show();
				break;	
    		}
    		
    	};
    };
    
    //http retry count
    int retryCount = 0;
    
    /**
     * Bound in connectTV and unbound in exitApp; it turns the binder into the MyUartService proxy
     * used for the 3D commands.
     */
    ServiceConnection TvConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			myUartService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			myUartService = MyUartService.Stub.asInterface(service);
		}
	};
    
	/**
	 * Order matters here: window features precede setContentView, and views exist only after it.
	 * initMWebView must run before the first load and before network polling, because both touch
	 * mWebView.
	 */
	public void onCreate(Bundle savedInstanceState) {        

        super.onCreate(savedInstanceState);
        
        try{
			// Writes 0 to the system setting named by MouseDev, and exitApp writes 1 back. Writing
			// system settings can throw, for example without the permission, so a failure is only
			// printed and startup continues.
			Settings.System.putInt(getContentResolver(), MouseDev,0);
			Log.d(TAG,"Hide mouse for WasuTV");
			}
			catch(Exception e){
			e.printStackTrace();
		}
		
		// requestWindowFeature only works before setContentView, which is why this comes before
		// the layout is set.
		if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
			requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//去除通知栏
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        startForceTV();
        connectTV();
        new WasuService(this);
        
        setContentView(R.layout.main); 
        
        homeButton = (Button) findViewById(R.id.btn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	loadWasu(homePage);
            }
        });
        test3dButton = (Button) findViewById(R.id.btn1);
        test3dButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The flag is set before the load so that shouldOverrideUrlLoading, which closes
            	// 3D for any URL that is not a 3D player page, knows 3D is on.
            	threeD = true;
            	open3d();
            	mWebView.loadUrl(test3dPage);
            }
        });
        exitButton = (Button) findViewById(R.id.btn2);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        initMWebView();
        // The first page is the local asset with flag=active appended, not a remote page.
        mWebView.loadUrl(setKeysLocalPage+"?flag=active");
        startDetectNetwork();
    }
	
    /**
     * GETs activePage through httpGet, so tvid and userKey travel in the headers, then parses the
     * XML reply and reads the code attribute of the first result element. Code "0" finishes
     * authorization, "1" opens the registration page, and any other code is shown through
     * netHandler message 103. Any exception, including a null reply after httpGet gives up or a
     * missing element or attribute, is printed and nothing else happens.
     */
    protected void active(){
    	String resp = httpGet (activePage);
    	Log.d(TAG,"userkey,tvid:"+userKey+","+tvid+","+activePage+","+ENCODING_GB2312);
		Log.d(TAG,"active resp:"+resp);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed reply
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// If the parser rejects these features, parsing still goes ahead with the factory
			// defaults.
			Log.d(TAG,"entity features unsupported");
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A null reply makes StringReader throw here, and the catch below takes it.
			InputSource is = new InputSource(new StringReader(resp));
			Document doc = builder.parse(is);
			
			NodeList list = doc.getElementsByTagName("result");
			Node n = list.item(0);
			String code = n.getAttributes().getNamedItem("code").getNodeValue();
			Log.d(TAG,"---code:"+code);
			
			list = doc.getElementsByTagName("active");
			// For example, reply <result code="0"/><active encrypt-token="E"/> sends the auth
			// request with token=encodeToken(tvid,userKey,"E",key).
			if (code.equals("0")) {
				String encryptToken = list.item(0).getAttributes()
						.getNamedItem("encrypt-token").getNodeValue();
				Log.d(TAG,"---encryptToken:"+encryptToken);
				String token = encodeToken(tvid, userKey,
						encryptToken, key);
				// Auth goes through HttpRequestProxy rather than httpGet, and only the reply
				// length is checked: a 60-character reply leaves authable false and loads nothing.
				resp = HttpRequestProxy.doGet4WasuService(authPage
						+ "&token=" + token, userKey, tvid, "0",
						ENCODING_UTF8);
				if (resp.length()>100){
					authable = true;
					historyUrlVec.add(homePage);
					loadWasu(homePage);
				}
			} else if (code.equals("1")) {
				String registerUrl = list.item(0).getAttributes()
						.getNamedItem("register-url").getNodeValue();
				Log.d(TAG, "---registerUrl:" + registerUrl);
				historyUrlVec.add(registerUrl);
				loadWasuBind(registerUrl);
			} else {
				Message msg = new Message();
				msg.what = 103;
				msg.obj = code;
				netHandler.sendMessage(msg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
    	
    }
    
    /**
     * Joins the three values with '$', for example "T$U$E", and encrypts the result with key
     * through Utils.encrypt. A null part becomes the text "null" through string concatenation.
     */
    public String encodeToken(String tvid,String userKey,String encrypt_token,String key) {
		 String str = tvid+"$"+userKey+"$"+encrypt_token;
		 return Utils.encrypt(str,key);  
	}
    
    /**
     * Wires the WebView: alerts and a progress dialog, URL routing, the "demo" bridge and key
     * handling. It needs setContentView first, because it looks up the wv1 view.
     */
    private void initMWebView() {
    	/*---------------------------------webview--------------------------------------*/
        mWebView = (WasuWebView) findViewById(R.id.wv1);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        
        // pd and the timing fields live in this one client instance and are shared across all page
        // loads.
        mWebView.setWebChromeClient(new WebChromeClient() {
        	ProgressDialog pd = null;
        	long loadStart;
        	long loadEnd;
			// Shows the page's alert as a dialog that cannot be cancelled, so the page stays
			// blocked until OK confirms the JsResult. Returning true tells WebView the alert has
			// been handled.
			public boolean onJsAlert(
					WebView view, String url, String message, final JsResult result) {
				Builder bs = new Builder(WebWasu.this).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								});
				bs.setCancelable(false);
				bs.create().show();
				return true;
			}			
           public void onProgressChanged(WebView view, int progress) {
        	   System.out.println(progress+"%: "+System.currentTimeMillis());
        	   // A loadStart of 0 means no load is being timed. Resetting it at 100% makes the
        	   // next progress event start a new measurement.
        	   if (loadStart==0) loadStart=System.currentTimeMillis();
        	   if (progress==100) 
        		   {
        		   	loadEnd = System.currentTimeMillis();
        		   	System.out.println("pro: "+(loadEnd-loadStart));
        		   	loadStart=0;
        		   }
        	   
        	   // A new indeterminate dialog is created whenever none is showing. It is dismissed
        	   // at 100%, so the first progress event of the next load opens another.
        	   if (pd==null || !pd.isShowing())
        		   pd = ProgressDialog.show(WebWasu.this, "", "", true);

        	   pd.setMessage(getResources().getString(R.string.loading)+
        			   "  "+progress+"%");
        	   if (progress==100) pd.dismiss();
           }
       });
        
        
        mWebView.setWebViewClient(new WebViewClient(){
        	// Resources named softkeyborad.js or ../js/self.js are skipped without calling super.
        	// Player and self-service URLs seen as resources are sent through
        	// shouldOverrideUrlLoading so they get rewritten. Because && binds tighter than ||,
        	// the keyboard.jsp exclusion applies only to the /boss-self/jsp/ test.
        	@Override
        	public void onLoadResource(WebView view, String url) {
        		// softkeyborad.js被onLoadResource方法获取了
        		if (url.indexOf("softkeyborad.js") > 0
        				|| url.indexOf("../js/self.js") > 0)
        			return;
        		else if (url.indexOf("playrease.htm") > 0
        				|| url.indexOf("/boss-self/self/bind") > 0
        				|| url.indexOf("/boss-self/self/index") > 0
        				|| url.indexOf("/boss-self/jsp/") > 0
        				&& url.indexOf("/boss-self/jsp/keyboard.jsp") < 0)
        			shouldOverrideUrlLoading(view,url);
        		else 
        			super.onLoadResource(view, url);
        	}
        	
            // Always returns true, so WebView never navigates by itself: every URL is fetched,
            // rewritten and loaded by the branches below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
            	Log.d(TAG,"go into:"+url+",3d:"+threeD);
            	// 3D is closed unless the URL contains both "playrease.htm" and "type=3d" past
            	// index 0. For example, a 2D player URL with type=ts closes 3D when threeD is
            	// true.
            	if (url.indexOf("playrease.htm")<=0 || url.indexOf("type=3d")<=0){
            		if (threeD){
            			close3d();
            			Log.d(TAG,"close 3d!");
            		}
            		threeD = false;
            	}
            	boolean redirectFlag = false;
            	// The home page and the other index path both load homePage itself, so the stack
            	// and currentPage record one URL for both.
            	if (url.equals(homePage)||url.indexOf("http://hisenseaml8726.itv.wasu.cn/index/hisense/index.jsp")>=0) {
            		url = homePage;
            		loadWasu(url);
            	} else 			
            		
        		if ( url.indexOf("auth?") > 0 ) {
        			
        			String tvId = WasuService.getTVID();
        			// logo and tvId go in front of the other parameters
        			if (url.indexOf("logo=") < 0 && url.indexOf("tvId=") < 0){
        				int pos = url.indexOf("?")+1;
        				url = url.substring(0, pos)+"logo=hisenseaml&tvId="+tvId+"&"+url.substring(pos);        				
        			}
        			// Auth replies go only through dealLocationJsHtml, not editWasuHtml, so no
        			// plugin markup is added. redirectFlag keeps this URL out of currentPage and
        			// history. Example of the insertion above: ".../auth?a=1" becomes
        			// ".../auth?logo=...&tvId=T&a=1".
        			String baseUrl = getBaseUrl(url);
        			String resp = httpGet(url);
        			
        			resp = dealLocationJsHtml(url,resp);
        			
        			mWebView.loadDataWithBaseURL(
    						baseUrl,resp,"text/html",ENCODING_UTF8, null);
        			redirectFlag = true;
        		} else if (url.indexOf("index_cookie.jsp")>0 ){
        			loadWasu(url);
        		} else if (url.indexOf("addSuccess.jsp")>0 ){
        			loadWasu(url);
        		} else if (url.indexOf("/boss-self/self/") > 0
        				|| url.indexOf("/boss-self/jsp/") > 0){        			
        			// "_text.jsp" pages under the self-service paths are swallowed: the early
        			// return also skips the currentPage and history update.
        			if (url.indexOf("_text.jsp")>0){
        				return true;
        			}
        			
        			loadWasuBind(url);        			
        		} else if (url.indexOf("/searcher?") > 0) {
        			// Parameter values are URL-encoded before the load; see encodeUrlParam.
        			url = encodeUrlParam(url);
        			loadWasu(url);
        		} else {
        			long getStart=System.currentTimeMillis();
        			String resp = httpGet(url);
        			long getEnd = System.currentTimeMillis();
            		System.out.println("get:*"+(getEnd-getStart));
        			// A null reply means httpGet gave up after its retries. WebView then loads the
        			// URL itself, and redirectFlag keeps it out of the history.
        			if (resp == null){
        				view.loadUrl(url);
        				redirectFlag = true;
        			} else {    
        				// Only the first plain "<body>" tag is changed, giving error pages white
        				// text.
        				if (url.indexOf("error.jsp") > 0)
        					resp = resp.replaceFirst("<body>", "<body style=\"color:white;\">");
        				loadWasu(url,resp);        				
        			}
        		}
        		// Example: with stack [home], routing A gives [home, A]; routing A again leaves it
        		// unchanged; a player URL is never pushed, but it still becomes currentPage.
        		if (!redirectFlag){
        			currentPage = url;
        			if (historyUrlVec!=null && historyUrlVec.size()>0 
        					&& !historyUrlVec.lastElement().equals(url)
        					&& url.indexOf("playrease.htm")<0)
        				historyUrlVec.add(url);
        		}
        	return true;
        }});
        
        
        // Exposed to page scripts as window.demo. The rewritten player page calls open3dOnAndroid
        // and close3dOnAndroid through this name.
        mWebView.addJavascriptInterface(new Object() {
        	
        	public void debugOnAndroid(String str){
        		Log.v(TAG,"WR.debug:"+str);
            	}
            
            // Stores the keys, then runs active() synchronously, so the activation requests run on
            // the thread that makes the bridge call.
            public void activeOnAndroid(String uk,String ky){
        		Log.d(TAG,"userkey from page:"+uk);
        		userKey = uk;key=ky;
        		active();
        	}
            
            // Unlike activeOnAndroid, this method and setUserKeyAndKeyOnAndroid only store the
            // values, for later headers and tokens.
            public void authOnAndroid(String uk,String ky){
        		Log.d(TAG,"userkey from page:"+uk);
        		userKey = uk;key=ky;        		
        	}
            
            // Sleeps seconds*1000 ms and then runs onCreate again, for example 5 gives 5000 ms.
            // The product is computed as an int before widening, so inputs above 2147483 wrap.
            public void rebootOnAndroid(int seconds){
            	Log.d(TAG,"seconds:"+seconds);
            	long l = seconds*1000;
            	try {
            		Thread.sleep(l);
            		
            		onCreate(new Bundle());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        	
        	public void setUserKeyAndKeyOnAndroid(String uk,String ky){
        		Log.d(TAG,"userkey from page:"+uk);
        		userKey = uk;key=ky;
        	}
        	
        	// Uses a fresh client. On status 200 it logs the body and calls the named page
        	// function with no arguments. Any other status or exception does nothing, so the
        	// callback never runs.
        	public void ajaxOnAndroid(String url,String functionName){
        		Log.d(TAG,"ajax url:"+url+","+functionName);
        		HttpGet request = new HttpGet(url);
        		HttpClient httpClient = new DefaultHttpClient();
        		try {
        			HttpResponse response = httpClient.execute(request);
        			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        				String str = EntityUtils.toString(response.getEntity());
        				Log.d("ajax", "response: "+str);  
        				mWebView.loadUrl("javascript:"+functionName+"()");
        			}
        		} catch (Exception e) {
        		}
        	}     
        	
        	// Both 3D methods check threeD first, so repeated calls from the page send each
        	// command only once.
        	public void open3dOnAndroid(){
        		if (!threeD){
            		open3d();
            		Log.d(TAG,"open 3d!");        		
            		threeD = true;
            	}
        	}
        	
        	public void close3dOnAndroid(){
        		if (threeD){
        			threeD = false;
        			close3d();
            		Log.d(TAG,"close 3d!");        			
            	}
        	}
        	
        }, "demo");
        //鍵盤鍵
        
        mWebView.setOnKeyListener(new OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Only key-up events are handled; down events fall through to return false and
            	// reach WebView. ENTER is re-sent to the view as a DPAD_CENTER key-up. A real
            	// DPAD_CENTER also sends event_notify(0,13,0) to the page.
            	if (event.getAction()==KeyEvent.ACTION_UP){
            		Log.d(TAG,"key:"+keyCode);
            		if (keyCode == KeyEvent.KEYCODE_ENTER) {//66 
            			mWebView.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_CENTER));
    				}
    				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
    					mWebView.loadUrl("javascript:event_notify(0,13,0)");
    				}
    				// OK in the confirmation dialog runs exitApp. The HOME branch does not return,
    				// so the checks below still run for this key.
    				if (keyCode == KeyEvent.KEYCODE_HOME) {
    					new Builder(myActivity).setPositiveButton(
                    				android.R.string.ok, new OnClickListener() {
    									
    									@Override
    									public void onClick(DialogInterface dialog, int which) {
				                    		exitApp();
				                    		
    									}
    								}).setNegativeButton(android.R.string.cancel, new OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setMessage(getString(R.string.confirm_exit)).create().show();
    				}
                	if (keyCode == 113) {
                		mWebView.loadUrl("javascript:event_notify(0,832,0)");
    				}    	
                	// Only after authorization and outside the player: pushes homePage and loads
                	// it, consuming the key.
                	if (keyCode == KeyEvent.KEYCODE_MENU && authable&& 
                			currentPage.indexOf("playrease.htm")<0) {
                		historyUrlVec.add(homePage);
                		loadWasu(homePage);   
                		return true;
    				}
                	
                	// BACK is always consumed. It navigates only when the stack has at least two
                	// entries and the current page is not the player. Example: [home, A, B] loads
                	// A and leaves [home, A]. Self-service URLs reload through loadWasuBind so
                	// they get the bind rewrites.
                	if (keyCode == KeyEvent.KEYCODE_BACK ) {                	
                    	if (historyUrlVec.size() > 1 && currentPage.indexOf("playrease.htm")<0){
                    		String url = historyUrlVec.get(historyUrlVec.size()-2);
                    		historyUrlVec.remove(historyUrlVec.size()-1);
                    		Log.d(TAG, "his:"+url);
                    		if (url.indexOf("/boss-self/self/") > 0
                    				|| url.indexOf("/boss-self/jsp/") > 0){
                    			loadWasuBind(url);
                    		} else
                    			loadWasu(url);
                    	}
                		return true;
                	} 
    				// Arrows are forwarded as page key codes 37–40 when the view is not in isbWasu
    				// mode or is on the player page. The listener then still returns false, so
    				// WebView also handles the key.
    				if((!mWebView.isbWasu() || currentPage.indexOf("playrease.htm")>0)&&(keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)){
                		int tempCode = 0;
                		if(keyCode == KeyEvent.KEYCODE_DPAD_UP) tempCode = 38;
                		else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) tempCode = 40;
                		else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) tempCode = 37;
                		else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) tempCode = 39;
                		mWebView.loadUrl("javascript:event_notify(0,"+tempCode+",0)");
                	}
    				// Key 110 toggles 3D on any page and is consumed.
    				if(keyCode == 110){// toggle 3D
            			if(threeD){
            				threeD=false;
            				close3d();
            				Log.d(TAG,"110 close 3d!");
            			}else{
            				threeD=true;
            				open3d();
            				Log.d(TAG,"110 open 3d!");
            			}
            			return true;
            		}
            	}
            	return false;
            }       	
        });
        
        mWebView.getProgress();         
        mWebView.setBackgroundColor(1220);
	}
    
	/**
	 * Reached from onDestroy and from the HOME confirmation. It closes media through page scripts,
	 * closes 3D, unbinds the service, writes 1 back to the MouseDev setting, stops polling, clears
	 * caches and stops forceTV, then finishes the activity and kills its own process.
	 */
	protected void exitApp() {
		mWebView.loadUrl("javascript:WR_Media.AV.close();");
		mWebView.loadUrl("javascript:WR_Media.video.fullScreen();");
		mWebView.loadUrl("javascript:WR_Media.video.setVideoScreen(0);");
		if(threeD){
			close3d();
			Log.d(TAG,"exit APP and close 3d!");
		}
		
		try{
			// unbindService throws when the connection is not bound, for example on a second exit,
			// so the failure is only printed.
			unbindService(TvConnection);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		try{
		Settings.System.putInt(getContentResolver(), MouseDev,1);
		Log.d(TAG,"show mouse for WasuTV");
		}
		catch(Exception e){
		e.printStackTrace();
		}
		
		stopDetectNetwork();
		clearCache();
		stopForceTV();
		finish();
		
		ActivityManager activityMgr =  (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		activityMgr.killBackgroundProcesses(getPackageName());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}

	/**
	 * Clears isbWasu so the key listener forwards arrows to the page. It fetches through
	 * HttpRequestProxy.doGet in GB2312 rather than httpGet, applies the bind rewrites, and loads
	 * under the page's directory as base URL.
	 */
	protected void loadWasuBind(String wasuUrl) {
		Log.d(TAG,"loadWasuBind:"+wasuUrl);
		wasuUrl = commonDeal(wasuUrl);
		if (mWebView.isbWasu()) mWebView.setbWasu(false);
		String baseUrl = getBaseUrl(wasuUrl);		
		String resp=HttpRequestProxy.doGet(wasuUrl, ENCODING_GB2312);
		resp = editWasuBindHtml (wasuUrl,resp);
		mWebView.loadDataWithBaseURL(baseUrl, resp, "text/html", ENCODING_UTF8, historyUrl);
		historyUrl = wasuUrl;
	}
	
	/**
	 * Sets isbWasu, fetches with httpGet and applies editWasuHtml. A null reply stays null through
	 * the edit and is passed to the WebView as is.
	 */
	private void loadWasu(String wasuUrl) {
		Log.d(TAG,"loadWasu:"+wasuUrl);
		wasuUrl = commonDeal(wasuUrl);
		if (!mWebView.isbWasu()) mWebView.setbWasu(true);
		String baseUrl = getBaseUrl(wasuUrl);
    	long getStart=System.currentTimeMillis();
    	String resp = httpGet(wasuUrl);
    	long getEnd = System.currentTimeMillis();
		System.out.println("get: "+(getEnd-getStart));
		resp = editWasuHtml (wasuUrl,resp);
		long editEnd = System.currentTimeMillis();
		System.out.println("edit:"+(editEnd-getEnd));
		mWebView.loadDataWithBaseURL(baseUrl, resp, "text/html", ENCODING_UTF8, historyUrl);
		historyUrl = wasuUrl;
	}
	
	/**
	 * Same as loadWasu, for a body already fetched by the caller; only the rewrite is timed.
	 */
	private void loadWasu(String wasuUrl,String resp) {
		Log.d(TAG,"loadWasu*:"+wasuUrl);
		wasuUrl = commonDeal(wasuUrl);
		if (!mWebView.isbWasu()) mWebView.setbWasu(true);
		String baseUrl = getBaseUrl(wasuUrl);
		long editStart=System.currentTimeMillis();
		resp = editWasuHtml (wasuUrl,resp);
		long editEnd = System.currentTimeMillis();
		System.out.println("edit:"+(editEnd-editStart));
		mWebView.loadDataWithBaseURL(baseUrl, resp, "text/html", ENCODING_UTF8, 
				historyUrl);
		historyUrl = wasuUrl;
	}
	
	

	/**
	 * Decodes only when '%' appears after index 0. URLDecoder also turns '+' into a space, and
	 * throws IllegalArgumentException on a malformed escape such as "%zz", which is not caught
	 * here.
	 */
	private String commonDeal(String wasuUrl) {
		if (wasuUrl.indexOf("%")>0)
			try {
				wasuUrl = URLDecoder.decode(wasuUrl,ENCODING_UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return wasuUrl;
	}

	public String getBaseUrl(String tmpUrl){
    	int qPos = tmpUrl.indexOf("?");
    	if (qPos>0) tmpUrl = tmpUrl.substring(0, qPos);
    	
		int lastSlash = tmpUrl.lastIndexOf("/");
		tmpUrl = tmpUrl.substring(0,lastSlash+1);
		return tmpUrl;
	}
	
	@Override
	protected void onStart(){
		Log.d(TAG,"###onStart");
		super.onStart();
	}
	
	@Override
	protected void onRestart(){
		Log.d(TAG,"###onStart");
		super.onRestart();
	}
	
	@Override
	protected void onResume(){
	    Log.d(TAG,"###onRestart");
	    super.onResume();
	}
	@Override
	protected void onPause(){
    	Log.d(TAG,"###onPause");
		super.onPause();
		onDestroy();
	}	
	@Override
	protected void onStop(){
    	Log.d(TAG,"###onStop");
		super.onStop();
		onDestroy();
	}
	@Override
	public void onBackPressed() {
    	Log.d(TAG,"###onBackPressed");
		super.onBackPressed();
	}
	   
   	/**
   	 * Null passes through unchanged. Because addPlugin puts markup in front, any match lies past
   	 * index 0, so the "> 0" tests act as contains. Only the first post form and the first
   	 * reference to each script name are changed.
   	 */
   	public String editWasuBindHtml (String url,String tmp) {
   		if (tmp==null) return null;
   		
   		tmp = addPlugin(url,tmp);
   		String funStr;
   		String renamedFunStr;
   		funStr = "method=\"post\"";
   		renamedFunStr = "method=\"get\"";
   		if (tmp.indexOf(funStr) > 0)
   			tmp = tmp.replaceFirst(funStr, renamedFunStr);
       
       	funStr = "softkeyborad.js";
   		renamedFunStr = "softkeyborad1.js";
   		if (tmp.indexOf(funStr) > 0)
			tmp = tmp.replaceFirst(funStr, renamedFunStr);
   		
       	funStr = "ipanelUtil.js";
   		renamedFunStr = "ipanelUtil1.js";
   		if (tmp.indexOf(funStr) > 0)
			tmp = tmp.replaceFirst(funStr, renamedFunStr);
   		
   		if (url.indexOf("act=bind") > 0 || url.indexOf("act=doBind") > 0)
   			tmp += "<script>var temp = document.getElementById(\"check_code\");"+
   		   "if(!!temp){"+
   		   "\ttemp.onkeyup=function myblur(){"+
   		   "\t\tif(temp.value.length==5){"+
   		   "\t\t\ttemp.blur();"+
   		   "\t\t}"+
   		   "\t};}"+
   		   "</script>";//处理校验码
   		
   		return tmp;
   	}
   	
  	public String editWasuHtml (String url,String tmp) {
  		if (tmp==null) return null;
  		
  		tmp = addPlugin(url,tmp);
  		String funStr;
   		String renamedFunStr;
   		
		funStr = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
		// A bare "<!DOCTYPE>" becomes the full XHTML transitional doctype. A page with no doctype
		// gets it in front of the plugin markup. An existing full doctype stays where it is, after
		// the plugin markup.
		if (tmp.indexOf("<!DOCTYPE>")>=0)
			tmp = tmp.replaceFirst("<!DOCTYPE>", funStr);
		else if (tmp.indexOf("<!DOCTYPE")<0)
			tmp = funStr + tmp;

		tmp=dealLocationJsHtml(url,tmp);
		
   		// Every "grabEvent()" becomes "grabEvent(event)", and the case labels are widened only
   		// when no "case 38:" exists yet, for example "case 1:" becomes "case 1:case 38:".
   		if (tmp.indexOf("grabEvent")>0){
   			if (tmp.indexOf("grabEvent()")>0) tmp = tmp.replaceAll("grabEvent\\(\\)", "grabEvent\\(event\\)");

   			// map the arrow key codes onto the page's direction cases
   			if(tmp.indexOf("case 38:")<0){
   				tmp = tmp.replaceAll("case 1:", "case 1:case 38:").replaceAll("case 2:", "case 2:case 40:")
	  				.replaceAll("case 3:", "case 3:case 37:").replaceAll("case 4:", "case 4:case 39:");
   			}

   			String doc_onkeydown = "document.onkeydown";   				
   			
   			// With no document.onkeydown in the page, a script binds grabEvent to onkeyup on the
   			// player page and to onkeydown elsewhere. If the player page sets onkeydown itself,
   			// "//" comments out its first occurrence up to the end of that line.
   			if (tmp.indexOf(doc_onkeydown) < 0) 
   				if (url.indexOf("playrease.htm") > 0) 
   					tmp = tmp + "<script>try{document.onkeyup = grabEvent;}catch(e){}</script>";
   				else
   					tmp = tmp + "<script>try{"+doc_onkeydown+" = grabEvent;}catch(e){}</script>";
   			else 
   				if (url.indexOf("playrease.htm") > 0)
   					tmp = tmp.replaceFirst(doc_onkeydown, "//"+doc_onkeydown);
   		}
   		
	   // The page's own definitions are kept under old_ names, which frees the original names.
	   funStr = "function moveFocus";
	   renamedFunStr = "function old_moveFocus";
	   if (tmp.indexOf(funStr) > 0)
		   tmp = tmp.replaceFirst(funStr, renamedFunStr);
	   funStr = "function change_focus";
	   renamedFunStr = "function old_change_focus";
	   if (tmp.indexOf(funStr) > 0)
		   tmp = tmp.replaceFirst(funStr, renamedFunStr);
   	
   		//innerText支持
   		funStr = "innerText";
   		// Only the first innerText occurrence is changed.
   		renamedFunStr = "innerHTML";
   		if (tmp.indexOf(funStr) > 0)
   			tmp = tmp.replaceFirst(funStr, renamedFunStr);
   		
   		funStr = "overflow:hidden;";
   		renamedFunStr = "";
   		// overflow:hidden is removed only on the one page whose URL contains this path.
   		if (tmp.indexOf(funStr) > 0&&url.indexOf("nettv_006,0,nettv_001_010,0,10,1.page")>0)
   			tmp = tmp.replaceFirst(funStr, renamedFunStr);
   		
   		funStr = "softkeyborad.js";
   		renamedFunStr = "softkeyborad1.js";
   		if (tmp.indexOf(funStr) > 0)
			tmp = tmp.replaceFirst(funStr, renamedFunStr);
   		
   		funStr = "method=\"post\"";
   		renamedFunStr = "method=\"get\"";
		if (tmp.indexOf(funStr) > 0)
			tmp = tmp.replaceFirst(funStr, renamedFunStr);
		
		if (url.indexOf("playrease.htm") > 0)
			tmp = customizePlayreasePage (url,tmp);
		
		return tmp;
	}
  	
  	// pages read location.search; the page is loaded from a string, so the query is injected
  	public String dealLocationJsHtml(String url, String tmp){
  		// Example: url ".../p.jsp?id=5" prepends var amlLocationSearch="?id=5", and every
  		// "location.search" in the page then reads that variable.
  		if (tmp!=null&&tmp.indexOf("location.search")>0&&url.indexOf("?")>0){
				tmp = ("<script>"+
							"var amlLocationSearch=\""+
							escapeJsString(url.substring(url.indexOf("?")))+
						"\";"

				 +"</script>"+
				 tmp).replaceAll("location.search", "amlLocationSearch");
			}
  		
		// On search pages document.location.href becomes the quoted, escaped URL literal.
		// quoteReplacement is needed because replaceAll would treat '$' or '\' in the URL as group
		// references or escapes.
		if (tmp!=null
				&&tmp.indexOf("document.location.href")>0
				&&url.indexOf("/searcher?")>0)
			tmp = tmp.replaceAll("document.location.href", 
					Matcher.quoteReplacement("\""+escapeJsString(url)+"\""));
  		return tmp;
  	}
  	
  	private static String escapeJsString(String s) {
  		StringBuilder sb = new StringBuilder(s.length());
  		for (int i = 0; i < s.length(); i++) {
  			char c = s.charAt(i);
  			switch (c) {
  			case '\\': sb.append("\\\\"); break;
  			case '"': sb.append("\\\""); break;
  			case '\'': sb.append("\\'"); break;
  			case '<': sb.append("\\u003c"); break;
  			case '>': sb.append("\\u003e"); break;
  			case '\n': sb.append("\\n"); break;
  			case '\r': sb.append("\\r"); break;
  			case '\u2028': sb.append("\\u2028"); break;
  			case '\u2029': sb.append("\\u2029"); break;
  			default: sb.append(c);
  			}
  		}
  		return sb.toString();
  	}
  	
	/**
	 * Puts a div holding the five plugin objects, the two asset scripts and global variables for
	 * each object in front of the page. The div is shifted to top:-500px except on the player
	 * page.
	 */
	private String addPlugin (String url,String tmp) {		
		tmp = ("<div style=\"position:absolute;"+
				(url.indexOf("playrease.htm")<0 ? "top:-500px;":"")+
				"\">\n"+
				"<object id=\"WR_Authentication\" type=\"application/x-aml_washu_plugin\">"+
				"<param name=\"PluginType\" value=\"WR_Auth\" ></object>\n"+
				"<object id=\"WR_Term\" type=\"application/x-aml_washu_plugin\">"+
				"<param name=\"PluginType\" value=\"WR_Term\" ></object>\n"+
				"<object id=\"WR_Network\" type=\"application/x-aml_washu_plugin\">"+
				"<param name=\"PluginType\" value=\"WR_Network\" ></object>\n"+
				"<object id=\"WR_P2P\" type=\"application/x-aml_washu_plugin\">"+
				"<param name=\"PluginType\" value=\"WR_P2P\" ></object>\n"+
				"<object id=\"WR_Media\" type=\"application/x-aml_washu_plugin\" style=\"position:absolute;top:0;left:0;width:0;height:0;\">"+
				"<param name=\"PluginType\" value=\"WR_Media\">"+
				"<param name=\"EventPopFunc\" value=\"event_notify\"></object></div>"+
				"\n<script type=\"text/javascript\" src=\"file:///android_asset/js/wr.js\"></script>\n" +
				"<script type=\"text/javascript\" src=\"file:///android_asset/js/aml_ui.js\"></script>"+
				"<script>"+
				"var WR_Authentication = document.getElementById(\"WR_Authentication\");"+
				"var WR_Term = document.getElementById(\"WR_Term\");"+
				"var WR_Network = document.getElementById(\"WR_Network\");"+
				"var WR_P2P = document.getElementById(\"WR_P2P\");"+
				"var WR_Media = document.getElementById(\"WR_Media\");"+
				"</script>"+tmp);
		
  	return tmp;
	}
  	
  	/**
  	 * Inserts cases 10000 and 10001, which call the bridge's open and close 3D methods, before the
  	 * first "case 1:". Because this runs last in editWasuHtml, they land before the already
  	 * widened "case 1:case 38:".
  	 */
  	private String customizePlayreasePage (String url,String tmp){
  		String funStr;
  		String renamedFunStr;
  		
  		funStr = "case 1:";
  		renamedFunStr = "case 10000"+
  				":window.demo.open3dOnAndroid();break;"+
  		   "case 10001"+
  				":window.demo.close3dOnAndroid();break;"+
  				"case 1:";
  		if (tmp.indexOf(funStr) > 0)
  		   tmp = tmp.replaceFirst(funStr,renamedFunStr);
  		
  		return tmp;
  	}
  	
	/**
	 * Clears the WebView cache, deletes the two named databases, then deletes top-level cache
	 * files and the files one level inside each subdirectory. The subdirectories and anything
	 * deeper remain. Errors such as a null listing are logged.
	 */
	public void clearCache() {
			if (mWebView != null) {
				mWebView.clearCache(true);
			}
			getApplicationContext().deleteDatabase("webview.db");
			getApplicationContext().deleteDatabase("webviewCache.db");
			File dir = getCacheDir();

			if (dir != null && dir.isDirectory()) {
				try {
					File[] children = dir.listFiles();
					if (children.length > 0) {
						for (int i = 0; i < children.length; i++) {
							File[] temp = children[i].listFiles();
							if (temp == null) children[i].delete();
							else for (int x = 0; x < temp.length; x++) {
								temp[x].delete();
							}
						}
					}
				} catch (Exception e) {
					Log.e("Cache", "failed cache clean");
				}
			}
	}
	/**
	 * Every destroy continues into exitApp after super, so the process ends.
	 */
	@Override   
    protected void onDestroy(){   
		Log.d(TAG,"###onDestroy");
        super.onDestroy(); 
		exitApp();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A Thread cannot be restarted, so a finished one is replaced. The alive checks keep a second
	 * setupForceTV from starting while one is running.
	 */
	public void startForceTV(){    	
    	if (forceTVThread == null || !forceTVThread.isAlive()){
    		forceTVThread = new Thread(){
    		public void run() {
    			forceControl.setupForceTV();
        	}
    	};}
    	
    	if (forceTVThread != null && !forceTVThread.isAlive())
    		forceTVThread.start();
    }
    
    /**
     * Interrupts the thread and separately calls killForceTV on the shared forceControl.
     */
    public void stopForceTV(){
    	if (forceTVThread != null && !forceTVThread.isInterrupted()){
    		forceTVThread.interrupt();
    		forceControl.killForceTV();
    	}
    }
    
    /**
     * Each round saves the last result, clears netFlag, starts a checker thread, sleeps 500 ms and
     * then reads netFlag. Example: online then offline leaves lastNetFlag true, so the else branch
     * runs and one missed round shows no dialog; a second offline round sends 100, or event 5501
     * on the player page. An interrupt during the sleep ends the loop.
     */
    public void startDetectNetwork(){
        if (networkThread == null){
    		networkThread = new Thread(){
    		public void run() { 
    			while (true){
    				
    				try {
    					lastNetFlag = netFlag;
	    				netFlag = false;
	    				Thread accessThread = new Thread(){
	    					public void run(){
	    						ConnectivityManager cm = 
	    								(ConnectivityManager) myActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    						NetworkInfo network = cm.getActiveNetworkInfo();
	    						if (network != null) {
	    							if (network.isConnected() || network.isAvailable()){    								
	    								netFlag = true;
	    							}
	    						} 
	    					}
	    				};
						accessThread.start();
	    				// give the check thread time to finish
	    				Thread.sleep(500);
	    				if (!netFlag && netFlag==lastNetFlag) {
	    					if (currentPage != null
									&& currentPage.indexOf("playrease.htm")>0)
	    						{
	    							// WebView may only be touched on the UI thread, hence
	    							// runOnUiThread from this polling thread.
	    							runOnUiThread(new Runnable(){public void run(){
	    								mWebView.loadUrl("javascript:event_notify(0,5501,0)");}});
	    						}
	    					else
	    						netHandler.sendEmptyMessage(100);
	    				} else {
	    					
	    					if (currentPage != null
									&& currentPage.indexOf("playrease.htm")>0)
	    					{
	    						runOnUiThread(new Runnable(){public void run(){
	    							mWebView.loadUrl("javascript:event_notify(0,5500,0)");}});
	    					}
	    					netHandler.sendEmptyMessage(102);
	    				}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
    			} 
    		}
    	};}
    	
    	if (networkThread != null && !networkThread.isAlive())
    		networkThread.start();
    }
    
    public void stopDetectNetwork(){
    	if (networkThread != null && !networkThread.isInterrupted()){
    		networkThread.interrupt();
    	}
    }
    
    /**
     * Sends the tvid in the User-Agent and adds userKey once set. The body is decoded as GB2312
     * whatever the status, so error pages are returned rather than retried. On an exception it
     * retries recursively: the shared retryCount climbs 1 to 4, and the fifth failure resets it to
     * 0 and returns null.
     */
    public String httpGet(String url) {
    	Log.d(TAG,"httpGet:"+url);
    	HttpGet httpGet = new HttpGet(url);
    	httpGet.addHeader("Content-Type", "text/html; charset=UTF-8");
    	httpGet.addHeader("User-Agent", "Mozilla/4.0   (compatible;MSIE 6.0; X-Tv-Id: "+tvid+"; X-Device-Id: 0)");
    	if (userKey!=null)
    	httpGet.addHeader("X-User-Key", userKey);
    	HttpResponse response;
    	String resp = null;
    	try {
			/*获取请求并返回*/
    		response = httpClient.execute(httpGet);		
			Log.d(TAG,"httpGet status"+ response.getStatusLine().getStatusCode());
			resp = EntityUtils.toString(response.getEntity(),ENCODING_GB2312);
			retryCount = 0;
		} catch (Exception err) {
			Log.d(TAG,"httpGet err:"+err);
			if (retryCount <= 3){
				retryCount++;
				resp = httpGet(url);
			} else
				retryCount = 0;
		}
 		return resp;   
    } 
	
	/**
	 * "epg" loads through loadWasu and "boss" through loadWasuBind, both returning true. A null or
	 * any other mode loads nothing and returns false.
	 */
	public boolean visitSite(String mode, String url) {
		System.out.println(mode+","+url);
		if (mode != null) {
			if (mode.equals("epg")) {
				loadWasu(url);				
				System.out.println("***epg");
				return true;
			}else if (mode.equals("boss")) {
				loadWasuBind(url);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The intent names the service's package explicitly. BIND_AUTO_CREATE starts the service if
	 * needed, and TvConnection receives the proxy.
	 */
	void connectTV(){
		Intent i = new Intent ("com.eltavan.uartservice.UartService").setPackage("com.eltavan.uartservice");
		bindService(i,TvConnection,Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Sends 5 up to three times, stopping early once sendData returns 11. A RemoteException aborts
	 * at once. close3d does the same with 4. Callers flip threeD even when the service is null and
	 * nothing is sent.
	 */
	void open3d(){
		if(myUartService != null){
			int ret = 0;	
			for(int tries = 0; ret!=11 && tries<3; tries++){
			try{					
					Log.d(TAG,"send open 3D command to serialport");
					ret = myUartService.sendData(5);
			}catch(RemoteException e){
			e.printStackTrace();
			return;
			}
			}
		}
	}
	
	void close3d(){
		if(myUartService != null){
			int ret = 0;	
			for(int tries = 0; ret!=11 && tries<3; tries++){
			try{					
					Log.d(TAG,"send close 3D command to serialport");
					ret = myUartService.sendData(4);
			}catch(RemoteException e){
			e.printStackTrace();
			return;
			}
			}
		}
	}
	
	/**
	 * Rebuilds the query with each value URL-encoded, for example "q=a b&p=1" becomes "q=a+b&p=1".
	 * A piece without exactly one '=' keeps only its name with an empty value ("x" becomes "x=",
	 * "a=b=c" becomes "a="). A URL without '?' is returned unchanged.
	 */
	public String encodeUrlParam(String url ) {
		String encodeParamString = "";
		int pos = url.indexOf("?");
		if (pos==-1) return url;
		String host = url.substring(0,pos+1);
		
		String string = url.substring(pos+1);
		String[] params = string.split("&");
		for (int i = 0; i < params.length; i++) {
			String[] arr = params[i].split("=");
			if (arr == null || arr.length == 0) {
				continue;
			} else {
				String tmp = "";
				if (arr.length == 2) {
					try {
						tmp = URLEncoder.encode(arr[1], ENCODING_UTF8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				encodeParamString += (arr[0] + "=" + tmp);
				if (i < params.length - 1) encodeParamString +="&";
			}
		}
		return host + encodeParamString;
	}
}
