/*
 * Holds one message line, an int icon and a title, set through a constructor or add_msg_line and
 * read back through the two getters.
 */
package cyleren.client;

public class cyleren_msg_class {
	
	public int icon;
	public String title;

	public cyleren_msg_class() {}
	
	public cyleren_msg_class(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}
	
	
	public void add_msg_line(int icon_n, String title_n) {
		this.icon = icon_n;
		this.title = title_n;
	}
	
	public int return_msg_icon() {
		return this.icon;
	}
	
	public String return_msg_title() {
		return this.title;
	}
	
}
