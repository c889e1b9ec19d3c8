/*
 * Serializable key, name and value entry with an optional tag and a creation time.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

public class Record implements Serializable {
	
	public long key;
	public String tag;
	public String name;
	public String value;
	// 创建时间
	public long createTime;
	
	/**
	 * Leaves every field at its default, including createTime 0; the other constructors stamp the
	 * current time.
	 */
	public Record() {
		
	}
	
	public Record(long key, String name, String value) {
		this.key = key;
		this.name = name;
		this.value = value;
		this.createTime = System.currentTimeMillis();
	}
	
	public Record(long key, String tag, String name, String value) {
		this.key = key;
		this.tag = tag;
		this.name = name;
		this.value = value;
		this.createTime = System.currentTimeMillis();
	}
	
}
