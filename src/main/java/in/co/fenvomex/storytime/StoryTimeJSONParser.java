/*
 * Reads a JSON array of story objects into a static list, adding one size entry per element from
 * its Size object before building that element's story.
 */
package in.co.fenvomex.storytime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryTimeJSONParser {
	static ArrayList<Stories> result_story;
	ArrayList<SizeDetail> images_size;

	public void parseJSON(String strJSON){
		
		try {
			JSONArray ja=new JSONArray(strJSON);
			// Each call replaces the static list, so earlier results are dropped, even those from
			// other instances.
			result_story=new ArrayList<>();
			
			images_size=new ArrayList<SizeDetail>();
		
			for(int i=0;i<ja.length();i++){
				JSONObject job=ja.getJSONObject(i);
				System.out.println("-----------------------------");
				
				JSONObject sizeObj=job.getJSONObject("Size");
				
				images_size.add ( new SizeDetail(  
						sizeObj.getString("iPad"), 
						sizeObj.getString("iPhone@2x"), 
						sizeObj.getString("iPhone"), 
						sizeObj.getString("Audio")));
				
				// every story shares the same size list
				result_story.add( new Stories(
						job.getString("storyID"), 
						job.getString("Name"), 
						job.getInt("imageFilesCount"),
						job.getInt("audioFilesCount"),
						images_size,
						job.getString("Price"),
						job.getString("Description")
					));
			}
			
			System.out.println("Total number of items are "+ja.length());

		} catch (Exception e) {
			// A missing key or malformed text ends parsing here; stories already added stay in the
			// list.
			e.printStackTrace();
		}

		
	}
}
