/*
 * Holds the display text of one list row: a code, then its description.
 */
package doug.nasc.cid10;

public class ListItem {

	String text;
	
	public ListItem(String text) {
		this.text = text;
	}
 
	public String getText() {
		return text;
	}
	
}
