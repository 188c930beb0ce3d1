/*
 * Holds counts and per-variable statistics gathered after data cleansing and renders them as a
 * localized report, either a PDF through iText or an HTML fragment written as bytes. Callers fill
 * the fields through the setters, including the list of ReportColInfo entries, and then call one
 * of the export methods. Each export looks up every text through the message manager returned by
 * EngineMessage.get(). Both exports follow the same order: summary paragraphs, an eight-row
 * briefing table of selected and unselected variables per type, then a block for each variable
 * whose lines depend on its type code, status code and derived-variable fields. The String
 * overloads open a file and close it after the stream overload returns or throws.
 */
package com.renrorex.datamine.function;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.quatafen.util.Variant;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

// provide statistics after data cleansing
public class ReportInfo {
	// basic info
	private String target;
	private String id;
	
	// input variable number, training
	private int varNum0;
	private int varNum1;
	// missing variable number, training
	private int missVarNum0;
	private int missVarNum1 = 0;
	// input record number, training
	private int count0;
	private int count1;

	// variable utilization after recommendation
	private int varsUnused;
	private int varsUsedUnary;
	private int varsUnusedUnary;
	private int varsUsedBinary;
	private int varsUnusedBinary;
	private int varsUsedCategory;
	private int varsUnusedCategory;
	private int varsUsedNumerical;
	private int varsUnusedNumerical;
	private int varsUsedCount;
	private int varsUnusedCount;
	private int varsUsedDatetime;
	private int varsUnusedDatetime;
	
	// statistics on each variable
	private ArrayList<ReportColInfo> rcis;

	public String getTarget() {
		return target;
	}

	public void setTarget(String tn) {
		target = tn;
	}

	public String getID() {
		return id;
	}

	public void setID(String cn) {
		id = cn;
	}
	
	public int getVarNum0() {
		return varNum0;
	}

	public void setVarNum0(int varNum0) {
		this.varNum0 = varNum0;
	}

	public int getVarNum1() {
		return varNum1;
	}

	public void setVarNum1(int varNum1) {
		this.varNum1 = varNum1;
	}

	public int getMissVarNum0() {
		return missVarNum0;
	}

	public void setMissVarNum0(int missVarNum0) {
		this.missVarNum0 = missVarNum0;
	}

	public int getMissVarNum1() {
		return missVarNum1;
	}

	public void setMissVarNum1(int missVarNum1) {
		this.missVarNum1 = missVarNum1;
	}

	public int getCount0() {
		return count0;
	}

	public void setCount0(int count0) {
		this.count0 = count0;
	}

	public int getCount1() {
		return count1;
	}

	public void setCount1(int count1) {
		this.count1 = count1;
	}
	
	public int getVarsUsedUnary() {
		return varsUsedUnary;
	}
	
	public int getVarsUnused() {
		return varsUnused;
	}



	public void setVarsUnused(int varsUnused) {
		this.varsUnused = varsUnused;
	}



	public void setVarsUsedUnary(int varsUsedUnary) {
		this.varsUsedUnary = varsUsedUnary;
	}



	public int getVarsUnusedUnary() {
		return varsUnusedUnary;
	}



	public void setVarsUnusedUnary(int varsUnusedUnary) {
		this.varsUnusedUnary = varsUnusedUnary;
	}



	public int getVarsUsedBinary() {
		return varsUsedBinary;
	}



	public void setVarsUsedBinary(int varsUsedBinary) {
		this.varsUsedBinary = varsUsedBinary;
	}



	public int getVarsUnusedBinary() {
		return varsUnusedBinary;
	}



	public void setVarsUnusedBinary(int varsUnusedBinary) {
		this.varsUnusedBinary = varsUnusedBinary;
	}



	public int getVarsUsedCategory() {
		return varsUsedCategory;
	}



	public void setVarsUsedCategory(int varsUsedCategory) {
		this.varsUsedCategory = varsUsedCategory;
	}



	public int getVarsUnusedCategory() {
		return varsUnusedCategory;
	}



	public void setVarsUnusedCategory(int varsUnusedCategory) {
		this.varsUnusedCategory = varsUnusedCategory;
	}



	public int getVarsUsedNumerical() {
		return varsUsedNumerical;
	}



	public void setVarsUsedNumerical(int varsUsedNumerical) {
		this.varsUsedNumerical = varsUsedNumerical;
	}



	public int getVarsUnusedNumerical() {
		return varsUnusedNumerical;
	}



	public void setVarsUnusedNumerical(int varsUnusedNumerical) {
		this.varsUnusedNumerical = varsUnusedNumerical;
	}



	public int getVarsUsedCount() {
		return varsUsedCount;
	}



	public void setVarsUsedCount(int varsUsedCount) {
		this.varsUsedCount = varsUsedCount;
	}



	public int getVarsUnusedCount() {
		return varsUnusedCount;
	}



	public void setVarsUnusedCount(int varsUnusedCount) {
		this.varsUnusedCount = varsUnusedCount;
	}



	public int getVarsUsedDatetime() {
		return varsUsedDatetime;
	}



	public void setVarsUsedDatetime(int varsUsedDatetime) {
		this.varsUsedDatetime = varsUsedDatetime;
	}



	public int getVarsUnusedDatetime() {
		return varsUnusedDatetime;
	}



	public void setVarsUnusedDatetime(int varsUnusedDatetime) {
		this.varsUnusedDatetime = varsUnusedDatetime;
	}



	public ArrayList<ReportColInfo> getRcis() {
		return rcis;
	}

	public void setRcis(ArrayList<ReportColInfo> rcis) {
		this.rcis = rcis;
	}
	
	
	// generate describe PDF
	public void exportPDF(String filePath) throws Exception {
		File f = new File(filePath);
		FileOutputStream out = new FileOutputStream(f);
		try {
			exportPDF(out);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Builds an A4 document with 50-point margins bound to the given stream; this overload does
	 * not close the stream, which the String overload does. Creation date, title and header are
	 * set before doc.open() because iText accepts document metadata only before the document is
	 * opened.
	 */
	public void exportPDF(FileOutputStream pdfOut) throws Exception {
		MessageManager mm = EngineMessage.get();
		Document doc = new Document(PageSize.A4, 50, 50, 50, 50);
		PdfWriter writer = PdfWriter.getInstance(doc, pdfOut);
		doc.addCreationDate();
		String title = mm.getMessage("report.title");
		doc.addTitle(title);
		doc.addHeader(title, "");
		doc.open();
		
		// create font
		BaseFont bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H", false);
		Font font = new Font(bfChinese, 14, Font.NORMAL);
		
		// create summary paragraphs
		this.addParagraph(doc, mm.getMessage("report.targetID", getTarget(), getID()), font);
		this.addParagraph(doc, mm.getMessage("report.vars", getVarNum0(), getVarNum1()), font);
		this.addParagraph(doc, mm.getMessage("report.missingVars", getMissVarNum0(), getMissVarNum1()), font);
		// When count0 is zero or negative, the kept count stands in for the input count, so the
		// deleted figure becomes 0; otherwise deleted = count0 - count1, floored at 0. Example:
		// 200000 input and 17884 kept give 200000 records and 182116 removed.
		int count0 = (getCount0() > 0) ? getCount0() : getCount1();
		int delLen = (count0 > getCount1()) ? (count0 - getCount1()) : 0;
		this.addParagraph(doc, mm.getMessage("report.records", count0, delLen), font);
		
		// create briefing table
		String[][] tabStrs = new String[8][4];
		String[] line = new String[]{
				" ",
				mm.getMessage("report.Tsel"),
				mm.getMessage("report.Tunsel"),
				mm.getMessage("report.TselAll")};
		tabStrs[0] = line;
		tabStrs[1][0] = mm.getMessage("report.Tall");
		tabStrs[1][1] = Integer.toString(this.varNum0 - this.varsUnused);
		tabStrs[1][2] = Integer.toString(this.varsUnused);
		tabStrs[1][3] = Integer.toString(this.varNum0);
		tabStrs[2][0] = mm.getMessage("report.TUnary");
		tabStrs[2][1] = Integer.toString(this.varsUsedUnary);
		tabStrs[2][2] = Integer.toString(this.varsUnusedUnary);
		tabStrs[2][3] = Integer.toString(this.varsUsedUnary + this.varsUnusedUnary);
		tabStrs[3][0] = mm.getMessage("report.TBinary");
		tabStrs[3][1] = Integer.toString(this.varsUsedBinary);
		tabStrs[3][2] = Integer.toString(this.varsUnusedBinary);
		tabStrs[3][3] = Integer.toString(this.varsUsedBinary + this.varsUnusedBinary);
		tabStrs[4][0] = mm.getMessage("report.TCategory");
		tabStrs[4][1] = Integer.toString(this.varsUsedCategory);
		tabStrs[4][2] = Integer.toString(this.varsUnusedCategory);
		tabStrs[4][3] = Integer.toString(this.varsUsedCategory + this.varsUnusedCategory);
		tabStrs[5][0] = mm.getMessage("report.TNumerical");
		tabStrs[5][1] = Integer.toString(this.varsUsedNumerical);
		tabStrs[5][2] = Integer.toString(this.varsUnusedNumerical);
		tabStrs[5][3] = Integer.toString(this.varsUsedNumerical + this.varsUnusedNumerical);
		tabStrs[6][0] = mm.getMessage("report.TCount");
		tabStrs[6][1] = Integer.toString(this.varsUsedCount);
		tabStrs[6][2] = Integer.toString(this.varsUnusedCount);
		tabStrs[6][3] = Integer.toString(this.varsUsedCount + this.varsUnusedCount);
		tabStrs[7][0] = mm.getMessage("report.TDatetime");
		tabStrs[7][1] = Integer.toString(this.varsUsedDatetime);
		tabStrs[7][2] = Integer.toString(this.varsUnusedDatetime);
		tabStrs[7][3] = Integer.toString(this.varsUsedDatetime + this.varsUnusedDatetime);
		this.addTable(doc, mm.getMessage("report.tableSel"), tabStrs, font);
		
		// add blank line
		this.addBlankLine(doc, font);
		
		// add variable statistics
		this.addParagraph(doc, mm.getMessage("report.varStatistics"), font);
		this.addBlankLine(doc, font);
		int size = (this.rcis == null) ? 0 : this.rcis.size();
		for (int i = 0; i < size; ++i) {
			ReportColInfo rci = this.rcis.get(i);
			byte type = rci.getVarType();
			// Type codes not mapped below keep the literal label ID; the HTML export uses Others
			// instead.
			String stype = "ID";
			if (type == 2) {
				stype = mm.getMessage("report.TUnary");
			}
			else if (type == 1) {
				stype = mm.getMessage("report.TBinary");
			}
			else if (type == 3) {
				stype = mm.getMessage("report.TCategory");
			}
			else if (type == 11) {
				stype = mm.getMessage("report.TNumerical");
			}
			else if (type == 12) {
				stype = mm.getMessage("report.TCount");
			}
			else if (type == 13) {
				stype = mm.getMessage("report.TDatetime");
			}
			// variable basic information
			this.addParagraph(doc, mm.getMessage("report.VName", rci.getVarName(), stype), font);
			// no further details for the target variable
			if (this.target == null || !this.target.equals(rci.getVarName())) {
				// categorical? output category amount
				if (type == 2 || 
					type == 1 ||
					type == 3) {
					this.addParagraph(doc, mm.getMessage("report.VCategory",
						rci.getCategory()), font);
				}
				// numerical? output statistics
				else if (type == 11 ||
					type == 12) {
					// Numeric and count variables show skewness0 next to average, median and
					// variance; the skew line further down repeats skewness0 together with
					// skewness1.
					this.addParagraph(doc, mm.getMessage("report.VNumerical1",
						rci.getSkewness0(),
						rci.getAverage(),
						rci.getMedian(),
						rci.getVariance()), font);
				}
				// datetime? output statistics
				else if (type == 13) {
					this.addParagraph(doc, mm.getMessage("report.VDate",
						rci.getMinDate(),
						rci.getMaxDate()), font);
				}
				// if have derived variable for missing impute?
				String mi = rci.getDerivedVN_MI();
				// The missing-indicator line is printed before the status check, so it appears
				// even for variables in error.
				if (mi != null) {
					this.addParagraph(doc, mm.getMessage("report.VMI", mi, rci.getDerivedVN_MVP()), font);
				}
				// variable status
				byte status = rci.getStatus();
				// error
				if (status != 0) {
					if (status == 1) {
						this.addParagraph(doc, mm.getMessage("report.VErrID"), font);
					}
					else if (status == 3) {
						this.addParagraph(doc, mm.getMessage("report.VErrUnary"), font);
					}
					else if (status == 2) {
						this.addParagraph(doc, mm.getMessage("report.VErrMissing"), font);
					}
					else if (status == 11) {
						this.addParagraph(doc, mm.getMessage("report.VErrEnum"), font);
					}
				}
				// normal output
				else {
					// missing value? (auto impute first)
					Object fillMissing = rci.getFillMissing();
					// The fill value is reported first; the auto-impute marker gets a generic
					// message.
					if (fillMissing != null) {
						if (fillMissing == "$YM_Auto_Impute$") {
							this.addParagraph(doc, mm.getMessage("report.VImpute"), font);
						}
						else {
							// Any other non-null fill value is printed through String.valueOf.
							this.addParagraph(doc, mm.getMessage("report.VFill", String.valueOf(fillMissing)), font);
						}
					}
					// derived variables from date?
					ArrayList<String> dates = rci.getDerivedVNs_Date();
					// A date-derived list rules out the low-frequency, binning, smoothing, skew
					// and clean lines entirely. Names are joined with ", ", so [year, month] gives
					// "year, month"; an empty list leaves the joined string null.
					if (dates != null) {
						String datesString = null;
						for (String date : dates) {
							if (datesString == null) {
								datesString = date;
							}
							else {
								datesString += ", " + date;
							}
						}
						// date string
						this.addParagraph(doc, mm.getMessage("report.VDeriveDate", datesString), font);
					}
					else {
						// low frequency
						int lowfreq = rci.getLowFrequencyCount();
						if (lowfreq > 0) {
							// Printed only for a positive count, and independently of whether
							// binning or smoothing lines follow.
							this.addParagraph(doc, mm.getMessage("report.VLowFreq", lowfreq), font);
						}
						// binning smooth ?
						ArrayList<String> bis = rci.getDerivedVNS_BI();
						String smooth = rci.getDerivedVN_Smooth();
						// Binning takes precedence over smoothing, and either one suppresses the
						// skew and clean lines.
						if (bis != null) {
							String biString = null;
							for (String bi : bis) {
								if (biString == null) {
									biString = bi;
								}
								else {
									biString += ", " + bi;
								}
							}
							this.addParagraph(doc, mm.getMessage("report.VBI", biString), font);
						}
						// smooth ?
						else if (smooth != null) {
							this.addParagraph(doc, mm.getMessage("report.VSmooth", smooth), font);
						}
						else {
							// skew?
							double skewness0 = rci.getSkewness0();
							// Skew is reported only for a positive skewness0; zero or negative
							// values print nothing.
							if (skewness0 > 0) {
								double skewness1 = rci.getSkewness1();
								this.addParagraph(doc, mm.getMessage("report.VSkew", skewness0, skewness1), font);
							}
							// clean?
							int cleanCount = rci.getCleanCount();
							if (cleanCount > 0) {
								this.addParagraph(doc, mm.getMessage("report.VClean", cleanCount), font);
							}
						}
					}
				}
			}
		}
		// Closing the document flushes the remaining content to the writer before the writer
		// itself is closed; the output stream is left to the caller.
		doc.close();
		writer.close();
	}
	
	// generate describe html
		public void exportHtml(String filePath) throws Exception {
			File f = new File(filePath);
			FileOutputStream out = new FileOutputStream(f);
			try {
				exportHtml(out);
			} finally {
				out.close();
			}
		}
		
		/**
		 * Assembles the whole report in a StringBuffer and writes it in a single call at the end,
		 * so nothing reaches the stream if a message lookup throws midway. The title becomes an
		 * ordinary paragraph rather than document metadata.
		 */
		public void exportHtml(FileOutputStream htmlOut) throws Exception {
			MessageManager mm = EngineMessage.get();
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<div style=\"overflow:auto; width:100%;\">");
			
			String title = mm.getMessage("report.title");
			this.appendHtmlParagraph(sb, title);
			
			// create summary paragraphs
			this.appendHtmlParagraph(sb, mm.getMessage("report.targetID", getTarget(), getID()));
			this.appendHtmlParagraph(sb, mm.getMessage("report.vars", getVarNum0(), getVarNum1()));
			this.appendHtmlParagraph(sb, mm.getMessage("report.missingVars", getMissVarNum0(), getMissVarNum1()));
			// Unlike the PDF, count0 is used as is and the deleted figure is count0 - count1 with
			// no floor, so it can be negative when count1 exceeds count0.
			this.appendHtmlParagraph(sb, mm.getMessage("report.records", getCount0(), getCount0()- getCount1()));
			
			// create briefing table
			String[][] tabStrs = new String[8][4];
			String[] line = new String[]{
					" ",
					mm.getMessage("report.Tsel"),
					mm.getMessage("report.Tunsel"),
					mm.getMessage("report.TselAll")};
			tabStrs[0] = line;
			tabStrs[1][0] = mm.getMessage("report.Tall");		
			tabStrs[1][1] = Integer.toString(this.varNum0 - this.varsUnused);
			tabStrs[1][2] = Integer.toString(this.varsUnused);
			tabStrs[1][3] = Integer.toString(this.varNum0);
			tabStrs[2][0] = mm.getMessage("report.TUnary");
			tabStrs[2][1] = Integer.toString(this.varsUsedUnary);
			tabStrs[2][2] = Integer.toString(this.varsUnusedUnary);
			tabStrs[2][3] = Integer.toString(this.varsUsedUnary + this.varsUnusedUnary);
			tabStrs[3][0] = mm.getMessage("report.TBinary");
			tabStrs[3][1] = Integer.toString(this.varsUsedBinary);
			tabStrs[3][2] = Integer.toString(this.varsUnusedBinary);
			tabStrs[3][3] = Integer.toString(this.varsUsedBinary + this.varsUnusedBinary);
			tabStrs[4][0] = mm.getMessage("report.TCategory");
			tabStrs[4][1] = Integer.toString(this.varsUsedCategory);
			tabStrs[4][2] = Integer.toString(this.varsUnusedCategory);
			tabStrs[4][3] = Integer.toString(this.varsUsedCategory + this.varsUnusedCategory);
			tabStrs[5][0] = mm.getMessage("report.TNumerical");
			tabStrs[5][1] = Integer.toString(this.varsUsedNumerical);
			tabStrs[5][2] = Integer.toString(this.varsUnusedNumerical);
			tabStrs[5][3] = Integer.toString(this.varsUsedNumerical + this.varsUnusedNumerical);
			tabStrs[6][0] = mm.getMessage("report.TCount");
			tabStrs[6][1] = Integer.toString(this.varsUsedCount);
			tabStrs[6][2] = Integer.toString(this.varsUnusedCount);
			tabStrs[6][3] = Integer.toString(this.varsUsedCount + this.varsUnusedCount);
			tabStrs[7][0] = mm.getMessage("report.TDatetime");
			tabStrs[7][1] = Integer.toString(this.varsUsedDatetime);
			tabStrs[7][2] = Integer.toString(this.varsUnusedDatetime);
			tabStrs[7][3] = Integer.toString(this.varsUsedDatetime + this.varsUnusedDatetime);
			
			// Here the table gets no title cell and no blank line after it, unlike addTable in the
			// PDF.
			this.appendHtmlTable(sb, tabStrs);
			this.appendHtmlParagraph(sb, mm.getMessage("report.varStatistics"));
			int size = (this.rcis == null) ? 0 : this.rcis.size();
			for (int i = 0; i < size; ++i) {
				ReportColInfo rci = this.rcis.get(i);
				byte type = rci.getVarType();
				// Unmapped type codes are labeled Others.
				String stype = "Others";
				
				if (type == 2) {
					stype = mm.getMessage("report.TUnary");
				}
				else if (type == 1) {
					stype = mm.getMessage("report.TBinary");
				}
				else if (type == 3) {
					stype = mm.getMessage("report.TCategory");
				}
				else if (type == 11) {
					stype = mm.getMessage("report.TNumerical");
				}
				else if (type == 12) {
					stype = mm.getMessage("report.TCount");
				}
				else if (type == 13) {
					stype = mm.getMessage("report.TDatetime");
				}
				// variable basic information
				this.appendHtmlParagraph(sb, mm.getMessage("report.VName", rci.getVarName(), stype));
				
				// categorical? output category amount
				if (type == 2 || 
					type == 1 ||
					type == 3) {
					this.appendHtmlParagraph(sb, mm.getMessage("report.VCategory",
							rci.getCategory()));
				}
				// numerical? output statistics
				else if (type == 11 ||
					type == 12) {
					this.appendHtmlParagraph(sb, mm.getMessage("report.VNumerical1",
							rci.getSkewness0(),
							rci.getAverage(),
							rci.getMedian(),
							rci.getVariance()));
				}
				// datetime? output statistics
				else if (type == 13) {
					this.appendHtmlParagraph(sb, mm.getMessage("report.VDate",
							rci.getMinDate(),
							rci.getMaxDate()));
				}
				// if have derived variable for missing impute?
				String mi = rci.getDerivedVN_MI();
				// As in the PDF, this line comes before the status check.
				if (mi != null) {
					this.appendHtmlParagraph(sb, mm.getMessage("report.VMI", mi, rci.getDerivedVN_MVP()));
				}
				// variable status
				byte status = rci.getStatus();
				// error
				if (status != 0) {
					if (status == 1) {
						this.appendHtmlParagraph(sb, mm.getMessage("report.VErrID"));
					}
					else if (status == 3) {
						this.appendHtmlParagraph(sb, mm.getMessage("report.VErrUnary"));
					}
					else if (status == 2) {
						this.appendHtmlParagraph(sb, mm.getMessage("report.VErrMissing"));
					}
					else if (status == 11) {
						this.appendHtmlParagraph(sb, mm.getMessage("report.VErrEnum"));
					}
				}
				// normal output
				else {
					// missing value? (auto impute first)
					Object fillMissing = rci.getFillMissing();
					if (fillMissing != null) {
						if (fillMissing == "$YM_Auto_Impute$") {
							this.appendHtmlParagraph(sb, mm.getMessage("report.VImpute"));
						}
						else {
							this.appendHtmlParagraph(sb, mm.getMessage("report.VFill", String.valueOf(fillMissing)));
						}
					}
					// derived variables from date?
					ArrayList<String> dates = rci.getDerivedVNs_Date();
					if (dates != null) {
						String datesString = null;
						for (String date : dates) {
							if (datesString == null) {
								datesString = date;
							}
							else {
								datesString += ", " + date;
							}
						}
						// date string
						this.appendHtmlParagraph(sb, mm.getMessage("report.VDeriveDate", datesString));
					}
					else {
						// low frequency
						int lowfreq = rci.getLowFrequencyCount();
						if (lowfreq > 0) {
							this.appendHtmlParagraph(sb, mm.getMessage("report.VLowFreq", lowfreq));
						}
						// binning smooth ?
						ArrayList<String> bis = rci.getDerivedVNS_BI();
						String smooth = rci.getDerivedVN_Smooth();
						if (bis != null) {
							String biString = null;
							for (String bi : bis) {
								if (biString == null) {
									biString = bi;
								}
								else {
									biString += ", " + bi;
								}
							}
							this.appendHtmlParagraph(sb, mm.getMessage("report.VBI", biString));
						}
						// smooth ?
						else if (smooth != null) {
							this.appendHtmlParagraph(sb, mm.getMessage("report.VSmooth", smooth));
						}
						else {
							// skew?
							double skewness0 = rci.getSkewness0();
							if (skewness0 > 0) {
								double skewness1 = rci.getSkewness1();
								this.appendHtmlParagraph(sb, mm.getMessage("report.VSkew", skewness0, skewness1));
							}
							// clean?
							int cleanCount = rci.getCleanCount();
							if (cleanCount > 0) {
								this.appendHtmlParagraph(sb, mm.getMessage("report.VClean", cleanCount));
							}
						}
					}
				}
			}
			sb.append("</div>");
			// getBytes() with no argument encodes with the platform default charset; the stream is
			// left open for the caller.
			htmlOut.write(sb.toString().getBytes());
		}
	
	private void addParagraph(Document doc, String text, Font font) throws DocumentException {
		Paragraph para = new Paragraph(text, font);
		doc.add(para);
	}
	
	/**
	 * Emits nothing when data has no rows or when its first row is null or empty. The column count
	 * comes from row 0, so every later row must have at least that many entries. A centered title
	 * cell spanning all columns comes first, then the cells row by row, which PdfPTable wraps into
	 * rows of cols cells; blank lines surround the table.
	 */
	private void addTable(Document doc, String title, String[][] data, Font font) throws DocumentException {
		int rows = data.length;
		if (rows < 1) return;
		int cols = (data[0] == null) ? 0 : data[0].length;
		if (cols < 1) return;
		
		this.addBlankLine(doc, font);
		PdfPTable table = new PdfPTable(cols);
		PdfPCell cell = new PdfPCell(new Paragraph(title, font));
		cell.setColspan(cols);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		for (int i = 0; i < data.length; ++i) {
			for (int c = 0; c < cols; ++c) {
				cell = new PdfPCell(new Paragraph(Variant.toString(data[i][c]), font));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(cell);
			}
		}
		doc.add(table);
		this.addBlankLine(doc, font);
	}
	
	private void addBlankLine(Document doc, Font font) throws DocumentException {
		this.addParagraph(doc, " ", font);
	}
	
	// html
	private void appendHtmlBlank(StringBuffer sb) throws DocumentException {
		sb.append("<p></p>\n");
	}
	private void appendHtmlParagraph(StringBuffer sb, String text) throws DocumentException {
		sb.append("<p>\n");
		sb.append(text);
		sb.append("</p>\n");	
	}
	/**
	 * Uses the same row-0 guard as addTable. Cells are joined by string concatenation, so a null
	 * entry appears as the text null.
	 */
	private void appendHtmlTable(StringBuffer sb, String[][] data) throws DocumentException {
		int rows = data.length;
		if (rows < 1) return;
		int cols = (data[0] == null) ? 0 : data[0].length;
		if (cols < 1) return;
		
		this.appendHtmlBlank(sb);
		sb.append("<table  cellSpacing=0 cellPadding=0>\n");
		for (int i = 0; i < data.length; ++i) {
        sb.append("<tr>\n");
			for (int c = 0; c < cols; ++c) {
				sb.append("<td>" + data[i][c] + "</td>\n");
			}
		sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}
	
	/**
	 * Sample run: it fills only the summary counts, leaves rcis null and the per-type counts zero,
	 * and writes an HTML report to a fixed local path.
	 */
	public static void main(String[] args) throws Exception {
		ReportInfo ri = new ReportInfo();
		ri.setTarget("Target");
		ri.setID("ID");
		ri.setVarNum0(30);
		ri.setVarNum1(24);
		ri.setCount0(200000);
		ri.setCount1(17884);
		ri.setMissVarNum0(13);
		ri.setMissVarNum1(0);
		ri.exportHtml("D:/files/1.html");
		System.out.println("done");
	}
}
