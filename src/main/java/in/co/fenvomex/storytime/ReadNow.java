/*
 * Shows the start screen for one story. It picks the layout and images by screen width, reads the
 * story id from the launching intent and paints the background from that story's first image. It
 * then offers reading alone or with narration, returning home, and showing or hiding a hanging
 * menu. The free story's image comes from the app assets, and any other story's image from
 * external storage after a fixed-length leading prefix. onCreate pushes "ReadNow" onto the shared
 * history, and onBackPressed pops it, then restarts whichever screen is left on top.
 */
package in.co.fenvomex.storytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadNow extends Activity
{
	//Declare variables for visual elements
	ImageView imgViewReadMyself,imgViewReadToMe,imgViewHome,imgViewPanel,imgViewClose,imgViewInfo;
	LinearLayout linearBackground;
	RelativeLayout relLayoutHanging;
	/**
	 * Set once in onCreate from the intent extra and read later by the read-myself and read-to-me
	 * listeners, which forward it to ReadStory.
	 */
	static String storyToPlay;
	boolean lastClicked = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    //Set the layout of Read Now to user screen resolution.
    	if (GlobalValues.width == 1024)
    	{
    		System.out.println("in galaxy");
    		// A width of 1024 is the value Main uses to choose its galaxy layouts.
    		// GlobalValues.width is written only by Main, so if Main has not run in this process
    		// the width is 0 and the default layout is used.
    		setContentView(R.layout.readnow_galaxy);
    	}
    	else
    	{
    		System.out.println("in android");
    		setContentView(R.layout.readnow);
    	}
		
	    
	    // Pushed before anything else so that onBackPressed's pop removes exactly this screen's
	    // entry before it peeks at the one below.
	    GlobalValues.history.push("ReadNow");
	   	// The intent must carry the com.storytime.storyid extra, because storyToPlay is compared
	   	// with equals below without a null check.
	   	Bundle receivingintentExtras = getIntent().getExtras();
		//here we get the story no.
		
	   	storyToPlay = receivingintentExtras.getString("com.storytime.storyid");
		
	   	System.out.println("Story No."+storyToPlay);
		/*Attach the imageview objects to the layout elements*/
		relLayoutHanging = (RelativeLayout)findViewById(R.id.relativehanging);
		linearBackground = (LinearLayout)findViewById(R.id.linearReadNowBg);
		imgViewPanel=(ImageView)findViewById(R.id.panel);
		imgViewClose=(ImageView)findViewById(R.id.closeimage);
		imgViewHome=(ImageView)findViewById(R.id.home);
		imgViewReadMyself = (ImageView)findViewById(R.id.readmyself);
		imgViewReadToMe = (ImageView)findViewById(R.id.readtome);
		imgViewInfo = (ImageView)findViewById(R.id.info);
		
		//Set panel corresponding to the screen resolution
		if (GlobalValues.width == 1024)
		{
			
			imgViewPanel.setImageResource(R.drawable.hanging_menubar);
			imgViewClose.setImageResource(R.drawable.close_galaxy);
		}
		else
		{
			imgViewPanel.setImageResource(R.drawable.hanging_menubar_android); 
			imgViewClose.setImageResource(R.drawable.close_android);
		}
				
		
		//Set the background
		System.out.println(storyToPlay+":"+GlobalValues.freeStory);
		if(storyToPlay.equals(GlobalValues.freeStory))
		{
			   try
			   {
				   if (GlobalValues.width == 1024)
				   {
					   // For example, this opens st_theantandthegrasshopper/galaxy_images/0.jpg
					   // from the assets. An IOException is only printed, so the layout's own
					   // background stays.
					   InputStream is  = getAssets().open(GlobalValues.freeStory+"/galaxy_images/0.jpg");
					    BufferedInputStream buf =   new BufferedInputStream(is);
						Bitmap bitmap = BitmapFactory.decodeStream(buf);
						Drawable d = new BitmapDrawable(bitmap);
						linearBackground.setBackgroundDrawable(d);
						is.close();
				   }
				   else
				   {
					   InputStream is  = getAssets().open(GlobalValues.freeStory+"/android_images/0.jpg");
					    BufferedInputStream buf =   new BufferedInputStream(is);
						Bitmap bitmap = BitmapFactory.decodeStream(buf);
						Drawable d = new BitmapDrawable(bitmap);
						linearBackground.setBackgroundDrawable(d);
						is.close();
				   }
				   
			   }
			   catch(IOException ioe) 
			   {
			   	ioe.printStackTrace();
			   }
		}
		else
		{
			// Traced for story st_x on a non-1024 screen, this becomes the external root plus
			// "/StoryTime//st_x/android_images/0.jpg" once the folder and file name are added
			// below.
			String SDCardImgpath = Environment.getExternalStorageDirectory().getPath()+"/StoryTime"+"/"+"/"+storyToPlay+"/";
			String imgfolder;
			if (GlobalValues.width == 1024)
				   imgfolder ="galaxy_images";
			   else
				   imgfolder ="android_images";
			SDCardImgpath = SDCardImgpath+imgfolder+"/0.jpg";
			try
			{
				// A missing file throws here and leads to the corrupted-story dialog. If skip
				// returns fewer bytes than the prefix length, as with a very short file, no
				// background is set and no dialog is shown.
				FileInputStream is = new FileInputStream(SDCardImgpath);
				//Skip the leading garbage bytes before decoding the image
				int garbagelength = GlobalValues.garbageval.getBytes().length;
				long skipped = is.skip(garbagelength);
				if(skipped == garbagelength)
				{ 
					BufferedInputStream buf =   new BufferedInputStream(is);
					Bitmap bitmap = BitmapFactory.decodeStream(buf);
					Drawable d = new BitmapDrawable(bitmap);
					linearBackground.setBackgroundDrawable(d);
				}
				is.close();
			}
			catch(Exception e)
			{
				// Any exception here (a missing file, a read error) shows the dialog, but onCreate
				// still goes on to attach the listeners below. Pressing Ok finishes this screen
				// and starts Main.
				e.printStackTrace();
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ReadNow.this);
				alertbox.setMessage("This story seems to be corrupted, please download it again!");
				alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						finish();
						Intent startIntent = new Intent(ReadNow.this,Main.class);
						startActivity(startIntent);
					}
				});
				alertbox.show();
			}
			
			
		}
		
		
		//On click listener to go back to Main
		imgViewHome.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				Intent startIntent = new Intent(ReadNow.this,Main.class);
				finish();
				startActivity(startIntent);
			}
		});
		
		
		//When Read Myself Clicked
		imgViewReadMyself.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				// Kept globally so that onBackPressed can later restart ReadStory with the same
				// voice setting.
				GlobalValues.historyVoice = "OFF";
				Intent intentReadMyself = new Intent (ReadNow.this,ReadStory.class); 
				finish();
				intentReadMyself.putExtra("com.storytime.storyid", storyToPlay);
				intentReadMyself.putExtra("com.storytime.voiceflag","OFF");
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
				startActivity(intentReadMyself);
			}
		});
		
		
		//When Read To Me Clicked
		imgViewReadToMe.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				GlobalValues.historyVoice = "ON";
				Intent intentReadToMe = new Intent (ReadNow.this,ReadStory.class);
				finish();
				intentReadToMe.putExtra("com.storytime.storyid", storyToPlay);
				intentReadToMe.putExtra("com.storytime.voiceflag","ON");
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
				startActivity(intentReadToMe);
				
			}			
		});
		
			
		//Close Imageview When Clicked!
		imgViewClose.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
			// Close and info act as a pair: at any moment one shows the hanging menu and the other
			// is hidden.
			relLayoutHanging.setVisibility(View.GONE);	
			imgViewInfo.setVisibility(View.VISIBLE);
				
			}
		});
		
		
		
		//When info Button is clicked
		imgViewInfo.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				relLayoutHanging.setVisibility(View.VISIBLE);	
				imgViewInfo.setVisibility(View.GONE);
				
				
				
			}
		});
		
	} //OnCReate Ends here
	
	
	//When the menu key is pressed show the hanging menu and hide the info button
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Serves as the menu-key hook: no items are added, and the call just reveals the hanging
		// menu and hides the info button.
		System.out.println("in menu");
		relLayoutHanging.setVisibility(View.VISIBLE);	
		imgViewInfo.setVisibility(View.GONE);
		
		
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		try{

		SharedPreferences userPreferences = getSharedPreferences("StoryInfo", MODE_PRIVATE);
		String defaultStory= userPreferences.getString("defaultStory", "NA");
		Intent startIntent ;
		// This removes the "ReadNow" entry. If the stack is already empty, pop throws, and the
		// catch below only prints it, so no screen is started. If nothing is left after the pop,
		// Main is started.
		GlobalValues.history.pop();
		if(GlobalValues.history.size()==0){

		startIntent = new Intent(this,Main.class);
		}

		else if(GlobalValues.history.peek().equals("ReadStory")){
		// ReadStory is reopened with the stored defaultStory, not storyToPlay, along with the last
		// chosen voice flag.
		startIntent = new Intent(this,ReadStory.class);
		startIntent.putExtra("com.storytime.storyid", defaultStory);
		startIntent.putExtra("com.storytime.voiceflag",GlobalValues.historyVoice);
		}
		else if(GlobalValues.history.peek().equals("MyBooks")){
		startIntent = new Intent(this,MyBooks.class);
		startIntent.putExtra("com.storytime.storyid", defaultStory);
		}
		else if(GlobalValues.history.peek().equals("MoreBooks")){
		startIntent = new Intent(this,MoreBooks.class);
		}else {
		System.out.println("in main");
		startIntent = new Intent(this,Main.class);	
		}
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		startActivity(startIntent);
		
		}catch (Exception e) {
		e.printStackTrace();

		}

		}
	 
	
	
	//Let the screen turn off again
	public void onDestroy()
	{
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	

}
