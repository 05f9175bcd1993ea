/*
 * Shows one story as a swipeable row of full-screen page images in a ViewFlow, with background
 * music and optional page-by-page narration. Pages and audio come from app assets for the free
 * story, or from a per-story folder on external storage, and are looked up by page index (page 3
 * uses 3.jpg and an audio file whose name before the first dot is 3). With voice ON, each page
 * switch plays that page's audio and its completion snaps to the next page; a page without audio
 * advances after 1.5 s instead. Reaching the last page schedules an end panel 800 ms later. The
 * flags showpanel, showingpanel, showendpanel, soundplaying and bgSoundPlaying are shared by the
 * listeners to decide which overlay is visible and which player must be stopped.
 */
package in.co.fenvomex.storytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.taptwo.android.widget.ViewFlow;

public class ReadStory extends Activity {
	
	ImageView imgViewClose, imgViewControls, imgViewVoice, imgViewHangingMenu, imgViewHome, imgViewHelp, imgViewChangeStory;
	ImageView imgViewRight, imgReplay, imgViewEndHangBar, imgViewEndClose, imgViewEndChangeStory, imgViewEndHome;
	ImageView imgHelpScreen;
	RelativeLayout hangingMenuBar,relHelp,relLayoutEnd;
	MediaPlayer player,bgplayer;
	Gallery gallery;
	int selectedImage;
	int showFlag;
	
	public ViewFlow viewFlow;
	/**
	 * Set to 1 while the hanging menu or the end panel is open; page switches then skip starting
	 * narration. Static, so its value is shared by every instance.
	 */
	public static int showpanel=0;
	/**
	 * Set to 1 while the hanging menu is shown, so reaching the last page knows to hide it before
	 * the end panel appears.
	 */
	public static int showingpanel=0;
	public Context myApp;
	String readMyself="";
	/**
	 * False only when a downloaded story's image folder is missing; it skips the rest of onCreate
	 * and makes hasAudio report no audio.
	 */
	boolean continueflag;
	/**
	 * soundplaying is true only after narration has started, until it is stopped or completes, and
	 * guards every player.stop(). bgSoundPlaying starts true, so when setup stops early onResume
	 * does not start music.
	 */
	boolean soundplaying=false,bgSoundPlaying=true;
	String voiceflag="";
	String imgpath="",audpath="";
	/**
	 * pgcnt is the number of image files, so the last page index is pgcnt-1; showendpanel is 1
	 * while the delayed end panel is still pending.
	 */
	int pgcnt=0,currpage=0,showendpanel=0;
	String SDCardImgpath;
	String[] imgfiles = null;
	String[] audiofiles = null;
	BufferedInputStream buf= null;
	/**
	 * Number of bytes skipped at the start of each downloaded image, taken as the byte length of
	 * GlobalValues.garbageval.
	 */
	int garbagelength;
	/**
	 * Created only when the last page is reached; it is read only while showendpanel is 1, so it
	 * is set whenever it is used.
	 */
	Handler endlayouthandler;
	// Holds the pending 1.5 s advance of a page without audio, so a page switch or voice off
	// cancels it.
	Handler advanceHandler = new Handler();
	static String storyToPlay;
	
	/**
	 * Picks layout and image folder by screen width, lists the page images and audio, then wires
	 * the flow, players and buttons. Screen stays on and full-screen for the whole reading.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		continueflag=true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(GlobalValues.width==1024)
			setContentView(R.layout.storypage_mainview_galaxy);
		else
			setContentView(R.layout.storypage_mainview);
		// Pushes this screen on the shared history stack; onBackPressed and the replay button pop
		// it again.
		GlobalValues.history.push("ReadStory");
		myApp=this;
		garbagelength=GlobalValues.garbageval.getBytes().length;		
		imgViewClose=(ImageView) findViewById(R.id.closehangingmenu);
		hangingMenuBar=(RelativeLayout) findViewById(R.id.relhanging);
		imgViewControls=(ImageView) findViewById(R.id.controls);
		imgViewVoice=(ImageView) findViewById(R.id.voice);
		imgViewHangingMenu=(ImageView) findViewById(R.id.panel);
		imgViewHome = (ImageView) findViewById(R.id.home1);
		imgViewHelp = (ImageView) findViewById(R.id.help);
		imgViewChangeStory = (ImageView) findViewById(R.id.changestory);
		imgViewRight = (ImageView) findViewById(R.id.rightbtn);
		relHelp=(RelativeLayout) findViewById(R.id.relativeHelp);
		imgHelpScreen=(ImageView) findViewById(R.id.help_screen);
		relLayoutEnd=(RelativeLayout) findViewById(R.id.relendhanging);
		imgReplay = (ImageView) findViewById(R.id.replay);
		imgViewEndHangBar=(ImageView) findViewById(R.id.endpanel);
		imgViewEndClose=(ImageView) findViewById(R.id.closeendimage);
		imgViewEndChangeStory=(ImageView) findViewById(R.id.endchangestory);
		imgViewEndHome=(ImageView) findViewById(R.id.endhome);
		player =new MediaPlayer();
		bgplayer=new MediaPlayer();
		Bundle received=getIntent().getExtras();
		// These extra keys must match the ones the replay button puts in its intent.
		storyToPlay = received.getString("com.storytime.storyid");
		voiceflag=received.getString("com.storytime.voiceflag");		
		// The free story ships inside the app's assets, so its folders are relative asset paths;
		// every other story is read from external storage.
		if(storyToPlay.equals(GlobalValues.freeStory))
		{
			if(GlobalValues.width==1024)
				imgpath=GlobalValues.freeStory+"/galaxy_images";
			else
				imgpath=GlobalValues.freeStory+"/android_images";
			try {
				audpath=GlobalValues.freeStory+"/audio";
				AssetManager assetManager = getAssets();
			    imgfiles = assetManager.list(imgpath);
			    audiofiles = assetManager.list(audpath);
			    // pgcnt comes from the image count, so the page count follows the files present,
			    // not any stored value.
			    pgcnt=imgfiles.length;
			}catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		else
		{
			if(GlobalValues.width==1024)
				imgpath=Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+storyToPlay+"/galaxy_images";
			else
				imgpath=Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+storyToPlay+"/android_images";
			try{
				audpath=Environment.getExternalStorageDirectory().getPath()+"/StoryTime/"+storyToPlay+"/audio";
				File imgf=new File(imgpath);
				// A missing image folder shows a dialog and leaves continueflag false, so no
				// adapter, music or listeners are set up and the dialog returns to Main.
				if(imgf.exists())
				{
					imgfiles = imgf.list();
				    File audf=new File(audpath);
				    audiofiles = audf.list();
				    pgcnt=imgfiles.length;
				}
				else
				{
					continueflag=false;
					System.out.println("in else");
					AlertDialog.Builder alertbox = new AlertDialog.Builder(ReadStory.this);
					alertbox.setMessage("Ops! This story seems to be corrupted.Please download it again. Its Free!");
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showpanel = 0;
							finish();								
							Intent startIntent = new Intent(ReadStory.this, Main.class);
					 		startActivity(startIntent);
						}
					});
			    	
			    	alertbox.show();					  	
				}
				
			}catch (Exception fe) {
				fe.printStackTrace();
			}
		}		
		if(continueflag){
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(new ImageAdapter(this));
		addBGMusic();
		// The voice icon shows the action a tap would take: voice_off while narration is on. Page
		// 0 starts either its narration or the 1.5 s advance timer.
		if(voiceflag.equals("ON"))
		{
			imgViewVoice.setImageResource(R.drawable.voice_off);			
			if(hasAudio(Integer.toString(currpage)))
				addAudio(currpage+".mp3");
			else
			{
			advanceHandler.postDelayed(new Runnable() {
			public void run() {
			   moveNext();
			 }
			}, 1500);
			}
		}
		else			
			imgViewVoice.setImageResource(R.drawable.voice_on);		
		// Order matters: record the page, cancel any pending advance, stop old narration, handle
		// end-panel timing, then start the new page's narration.
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			
			@Override
			public void onSwitched(View view, int position) {
				System.out.println("switced to "+position);	
				currpage = position;
				advanceHandler.removeCallbacksAndMessages(null);
				if(voiceflag.equals("ON") && soundplaying)
				{
					System.out.println("stop sound"); 
		    		player.stop();
		    		soundplaying=false;
				}
				// Leaving the last page before its 800 ms delay ends cancels the pending end
				// panel.
				if(showendpanel==1)
				{
					endlayouthandler.removeCallbacks(endLayoutRunnable);
					showendpanel=0;
				}
				else if(showpanel==1){
					// With a panel open and the user swiping back from the last page (for 10
					// pages, arriving on page 8), the end panel is hidden and the controls button
					// restored.
					if(currpage==pgcnt-2)
					{
						relLayoutEnd.setVisibility(View.GONE);
						imgViewControls.setVisibility(View.VISIBLE);
						showpanel=0;	
					}
					
				}
				// For pgcnt 10, arriving on page 9 hides any open hanging menu and shows the end
				// panel after 800 ms.
				if(currpage==pgcnt-1)
				{
					if(showingpanel==1){
					hangingMenuBar.setVisibility(View.GONE);
					showingpanel=0;
					}					
					showendpanel=1;
					endlayouthandler=new Handler();					
					endlayouthandler.postDelayed(endLayoutRunnable, 800);					
				}
				// showpanel!=1 keeps narration silent while a menu or the end panel is open.
				if(voiceflag.equals("ON") && showpanel!=1)
				{
					if(hasAudio(Integer.toString(currpage)))
						addAudio(currpage+".mp3");
					else
					{
					advanceHandler.postDelayed(new Runnable() {
					public void run() {
					   moveNext();
					 }
					}, 1500);
					}
				}
			}
		});
			
		// Narration finishing drives the story forward; on the last page moveNext does nothing, so
		// playback stops there.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp){
				soundplaying=false;
				moveNext();			
				}
		});
		
		imgViewControls.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				showInfoLayout();
			}
		});
		// Closing the menu restarts background music that showInfoLayout stopped and replays the
		// current page's narration from the start.
		imgViewClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!bgSoundPlaying)
					addBGMusic();
				
				hangingMenuBar.setVisibility(View.GONE);
				imgViewControls.setVisibility(View.VISIBLE);				
				showpanel=0;
				showingpanel=0;
				if(voiceflag.equals("ON"))
				{
					if(hasAudio(Integer.toString(currpage)))
						addAudio(currpage+".mp3");
					else
					{
					advanceHandler.postDelayed(new Runnable() {
					public void run() {
					   moveNext();
					 }
					}, 1500);
					}
				}
			}
		});	
		// Toggles narration and records the choice in GlobalValues.historyVoice. Turning it off
		// cancels the pending advance so the page no longer moves on its own.
		imgViewVoice.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				hangingMenuBar.setVisibility(View.GONE);
				imgViewControls.setVisibility(View.VISIBLE);			
				if(voiceflag.equals("OFF"))
				{
					voiceflag="ON";
					GlobalValues.historyVoice="ON";
					imgViewVoice.setImageResource(R.drawable.voice_off);
					if(hasAudio(Integer.toString(currpage)))
						addAudio(currpage+".mp3");
					else
					{
					advanceHandler.postDelayed(new Runnable() {
					public void run() {
					   moveNext();
					 }
					}, 1500);
					}
				}
				else if(voiceflag.equals("ON"))
				{
					advanceHandler.removeCallbacksAndMessages(null);
					if(soundplaying){
					player.stop();
					soundplaying=false;
					}
					voiceflag="OFF";
					GlobalValues.historyVoice="OFF";
					imgViewVoice.setImageResource(R.drawable.voice_on);
				}
				showpanel=0;
				showingpanel=0;
				if(!bgSoundPlaying)
					addBGMusic();
			}
		});	
		
		// Stops music before leaving, since finish() alone would not stop the player before
		// onPause.
		imgViewHome.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				showpanel=0;
				showingpanel=0;
				if(bgSoundPlaying)
					bgplayer.stop();
				finish();	
				Intent startIntent = new Intent(ReadStory.this, Main.class);
		 		startActivity(startIntent);
				
			}
		});
		
		// Swaps the hanging menu for the help overlay with width-specific images; imgViewRight
		// brings the menu back.
		imgViewHelp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				
				relHelp.setVisibility(View.VISIBLE);
				hangingMenuBar.setVisibility(View.GONE);
				if(GlobalValues.width==1024)
				{
					imgHelpScreen.setImageResource(R.drawable.help_screen_galaxytab);
					imgViewRight.setImageResource(R.drawable.help_screen_btn_galaxytab);
					// Only the 1024-wide layout gets this extra padding on the return button.
					imgViewRight.setPadding(0, 110, 40, 0);
				}
				else
				{
					imgHelpScreen.setImageResource(R.drawable.help_screen);
					imgViewRight.setImageResource(R.drawable.help_screen_btn);
				}				
			}
		});	
		
		imgViewRight.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				
				relHelp.setVisibility(View.GONE);
				hangingMenuBar.setVisibility(View.VISIBLE);				
			}
		});	
		
		// Leaves for the book list after hiding the end panel and restoring the controls button.
		imgViewChangeStory.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(bgSoundPlaying)
					bgplayer.stop();
				relLayoutEnd.setVisibility(View.GONE);
				imgViewControls.setVisibility(View.VISIBLE);
				Intent intentMyBooks = new Intent(ReadStory.this, MyBooks.class);
		 		finish();
		 		startActivity(intentMyBooks);			
			}
		});		
	}
		}
	
	/**
	 * Reloads the MIDI asset each time because stop() leaves a MediaPlayer unable to start again
	 * without reset and prepare. The flag is set before loading, so it stays true even if loading
	 * fails. The music plays once at 0.4 volume and does not loop.
	 */
	public void addBGMusic()
	{
		try
		{							
			bgSoundPlaying=true;
			AssetFileDescriptor afd = getAssets().openFd("mozart-jubilate-deo.mid");
			bgplayer.reset();
			bgplayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			bgplayer.prepare();
			bgplayer.setVolume(0.4f,0.4f);
			bgplayer.start();							
		}catch (IOException ioe) {
			ioe.printStackTrace();			
		}
	}
	
	/**
	 * Compares each audio file's name up to its first dot with the page number, so "3.mp3" matches
	 * "3" but "13.mp3" does not.
	 */
	public boolean hasAudio(String imgfname){
		// When the image folder was missing, audiofiles was never filled, and a missing audio
		// folder lists as null, so either reports no audio instead of reading it.
		if(continueflag && audiofiles != null)
		{
			for(int j=0;j<audiofiles.length;j++)
			{
				String audfnamewoext = audiofiles[j].split("\\.")[0];
				if(audfnamewoext.equals(imgfname))
					return true;
			}
		}
		return false;
	}
	/**
	 * Reuses the single narration player, so reset() must come first. Asset audio is opened
	 * through a descriptor with offset and length because it sits inside the app package;
	 * downloaded audio is opened by path. Any failure is only printed and leaves soundplaying
	 * false.
	 */
	public void addAudio(String audfname)
	{
		try {
			if(storyToPlay.equals(GlobalValues.freeStory))
			{
				AssetFileDescriptor afd = getAssets().openFd(audpath+"/"+audfname);
				player.reset();
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
			}
			else
			{
				player.reset();
				player.setDataSource(audpath+"/"+audfname);
			}
			player.prepare();
			// Volume is raised to 0.9 only when volumeflag is 1; otherwise the player keeps its
			// default volume.
			if(GlobalValues.volumeflag==1)
				player.setVolume(0.9f,0.9f);
			else
				GlobalValues.volumeflag=0;
			player.start();			
			// Set only after start() succeeds, so a failed load never marks narration as playing.
			soundplaying=true;
		}catch (FileNotFoundException f) {
			f.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Supplies one view per page image to the ViewFlow; getCount uses the listed image count, so
	 * indexes run 0 to pgcnt-1.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		public ImageAdapter(Context c) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return imgfiles.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, loads position.jpg from assets or from storage after
		 * skipping the prefix, and scales it to GlobalValues.width by GlobalValues.height. Every
		 * failure shows a dialog whose Ok returns to Main.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
					if (convertView == null) 
					{
						convertView = mInflater.inflate(R.layout.storypage_item, null);
					}					
					
					try {
						if(storyToPlay.equals(GlobalValues.freeStory))
						{
							InputStream is = getAssets().open(imgpath+"/"+position+".jpg");
							// buf is a shared field, reassigned for each page load and closed
							// right after decoding.
							buf = new BufferedInputStream(is);
						}
						else
						{
							FileInputStream is = new FileInputStream(imgpath+"/"+position+".jpg");
							// downloaded images carry a prefix that must be skipped before decoding
							is.skip(garbagelength);
							buf = new BufferedInputStream(is);
						}
						
						Bitmap bitmap1 = BitmapFactory.decodeStream(buf);
						buf.close();
						// createScaledBitmap rejects a non-positive width or height with
						// IllegalArgumentException, which the second handler turns into a retry
						// dialog.
						Bitmap resizedbitmap=Bitmap.createScaledBitmap(bitmap1, GlobalValues.width, GlobalValues.height, true);
						ImageView imgView = (ImageView) convertView.findViewById(R.id.imgStoryItem);				

						imgView.setImageBitmap(resizedbitmap);
						
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						if(bgSoundPlaying)
							bgplayer.stop();
						AlertDialog.Builder alertbox=new AlertDialog.Builder(myApp);
						alertbox.setMessage("This story seems to be corrupted, please download it again!");
						alertbox.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							showpanel=0;
							finish();								
							Intent startIntent = new Intent(ReadStory.this, Main.class);
					 		startActivity(startIntent);
							}
						});
				    	
				    	alertbox.show();		
					}
					catch (IllegalArgumentException e) {
						AlertDialog.Builder alertbox=new AlertDialog.Builder(myApp);
						alertbox.setMessage("Some problem occurred.Please Retry!");
						alertbox.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showpanel=0;
								finish();								
								Intent startIntent = new Intent(ReadStory.this, Main.class);
						 		startActivity(startIntent);
							}						
						});
				    	
				    	alertbox.show();
					}
					catch (OutOfMemoryError e) {
						AlertDialog.Builder alertbox=new AlertDialog.Builder(myApp);
						alertbox.setMessage("Some problem occurred.Please Retry!");
						alertbox.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showpanel=0;
								finish();								
								Intent startIntent = new Intent(ReadStory.this, Main.class);
						 		startActivity(startIntent);
							}						
						});
				    	
				    	alertbox.show();
					}
					catch (Exception e) {
						AlertDialog.Builder alertbox=new AlertDialog.Builder(myApp);
						alertbox.setMessage("Some problem occurred.Please Retry!");
						alertbox.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							showpanel=0;
							finish();								
							Intent startIntent = new Intent(ReadStory.this, Main.class);
					 		startActivity(startIntent);
							}						
						});
				    	
				    	alertbox.show();
					}
					return convertView;
		}
	}
	
	/**
	 * Stops narration before snapping so the switch listener starts the next page's audio cleanly.
	 */
	public void moveNext(){
		System.out.println("current page in movenext" + currpage);
		// The flow only advances while the last page is not yet shown.
		if (currpage != pgcnt-1) {            
			if(voiceflag.equals("ON") && soundplaying)
			{
				player.stop();
				soundplaying=false;
			}
			// Advances from the flow's own screen index; the snap fires onSwitched, which updates
			// currpage and starts the new page's narration or timer.
			viewFlow.snapToScreen(viewFlow.mCurrentScreen + 1);                
		}
	} 
	
	/**
	 * Called from the controls button and the menu key. It stops music and narration, marks a
	 * panel as open, then shows the end panel on the last page or the hanging menu otherwise.
	 */
	public void showInfoLayout(){  
		bgplayer.stop();
		bgSoundPlaying=false;
		imgViewControls.setVisibility(View.GONE);
		if(voiceflag.equals("ON") && soundplaying)
		{
			player.stop();
			soundplaying=false;
		}
		showpanel=1;
		showingpanel=1;
		if(currpage == pgcnt-1){
		  showEndLayout();                
		}
		else{                
		  hangingMenuBar.setVisibility(View.VISIBLE);                
		}
	} 
	
	/**
	 * Runs from the 800 ms runnable or from showInfoLayout. The page check keeps it from opening
	 * on any page but the last, and showendpanel=0 marks the delay as done. The end-panel buttons
	 * are wired here, again on each call.
	 */
	public void showEndLayout(){
		if(currpage==pgcnt-1)
		{
			relLayoutEnd.setVisibility(View.VISIBLE);
			imgViewControls.setVisibility(View.GONE);
			showpanel=1;
			showFlag=1;
			showendpanel=0;
			System.out.println("showendpanel in fun"+showendpanel);
			if(bgSoundPlaying)
				bgplayer.stop();
			
			imgViewEndHome.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(bgSoundPlaying)
						bgplayer.stop();
					showpanel=0;
					finish();								
					Intent startIntent = new Intent(ReadStory.this, Main.class);
			 		startActivity(startIntent);
				}
			});
			imgViewEndClose.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Clearing showpanel lets later page switches start narration again.
					showpanel=0;
					if(!bgSoundPlaying)
						addBGMusic();
					relLayoutEnd.setVisibility(View.GONE);
					imgViewControls.setVisibility(View.VISIBLE);	
				}
			});	
			imgViewEndChangeStory.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					showpanel=0;
					if(bgSoundPlaying)
						bgplayer.stop();
					relLayoutEnd.setVisibility(View.GONE);
					imgViewControls.setVisibility(View.VISIBLE);
					Intent intentMyBooks = new Intent(ReadStory.this, MyBooks.class);
			 		finish();
			 		startActivity(intentMyBooks);			
				}
			});	
			
			// Starts a fresh reader with the same story and voice setting instead of rewinding
			// this one.
			imgReplay.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(bgSoundPlaying)
						bgplayer.stop();
					showpanel=0;
					relLayoutEnd.setVisibility(View.GONE);
					imgViewControls.setVisibility(View.VISIBLE);
					Intent intentReplay = new Intent(ReadStory.this, ReadStory.class);
					intentReplay.putExtra("com.storytime.storyid",storyToPlay);
					intentReplay.putExtra("com.storytime.voiceflag",voiceflag);
					// The new reader pushes its own history entry in place of this one.
					GlobalValues.history.pop();
				 	finish();                        
				 	startActivity(intentReplay);			
				}
			});
			
		}               
	} 
	
	/**
	 * A single shared Runnable, so removeCallbacks in onSwitched can cancel exactly the pending
	 * end panel.
	 */
	private Runnable endLayoutRunnable = new Runnable() {
		   public void run() {
			showEndLayout() ;
		    }
		};	
	

	/**
	 * The menu key opens the same panel as the controls button; returning true tells the system
	 * the menu event was handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		System.out.println("in menu");
		showInfoLayout();
		return true;
    }

	/**
	 * Pops this reader's history entry, then peeks the previous screen to pick where to go: an
	 * empty stack or an unknown name means Main. ReadNow also receives the stored default story
	 * id, or "NA" if none was saved. Any exception is printed and no screen is started.
	 */
	@Override
    public void onBackPressed() {        
		super.onBackPressed();
        finish();   
        try{
        	SharedPreferences settings = getSharedPreferences( "StoryInfo", Context.MODE_PRIVATE);
        	String defaultStory=settings.getString("defaultStory", "NA");
        	GlobalValues.history.pop();       
        	Intent startIntent=null;
        	
        	if(GlobalValues.history.size()==0)
        		startIntent = new Intent(this, Main.class);
        	else if(GlobalValues.history.peek().equals("MyBooks"))
        		startIntent = new Intent(this,MyBooks.class);
        	else if(GlobalValues.history.peek().equals("ReadNow"))
        	{
        		startIntent = new Intent(this, ReadNow.class);
        		startIntent.putExtra("com.storytime.storyid",defaultStory);           	
        	}
        	else if(GlobalValues.history.peek().equals("MoreBooks"))
        		startIntent = new Intent(this,MoreBooks.class);
        	else
    			startIntent = new Intent(this, Main.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
            startActivity(startIntent);
         }catch(Exception e){e.printStackTrace();}
    }   
	
	/**
	 * Stops both players and clears bgSoundPlaying so onResume knows to restart the music.
	 */
	@Override
	public void onPause()
	{
		System.out.println("in pause");
		super.onPause(); 
		if(voiceflag.equals("ON") && soundplaying)
		{
			player.stop();
			soundplaying=false;
		}
		if(bgSoundPlaying)
		{
			bgplayer.stop();
			bgSoundPlaying=false;
		}
	}
	
	/**
	 * Restarts music if it was stopped, clears the panel flag, and replays the current page's
	 * narration from the start; a page without audio gets no advance timer here.
	 */
	@Override
	public void onResume()
	{
		System.out.println("in resume");
		super.onResume();
		if(!bgSoundPlaying)
			addBGMusic();
		showpanel=0;
		if(voiceflag.equals("ON")){
			if(hasAudio(Integer.toString(currpage)))
				addAudio(currpage+".mp3");
			}
	}
	
	/**
	 * Releases both players, which are created once in onCreate and reused for the whole reading.
	 */
	@Override
    public void onDestroy()
    {
		super.onDestroy(); 
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        player.release();
        bgplayer.release();
    }
}
