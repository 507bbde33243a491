/*
 * Grid coordinate holding a row, a column and the row width. The two constructors convert between
 * (row, column) and a flat row-major offset.
 */
package com.privivio.spherespyder.model;

public class Point {
	int row;	// starting from 0
	int column; // starting from 0
	int numberineachrow;
	
	public Point(int row, int column, int numberineachrow) {
		this.row = row; this.column = column;
		this.numberineachrow = numberineachrow;
	}
	
	/**
	 * Offset 19 with width 8 gives column 19 % 8 = 3 and row 19 / 8 = 2; a width of 0 throws
	 * ArithmeticException.
	 */
	public Point(int offset, int numberineachrow) {
		this.numberineachrow = numberineachrow;
		this.column = offset % numberineachrow;
		this.row = offset / numberineachrow;
	}

	public void setNumberineachrow(int numberineachrow) {
		this.numberineachrow = numberineachrow;
	}
	
	/**
	 * Changing the width with setNumberineachrow changes the offset of an existing point.
	 */
	public int getOffset() {
		return (row*numberineachrow) + column;
	}

	public int getColumn() {
		return this.column;
	}

	public int getRow() {
		return this.row;
	}
	
	/**
	 * Only row and column are compared; the width is ignored, and hashCode uses the same two
	 * fields.
	 */
	@Override public boolean equals(Object o) {
		if (o instanceof Point) {
			Point that = (Point)o;
			int tc = that.getColumn();
			int tr = that.getRow();
			if ( (this.column == tc && this.row == tr )) {
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
	@Override public Object clone() {
		return new Point(this.row,this.column,this.numberineachrow);
	}
	
	@Override public int hashCode()	{
		// Row 2, column 3 hashes to (2+23)*23+3 = 578.
		return ( ( (this.row+23) *23) + this.column );
	}
	@Override public String toString() {
		StringBuffer result = new StringBuffer("Point{");
		result.append("row="+this.row+";");
		result.append("column="+this.column+";");
		result.append("numberineachrow="+this.numberineachrow+";");
		result.append("}");
		return result.toString();
	}
}
