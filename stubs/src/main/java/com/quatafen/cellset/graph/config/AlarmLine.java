// Stand-in for the engine's com.quatafen.cellset.graph.config.AlarmLine: only the members this project calls,
// plus getters for the renderer.
package com.quatafen.cellset.graph.config;

/** A horizontal warning line across the plot at a y value (text), in an RGB colour. */
public class AlarmLine {
	private String alarmValue;
	private int color = 0xFF0000;
	private byte lineThick = 1;
	private byte lineType = 1;

	public AlarmLine() {
	}

	public String getAlarmValue() { return alarmValue; }
	public void setAlarmValue(String v) { alarmValue = v; }
	public int getColor() { return color; }
	public void setColor(int rgb) { color = rgb; }
	public byte getLineThick() { return lineThick; }
	public void setLineThick(byte t) { lineThick = t; }

	/** 0 none, 1 solid, 2 dashed, 3 dotted, 4 dash-dot. */
	public byte getLineType() { return lineType; }
	public void setLineType(byte t) { lineType = t; }
}
