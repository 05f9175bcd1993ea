/*
 * Holds static settings and navigation state that the activities share: the bundled free story's
 * id, title and description, storage and server locations, and fields set at runtime. Main records
 * the screen size and resets the history stack, while ReadNow pushes its own entry and pops it on
 * back to choose the next screen.
 */
package in.co.fenvomex.storytime;

import java.util.Stack;

public class GlobalValues 
{
	/****************************************************************************************************************************/
	//Kids Specific settings for the app
	/****************************************************************************************************************************/
public static String freeStory = "st_theantandthegrasshopper"; 
public static String freeStoryDesc = "The story of hardworking Ant and the lazy Grasshopper!"; 
public static String freeStoryTitle = "The Ant And The Grasshopper";

public static String appImgPath = "/data/data/in.co.fenvomex.storytime/";
/****************************************************************************************************************************/

public static String serverImgpath = "http://stories.example/Data/v1.1/";  

public static String jsonPath = "http://stories.example/Data/v1.1/StoryTime-InApp.json";

public static String paypalEmail = "sales@store.example";
static  Stack<String> history = new Stack<String>();
static String historyVoice;
static int width,height,volumeflag;
/**
 * Its byte length under the default charset sets how many leading bytes ReadNow skips before
 * decoding a story image from external storage.
 */
public static String garbageval="ABCDE";

} // class ends here
