package com.renrorex.datamine.ide.control.base;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicDirectoryModel;

/**
 * Directory model of the embedded file chooser. Directories and files are each sorted by name
 * ignoring case, with digit runs compared as numbers, so "data2.csv" comes before "data10.csv".
 */
public class FileChooserDirectoryModel extends BasicDirectoryModel {
	private static final long serialVersionUID = 1L;

	private static final Comparator<File> NAME_ORDER = new Comparator<File>() {
		public int compare(File f1, File f2) {
			return compareNames(f1.getName(), f2.getName());
		}
	};

	public FileChooserDirectoryModel(JFileChooser filechooser) {
		super(filechooser);
	}

	protected void sort(Vector<? extends File> v) {
		Collections.sort(v, NAME_ORDER);
	}

	static int compareNames(String s1, String s2) {
		int i = 0;
		int j = 0;
		int len1 = s1.length();
		int len2 = s2.length();
		while (i < len1 && j < len2) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitEnd(s1, i);
				int end2 = digitEnd(s2, j);
				// Leading zeros do not count; a longer run is a larger number.
				String n1 = stripZeros(s1.substring(i, end1));
				String n2 = stripZeros(s2.substring(j, end2));
				if (n1.length() != n2.length()) {
					return n1.length() - n2.length();
				}
				int cmp = n1.compareTo(n2);
				if (cmp != 0) {
					return cmp;
				}
				i = end1;
				j = end2;
			} else {
				int cmp = Character.toLowerCase(c1) - Character.toLowerCase(c2);
				if (cmp != 0) {
					return cmp;
				}
				i++;
				j++;
			}
		}
		int cmp = (len1 - i) - (len2 - j);
		return cmp != 0 ? cmp : s1.compareTo(s2);
	}

	private static int digitEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}
