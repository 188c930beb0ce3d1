/*
 * A mutable position-and-size record with value equality over all four fields, a clone that copies
 * them into a new instance, and a text form such as "[1,2,30,40]".
 */
package com.renrorex.datamine.ide.control.base;

import java.io.Serializable;

public class FreeConstraints implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public FreeConstraints() {
		this(0, 0, 0, 0);
	}

	public FreeConstraints(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int w) {
		this.width = w;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		this.height = h;
	}

	public int hashCode() {
		// Hashes the concatenated numbers. Equal objects always hash alike, while (1,23,0,0) and
		// (12,3,0,0) both give "12300" and collide.
		return ("" + x + y + width + height).hashCode();
	}

	public boolean equals(Object o) {
		if (o instanceof FreeConstraints) {
			FreeConstraints f = (FreeConstraints) o;
			return f.x == x && f.y == y && f.width == width && f.height == height;
		}
		return false;
	}

	public Object clone()
    {
		return new FreeConstraints(x, y, width, height);
	}

	public String toString()
    {
		return new StringBuilder().append("[").append(x).append(",").append(y)
				.append(",").append(width).append(",").append(height)
				.append("]").toString();
	}

    int x;

    int y;

    int width;

    int height;
}
