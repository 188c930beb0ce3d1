/*
 * Turns a Swing component's drawing into a PNG, JPG or GIF file. A subclass supplies paintG, and
 * export asks for a file, picks the image type from its extension, has createImage paint into an
 * off-screen image sized from the component, and writes it with ImageIO. The constructor can also
 * wire a right-click popup that offers the export item.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.ide.common.GM;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public abstract class GraphExporter {
	private JComponent component;

	public GraphExporter(JComponent parent) {
		this(parent, true);
	}

	/**
	 * With addListener false no mouse handling is attached, and getExportMenu can be placed in
	 * some other menu instead.
	 */
	public GraphExporter(JComponent parent, boolean addListener) {
		component = parent;
		if (addListener) { // 加一个菜单事件:导出图形为文件
			parent.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					// Only a single right-button click opens the popup, and each such click builds
					// a new popup and a new item.
					if (e.getButton() == MouseEvent.BUTTON3
							&& e.getClickCount() == 1) {
						JPopupMenu pm = new JPopupMenu();
						RQMenuItem mi = getExportMenu();
						pm.add(mi);
						pm.show(parent, e.getX(), e.getY());
					}
				}

			});
		}
	}

	public RQMenuItem getExportMenu() {
		RQMenuItem mi = new RQMenuItem(
				IdeMessage.get().getMessage("panelclasspie.exportgraph"));
		mi.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_graph.gif"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				export();
			}
		});
		return mi;
	}

	public abstract void paintG(Graphics g);

	/**
	 * Sizes the exported image; a 300-pixel-wide component gives 299. A component of width 0 or 1
	 * yields a non-positive size, which BufferedImage rejects with an exception that export
	 * catches and shows.
	 */
	protected int getWidth() {
		return component.getWidth() - 1;
	}

	protected int getHeight() {
		return component.getHeight() - 1;
	}

	/**
	 * 导出图形到文件
	 */
	public void export() {
		try {
			File saveFile = IDEUtils.dialogSelectFile("png,jpg,gif");
			if (saveFile == null) {
				return;
			}
			String sfile = saveFile.getAbsolutePath();
			if (!GM.canSaveAsFile(sfile)) {
				return;
			}
			int index = sfile.lastIndexOf(".");
			String fileExt = sfile.substring(index + 1); // 扩展名
			// 图片格式: 1=JPG, 2=GIF, 3=PNG
			byte imageFmt;
			// PNG is the default, so any extension other than JPG or GIF, compared in any case,
			// gets code 3; for example photo.Jpg gives code 1.
			imageFmt = 3;
			if (fileExt.equalsIgnoreCase("JPG")) {
				imageFmt = 1;
			} else if (fileExt.equalsIgnoreCase("GIF")) {
				imageFmt = 2;
			}
			BufferedImage bi = createImage(imageFmt);
			ImageIO.write(bi, fileExt, saveFile);
			IDEUtils.showMessageDialog(
					MINING.getInstance(),
					IdeMessage.get()
							.getMessage("panelclasspie.exportgraphfinish",
									saveFile.getAbsolutePath()));

		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**
	 * 生成图像对象
	 * 
	 * @param imageFmt
	 *            导出图片文件的格式
	 */
	private BufferedImage createImage(byte imageFmt) {
		BufferedImage bi = null;
		Graphics2D g = null;
		int w = getWidth();
		int h = getHeight();
		// JPG uses an RGB image with no alpha channel, while GIF and PNG use an ARGB one.
		if (imageFmt == 2 || imageFmt == 3) {
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		} else if (imageFmt == 1) {
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		} else {
			imageFmt = 3;
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		g = (Graphics2D) bi.getGraphics();
		g.setBackground(Color.WHITE);
		paintG(g);
		return bi;
	}
}
