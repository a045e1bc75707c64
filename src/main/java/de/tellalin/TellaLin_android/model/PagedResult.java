/*
 * Extends Result with one page of items or a single Item, the page number and size, and the
 * overall length; items starts null rather than empty.
 */
package de.tellalin.TellaLin_android.model;

import java.util.ArrayList;

public class PagedResult<T> extends Result {
	
	public ArrayList<T> items = null;
	public T Item = null;
	public int PageNumber = 0;
	public int PageSize = 0;
	public int OverallLength = 0;
}
