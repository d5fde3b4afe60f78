/*
 * Bundles everything a fetch needs: a filter tree, an optional geo filter, a sort order and
 * paging. Paging defaults to page 1 with 10 records per page.
 */
package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.LiLocation;

public class LiQuery {
	
	private LiGeoFilter geoFilter;

	 public LiFilters Lifilters;
	
	private LiOrderBy orderBy;
	
    private int page = 1;
    private int recsPerPage = 10;
    
    /**
     * Shallow copy: the filters, the geo filter and the LiOrderBy are shared. Once the original
     * has a LiOrderBy, addOrderBy on the copy also changes the original's order.
     */
    public LiQuery(LiQuery item) {
		geoFilter = item.geoFilter;
		Lifilters = item.Lifilters;	
		orderBy = item.orderBy;
		page = item.page;
		recsPerPage = item.recsPerPage;
	}


    public LiQuery(){
    	
    }

     
    public void setGeoFilter(LiField lifield, LiLocation location, double radius) {
    	// The radius is divided by 1000 before it is stored, so 2500 becomes 2.5 in
    	// LiGeoFilter.Radius.
    	geoFilter = new LiGeoFilter(location, radius/1000, lifield.toString());  	
    }
    
    public void setFilter(LiFilters lifilters) {
    	this.Lifilters = lifilters;
    }

	public void addOrderBy(LiField liField,LiRequestConst.SortType sortType) {
		if (this.getOrderBy() == null)
			this.setOrderBy(new LiOrderBy());

		// Both ASCENDING and ASCESNDING map to ASC; every other SortType gives DESC.
		String sort = sortType.compareTo(LiRequestConst.SortType.ASCENDING) == 0	|| sortType.compareTo(LiRequestConst.SortType.ASCESNDING) == 0 ? "ASC": "DESC";

		this.getOrderBy().add(liField, sort);
	}
	
	/**
	 * Values are stored as given; nothing here checks for zero or negative numbers.
	 */
	public void setPager(int page, int recsPerPage) {
		this.setPage(page);
		this.setRecsPerPage(recsPerPage);
	}
	
	public int getRecsPerPage() {
		return recsPerPage;
	}


	public void setRecsPerPage(int recsPerPage) {
		this.recsPerPage = recsPerPage;
	}


	public int getPage() {
		return page;
	}


	public void setPage(int page) {
		this.page = page;
	}


	public LiOrderBy getOrderBy() {
		return orderBy;
	}


	public void setOrderBy(LiOrderBy orderBy) {
		this.orderBy = orderBy;
	}


	public LiGeoFilter getGeoFilter() {
		return geoFilter;
	}


	public void setGeoFilter(LiGeoFilter geoFilter) {
		this.geoFilter = geoFilter;
	}
    
}
