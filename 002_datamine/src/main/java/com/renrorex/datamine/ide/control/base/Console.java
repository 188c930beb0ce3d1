/*
 * Passes the text area straight to the constructor of the common Console base class.
 */
package com.renrorex.datamine.ide.control.base;

import javax.swing.JTextArea;

public class Console extends com.quatafen.ide.common.Console
{

	public Console(JTextArea jta)
	{
		super(jta);
	}

}
