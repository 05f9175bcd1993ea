/*
 * Lists the stories that the "StoryInfo" preferences record as downloaded, and lets the user open,
 * re-download or delete each one. onCreate picks layouts and local and server image folders from
 * GlobalValues.width, then reads the comma-separated "mystories" list. showStories turns that list
 * into parallel per-story arrays indexed by list position, and the row adapter, download and
 * enoughMemory all read from them. Opening a stored story first checks that its image and audio
 * folders hold the recorded file counts; if they don't, download fetches every file on a worker
 * thread and imgHandler reports the result on the UI thread through strFlag and threadflag.
 * Deleting removes the story folder and its preference keys, then rebuilds the list.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class MyBooks extends Activity{

	/**
	 * Preferences file "StoryInfo", holding the "mystories" id list, the per-story keys
	 * id+"_title", "_desc", "_size", "_imgcnt" and "_audcnt", and "defaultStory".
	 */
	SharedPreferences userPreferences;
	/**
	 * Story ids split from "mystories". When the key is absent this is the single id "NA", and an
	 * empty string also splits to one empty id, so the list always has at least one row.
	 */
	String[] myStories;
	ListView storyList;
	public int rowLayout;
	/**
	 * Expected image and audio file counts per row, read from id+"_imgcnt" and id+"_audcnt" (0
	 * when missing). They serve both to validate a story on disk and as the number of files to
	 * fetch.
	 */
	int arrImgCnt[],arrAudioCnt[];
	String previewfname,appImgFolder,serverImgFolder,serverimgpath,serveraudpath,serverimgpath1;
	ArrayAdapter<String> storyListContentAdapter;
	/**
	 * Parallel arrays indexed by list position and reallocated by each showStories call. Adapter
	 * rows, download and enoughMemory rely on the same position meaning the same story.
	 */
	String arrPreviewImg[],arrStoryid[],arrTitle[],arrDesc[],arrDownloadSize[];
	StringBuilder strBuilder;
	StoryTimeJSONParser objParse;
	/**
	 * garbagelength is the byte length of GlobalValues.garbageval. Those bytes are written ahead
	 * of each downloaded image, so this length is added to the server size when existing images
	 * are compared.
	 */
	int garbagelength,imgpgcnt,audcnt;
	public Context myApp;
	ProgressDialog dialog=null, progDialog = null;
	String downloadedStoryid;
	/**
	 * The stored position lets a retry from the network-error dialog call download for the same
	 * row. totprogcnt counts the files the worker thread has handled and is checked against
	 * imgpgcnt+audcnt.
	 */
	int downloadedStoryPos,totprogcnt;
	String SDcardPath;
	String readStoryid;
	/**
	 * threadflag is set when a download thread starts, and imgHandler acts only while it is true;
	 * onDestroy clears it. alertflag marks the network-error alert as pending so that onResume
	 * shows it again.
	 */
	boolean threadflag = false,alertflag=false;
	AlertDialog.Builder errAlertbuilder = null;
	AlertDialog errAlert = null;
	/**
	 * Result written by the worker thread, either "downloaded" or "conerror", and read by
	 * imgHandler on the UI thread.
	 */
	String strFlag;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A width of exactly 1024 selects the "galaxy" variants here and again below, for the row
		// layout, preview name, folders and footer.
		if(GlobalValues.width == 1024){
			setContentView(R.layout.books_galaxy);
		}else{
			setContentView(R.layout.books);
		}
		myApp = this;
		// Pushes "MyBooks" onto the shared history stack; onBackPressed pops it and routes by
		// whichever entry is then on top.
		GlobalValues.history.push("MyBooks");
		serverimgpath = GlobalValues.serverImgpath;
		storyList = (ListView) findViewById(R.id.listshowstory);
		storyList.setDivider(null);
		storyList.setCacheColorHint(0);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The list gets 80% of the display height, e.g. an 800 px display gives a 640 px list.
		height = height*80/100;
		LinearLayout.LayoutParams layoutParams = new  LinearLayout.LayoutParams(width,height);
		storyList.setLayoutParams(layoutParams);
		userPreferences = getSharedPreferences("StoryInfo", MODE_PRIVATE);
		myStories = userPreferences.getString("mystories", "NA").split(",");
		garbagelength = GlobalValues.garbageval.getBytes().length;
		//Back Button
		ImageView backBtn = (ImageView) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The activity is finished before Main starts, so Back from Main does not return
				// here.
				finish();
				Intent startIntent = new Intent(MyBooks.this,Main.class);
				startActivity(startIntent);
			}
		});
		//Select Image Resolution
		if(GlobalValues.width == 1024){
			previewfname = "galaxy_preview.jpg";
			rowLayout = R.layout.booksrow_galaxy;
			appImgFolder = "galaxy_images";
			serverImgFolder = "iPad";
			}else{
				previewfname = "preview.jpg";
				rowLayout = R.layout.booksrow;
				appImgFolder = "android_images";
				serverImgFolder = "iPhone@2x";
			}
		// Must run after the resolution fields are set, because showStories and the adapter read
		// previewfname and rowLayout.
		showStories();		
	}
	View btnMoreBook;

	//Fill Ui with Downloadet Book's details 
	public void showStories() {
		Log.d("INFO","Inside show stories");
		LinearLayout linLayout = (LinearLayout) findViewById(R.id.linearbackground);
		linLayout.setVisibility(View.VISIBLE);
		// Arrays are sized to the current myStories, so after a delete the smaller list fully
		// replaces the old one.
		arrStoryid = new String[myStories.length];
		arrTitle = new String[myStories.length];
		arrDesc = new String[myStories.length];
		arrPreviewImg = new String[myStories.length];
		arrDownloadSize = new String[myStories.length];
		arrImgCnt = new int[myStories.length];
		arrAudioCnt = new int[myStories.length];
		for (int i = 0; i < myStories.length; i++) {
			String storyid = myStories[i];
			arrStoryid[i] = storyid;
			arrTitle[i] = userPreferences.getString(storyid+"_title", "NA");
			System.out.println("Title"+arrTitle[i]);
			arrDesc[i] = userPreferences.getString(storyid+"_desc", "NA");
			System.out.println("Desc"+arrDesc[i]);
			arrDownloadSize[i] = userPreferences.getString(storyid+"_size", "NA");
			arrImgCnt[i] = userPreferences.getInt(storyid+"_imgcnt", 0);
			arrAudioCnt[i] = userPreferences.getInt(storyid+"_audcnt", 0);
			// The free story's preview path is relative and is opened from the app assets in
			// getView. Every other preview is an absolute file under GlobalValues.appImgPath.
			if(storyid.equals(GlobalValues.freeStory)){
				arrPreviewImg[i] = storyid +"/"+ previewfname;// For free Story
			}else{
				String finalimgpath = GlobalValues.appImgPath + (storyid+"/"+previewfname);// For Others
				arrPreviewImg[i]= new File(finalimgpath).getAbsolutePath();
			}
		}
		
		//Prepare Footer View
		if(GlobalValues.width == 1024){
			btnMoreBook = getLayoutInflater().inflate(R.layout.morebook_btn_galaxy, storyList, false);
		}else{
			btnMoreBook = getLayoutInflater().inflate(R.layout.morebook_btn, storyList, false);
		}
		btnMoreBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				Intent startIntent = new Intent(MyBooks.this,MoreBooks.class);
				startActivity(startIntent);
				
			}
		});
		storyList.addFooterView(btnMoreBook);
		
		// array adapter
		storyListContentAdapter = new myAdapter(this, arrTitle);
		storyList.setAdapter(storyListContentAdapter);	
		
	
	}
	
	//Show Each Row Data with Customized Layout including Read and Delete Option
	class myAdapter extends ArrayAdapter<String> {

		public myAdapter(Activity context, String[] Strings) {
			super(context, rowLayout, Strings);
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {

			// A recycled convertView may still show another story, so every widget below is set
			// again for this position.
			View v = convertView;
			if (v == null) {
				// Inflate the custom layout.(Row_Layout Size)
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(rowLayout, null);
			}
		
			final ImageView imgPreview = (ImageView) v.findViewById(R.id.imgpreview);
			// The preview width is 40% of the list's current width, e.g. 480 px gives 192 px.
			int tempwidth = storyList.getWidth();
			tempwidth = (tempwidth*40)/100;
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(tempwidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
			imgPreview.setLayoutParams(layoutParams1);
			TextView txtTitle = (TextView) v.findViewById(R.id.textheader);
			TextView txtDesc = (TextView) v.findViewById(R.id.txtdesc);
			ImageView imgBtn = (ImageView) v.findViewById(R.id.btn);
			ImageView delBtn = (ImageView) v.findViewById(R.id.delbtn);
			// The free story's preview comes from the assets and it gets no delete button. An
			// IOException only leaves the image unset.
			if(arrStoryid[position].equals(GlobalValues.freeStory)){
				try{
				InputStream is = getAssets().open(arrPreviewImg[position]);
				Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
				is.close();
				imgPreview.setImageBitmap(bitmap);
				}
				catch(IOException ioe){
						ioe.printStackTrace();
					}
				delBtn.setVisibility(View.GONE);
				
			}else{
				delBtn.setVisibility(View.VISIBLE);
				try{
					if(arrPreviewImg[position]!=null){
					// decodeFile yields no bitmap for a missing or unreadable file, and creating a
					// copy from that throws. The catch then shows st_icon, just as a null path
					// does.
					Bitmap bm = Bitmap.createBitmap(BitmapFactory.decodeFile(arrPreviewImg[position]));
					imgPreview.setImageBitmap(bm);
					}
					else{
						imgPreview.setImageResource(R.drawable.st_icon);
					}
								
				}catch (Exception e) {
					e.printStackTrace();
					imgPreview.setImageResource(R.drawable.st_icon);
				}
			}
			// The shared row layout also carries price and download-size sections, which this list
			// hides.
			LinearLayout linPrice = (LinearLayout) v.findViewById(R.id.linprice);
			linPrice.setVisibility(View.GONE);
			
			LinearLayout linDownloadsize = (LinearLayout) v.findViewById(R.id.lindownloadsize);
			linDownloadsize.setVisibility(View.GONE);
			
			
			imgBtn.setImageResource(R.drawable.btn_read);
			// The click handler only reacts to views tagged "read".
			imgBtn.setTag("read");
			txtTitle.setText(arrTitle[position]);
			txtDesc.setText(arrDesc[position]);
			if(GlobalValues.width == 1024){
				ImageView imgDiv1 = (ImageView) v.findViewById(R.id.cell1);
				imgDiv1.setImageResource(R.drawable.celldivider_galaxy);
				ImageView imgDiv2 = (ImageView) v.findViewById(R.id.cell2);
				imgDiv2.setImageResource(R.drawable.celldivider_galaxy);
			}        
			imgBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					// position is final per row, so each listener reads the arrays at its own row.
					String storyid = arrStoryid[position];
					if(v.getTag().equals("read")){
						if(storyid.equals(GlobalValues.freeStory)){
						SharedPreferences.Editor editor = userPreferences.edit();
						editor.putString("defaultStory",storyid); 
						editor.commit();
						Intent intentReadNow = new Intent(MyBooks.this, ReadNow.class);
						intentReadNow.putExtra("com.storytime.storyid", storyid);
						finish();
						startActivity(intentReadNow);
					
					}else{
							// A story counts as readable only if its folder exists and both
							// subfolders hold exactly the recorded counts. File.list gives null
							// for a missing folder, and the null checks cover that. E.g. arrImgCnt
							// 12 with 11 files present leads to the re-download prompt.
							File storyDir = new File(Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid);
							File imgDir = new File(Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid+"/"+appImgFolder);
							File audDir = new File(Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid+"/audio");
							String tempimg[] = imgDir.list();
							String tempaud[] = audDir.list();
							if(storyDir.exists() && tempimg != null && tempaud != null && tempimg.length == arrImgCnt[position] && tempaud.length == arrAudioCnt[position]){
								// defaultStory is saved before ReadNow starts, the same as on the
								// free-story path and after a download.
								SharedPreferences.Editor editor = userPreferences.edit();
								editor.putString("defaultStory",storyid); 
								editor.commit();
								Intent intentReadNow = new Intent(MyBooks.this, ReadNow.class);
								intentReadNow.putExtra("com.storytime.storyid", storyid);
								finish();
								startActivity(intentReadNow);
							}else{
								// Kept in a field so the dialog listener below downloads this
								// story.
								readStoryid = storyid;
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											// The row position is passed so download reads this
											// story's counts and size from the arrays.
											download(readStoryid,position);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											dialog.dismiss();
											break;
										}
									}
								};
								new AlertDialog.Builder(myApp).setMessage("Ops! This story seems to be corrupted. Do you want to download it again. Its Free!").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No,Later", dialogClickListener).show();
							}
						}
											
					}
				}
			});
		
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(myApp);
					alertbox.setTitle("Warning!"); 
					alertbox.setInverseBackgroundForced(true);
					alertbox.setMessage("Are you sure you want to delete this story?");
					alertbox.setPositiveButton("Ok",new DialogInterface.OnClickListener() 

					{
							public void onClick(DialogInterface arg0, int arg1) {
								// On success the list is reread from preferences, which
								// deleteStory has already rewritten, and the old footer is removed
								// before the rows are rebuilt.
								Boolean retFlag = deleteStory(arrStoryid[position]);
								if(retFlag){
									String myStoriescsv = userPreferences.getString("mystories", "NA");
									myStories = myStoriescsv.split(",");
									storyList.removeFooterView(btnMoreBook);
									showStories();
								}else{
									new AlertDialog.Builder(myApp).setTitle("Error!").setMessage("Error while deleting Story!")
									.setPositiveButton(android.R.string.ok, null)
									.setCancelable(false).create().show();
								}
						}
					});
					alertbox.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
					}
				});

				alertbox.show();
			}
		});

			return v;
		}

	}
	
	//Delete a Story
	public Boolean deleteStory(String storyId) {
		Boolean retflag = false,status = false;
		
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File storydir = new File(sdCard.getPath()+ "/StoryTime/", storyId);
			System.out.println("storydir" + storydir.getAbsolutePath());
			String downloadedStories;
			status = deleteNon_EmptyDir(storydir);
			if (status) {
				System.out.println("file deleted");
				downloadedStories = userPreferences.getString("mystories", "NA");
				SharedPreferences.Editor editor = userPreferences.edit();
				if (downloadedStories.equals("NA")) {
				} else {
					String[] temparr = downloadedStories.split(",");
					String downloadedStorystr = "";
					// Rebuilds the comma list without this id. E.g. "a,b,c" deleting "b" becomes
					// "a,c"; every occurrence of the id is dropped.
					for (int i = 0; i < temparr.length; i++) {
						if (!temparr[i].equals(storyId)) {
							if (downloadedStorystr.equals("")) {
								downloadedStorystr = temparr[i];

							} else {
								downloadedStorystr = downloadedStorystr + ","
										+ temparr[i];

							}
						}
					}
					editor.putString("mystories", downloadedStorystr);
					editor.remove(storyId + "_desc");
					editor.remove(storyId + "_title");
					editor.remove(storyId + "_size");
					editor.remove(storyId + "_imgcnt");
					editor.remove(storyId + "_audcnt");
					// If the deleted story was the default, the default falls back to the free
					// story.
					String defaultStory = userPreferences.getString(
							"defaultStory", "NA");
					if (defaultStory.equals(storyId)) {
						editor.putString("defaultStory", GlobalValues.freeStory);
					}
					editor.commit();
					retflag = true;
					System.out.println("downloaded" + downloadedStorystr);

				}
			} else {
				retflag = false;
				System.out.println("file not deleted");
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return retflag;
	}

	// Delete Directory with Content
	public static boolean deleteNon_EmptyDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteNon_EmptyDir(new File(dir,children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	//Downlaod a Story 
	
	public void download(final String storyid,final int storypos) {
		progDialog = new ProgressDialog(myApp);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMessage("Downloading...");
		progDialog.incrementProgressBy(0);
		progDialog.setCancelable(false);
		progDialog.show();
		// The progress dialog is shown before the storage checks and is dismissed by each error
		// branch below.
		if (checkSDCardStatus()) {
			System.out.println("story pos in download:"+storypos);
			String memoryResult = enoughMemory(storypos);
			if (memoryResult.equals("true")) {
				//Downloading 
				totprogcnt = 0;
				downloadedStoryid = storyid;
				downloadedStoryPos = storypos;
				imgpgcnt = arrImgCnt[storypos];
				audcnt = arrAudioCnt[storypos];
				
				// Server base folders; the loops append "/" plus a file name to each.
				serverimgpath1 = serverimgpath+ (storyid+"/"+serverImgFolder+"/");
				serveraudpath = serverimgpath+ (storyid+"/"+"Audio/");
				//story 
				File storyDir = new File(Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid+"/"+appImgFolder);
				// mkdirs creates both local folders so the FileOutputStreams below have parents;
				// existing folders and files are kept.
				storyDir.mkdirs();
				//audio
				File audDir = new File(Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid+"/audio");
				audDir.mkdirs();
				
				SDcardPath =Environment.getExternalStorageDirectory().getPath()+ "/StoryTime/" +"/"+storyid;
 				threadflag = true;
 				new Thread()
				{
					@Override
					public void run()
					{
						try
					{	
								int prog;
								// Each file's integer share of the bar. E.g. 7 images and 3 audio
								// files give 10 each; 6 files give 16 each, totalling 96.
								prog = (100/(imgpgcnt+audcnt));
								//Image
								for (int i = 0; i < imgpgcnt; i++) {
									String filename = i+".jpg";
									String serverimgpath2 = serverimgpath1+"/"+filename;
									boolean continueflag = false;
									final URL url = new URL(serverimgpath2);
									final File file = new File(SDcardPath+ "/" +appImgFolder+ "/" +filename);
									final URLConnection ucon = url.openConnection();
									ucon.setConnectTimeout(60000);
									ucon.setReadTimeout(60000);
									InputStream is = ucon.getInputStream();
									int serverFileSize = ucon.getContentLength();
									// A file is fetched again when it is missing or its length
									// differs from the server's Content-Length plus the prefix
									// written ahead of it. An unknown length (-1) never matches,
									// so that file is always re-fetched. The
									// connection and input stream are opened before this check, so
									// even a skipped file costs one request.
									if(!file.exists()){
										continueflag = true;
									}else if(serverFileSize + garbagelength != file.length() ){
										continueflag = true;
									}
									if(continueflag){
											BufferedInputStream bis = new BufferedInputStream(is);
											ByteArrayBuffer baf = new ByteArrayBuffer(100);
											// The garbageval bytes go ahead of the body, so the
											// saved length equals the server length plus
											// garbagelength, which is what the skip check above
											// expects.
											baf.append(GlobalValues.garbageval.getBytes(), 0, garbagelength); 
											int current = 0;
											// The whole file is read byte by byte into memory and
											// only then written, so a failure mid-read leaves the
											// previous file on disk.
											while ((current = bis.read()) != -1) {
												baf.append((byte) current);
											}
											FileOutputStream fos = new FileOutputStream(file);
											fos.write(baf.toByteArray());
											fos.close();
											progDialog.incrementProgressBy(prog);
											totprogcnt++;
									}
									else{
										   progDialog.incrementProgressBy(prog);
										    totprogcnt++;
									 }
									is.close();
									
								}//end of for loop for img
								
								// audio
								for (int i = 1; i <= audcnt; i++) {
									String filename = i+".mp3";
									boolean continueflag = false;
									final URL url = new URL(serveraudpath+"/"+filename);
									final File file = new File(SDcardPath+ "/audio" + "/" +filename);
									final URLConnection ucon = url.openConnection();
									ucon.setConnectTimeout(60000);
									ucon.setReadTimeout(30000);
									InputStream is = ucon.getInputStream();
									
									int serverFileSize = ucon.getContentLength();
									// Audio files are stored without a prefix, so their length is
									// compared with the server length directly.
									if(!file.exists()){
										continueflag = true;
									}else if(serverFileSize != file.length() ){
										continueflag = true;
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
											progDialog.incrementProgressBy(prog);
											totprogcnt++;
									}
									else
									{
									    progDialog.incrementProgressBy(prog);
										totprogcnt++;
									}
									is.close();
								}//End of for loop audio
								
								// Both branches of each iteration increment totprogcnt, so
								// finishing both loops makes it equal the total; any exception
								// skips to the catch instead.
								if(totprogcnt == (imgpgcnt+audcnt)){
									strFlag = "downloaded";
									imgHandler.sendEmptyMessage(0);
								}
								
						else{
								strFlag = "conerror";
								imgHandler.sendEmptyMessage(0);
							}
						}
							catch (Exception e) {
							// Any connection, timeout or write failure reports "conerror". Files
							// already saved stay on disk, and a retry skips those whose length
							// matches.
							strFlag = "conerror";
							e.printStackTrace();
							imgHandler.sendMessage(imgHandler.obtainMessage());
						}
					}
				
				}.start();
				
			} else if (memoryResult.equals("false")) {
				progDialog.dismiss();
				new AlertDialog.Builder(this).setMessage("Not enough space on SD Card")
						.setPositiveButton(android.R.string.ok, 
						  		new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									          }
			                         })
			                         
								 .setCancelable(false).create().show();
			}else if(memoryResult.equals("error")){
				   progDialog.dismiss();
				   AlertDialog.Builder alertbox = new AlertDialog.Builder(myApp);
				   alertbox.setMessage("Some problem occurred.Please Retry!");
				   alertbox.setNeutralButton("Ok",new DialogInterface.OnClickListener()

				   {
				   public void onClick(DialogInterface arg0, int arg1) {
				   finish();
				   Intent startIntent = new Intent(MyBooks.this,Main.class);
					startActivity(startIntent);
					}
				   });
				   alertbox.show();
			}
		} else {
			progDialog.dismiss();
			new AlertDialog.Builder(this).setMessage("Please Check SD Card")
					.setPositiveButton(android.R.string.ok,  
					  		new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								          }
								      })
								 .setCancelable(false).create().show();
		}
		return;
	}
	
	private Handler imgHandler = new Handler() {//Reports the download result on the UI thread
		public void handleMessage(Message msg) {
			// Messages arriving after onDestroy cleared threadflag are ignored.
			if (threadflag) {
				if (strFlag.equals("downloaded")) {
					progDialog.dismiss();
					// Insert in Preference
					SharedPreferences.Editor editor = userPreferences.edit(); 
					// The downloaded story becomes the default before ReadNow opens it.
					editor.putString("defaultStory" , downloadedStoryid);
					editor.commit();
					//End of Preference
					threadflag = false;		
					Intent intentReadNow = new Intent(MyBooks.this, ReadNow.class);
					intentReadNow.putExtra("com.storytime.storyid",	downloadedStoryid);
					finish();
					startActivity(intentReadNow);
					
				  }
				else if (strFlag.equals("conerror")) {
					progDialog.dismiss();
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Retry clears both flags and calls download again with the stored
								// id and position. A new thread then sets threadflag again.
								alertflag = false;
								threadflag=false;				
								download(downloadedStoryid,downloadedStoryPos);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								alertflag = false;
								threadflag=false;
								finish();
								Intent startIntent = new Intent(MyBooks.this,Main.class);
								startActivity(startIntent);
								break;
							}
						}
					};
					
					// errAlert is kept with alertflag so onResume can show the same alert again.
					alertflag = true;
					errAlertbuilder = new AlertDialog.Builder(myApp);
					errAlertbuilder.setCancelable(false);
					errAlert = errAlertbuilder.setMessage("Ops! There was a network error. Downloading was paused. Do you want to resume?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No,Later", dialogClickListener).show();
				}
					
			}
		
		}

	};

	//checks SD card status
		public boolean checkSDCardStatus() {
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
				
				
				
				/// For New Folder if not exist
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/StoryTime/");
				if(dir.exists() && dir.isDirectory()){
					//Directory is already created on SD-Card
					System.out.println("Directory is already created on SD-Card");
				}else{
					dir.mkdirs();
				}
			
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				return true;
			} else {
				return false;
			}
		}
		
		//Check Storage Memory on SD Card before Downloading a Story
		public String enoughMemory(int storypos) {
			long megAvailable;
			float storyDwnldSize=0;
			String retflag="error";
			try {
			System.out.println("story pos:"+storypos);
		  
          storyDwnldSize = Float.parseFloat(arrDownloadSize[storypos]);
			 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			 // The long casts keep the block product from overflowing int. E.g. 4096-byte blocks
			 // times 300000 free blocks is 1,228,800,000 bytes, which integer-divides to 1171 MB.
			 megAvailable = ((long)stat.getBlockSize()*(long)stat.getAvailableBlocks())/(1024*1024);
			System.out.println("Megs :" + megAvailable + "story:" + storyDwnldSize);
			  if (megAvailable >=storyDwnldSize){
				 retflag = "true";
			}
			 else{
				 retflag = "false";
		    }
			}
			catch(Exception e){
			}
			return retflag;
		}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		
		Intent startIntent;
		try {
			String defaultStory = userPreferences.getString("defaultStory", "NA");
			GlobalValues.history.pop();
			if (GlobalValues.history.size() == 0) {
				startIntent = new Intent(this, Main.class);
			} else if (GlobalValues.history.peek().equals("ReadStory")) {
				startIntent = new Intent(this, ReadStory.class);
				startIntent.putExtra("com.storytime.storyid", defaultStory);
				startIntent.putExtra("com.storytime.voiceflag" , GlobalValues.historyVoice);
			} else if (GlobalValues.history.peek().equals("ReadNow")) {
				startIntent = new Intent(this, ReadNow.class);
				startIntent.putExtra("com.storytime.storyid", defaultStory);
			} else if (GlobalValues.history.peek().equals("MoreBooks")) {
				startIntent = new Intent(this, MoreBooks.class);
			} else {
				startIntent = new Intent(this, Main.class);
			}
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The slide animation covers this activity's exit, while the new intent carries
			// FLAG_ACTIVITY_NO_ANIMATION.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			startActivity(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		threadflag = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("in mybooks resume");
		if (alertflag) {
			errAlert.show();
		}
	}
}
