/*
 * Search keyword whose name constructor stamps updateTime with the current time in milliseconds.
 */
package bravevex.lonicera.data.bean;

public class SearchKeyword {
	public int id;
	public String name;
	public long updateTime;

	public SearchKeyword() {

	}

	public SearchKeyword(String name) {
		this.name = name;
		this.updateTime = System.currentTimeMillis();
	}
}
