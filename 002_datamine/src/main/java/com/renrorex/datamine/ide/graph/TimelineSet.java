/*
 * Holds public settings for a time field: scale, X range, null keeping, id field and date type.
 */
package com.renrorex.datamine.ide.graph;

import com.renrorex.datamine.metadata.DMField;

/**
 * 时间 DMField 设置项
 * 
 *
 */
public class TimelineSet {
	public float scale = 1.0f;
	public double xMin;
	public double xMax;
	public boolean keepNull;

	public DMField idField;

	public byte dateType;
}
