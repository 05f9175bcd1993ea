/*
 * Holds four size strings for one story, set once by the constructor: galaxy, android,
 * size_galaxy_dup and audio.
 */
package in.co.fenvomex.storytime;

class SizeDetail 
{
	String size_galaxy;
	String size_android;
	String size_galaxy_dup;
	String size_audio;
	public SizeDetail(String size_galaxy,String size_android,String size_galaxy_dup,String size_audio)
	{
		 this.size_galaxy=size_galaxy;
		 this.size_android=size_android;
		 this.size_galaxy_dup=size_galaxy_dup;
		 this.size_audio=size_audio;
	}
	
} // class ends here
