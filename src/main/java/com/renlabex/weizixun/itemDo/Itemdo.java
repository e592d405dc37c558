/*
 * Serializable wrapper around a list of GzhMsgItem objects, which getitems and setitems read and
 * replace as a whole.
 */
package com.renlabex.weizixun.itemDo;

import com.renlabex.weizixun.entity.GzhMsgItem;

import java.io.Serializable;
import java.util.List;

public class Itemdo implements Serializable {
	
	private static final long serialVersionUID = 6593576087060439215L;
	private List<GzhMsgItem> items;

	public List<GzhMsgItem> getitems() {
		return items;
	}

	public void setitems(List<GzhMsgItem> items) {
		this.items = items;
	}



	
}
