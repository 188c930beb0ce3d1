/*
 * Abstract JTableEx subtype that adds nothing beyond a serial version id.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.control.base.JTableEx;

public abstract class TableTimeSeriesField extends JTableEx {

	private static final long serialVersionUID = 1L;

}
