/*
 * Writes a data quality check report to a PDF file at a given path. export opens the shared
 * document, creates a Chinese-capable font, then appends paragraphs built from localized messages
 * and three three-column tables from the DataQuality object, in a fixed order. addParagraph,
 * addBlankLine and addTable all write into the same document field with the font field, so they
 * only work after export has opened the document and created the font. If any step fails, the
 * partly written file is closed and deleted before the exception propagates.
 */
package com.renrorex.datamine.ide;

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
import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.resources.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 把数据制作的检查报告导出PDF格式的文件
 *
 */
public class DataQualityExporter {
	/**PDF文档*/
	private Document document;
	/**PDF绘制变量字体*/
	private Font font;
	
	/**输出PDF文档的表格列数*/
	private static final int TABLE_COLUMNS = 3;
	
	/**
	 * 构造函数，设置页边距
	 */
	public DataQualityExporter() {
		// A4 page with 50-point margins on every side; the document is created once per exporter
		// and is opened and closed inside export.
		document = new Document(PageSize.A4, 50, 50, 50, 50);
	}
	
	/**
	 * 把数据质量报告的信息导出PDF文件
	 * @param filePath PDF文件路径
	 * @param dq 数据质量报告信息
	 * @throws Exception
	 */
	public void export(String filePath, DataQuality dq) throws Exception {
		File f = new File(filePath);
        FileOutputStream out = new FileOutputStream(f);
        // Set only after both the document and the writer are closed; the finally block uses it to
        // tell a failed export from a finished one.
        boolean done = false;
        try {
        // The writer is bound to the document, and the creation date, title and header are set,
        // before open is called.
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.addCreationDate();
        MessageManager mm = IdeMessage.get();
        
        String title = mm.getMessage("dataqualityexporter.title");
        document.addTitle(title);
        document.addHeader(title, "");
        
        document.open();
        
        //中文处理
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Every paragraph and table cell uses this font, so it must be assigned before the first
        // addParagraph call; STSong-Light with the UniGB-UCS2-H encoding lets the localized
        // Chinese text render.
        font = new Font(bfChinese, 14, Font.NORMAL);
        
        int varCount = dq.getVarCount();
        int count = dq.getRecordCount();
        String targetName = dq.getTargetName();
        String COMMA = mm.getMessage("public.comma");
        List<String> emptyVarNames = dq.getEmptyVarNames();
        
        StringBuffer buf = new StringBuffer();
        // Variable and record counts are passed as strings into the message pattern; the target
        // name and, if present, the id field name are appended to the same buffer so they end up
        // in one paragraph.
        buf.append(mm.getMessage("dataqualityexporter.vardatacount", varCount + "", count + ""));
        buf.append(mm.getMessage("dataqualityexporter.targetname", targetName));
        String idFieldName = dq.getIdName();
        // With an id field, the record count is reported as the id count; without one, a fixed
        // no-id message is written instead.
        if (StringUtils.isValidString(idFieldName)) {
       	 	buf.append(mm.getMessage("dataqualityexporter.idname", idFieldName));
       	 	addParagraph(buf.toString());
       	 	addParagraph(mm.getMessage("dataqualityexporter.idcount", count + ""));
        } else {
       	 	addParagraph(buf.toString());
       	 	addParagraph(mm.getMessage("dataqualityexporter.noid"));
        }
        
        // The buffer is cleared before each list so a section never carries text from the one
        // before.
        buf.setLength(0);
        //空字段
        if (!emptyVarNames.isEmpty()) {
       	 	// The separator goes only between names: for [a, b, c] the buffer holds a, COMMA, b,
       	 	// COMMA, c, with nothing before or after. The same join is repeated for each name list
       	 	// below.
       	 	for (int i = 0; i < emptyVarNames.size(); i++) {
       	 		if (i > 0) {
       	 			buf.append(COMMA);
       	 		}
       	 		buf.append(emptyVarNames.get(i));
       	 	}
       	 	addParagraph(mm.getMessage("dataqualityexporter.emptyvar", buf.toString()));
        } else {
       	 	addParagraph( mm.getMessage("dataqualityexporter.noemptyvar"));
        }
       
        //看缺失值情况
        List<String> missingNames = dq.getMissingNames1();
        buf.setLength(0);
        // The first and second missing-value lists get separate messages keyed miss99 and miss95;
        // an empty list writes the matching no-names message instead of an empty list.
        if (!missingNames.isEmpty()) {
       	 	for (int i = 0; i < missingNames.size(); i++) {
       	 		if (i > 0) {
       	 			buf.append(COMMA);
       	 		}
       	 		buf.append(missingNames.get(i));
       	 	}
       	 	addParagraph(mm.getMessage("dataqualityexporter.miss99var", buf.toString()));
        } else {
       	 	addParagraph(mm.getMessage("dataqualityexporter.nomiss99var"));
        }
        
        missingNames = dq.getMissingNames2();
        buf.setLength(0);
        if (!missingNames.isEmpty()) {
       	 	for (int i = 0; i < missingNames.size(); i++) {
       	 		if (i > 0) {
       	 			buf.append(COMMA);
       	 		}
       	 		buf.append(missingNames.get(i));
       	 	}
       	 	addParagraph(mm.getMessage("dataqualityexporter.miss95var", buf.toString()));
        } else {
       	 	addParagraph(mm.getMessage("dataqualityexporter.nomiss95var"));
        }
        
        String title1 = mm.getMessage("dataqualityexporter.table1");
        Object[][] data = dq.getTable1();
        
        // addTable adds a blank line before and after each table.
        addTable(title1, data);
        
        //检查数值字段特殊例子情况
        List<String> skNames = dq.getSkNames1();
        buf.setLength(0);
        if (!skNames.isEmpty()) {
        	for (int i = 0; i < skNames.size(); i++) {
        		if (i > 0) {
        			buf.append(COMMA);
        		}
        		buf.append(skNames.get(i));
        	}
        	addParagraph(mm.getMessage("dataqualityexporter.sk10", buf.toString()));
        } else {
        	addParagraph(mm.getMessage("dataqualityexporter.nosk10"));
        }
        
        skNames = dq.getSkNames2();
        buf.setLength(0);
        buf.append("");
        if (!skNames.isEmpty()) {
        	buf.append("");    
        	for (int i = 0; i < skNames.size(); i++) {
        		if (i > 0) {
        			buf.append(COMMA);
        		}
        		buf.append(skNames.get(i));
        	}
        	addParagraph(mm.getMessage("dataqualityexporter.skp10", buf.toString()));
        } else {
        	addParagraph(mm.getMessage("dataqualityexporter.noskp10"));
        }
        
        //检查字段分类情况
        String title2 = mm.getMessage("dataqualityexporter.table2");
        data = dq.getTable2();
        
        addTable(title2, data);
        
        List<String> cardNames = dq.getCardNames1();
        buf.setLength(0);
        if (!cardNames.isEmpty()) {
        	for (int i = 0; i < cardNames.size(); i++) {
        		if (i > 0) {
        			buf.append(COMMA);
        		}
        		buf.append(cardNames.get(i));
        	}
        	addParagraph(mm.getMessage("dataqualityexporter.card512", buf.toString()));
        } else {
        	addParagraph(mm.getMessage("dataqualityexporter.nocard512"));
        }
        // This explanatory paragraph is written whether or not the first category list was empty.
        addParagraph(mm.getMessage("dataqualityexporter.cardcalc"));

        
        cardNames = dq.getCardNames2();
        buf.setLength(0);
        if (!cardNames.isEmpty()) {
        	for (int i = 0; i < cardNames.size(); i++) {
        		if (i > 0) {
        			buf.append(COMMA);
        		}
        		buf.append(cardNames.get(i));
        	}
        	addParagraph(mm.getMessage("dataqualityexporter.card100", buf.toString()));
        } else {
        	addParagraph(mm.getMessage("dataqualityexporter.nocard100"));
        }
        
        String title3 = mm.getMessage("dataqualityexporter.table3");
        data = dq.getTable3();
        // With the blank line that addTable adds first, this leaves two blank lines before the
        // third table.
        addBlankLine();
        addTable(title3, data);
        document.close();

        writer.close();
        done = true;
        } finally {
        	// On failure the stream is closed and any error from closing it is ignored; the
        	// incomplete file is deleted, and the original exception still propagates.
        	if (!done) {
        		try {
        			out.close();
        		} catch (Exception e) {
        		}
        		f.delete();
        	}
        }
	}
	 
	/**
	 * 向PDF文档添加空行
	 * @throws DocumentException
	 */
	private void addBlankLine() throws DocumentException {
		// Writes a one-space paragraph in the current font, which shows as an empty line.
		addParagraph(" ");
	}
	
	/**
	 * 向PDF文档添加内容段落
	 * @param text 段落文本
	 * @throws DocumentException
	 */
	private void addParagraph(String text) throws DocumentException {
		Paragraph para = new Paragraph(text, font);
		document.add(para);
	}
	
	/**
	 * 向PDF文档添加表格
	 * @param title 表格标题头
	 * @param data 表格数据
	 * @throws DocumentException
	 */
	private void addTable(String title, Object[][] data) throws DocumentException {
		addBlankLine();
		// The title cell spans all three columns, so it fills the first row by itself.
		PdfPTable table = new PdfPTable(TABLE_COLUMNS);
		PdfPCell  cell = new PdfPCell(new Paragraph(title, font));
		cell.setColspan(TABLE_COLUMNS);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		
		// Each row must hold at least three values; only the first three are read, turned into
		// text by Variant.toString and centered. An empty array gives a table with only the title
		// row.
		for (int i = 0; i < data.length; i++) {
			for (int c = 0; c < TABLE_COLUMNS; c++) {
				cell = new PdfPCell(new Paragraph(Variant.toString(data[i][c]), font));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(cell);
			}
		}
		document.add(table);
		addBlankLine();
	}
}
