/*
 * Holds one story's catalogue data: counts as ints, price and description as strings, plus a list
 * of size details, each stored by the constructor as given.
 */
package in.co.fenvomex.storytime;

import java.util.ArrayList;

public class Stories {
	String st_ID;
	String st_Name;
	int st_ImageCount;
	int st_AudioCount;
	ArrayList<SizeDetail> sizeInfo;
	String st_Price;
	String st_Desc;

	public Stories(String st_ID, String st_Name, int st_ImageCount,
			int st_AudioCount, ArrayList<SizeDetail> sizeInfo, String st_Price,
			String st_Desc) {
		super();
		this.st_ID = st_ID;
		this.st_Name = st_Name;
		this.st_ImageCount = st_ImageCount;
		this.st_AudioCount = st_AudioCount;
		// Only the list reference is kept, so later additions to that list appear here too.
		this.sizeInfo = sizeInfo;
		this.st_Price = st_Price;
		this.st_Desc = st_Desc;
	}
}
