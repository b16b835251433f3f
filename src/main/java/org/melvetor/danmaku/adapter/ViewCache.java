/*
 * Tags a row-view holder with a mode number: 1 for the text holder, 0 for others.
 */
package org.melvetor.danmaku.adapter;

public interface ViewCache {
	public int getModeType();
}
