/*
 * Shows a catalogue of stories fetched as JSON and lets the user buy a story through the PayPal
 * library, download its page images and audio to external storage, read it or delete it. A
 * background thread fetches the catalogue, or falls back to the copy cached in the "StoryInfo"
 * preferences, and parses it into StoryTimeJSONParser.result_story. It then posts to handler,
 * which runs prepareStories and showStories on the main thread. Those two fill parallel arrays
 * that myAdapter renders; row buttons lead to checkout, download, reading or deletion.
 * Comma-separated id lists in the preferences carry purchase, download and pending state across
 * launches.
 */
package in.co.fenvomex.storytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class MoreBooks extends Activity {
	/**
	 * Passed with server to PayPal.initWithAppID, which initLibrary calls only when no PayPal
	 * instance exists yet.
	 */
	private static final String appID = "YOUR_PAYPAL_APP_ID";
	private static final int server = 1;
	
	/**
	 * serverimgpath is the base URL taken from GlobalValues; download builds serverimgpath1 and
	 * serveraudpath from it as the story's image and audio folders, and SDcardPath as its local
	 * folder under StoryTime. downloadedStoryid names the story the download worker is fetching.
	 */
	String serverimgpath,serverimgpath1,appimgpath,previewServerFname,serveraudpath,SDcardPath,downloadedStoryid;
	public String previewfname;
	String appImgFolder,serverImgFolder,readStoryid;
	/**
	 * Written for every row inside showStories' loop, so after the loop they hold only the last
	 * row's values.
	 */
	String str_size_galaxy,str_size_android,str_size_galaxy_dup,str_size_audio;
	/**
	 * imgpgcnt and audcnt are the expected file counts of the story being downloaded, totprogcnt
	 * counts files the worker has finished, and downloadedStoryPos is that story's row index.
	 * download sets all of them before it starts the worker thread.
	 */
	int imgpgcnt,totprogcnt,audcnt,downloadedStoryPos;
	/**
	 * Chosen in onCreate and passed to the myAdapter constructor, so it has to be set before
	 * showStories creates the adapter.
	 */
	public int rowLayout;
	StoryTimeJSONParser objParse;
	/**
	 * Message codes for hRefresh; only INITIALIZE_FAILURE triggers any action.
	 */
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	// Request code for the PayPal checkout activity.
	private static final int request = 1;
	/**
	 * dialog is the catalogue loading spinner. progDialog is reused both for the horizontal
	 * download bar and for the checkout loading spinner.
	 */
	ProgressDialog dialog=null;
	ProgressDialog progDialog=null;
	/**
	 * Carries a worker thread's outcome to a handler: "Downloaded" or "conerror" for the catalogue
	 * fetch, "downloaded" or "conerror" for a story download. Each handler checks only its own
	 * spelling.
	 */
	String strFlag;

	
	/**
	 * Static outcome fields; onActivityResult compares resultTitle against "SUCCESS", "FAILURE"
	 * and "CANCELED" rather than using resultCode.
	 */
	public static String resultTitle = "";
	public static String resultInfo = "";
	public static String resultExtra = "";
	public static String resultStoryid = "";

	ListView storyList;
	public View delview;
	
	/**
	 * Parallel arrays: index i describes the same story as result_story.get(i). arrStoryid is also
	 * the adapter's item list, so storyListContentAdapter.getPosition(id) gives the index into all
	 * of them.
	 */
	String arrStoryid[];
	String[] arrTitle,arrPreviewImg,arrDesc,arrDownloadSize,arrPrice;	//values
	int arrAudioCnt[],arrImgCnt[];											//values
	
	StringBuilder strBuilder;
	ArrayAdapter<String> storyListContentAdapter;
	SharedPreferences userPreferences;
	public Context myApp;
	PayPal pp;
	PayPalPayment payment;
	/**
	 * garbagelength is the byte length of GlobalValues.garbageval, which is written ahead of every
	 * downloaded image. previewCnt counts preview images that are ready, and totalStories is the
	 * catalogue size.
	 */
	public int garbagelength,previewCnt=0,totalStories=0;
	/**
	 * pendingdownload records whether the current download was started by resumePendingDownload or
	 * by the user. threadflag is true while a story download's result is awaited. alertflag is
	 * true while the network-error dialog still needs an answer, so onResume can show it again.
	 */
	Boolean pendingdownload=false,threadflag=false,alertflag=false;
	AlertDialog.Builder errAlertbuilder=null;
	AlertDialog errAlert=null;
	
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views after the fetch thread posts to it.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
           Log.d("INFO", "Downloading completed");
           // "Downloaded" means some JSON, fresh or cached, has already been parsed, so the arrays
           // can be built and the list shown.
           if(strFlag.equals("Downloaded")){
        	   try {
        		   prepareStories();
        		   showStories();
        	   } catch (Exception e) {
        		   System.out.println("<========Exception=============>"+e);
        		   e.printStackTrace();
        	   }
           }
           else if(strFlag.equals("conerror")){
        	   dialog.dismiss();
        	   AlertDialog loaderrAlert = new AlertDialog.Builder(MoreBooks.this)
				.setMessage("Ops! There was a network error.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						MoreBooks.this.finish();
						Intent startIntent = new Intent(MoreBooks.this,Main.class);
						startActivity(startIntent);
					}
				}).setCancelable(false).create();
        		loaderrAlert.show();
           }
        }
    };
    
    /**
     * Lets the checkout worker thread report a failed library start to the main thread, where
     * showFailure can open a dialog; success needs no action.
     */
    Handler hRefresh = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIALIZE_SUCCESS:
				break;
			case INITIALIZE_FAILURE:
				showFailure();
				break;
			}
		}
	};

    @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Keeps the screen on during long downloads; onDestroy clears the flag.
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 // A width of exactly 1024 selects the galaxy layouts and image sets; every other width
		 // uses the standard ones. The same test is repeated below and in showStories.
		 if(GlobalValues.width==1024){
			 setContentView(R.layout.books_galaxy);
		 }
		 else{
			 setContentView(R.layout.books);
		 }
		 userPreferences = getSharedPreferences("StoryInfo", MODE_PRIVATE);
		 // Pushes this screen onto the shared history stack; onBackPressed pops it again and uses
		 // the new top entry to choose where to return.
		 GlobalValues.history.push("MoreBooks");
		 storyList = (ListView)findViewById(R.id.listshowstory); 
		 storyList.setDivider(null);
		 storyList.setCacheColorHint(0);
		 myApp=this;
		 
		 Display display = getWindowManager().getDefaultDisplay(); 
		 int width = display.getWidth();
		 // The list takes the full width and 80% of the height, e.g. a 800 px tall display gives a
		 // 640 px list.
		 int height = display.getHeight()*80/100;
		 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( width, height);
		 storyList.setLayoutParams(layoutParams);
		 
		 // Computed once here; the download worker uses it to decide whether an image already on
		 // disk is complete.
		 garbagelength = GlobalValues.garbageval.getBytes().length;
		 
		 ImageView backBtn = (ImageView)findViewById(R.id.backbtn);
		 backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MoreBooks.this.finish();
				Intent startIntent = new Intent(MoreBooks.this,Main.class);
				startActivity(startIntent);
			 }
		 });
		 
		 // Stays up until showStories or the network-error branch dismisses it.
		 dialog=ProgressDialog.show(this,"","Loading...Please Wait");
		 dialog.setCancelable(true);
		 objParse = new StoryTimeJSONParser();
		 
		 serverimgpath=GlobalValues.serverImgpath;
		 
		 // The four names must agree: download reads images from serverImgFolder and writes them
		 // to appImgFolder, and the read button counts the files in appImgFolder.
		 if(GlobalValues.width==1024){
			 previewfname = "galaxy_preview.jpg";
			 previewServerFname = "Preview-iPad.jpg";
			 serverImgFolder="iPad";
			 appImgFolder="galaxy_images";
			 rowLayout = R.layout.booksrow_galaxy;
		 }
		 else{
			previewfname = "preview.jpg";
			previewServerFname = "Preview-iPhone@2x.jpg";
			serverImgFolder="iPhone@2x";
			appImgFolder="android_images";
			rowLayout=R.layout.booksrow;
		 }
		  			
		 // Fetch JSON
		 Thread background = new Thread(new Runnable() {
			public void run() {
		
				try {
							String jsonPath = GlobalValues.jsonPath;
							URL url = new URL(jsonPath);
							HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
							httpConnection.setRequestMethod("GET");
							// Connect and read timeouts of 60 seconds each (10000*6 ms).
							httpConnection.setConnectTimeout(10000*6);
							httpConnection.setReadTimeout(10000*6);
						
							httpConnection.connect();
									
							if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
								strBuilder = new StringBuilder();
							
								// Lines are appended without separators; this keeps the JSON's
								// meaning, because in JSON a raw line break can only be whitespace
								// between tokens.
								while (true) {
									String strLine = reader.readLine();
									if (strLine == null)
										break;
									strBuilder.append(strLine);
								}
								
								
								Log.d("INFO", strBuilder.toString());
								try {
									reader.close();
								} catch (IOException ioe) {
										ioe.printStackTrace();
								}
								// close the connection with server
								httpConnection.disconnect();
									
								// Only records success; the finally block below decides what to
								// parse and which message to send.
								strFlag ="Downloaded";										
								
							} else {
									System.out.println("reponse error:" + httpConnection.getResponseCode());
									httpConnection.disconnect();
									// A non-200 status reaches the same cache fallback in finally
									// as an exception does.
									strFlag ="connection_problem";
									System.out.println(strFlag);
							}
							
				} catch (Exception e) {
							strFlag = "conerror";
							e.printStackTrace();
				}
				finally {					
						// finally runs after success, a bad status and an exception alike, so each
						// path either parses JSON and posts once or reports "conerror" once. A
						// fresh body is cached under "morebooksjson" before parsing, so later
						// offline opens can reuse it.
						if(strFlag.equals("Downloaded")){
							SharedPreferences.Editor editor = userPreferences.edit();
							editor.putString("morebooksjson", strBuilder.toString());
							 editor.commit();
							objParse.parseJSON(strBuilder.toString());
							handler.sendEmptyMessage(0);
						}	
			
						else{
							// "NA" is the default meaning nothing is cached; any cached copy is
							// parsed and treated as "Downloaded", so offline the list shows the
							// last catalogue that was fetched.
							String morebooksjson = userPreferences.getString("morebooksjson", "NA");
							System.out.println("morebooksjson"+morebooksjson);
							if(!morebooksjson.equals("NA")){
								strFlag="Downloaded";
								objParse.parseJSON(morebooksjson);
								handler.sendEmptyMessage(0);
							}
							else{
								strFlag="conerror";
								handler.sendMessage(handler.obtainMessage());	
							}
						}
		        }
			}
		});
		background.start();
		
		
	 }

    /**
     * Fills arrStoryid and arrPreviewImg. The free story's preview path is relative to the app
     * assets and getView opens it with getAssets. Other previews are fetched by DownloadFileAsync,
     * which later stores an absolute path in arrPreviewImg[i] and refreshes the list; until then
     * the entry stays null and the row shows the app icon.
     */
    public void prepareStories(){
    	
    	try{
			 
			 arrStoryid = new String[StoryTimeJSONParser.result_story.size()]; 
			 arrPreviewImg = new String[StoryTimeJSONParser.result_story.size()];
		  
			 totalStories = StoryTimeJSONParser.result_story.size();
			 for(int i=0;i<StoryTimeJSONParser.result_story.size();i++){
					
				String storyid = StoryTimeJSONParser.result_story.get(i).st_ID;
				arrStoryid[i] = storyid;
				
				if(storyid.equals(GlobalValues.freeStory)){
					arrPreviewImg[i] = storyid+"/"+previewfname;
					previewCnt++;
				}
				else{
					appimgpath = GlobalValues.appImgPath;
					String tempserverimgpath = serverimgpath+""+storyid+"/"+previewServerFname;
					
					// The story id from the JSON becomes a folder name, so a preview is fetched
					// only when StoryTime/storyid resolves inside StoryTime; an id such as "../x"
					// resolves outside and gets no preview.
					File storyRoot = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/");
					if(isInsideDir(storyRoot, new File(storyRoot, storyid))){
						// Arguments are the preview URL, the local story folder and the row index
						// as text; the index tells the task which arrPreviewImg slot to fill.
						new DownloadFileAsync().execute(tempserverimgpath,(appimgpath+storyid),Integer.toString(i));
					}
				}	
			}	 
			 
    	} 
    	catch(Exception e){
    			System.out.println("<========Exception=============>"+e);
				e.printStackTrace();
    	}
  }
	
	/**
	 * Builds the remaining arrays and sets a new adapter on every call, which is why the delete
	 * path also calls it to redraw the rows. resumePendingDownload runs last because it needs the
	 * adapter to map ids to rows.
	 */
	public void showStories(){
		dialog.dismiss();
		Log.d("INFO", "Inside show stories");
		 
		LinearLayout linLayout = (LinearLayout) findViewById(R.id.linearbackground);
		linLayout.setVisibility(View.VISIBLE);
	
		arrTitle = new String[StoryTimeJSONParser.result_story.size()];
		arrDesc = new String[StoryTimeJSONParser.result_story.size()];
		arrDownloadSize = new String[StoryTimeJSONParser.result_story.size()];
		arrPrice= new String[StoryTimeJSONParser.result_story.size()];
		arrImgCnt = new int[StoryTimeJSONParser.result_story.size()];
		arrAudioCnt = new int[StoryTimeJSONParser.result_story.size()];
		
		
		for(int i=0;i<StoryTimeJSONParser.result_story.size();i++){
			
			arrTitle[i]=StoryTimeJSONParser.result_story.get(i).st_Name;
			arrDesc[i] = StoryTimeJSONParser.result_story.get(i).st_Desc;
			arrPrice[i]=StoryTimeJSONParser.result_story.get(i).st_Price;
			arrImgCnt[i] = StoryTimeJSONParser.result_story.get(i).st_ImageCount;
			arrAudioCnt[i] = StoryTimeJSONParser.result_story.get(i).st_AudioCount;
				
			// sizeInfo is indexed by the same i as result_story.
			str_size_galaxy=StoryTimeJSONParser.result_story.get(i).sizeInfo.get(i).size_galaxy;
			str_size_android=StoryTimeJSONParser.result_story.get(i).sizeInfo.get(i).size_android;
			str_size_galaxy_dup = StoryTimeJSONParser.result_story.get(i).sizeInfo.get(i).size_galaxy_dup;
			str_size_audio = StoryTimeJSONParser.result_story.get(i).sizeInfo.get(i).size_audio;				
				 
			// Download size is the image set plus the audio, rounded to two decimals, e.g. galaxy
			// "12.5" and audio "3.25" give "15.75". The row shows this string, and enoughMemory
			// parses it again as megabytes.
			if(GlobalValues.width==1024){
				arrDownloadSize[i]=String.format("%.2f", Float.parseFloat(str_size_galaxy)+Float.parseFloat(str_size_audio));
			}
			else{
				arrDownloadSize[i]=String.format("%.2f", Float.parseFloat(str_size_android)+Float.parseFloat(str_size_audio));
			}
		}

		storyListContentAdapter = new myAdapter(this,arrStoryid);
		storyList.setAdapter(storyListContentAdapter);
		
		resumePendingDownload();	
	}
	
	/**
	 * Returns true only when the folder was removed and a "mystories" list existed. In that case
	 * it rewrites the list without the id, removes the per-story keys that updateSharedPref wrote,
	 * and points defaultStory back to the free story if it named the deleted one. Exceptions are
	 * logged and give false.
	 */
	public Boolean deleteStory(String storyId){
		 
		Boolean retflag = false;
		
		try{
    		File sdCard = Environment.getExternalStorageDirectory();
    		File storydir = new File (sdCard.getPath() + "/StoryTime/",storyId);
    		 System.out.println("storydir"+storydir.getAbsolutePath());
    		// The containment check runs before the recursive delete, so an id that resolves
    		// outside StoryTime deletes nothing.
    		if(isInsideDir(new File(sdCard.getPath() + "/StoryTime/"), storydir) && deleteNon_EmptyDir(storydir)){
    			System.out.println("file deleted");
    			String downloadedStories = userPreferences.getString("mystories", "NA");
    			SharedPreferences.Editor editor = userPreferences.edit();
				if(!downloadedStories.equals("NA")){
					// Rebuilds the list without the id, e.g. "a,b,c" minus "b" gives "a,c";
					// removing the only id stores "".
					String[] temparr = downloadedStories.split(",");
					String downloadedStorystr = "";
					for(int i=0;i<temparr.length;i++){
						if(!temparr[i].equals(storyId)){
							if(downloadedStorystr.equals(""))
								downloadedStorystr = temparr[i];
							else
								downloadedStorystr+=","+temparr[i];
						}
					}
					
					editor.putString("mystories", downloadedStorystr);
					editor.remove(storyId+"_desc");
					editor.remove(storyId+"_title");
					editor.remove(storyId+"_size");
					editor.remove(storyId+"_imgcnt");
					editor.remove(storyId+"_audcnt");
					
					String defaultStory = userPreferences.getString("defaultStory", "NA");
					if(defaultStory.equals(storyId)){
						editor.putString("defaultStory", GlobalValues.freeStory);
					}
					editor.commit();
					retflag=true;
					System.out.println("downloaded"+downloadedStorystr);
				}
    		}
    		else{
    			retflag = false;
    			System.out.println("file not deleted");
    		}
    		
		}
    	catch(Exception e){
    		e.printStackTrace();
    	}
		return retflag;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
	 * stops a sibling such as "StoryTime2" from matching the prefix of "StoryTime". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes children first, because File.delete removes only empty directories. The first
	 * failure stops the walk and returns false, leaving the rest in place; a plain file is simply
	 * deleted.
	 */
	public static boolean deleteNon_EmptyDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteNon_EmptyDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}

	/**
	 * "pendingdownload" lists stories whose download was started but not finished; each is
	 * restarted through download with its row index looked up in the adapter.
	 */
	public void resumePendingDownload(){
		
		String pendingstories = userPreferences.getString("pendingdownload", "NA");
		if(!pendingstories.equals("NA")){
		
			System.out.println("in pending download");
			pendingdownload=true;
			// A single id with no comma splits into a one-element array, so the loop handles that
			// case too.
			String[] temparr = pendingstories.split(",");
			System.out.println("in pending"+pendingstories);
			System.out.println("temparr"+temparr[0]);
			if(temparr.length ==0){
				int position = storyListContentAdapter.getPosition(pendingstories);
				System.out.println("pos:"+position);
				download(pendingstories,position);
			}
			else{
				for(int i=0;i<temparr.length;i++){
					String storyid = temparr[i];
					int position = storyListContentAdapter.getPosition(storyid);
					System.out.println("pos in loop:"+position);
					download(storyid,position);
				}	
			}
		}
	}
	
	/**
	 * Looks for an exact entry in the comma-separated "boughtstories" list, so id "1" does not
	 * match an entry "12".
	 */
	public boolean hasBought(String storyid){
		
		String boughtStories = userPreferences.getString("boughtstories", "NA");
		
		if(!boughtStories.equals("NA") || !boughtStories.equals("")){
    		String[] temparr = boughtStories.split(",");
    		if(temparr.length!=0){
    			
    			
    			for(int i=0;i<temparr.length;i++){
    				if(temparr[i].equals(storyid)){
            			return true;
        			}
    			}
    			return false;
    		}
    		else{
    			if(storyid.equals(boughtStories)){
        			return true;
        		}
    		}
    	}
		return false;
	}
	
	/**
	 * Same lookup against "mystories", which updateSharedPref extends only after every file of a
	 * story has been processed.
	 */
	public boolean hasDownloaded(String storyid){
		
		String myStories = userPreferences.getString("mystories", "NA");
    	if(!myStories.equals("NA") || !myStories.equals("")){
    		String[] temparr = myStories.split(",");
    		if(temparr.length!=0){
    			
    			for(int i=0;i<temparr.length;i++){
    				if(temparr[i].equals(storyid)){
            			return true;
        			}
    			}
    			return false;
    		}
    		else{
    			if(storyid.equals(myStories)){
        			return true;
        		}
    		}
    	}
		return false;
	}
	
	/**
	 * The settings below apply only when this call creates the PayPal instance; an existing
	 * instance is used as it is. Runs on the checkout worker thread.
	 */
	private void initLibrary ()
	{
		System.out.println(" in init");
		pp = PayPal.getInstance();
		if (pp == null) {
			System.out.println("in pp null");
			pp = PayPal.initWithAppID(this, appID, server);
			pp.setLanguage("en_US");
			pp.setFeesPayer(0);
			pp.setShippingEnabled(false);
			pp.setDynamicAmountCalculationEnabled(false);
		}
	}
	
	/**
	 * A generic dialog whose OK only closes it. hRefresh calls it on the main thread, and download
	 * calls it directly.
	 */
	public void showFailure(){
	
		AlertDialog finalAlert = new AlertDialog.Builder(MoreBooks.this)
							.setMessage("Try again later!")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).setCancelable(false).create();
		finalAlert.show();
	}


	/**
	 * Builds a USD payment with one invoice item, quantity 1, priced at the row's price. The price
	 * text goes straight into BigDecimal, so non-numeric text throws, and the checkout thread then
	 * reports a failure. The custom id carries the row index so onActivityResult can find the
	 * story.
	 */
	private PayPalPayment simplePayment(String storyid,String price,String title,int storyind)	{
		
		PayPalPayment payment = new PayPalPayment();
		payment.setCurrencyType("USD");
		payment.setRecipient(GlobalValues.paypalEmail);
		payment.setSubtotal(new BigDecimal(price));
		payment.setPaymentType(0);
		
		PayPalInvoiceData invoice = new PayPalInvoiceData();

		PayPalInvoiceItem item1 = new PayPalInvoiceItem();
		item1.setName(title);
		System.out.println("paypal item title"+title);
		item1.setTotalPrice(new BigDecimal(price));
		item1.setUnitPrice(new BigDecimal(price));
		item1.setQuantity(1);

		invoice.getInvoiceItems().add(item1);
		payment.setInvoiceData(invoice);

		payment.setMerchantName("StoryTime-"+title);
		payment.setCustomID(Integer.toString(storyind));

		return payment;
	}
	
	/**
	 * Acts only on this activity's request code. On success the row index comes back from the
	 * payment's custom id, and the story is recorded as bought before its download starts, so a
	 * failed download still leaves a download button on the row.
	 */
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
		if (requestCode == request) {
			if (resultTitle.equals("SUCCESS")) {	
				String storyind =payment.getCustomID();
				
				int storypos = Integer.parseInt(storyind);
				String storyid = arrStoryid[storypos];
				System.out.println("in success"+storyid);
				
				updateSharedPref(storyid, "boughtstories",storypos);
				System.out.println("ind:"+storypos);
				pendingdownload=false;
				download(storyid,storypos);		
			} 
			else if (resultTitle.equals("FAILURE")) {
				System.out.println("in fail");
			} 
			else if (resultTitle.equals("CANCELED")) {
				System.out.println("in cancel");
			} 	
		}
    }
	
	/**
	 * Appends storyid to the comma-separated list under prefname unless it is already there, e.g.
	 * "a,b" plus "c" gives "a,b,c", "a,b" plus "b" stays "a,b", and a missing key ("NA") gives
	 * just "c". For "mystories" it also stores the row's details under id-suffixed keys and
	 * removes the id from "pendingdownload".
	 */
	public void updateSharedPref(String storyid,String prefname,int storypos){
		
		String stories  = userPreferences.getString(prefname, "NA");
		String updatestr;
		if(stories.equals("NA")){
			updatestr = storyid;
		}
		else{
			Boolean flag=false;
			String[] temparr = stories.split(",");
			if(temparr.length!=0){
				for(int i=0;i<temparr.length;i++){
					String temp = temparr[i];
					if(temp.equals(storyid)){
						flag=true;
						break;
					}
				}
				if(flag==false){
					updatestr = stories+","+storyid;
				}
				else{
					updatestr = stories;
				}
			}
			else{
				if(!stories.equals(storyid)){
					updatestr = stories+","+storyid;
				}	
				else{
					updatestr = stories;
				}
			}
		} 
		
		System.out.println("in update pref:"+prefname+"="+updatestr);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putString(prefname, updatestr);
		editor.commit();

		if(prefname.equals("mystories")){
			editor.putString(storyid+"_desc",arrDesc[storypos]);
			editor.putString(storyid+"_title",arrTitle[storypos]);
			editor.putString(storyid+"_size",arrDownloadSize[storypos]);
			editor.putInt(storyid+"_imgcnt",arrImgCnt[storypos]);
			editor.putInt(storyid+"_audcnt",arrAudioCnt[storypos]);
			
			// Takes a finished story off the pending list so resumePendingDownload won't start it
			// again, e.g. "a,b" after finishing "a" becomes "b"; finishing the last id removes the
			// key.
			String pendingstories = userPreferences.getString("pendingdownload", "NA");
			if(!pendingstories.equals("NA")){
				String[] temparr = pendingstories.split(",");
				
				if(temparr.length !=0){
					String pendingstr="";
					for(int i =0;i<temparr.length;i++){
						if(!temparr[i].equals(storyid)){
							if(pendingstr.equals(""))
								pendingstr=temparr[i];
							else
								pendingstr+=","+temparr[i];
						}
					}
					if(pendingstr.equals(""))
						editor.remove("pendingdownload");
					else 
						editor.putString("pendingdownload", pendingstr);
					editor.commit();
				}
				else{
					editor.remove("pendingdownload");
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Checks the id's path, shows a horizontal progress bar, checks the card and free space, marks
	 * the story pending and starts a worker thread. The worker skips files that are already
	 * complete, so a retry or resume fetches only missing or short files. Results reach imgHandler
	 * through strFlag.
	 */
	public void download(String storyid,int storypos){

		File storyTimeDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/");
		// Ids that resolve outside StoryTime are refused before any folder is created.
		if(!isInsideDir(storyTimeDir, new File(storyTimeDir, storyid))){
			showFailure();
			return;
		}

		progDialog=new ProgressDialog(myApp);	
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMessage("Downloading...");
		progDialog.incrementProgressBy(0);
		progDialog.setCancelable(false);
		progDialog.show();
		
		if(checkSDCardStatus()){
			String memoryResult = enoughMemory(storypos);
			if(memoryResult.equals("true")){
				// Marking the story pending before any file is fetched means that if the app stops
				// midway, the next showStories restarts it.
				updateSharedPref(storyid, "pendingdownload",storypos);
				
				// The worker reads these fields, not method parameters, so they always describe
				// the most recently started download.
				totprogcnt=0;									
				downloadedStoryid = storyid;
				downloadedStoryPos = storypos;
				imgpgcnt = arrImgCnt[storypos];
				audcnt = arrAudioCnt[storypos];
				serverimgpath1 = serverimgpath+""+storyid+"/"+serverImgFolder+"/";
				serveraudpath = serverimgpath+""+storyid+"/Audio/";
				
				// The doubled slash from "/StoryTime/"+"/" is collapsed by java.io.File's path
				// normalisation.
				File storyDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid+"/"+appImgFolder);
				storyDir.mkdirs();
				
				File audDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid+"/"+"audio");
				audDir.mkdirs();
				
				SDcardPath = Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid;
				
				// Lets imgHandler act on this worker's result; onDestroy clears it so a late
				// result is ignored.
				threadflag=true;
				
				new Thread() {
					public void run() {
						try{
							// The per-file step uses integer division, e.g. 10 images and 5 audio
							// files give 100/15 = 6 per file.
							int prog = 100/(imgpgcnt+audcnt);
						
							// Images are named 0.jpg to (n-1).jpg and audio files 1.mp3 to n.mp3,
							// both on the server and locally.
							for(int i=0;i<imgpgcnt;i++){
								String filename = Integer.toString(i)+".jpg";
								String serverimgpath2 = serverimgpath1+"/"+filename; 
								boolean continueflag=false;
								   
								URL url = new URL(serverimgpath2);
								File file = new File(SDcardPath+"/"+appImgFolder+"/"+filename);
								URLConnection ucon = url.openConnection();
								ucon.setConnectTimeout(10000*6);
								ucon.setReadTimeout(10000*6);
								InputStream is = ucon.getInputStream();
								int serverFileSize = ucon.getContentLength();
								if(!file.exists()){
									continueflag=true;
								}
								else 
								{
									// A stored image is the prefix plus the server's bytes, so it
									// counts as complete when its length equals the content length
									// plus garbagelength, e.g. 50000 plus a 16-byte prefix is
									// 50016. The connection is opened even when the file is
									// skipped, and it is closed below.
									if(serverFileSize + garbagelength != file.length())
										continueflag=true;
								}
								
								if(continueflag){
									BufferedInputStream bis = new BufferedInputStream(is);
									ByteArrayBuffer baf = new ByteArrayBuffer(100);
									// To add garbage value in the beginning of the file.
									baf.append(GlobalValues.garbageval.getBytes(), 0, garbagelength);
									// The whole file is collected in memory before the output file
									// is opened, so a read that fails midway never overwrites the
									// local file.
									int current = 0;
									while ((current = bis.read()) != -1) {
										baf.append((byte) current);
									}
									FileOutputStream fos = new FileOutputStream(file);
									fos.write(baf.toByteArray());
									fos.close();
								}
								is.close();
								
								progDialog.incrementProgressBy(prog);
								totprogcnt++;
							}
				
								for(int j=1;j<=audcnt;j++){
									String filename = Integer.toString(j)+".mp3";
									boolean continueflag=false;
									
									URL audurl = new URL(serveraudpath+"/"+filename);
									File file = new File(SDcardPath + "/audio/"+filename);
									URLConnection ucon = audurl.openConnection();
									ucon.setConnectTimeout(10000*6);
									ucon.setReadTimeout(10000*6);
									InputStream is = ucon.getInputStream();
									int serverFileSize = ucon.getContentLength();
									if(!file.exists()){
										continueflag=true;
									}
									else 
									{
										// Audio is stored without the prefix, so its length must
										// equal the content length exactly.
										if(serverFileSize!= file.length())
											continueflag=true;
									}
									
									if(continueflag){
										BufferedInputStream bis = new BufferedInputStream(is);
										ByteArrayBuffer baf = new ByteArrayBuffer(100);
										int current = 0;
										while ((current = bis.read()) != -1) {
											baf.append((byte) current);
										}
										FileOutputStream fos = new FileOutputStream(file);
										fos.write(baf.toByteArray());
										fos.close();
									}
									is.close();
									progDialog.incrementProgressBy(prog);
									totprogcnt++;
								}	
							
								// Each loop pass increments totprogcnt and any exception jumps to
								// the catch, so reaching this check with a matching count means
								// every file was processed.
								if(totprogcnt == (imgpgcnt+audcnt)){
									// Recording the story in "mystories" also removes it from
									// "pendingdownload", before the handler opens the reader.
									updateSharedPref(downloadedStoryid, "mystories",downloadedStoryPos);
									strFlag ="downloaded";
									imgHandler.sendEmptyMessage(0);
								}
								else{
									strFlag = "conerror";
									imgHandler.sendEmptyMessage(0);
								}
							}
							catch(Exception e){
								strFlag="conerror";
								e.printStackTrace();
								imgHandler.sendMessage(imgHandler.obtainMessage());
							}
						}
				}.start();
		
				
			}
			else if(memoryResult.equals("false")){
				// "false" means the card has less free space than the story's size.
				progDialog.dismiss();
				AlertDialog memErralert = new AlertDialog.Builder(MoreBooks.this)
				.setMessage("Not enough space on SD Card")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
					}
				})
				.setCancelable(false)
				.create();
				memErralert.show();
				
			}
			else if(memoryResult.equals("error")){
				// "error" means the size could not be parsed or StatFs failed; the dialog's button
				// leaves for Main.
				progDialog.dismiss();
				AlertDialog.Builder alertbox = new AlertDialog.Builder(myApp);  
				alertbox.setMessage("Some problem occurred.Please Retry!");  
				alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()  {  
					public void onClick(DialogInterface arg0, int arg1) {  
						MoreBooks.this.finish();
						Intent startIntent = new Intent(MoreBooks.this,Main.class);
						startActivity(startIntent);
					}
				});  
				alertbox.show();
			}
		}
		else{
			progDialog.dismiss();
			AlertDialog sdCarderrAlert = new AlertDialog.Builder(MoreBooks.this)
				.setMessage("Please Check SD Card")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
					}
				})
				.setCancelable(false)
				.create();
			sdCarderrAlert.show();
		}	
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED, which is readable and writable, and in that state it
	 * also makes sure the StoryTime root folder exists. Read-only and every other state return
	 * false.
	 */
	public boolean checkSDCardStatus(){
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		    File sdCard = Environment.getExternalStorageDirectory();
    		File dir = new File (sdCard.getAbsolutePath() + "/StoryTime/");
	        if(dir.exists()&&dir.isDirectory())
	        {
	        	System.out.println("Directory is already created on SD-Card");
	        }
	        else
	        {
	        	dir.mkdirs();
	        } 
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}
		else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	
	/**
	 * Returns one of three strings: "true", "false" or "error".
	 */
	public String enoughMemory(int storypos){
	 
		String s= "error";
		try{
			float storyDwnldSize=Float.parseFloat(arrDownloadSize[storypos]);
			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			// Integer division truncates to whole mebibytes, e.g. a 15.75 MB story with 15.9 MiB
			// free compares 15 >= 15.75 and gives "false".
			long megAvailable = bytesAvailable / 1048576;
			System.out.println("Megs :" + megAvailable+"story:"+storyDwnldSize);
			
			if(megAvailable>=storyDwnldSize)
				s="true";
			else
				s="false";
		}
		catch(Exception e){}
    
		return s;
	}
		
	/**
	 * Clearing threadflag makes imgHandler ignore a worker result that arrives after the activity
	 * is gone.
	 */
	public void onDestroy(){
	  	 super.onDestroy();
	  	 threadflag=false;
	  	 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Intent startIntent;
		try{
			String defaultStory = userPreferences.getString("defaultStory", "NA");
	
			GlobalValues.history.pop();
			if(GlobalValues.history.size()==0){
				startIntent = new Intent(MoreBooks.this,Main.class);
			}
			else if(GlobalValues.history.peek().equals("ReadStory")){
						startIntent = new Intent(MoreBooks.this,ReadStory.class);
						startIntent.putExtra("com.storytime.storyid", defaultStory);
						startIntent.putExtra("com.storytime.voiceflag", GlobalValues.historyVoice);
						
			}
			else if(GlobalValues.history.peek().equals("ReadNow")){
						startIntent = new Intent(MoreBooks.this,ReadNow.class);
						startIntent.putExtra("com.storytime.storyid", defaultStory);
			}
			else if(GlobalValues.history.peek().equals("MyBooks"))
				startIntent = new Intent(MoreBooks.this,MyBooks.class);
			else
				startIntent = new Intent(MoreBooks.this,Main.class);
			 
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
		 
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			startActivity(startIntent);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	} 
	
	/**
	 * Shows the network-error dialog again if the user left before answering it; its buttons clear
	 * alertflag.
	 */
	public void onResume(){
		super.onResume();
			System.out.println("in morebooks resume");
			if(alertflag==true){
				errAlert.show();
			}
	}
	
	/**
	 * Its items are story ids; getView reads every other row value from the parallel arrays by
	 * position.
	 */
	class myAdapter extends ArrayAdapter<String>{
		
		public myAdapter(Activity context, String[] objects) {
			super(context,rowLayout, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			
	        // Recycled rows keep the previous row's state, so every visibility, image and tag
	        // below is set again on each call.
	        View v = convertView;
	       
	        if (v == null) { 
	            LayoutInflater inflater =  (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(rowLayout,null);
	          
	        }
	        delview=v;
	        ImageView imgPreview =  (ImageView)v.findViewById(R.id.imgpreview);
	        // Setting width of the preview image.
	        int tempwidth = (storyList.getWidth()*40)/100;
	        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams( tempwidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        imgPreview.setLayoutParams(layoutParams1);
	        
	        TextView txtTitle =  (TextView)v.findViewById(R.id.textheader);
	        TextView txtDesc =  (TextView)v.findViewById(R.id.txtdesc);
	        TextView txtDownloadSize =  (TextView)v.findViewById(R.id.txtdownloadvalue);
	        TextView txtPriceValue =  (TextView)v.findViewById(R.id.txtpricevalue);
	        ImageView imgBtn =  (ImageView)v.findViewById(R.id.btn);	        
	        ImageView freeTag = (ImageView)v.findViewById(R.id.freetag);
	        ImageView delBtn = (ImageView)v.findViewById(R.id.delbtn);
	        delBtn.setVisibility(View.GONE);
	       
	        // The free story's preview comes from the assets; others are decoded from the file
	        // path DownloadFileAsync stored, and a null path or undecodable file falls back to the
	        // app icon.
	        if(arrStoryid[position].equals(GlobalValues.freeStory)){
	           try{
			 		InputStream is = getAssets().open(arrPreviewImg[position]);	
			 		BufferedInputStream bis = new BufferedInputStream(is);
			 		Bitmap bitmap = BitmapFactory.decodeStream(bis);
			 		imgPreview.setImageBitmap(bitmap);
			 		
			 	}
			 	catch(IOException e){
			 		e.printStackTrace();
			 	} 
	        }
	        
	        else if(arrPreviewImg[position]!=null ){
	        	
	        	if(BitmapFactory.decodeFile(arrPreviewImg[position])!=null){
	        		Bitmap myBitmap = BitmapFactory.decodeFile(arrPreviewImg[position]);
	        		Bitmap bm=Bitmap.createBitmap(myBitmap);
	        		imgPreview.setImageBitmap(bm);
	        	}
	        	else {
		        	imgPreview.setImageResource(R.drawable.st_icon);
	        	}
			}
	        else{
	        	imgPreview.setImageResource(R.drawable.st_icon);
	        }
	        
	        // The default state is "buy". The checks below override it in order: price "0.0"
	        // (except the free story) gives "download" with the free tag, a downloaded story gives
	        // "read", and otherwise a bought story gives "download".
	        imgBtn.setImageResource(R.drawable.btn_buy);
	        imgBtn.setTag("buy");
	        txtPriceValue.setText(" $ "+arrPrice[position]);
	        txtDownloadSize.setText(arrDownloadSize[position]+" MB");
	        freeTag.setVisibility(View.GONE);
	        LinearLayout linPrice = (LinearLayout)v.findViewById(R.id.linprice);
	        linPrice.setVisibility(View.VISIBLE);
	      	LinearLayout linDownloadsize = (LinearLayout)v.findViewById(R.id.lindownloadsize);
	        linDownloadsize.setVisibility(View.VISIBLE);
	        // Price is compared as text, so only the exact string "0.0" counts as free.
	        if(arrPrice[position].equals("0.0") && !arrStoryid[position].equals(GlobalValues.freeStory)){
	        	linPrice.setVisibility(View.GONE);
	        	imgBtn.setImageResource(R.drawable.btn_download);
	        	freeTag.setVisibility(View.VISIBLE);
	        	imgBtn.setTag("download");
	        }
	        // Checked before hasBought, so a story that is both bought and downloaded shows
	        // "read"; the free story never gets a delete button.
	        if(hasDownloaded(arrStoryid[position])){
	        	linPrice.setVisibility(View.GONE);
	        	linDownloadsize.setVisibility(View.GONE);
	        	freeTag.setVisibility(View.GONE);
	        	imgBtn.setImageResource(R.drawable.btn_read);
	        	imgBtn.setTag("read");
	        	if(!arrStoryid[position].equals(GlobalValues.freeStory))
	        		delBtn.setVisibility(View.VISIBLE);
	        }
	        else if(hasBought(arrStoryid[position])){
	        	System.out.println("arrDownloadsize"+arrDownloadSize[position]);
	        	linPrice.setVisibility(View.GONE);
	        	freeTag.setVisibility(View.GONE);
	        	txtDownloadSize.setText(arrDownloadSize[position]+" MB");
	        	imgBtn.setImageResource(R.drawable.btn_download);
	        	imgBtn.setTag("download");
	        }
	        
	        txtTitle.setText(arrTitle[position]);
	        txtDesc.setText(arrDesc[position]);
	        
	        imgBtn.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					
					String storyid = arrStoryid[position]; 
		       		
					 // The tag set in getView chooses the action.
					 if(v.getTag().equals("buy")){
						// Storage and free space are checked before checkout, so a purchase is not
						// made for a story that could not be stored. Library start and checkout
						// run on a worker thread, and failures go through hRefresh.
						if(checkSDCardStatus()){
							String memoryResult = enoughMemory(position);
							if(memoryResult.equals("true")){
					    		progDialog = ProgressDialog.show(MoreBooks.this, "Loading Paypal",
					        			"Please wait....", true,true);
											new Thread() {
												public void run() {
													try {
														PayPalActivity._paypal = null;
														initLibrary();
														System.out.println(" afte init");
														if (PayPal.getInstance().isLibraryInitialized()) {
															payment = simplePayment(arrStoryid[position],arrPrice[position],arrTitle[position],position);
															Intent checkoutIntent = PayPal.getInstance().checkout(payment, MoreBooks.this,new ResultDelegate());
														
															checkoutIntent.putExtra("com.storytime.storyid", arrStoryid[position]);
														
															// Uses the same request code that onActivityResult
															// checks.
															startActivityForResult(checkoutIntent,request);
															progDialog.dismiss();
														} 
														else {
														
																hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
																progDialog.dismiss();
														}
													} 
													catch (Exception e1) 
													{
														hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
														progDialog.dismiss();
													}
									}
									}.start();
							}
							else if(memoryResult.equals("false")){
								AlertDialog memErralert = new AlertDialog.Builder(MoreBooks.this)
								.setMessage("Not enough space on SD Card")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) { 
									}
								})
								.setCancelable(false)
								.create();
								memErralert.show();
								
							}
							else if(memoryResult.equals("error")){
								AlertDialog.Builder alertbox = new AlertDialog.Builder(myApp);  
								alertbox.setMessage("Some problem occurred.Please Retry!");  
								alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()  {  
									public void onClick(DialogInterface arg0, int arg1) {  
										MoreBooks.this.finish();
										Intent startIntent = new Intent(MoreBooks.this,Main.class);
										startActivity(startIntent);
									}
								});  
								alertbox.show();
							}
						}
						else{
							AlertDialog sdCarderrAlert = new AlertDialog.Builder(MoreBooks.this)
								.setMessage("Please Check SD Card")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) { 
									}
								})
								.setCancelable(false)
								.create();
							sdCarderrAlert.show();
						}
					}
					else if(v.getTag().equals("download")){
						
						// Marks this download as started by the user rather than by
						// resumePendingDownload.
						pendingdownload=false;
						download(storyid,position);
					}
					else if(v.getTag().equals("read")){
														
						// A non-free story opens only when its local image and audio folders hold
						// exactly the expected file counts; any mismatch offers a new download.
						// The free story skips this check.
						if(!storyid.equals(GlobalValues.freeStory)){
						
							File storyDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid);
							File imgDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid+"/"+appImgFolder);
							File audDir = new File(Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+"/"+storyid+"/audio");
							String[] tempimg = imgDir.list();
							String[] tempaud = audDir.list();
						
							if(storyDir.exists() && tempimg != null && tempaud != null && tempimg.length == arrImgCnt[position] && tempaud.length == arrAudioCnt[position]){
					
								SharedPreferences.Editor editor = userPreferences.edit();
								editor.putString("defaultStory", storyid);
								editor.commit();
	
								Intent intentReadNow = new Intent(MoreBooks.this,ReadNow.class);
								intentReadNow.putExtra("com.storytime.storyid",storyid);
								// Finishing before starting the reader leaves only the history
								// stack to decide where back navigation goes.
								finish();
								startActivity(intentReadNow);
							}
							else{
								// Keeps the id for the dialog listener, which starts the download
								// again on "Yes".
								readStoryid=storyid;
								
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        switch (which){
						
								        case DialogInterface.BUTTON_POSITIVE:
								        	pendingdownload=false;
											download(readStoryid,position);
								            break;

								        case DialogInterface.BUTTON_NEGATIVE:
								            dialog.dismiss();
								            break;
								        }
								    }
								};
								
								AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
								builder.setCancelable(false);
								builder.setMessage("Ops! This story seems to be corrupted. Do you want to download it again. Its Free!")
								    .setPositiveButton("Yes", dialogClickListener)
								    .setNegativeButton("No,Later", dialogClickListener).show();	
							}
						}
						else{
						 
							SharedPreferences.Editor editor = userPreferences.edit();
							editor.putString("defaultStory", storyid);
							editor.commit();

							Intent intentReadNow = new Intent(MoreBooks.this,ReadNow.class);
							intentReadNow.putExtra("com.storytime.storyid",storyid);
							finish();
							startActivity(intentReadNow);
						}
					}
				}
	        });
	        
	        delBtn.setOnClickListener(new View.OnClickListener() {
	        	
				public void onClick(View clickedView) {
					
					AlertDialog.Builder alertbox = new AlertDialog.Builder(myApp);  
					alertbox.setTitle("Warning!");
					alertbox.setInverseBackgroundForced(true);
					alertbox.setMessage("Are you sure you want to delete this story?");  
					alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener()  {  
						public void onClick(DialogInterface arg0, int arg1) { 
							// After a successful delete, showStories rebuilds the adapter, so the
							// row returns to its buy or download state.
							if(deleteStory(arrStoryid[position])){
								showStories();
							}
							else{
								AlertDialog loaderrAlert = new AlertDialog.Builder(myApp)
			    					.setTitle("Error!")
			    					.setMessage("Error while deleting Story!")
			    					.setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
								loaderrAlert.show();	
							}
						}
					});  
					
					alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener()  {  
						public void onClick(DialogInterface arg0, int arg1) {  
							
						}  
					});
					alertbox.show();
				}
	        });
			return v;
		}
	}
	
	/**
	 * Takes the preview URL, the local story folder and the row index. It downloads only when the
	 * preview file is missing, then stores the file's absolute path in arrPreviewImg[index];
	 * onPostExecute runs on the main thread and redraws the list.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		    
	@Override
	protected String doInBackground(String... path) {
		try {

			File f1 = new File(path[1] + "/" + previewfname);

			// An existing preview is reused as it is, with no size check.
			if (!f1.exists()) {
				System.out.println("file not exist"+f1.getAbsolutePath());
				File tempfile = new File(path[1]);
				if (!tempfile.exists()) {
					try {
						// File.mkdir creates only the last folder level, so the parent path must
						// already exist.
						tempfile.mkdir();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				URL url = new URL(path[0]);
				
				File file = new File(path[1] + "/" + previewfname);

				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				ByteArrayBuffer baf = new ByteArrayBuffer(100);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				is.close();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baf.toByteArray());
				fos.close();
			}
			// Runs whether the file was fetched now or was already present, so previewCnt counts
			// each preview that is ready.
			previewCnt++;
			String finalimgpath = path[1] + "/" + previewfname;
			int index = Integer.parseInt(path[2]);
			arrPreviewImg[index] = new File(finalimgpath)
					.getAbsolutePath();

		} catch (Exception asynce) {
			asynce.printStackTrace();

		}
		return null;
	}

	protected void onPostExecute(String imagePath) {
		try {
			// Redraws the rows so getView picks up the newly filled preview path.
			storyListContentAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}
	}
	
	 /**
	  * Runs on the main thread at the end of a story download and does nothing once threadflag is
	  * false. On success it makes the story the default and opens ReadNow. On "conerror" it asks
	  * whether to resume: "Yes" calls download again and skips complete files, "No,Later" goes to
	  * Main.
	  */
	 private Handler imgHandler = new Handler() {
     public void handleMessage(Message msg) {
        if(threadflag==true){
        	// Lower-case "downloaded" is the story worker's success value, distinct from the
        	// catalogue's "Downloaded".
        	if(strFlag.equals("downloaded")){
        		progDialog.dismiss();	
        		
       			SharedPreferences.Editor editor = userPreferences.edit();
        		editor.putString("defaultStory", downloadedStoryid);
				editor.commit();			
        		threadflag=false;
        		Intent intentReadNow = new Intent(MoreBooks.this,ReadNow.class);
				intentReadNow.putExtra("com.storytime.storyid",downloadedStoryid);
				finish();
				startActivity(intentReadNow);
        	}
        	else if(strFlag.equals("conerror")){
        		// Only the worker's "conerror" reaches here; the story stays in "pendingdownload",
        		// so a later visit resumes it.
        		progDialog.dismiss();	
        	
				try{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	alertflag=false;
					        	threadflag=false;
								download(downloadedStoryid,downloadedStoryPos);
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					        	threadflag=false;
					            alertflag=false;
					        	MoreBooks.this.finish();
					        	Intent startIntent = new Intent(MoreBooks.this,Main.class);
								startActivity(startIntent);
					        }
					    }
					};
				
					// Set before the dialog is shown so that onResume can show errAlert again if
					// the user leaves and comes back without answering.
					alertflag=true;
					errAlertbuilder = new AlertDialog.Builder(myApp);
					errAlertbuilder.setCancelable(false);
					errAlert = errAlertbuilder.setMessage("Ops! There was a network error. Downloading was paused. Do you want to resume?")
					    .setPositiveButton("Yes", dialogClickListener)
					    .setNegativeButton("No,Later", dialogClickListener).show();	
					
				}
				catch(Exception e){
					e.printStackTrace();
				}
        		
           }	
        }	
        }
	 };
	 

}
