// Stand-in for the engine's com.quatafen.ide.common.Console: only the members this project calls.
package com.quatafen.ide.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Redirects System.out and System.err into a text area. The latest Console wins; output still
 * goes to the streams that were in place when this class was loaded.
 */
public class Console {
	private static final PrintStream ORIGINAL_OUT = System.out;
	private static final PrintStream ORIGINAL_ERR = System.err;

	public Console(JTextArea area) {
		try {
			System.setOut(new PrintStream(new AreaStream(area, ORIGINAL_OUT), true, "UTF-8"));
			System.setErr(new PrintStream(new AreaStream(area, ORIGINAL_ERR), true, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Collects bytes and appends them as UTF-8 text to the area on the event thread at each flush. */
	private static class AreaStream extends OutputStream {
		private final JTextArea area;
		private final PrintStream echo;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		AreaStream(JTextArea area, PrintStream echo) {
			this.area = area;
			this.echo = echo;
		}

		public synchronized void write(int b) {
			buf.write(b);
		}

		public synchronized void write(byte[] b, int off, int len) {
			buf.write(b, off, len);
		}

		public synchronized void flush() {
			if (buf.size() == 0) return;
			final String text;
			try {
				text = buf.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			buf.reset();
			if (echo != null) echo.print(text);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					area.append(text);
					area.setCaretPosition(area.getDocument().getLength());
				}
			});
		}
	}
}
