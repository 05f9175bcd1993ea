package in.co.fenvomex.storytime;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Home screen. It seeds the stored story list and the Read Now story, then routes to the other
 * screens.
 */
public class Main extends Activity 
{
	//Declare variables for visual elements
	ImageView imgViewMyBooks,imgViewMoreBooks,imgViewFreeBook,imgViewReadNow;
	String appImgFolder;
	String defaultStory; //Story which user wants read now!
	LinearLayout linearBackGround;
	AssetManager assetManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GlobalValues.volumeflag = 1;
		
		// ReadNow reads the same "StoryInfo" file on back, so the name must stay in step.
		SharedPreferences userPreferences = getSharedPreferences("StoryInfo", MODE_PRIVATE);    
		SharedPreferences.Editor editor= userPreferences.edit();
		// The "NA" default means the key was never written (first run). An empty string means a
		// list emptied later. Both get reseeded with the free story.
		String myStoriescsv=userPreferences.getString("mystories", "NA");
	
		//Step 1: Verify if the user had installed the app before, inorder to check if we have any stories currently
		if(myStoriescsv.equals("NA"))
		{
			//Step 1.1: Write the initial set of Default stories to the SharedPreferences
			editor.putString("mystories", GlobalValues.freeStory);
			// Per-story keys are the id plus a suffix, e.g. "st_theantandthegrasshopper_desc" and
			// "st_theantandthegrasshopper_title".
			editor.putString(GlobalValues.freeStory+"_desc", GlobalValues.freeStoryDesc);
			editor.putString(GlobalValues.freeStory+"_title", GlobalValues.freeStoryTitle);
			editor.commit();
		}
		else if (!myStoriescsv.equals("NA") && myStoriescsv.equals(""))
		{
			/*	Developer Note:	
			 *			An empty story list is filled again with the free story,
			 *			e.g. when the user has deleted all the stories
			 */	
			editor.putString("mystories", GlobalValues.freeStory);
			editor.putString(GlobalValues.freeStory+"_desc", GlobalValues.freeStoryDesc);
			editor.putString(GlobalValues.freeStory+"_title", GlobalValues.freeStoryTitle);
			editor.commit();
		}
		
		//Step 1.2: Get the default story from the preferences
		defaultStory = userPreferences.getString("defaultStory", "NA");
		// Read Now opens this story. Until another is stored it is the free story, which ReadNow
		// loads from the bundled assets.
		if(defaultStory.equals("NA"))
		{
			//Read Now Story should be the free story before u download another story!
			editor.putString("defaultStory", GlobalValues.freeStory);
			defaultStory = GlobalValues.freeStory;
			//Step 1.2.1: Write changes to shared preference
			editor.commit();
		}
		
		//Set the screen type for users experience based on resolution! 
	    Display display = getWindowManager().getDefaultDisplay(); 
	    // Width alone picks the layout. Exactly 1024 gets the galaxy set, and any other width,
	    // e.g. 800 or 1280, gets the standard set. ReadNow repeats this test through
	    // GlobalValues.width.
	    int width = display.getWidth();  // deprecated
	    int height = display.getHeight();  // deprecated
	    System.out.println("********************************Story Time**********************************");
	    
	    System.out.println("width"+width);
        System.out.println("Height"+height);
        GlobalValues.width = width; 
  	    GlobalValues.height = height;
  	    System.out.println("width"+GlobalValues.width);
        System.out.println("Height"+GlobalValues.height);
        
      //Set the layout of Main Activity to user screen resolution.
    	if (width == 1024)
    	{
    		// Both layouts must define every id looked up below. A missing view would make its
    		// setOnClickListener call throw.
    		setContentView(R.layout.main_galaxy);
    		appImgFolder = "galaxy_images";
    		System.out.println("in galaxy");
    	}
    	else
    	{
    		setContentView(R.layout.main);
    		appImgFolder = "android_images";
    	}

		/*Attach the imageview objects to the layout elements*/
    	linearBackGround = (LinearLayout)findViewById(R.id.linearLayout);
		imgViewMyBooks = (ImageView)findViewById(R.id.imgMybooks);
		imgViewMoreBooks = (ImageView)findViewById(R.id.imgMorebooks);
		imgViewReadNow = (ImageView)findViewById(R.id.imgReadNow);
		imgViewFreeBook = (ImageView)findViewById(R.id.imgfreeBook);
		
		
		//Navigate to My books
		imgViewMyBooks.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				//Created an intent for "MyBooks" Activity
				Intent intentMyBooks = new Intent(Main.this,MyBooks.class);
				// History starts fresh at "Main" on each navigation from here, so back from the
				// next screens leads home.
				GlobalValues.history.clear();
				GlobalValues.history.push("Main");
				//Calls out Main Activity
				finish();
				// Only the My Books path sets a slide animation. The other buttons use the default
				// transition.
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);  
				startActivity(intentMyBooks);
			}
		});
		
		
		//Navigate to More Books
		imgViewMoreBooks.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				//Created an intent for "MoreBooks" Activity
				Intent intentMoreBooks = new Intent(Main.this,MoreBooks.class);
				GlobalValues.history.clear();
				GlobalValues.history.push("Main");
				//Calls out Main Activity
				finish();
				startActivity(intentMoreBooks);
				
			}
		});
		
		
		//Navigate to Read Now
		imgViewReadNow.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				System.out.println("default"+defaultStory);
				//Create an intent for "Read Now" Activity
				Intent intentReadNow = new Intent(Main.this,ReadNow.class);
				//Passing IntentExtra
				intentReadNow.putExtra("com.storytime.storyid",defaultStory);  
				GlobalValues.history.clear();
				GlobalValues.history.push("Main");
				
				//Calls out Main Activity
				finish();
				startActivity(intentReadNow);
			}
		});
		//OnClick listener for free book
		imgViewFreeBook.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View arg0) 
			{
				//Created an intent for "MoreBooks" Activity
				Intent intentMoreBooks = new Intent(Main.this,MoreBooks.class);
				GlobalValues.history.clear();
				GlobalValues.history.push("Main");
				//Calls out Main Activity
				finish();
				startActivity(intentMoreBooks);
				
			}
		});
		
		
	} //onCreate ends here
	
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
	}
	
	//Let the screen turn off again
	public void onDestroy()
	{
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

} //class ends here
