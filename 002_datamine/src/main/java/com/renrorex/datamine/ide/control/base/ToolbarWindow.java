/*
 * Shows one button per open sheet (the internal frames held by the MINING singleton), sized so
 * they fit the window's width. Sheets that do not fit are counted on a ">>n" label that opens a
 * JWindowList popup, and three buttons minimise, restore or close the active sheet. refresh()
 * rebuilds the whole strip from MINING's sheet list and fills sheetButtons, which refreshSheet and
 * changeFileName then search by frame identity. Subclasses supply closeSheet and dispSheet, which
 * the close controls and the popup call.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.ISheet;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.SheetModel;
import com.renrorex.datamine.ide.SheetPredict;
import com.renrorex.datamine.ide.SheetTimeSeries;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

/**
 * Starts hidden. refresh() must run before any sheet button exists; until then refreshSheet falls
 * through to refresh() and changeFileName does nothing.
 */
public abstract class ToolbarWindow extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * 按钮变量数组
	 */
	private SheetButtonPanel[] sheetButtons = null;

	/**
	 * 每个按钮宽度
	 */
	private final int sheetWidth = 180;

	/**
	 * 更多按钮
	 */
	private RQLabel moreLabel = new RQLabel();

	/**
	 * 更多按钮对应的弹出窗口
	 */
	private JWindowList moreWindow;

	/**
	 * 是否正在点击更多按钮
	 */
	private boolean buttonClicking = false;

	private RQButton minButton = new RQButton(); // 最小化当前打开的sheet
	private RQButton resumeButton = new RQButton(); // 恢复sheet至原状
	private RQButton closeButton = new RQButton(); // 关闭sheet

	final int gapX = 0;
	final int gapY = 0;
	
	private static Color selectedColor = Color.WHITE;
	/**
	 * Background of a plain JPanel, taken once when the class loads, so deselected buttons go back
	 * to the look's normal panel color.
	 */
	private static Color defaultColor =  (new JPanel()).getBackground();

	public ToolbarWindow() {
		setLayout(new GridBagLayout());
		// Only the height is fixed, at 30 pixels scaled by the display factor; the width is left
		// to the parent layout.
		setMinimumSize(new Dimension(0, (int) (30*IDEUtils.getDispScale())));
		setPreferredSize(new Dimension(1, (int) (30*IDEUtils.getDispScale())));

		setVisible(false);
		
		minButton.setToolTipText(IdeMessage.get().getMessage("toolbarwindow.min")); // "最小化"
		resumeButton.setToolTipText(IdeMessage.get().getMessage("toolbarwindow.resume")); // 恢复至原大小
		closeButton.setToolTipText(IdeMessage.get().getMessage("toolbarwindow.close")); // 关闭
		minButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_min1.gif"));
		resumeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_resume1.gif"));
		closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_close1.gif"));
		//
		minButton.setBorder(null);
		resumeButton.setBorder(null);
		closeButton.setBorder(null);
		//
		Dimension d = new Dimension(25, 25);
		minButton.setMaximumSize(d);
		minButton.setPreferredSize(d);
		resumeButton.setMaximumSize(d);
		resumeButton.setPreferredSize(d);
		closeButton.setMaximumSize(d);
		closeButton.setPreferredSize(d);

		moreLabel.setBorder(null);

		minButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					ISheet activeSheet = MINING.getInstance().getActiveSheet();
					// Iconifying the active sheet changes which buttons should show, so the strip
					// is rebuilt afterwards.
					activeSheet.setIcon(true);
				} catch (PropertyVetoException e1) {
					IDEUtils.showException(e1);
				}
				refresh();
			}

		});
		minButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				minButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_min2.gif"));
			}

			public void mouseExited(MouseEvent e) {
				minButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_min1.gif"));
			}
		});

		resumeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					ISheet sheet = MINING.getInstance().getActiveSheet();
					// Leaving the maximised state makes updateButtons hide all three system
					// buttons, since they show only for a maximised sheet.
					sheet.setMaximum(false);
				} catch (PropertyVetoException e1) {
					DMUtils.error(e1);
				}
				updateButtons();
			}
		});
		resumeButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				resumeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_resume2.gif"));
			}

			public void mouseExited(MouseEvent e) {
				resumeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_resume1.gif"));
			}
		});

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ISheet sheet = MINING.getInstance().getActiveSheet();
				// Which sheet is closed and how is decided by the subclass.
				closeSheet(sheet);
			}
		});
		closeButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_close2.gif"));
			}

			public void mouseExited(MouseEvent e) {
				closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_close1.gif"));
			}
		});

		moreLabel.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				moreLabel.setBorder(null);
			}

			public void mouseEntered(MouseEvent e) {
				moreLabel.setBorder(BorderFactory.createEtchedBorder());
			}

			public void mousePressed(MouseEvent e) {
				try {
					// Only the left button opens the popup; other buttons are ignored.
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}

					buttonClicking = true;
					// A second press while the popup is open closes it, so the label works as a
					// toggle.
					if (moreWindow != null && moreWindow.isVisible()) {
						moreWindow.dispose();
						return;
					}

					// Builds a fresh popup on each opening, passing the count of visible buttons.
					moreWindow = new JWindowList(sheetButtons.length) {
						private static final long serialVersionUID = 1L;

						public boolean isClickButton() {
							return buttonClicking;
						}

						// 弹出窗口点击后显示对应的窗口
						public boolean showSheet(String filePath) {
							// Finds the chosen sheet by comparing titles exactly with the string
							// the popup passes back; the first match is shown and highlighted.
							ISheet[] sheets = MINING.getInstance().getAllSheets();
							if (sheets != null) {
								for (int i = 0; i < sheets.length; i++) {
									if (sheets[i].getSheetTitle().equals(filePath)) {
										try {
											dispSheet(sheets[i]);
											refreshSheet(sheets[i]);
										} catch (Exception e) {
											IDEUtils.showException(e);
										}
										// Reports the sheet as handled once a title matches, even
										// if dispSheet threw and the exception was shown.
										return true;
									}
								}
							}
							return false;
						}
					};
					
					Rectangle rect = moreLabel.getBounds();
					int x = IDEUtils.getAbsolutePos(moreLabel, true);
					int y = IDEUtils.getAbsolutePos(moreLabel, false);
					// Places the popup directly below the label, using the label's absolute screen
					// position.
					moreWindow.setPos(x, y + rect.height);
					moreWindow.setVisible(true);
				} finally {
					// Cleared in finally so the flag cannot stay set when the handler returns
					// early or throws.
					buttonClicking = false;
				}
			}
		});

	}

	public abstract void closeSheet(ISheet sheet);

	public abstract void dispSheet(ISheet sheet) throws Exception;

	/**
	 * True only during moreLabel's press handler; see buttonClicking.
	 */
	public boolean isButtonClicking() {
		return buttonClicking;
	}

	/**
	 * 刷新按钮面板
	 */
	public synchronized void refresh() {
		// Rebuilds every child from scratch on each call, so the strip always matches MINING's
		// current sheet list; synchronized with refreshSheet on this panel.
		JInternalFrame[] sheets = MINING.getInstance().getAllSheets();

		removeAll();
		// With no sheets the panel is left empty and the system buttons are not added at all.
		if (sheets == null || sheets.length == 0) {
			sheetButtons = null;
			return;
		}

		int width = MINING.getInstance().getWidth();
		int size = 0;
		// All buttons fit if the width less 85 pixels exceeds their total width. If not, 210
		// pixels are held back for the more label and system buttons. Example: width 1000 with 6
		// sheets gives 915, not more than 1080, so size is (1000 - 210) / 180 = 4, and the label
		// reads ">>2".
		if (width - 85 > sheetWidth * sheets.length) {
			size = sheets.length;
		} else {
			size = (width - 210) / sheetWidth;
			if (size < 0) {
				size = 0;
			}
		}

		JInternalFrame appSheet = MINING.getInstance().getActiveSheet();

		// 顶部按钮加入面板
		size = Math.min(size, sheets.length);
		sheetButtons = new SheetButtonPanel[size];
		GridBagConstraints gbc;
		Insets bInsets = new Insets(0+gapX, 0+gapY, 0+gapX, 0+gapY);
		for (int i = 0; i < sheetButtons.length; i++) {
			sheetButtons[i] = new SheetButtonPanel(sheets[i]);
			gbc = IDEUtils.getGBC(0, i);
			// Each button gets its own copy so the extra left gap given to the first button does
			// not change bInsets, which the system buttons reuse.
			gbc.insets = (Insets) bInsets.clone();
			if (i == 0) {
				gbc.insets.left = 2 ;
			}
			add(sheetButtons[i], gbc);
			// Highlights the button whose frame is the active sheet, compared by identity.
			sheetButtons[i].setSelected(sheets[i]==appSheet);
		}

		// “更多”按钮
		int otherSize = sheets.length - size;
		if (otherSize > 0) {
			moreLabel.setText(">>" + otherSize);
			moreLabel.setMaximumSize(new Dimension(100, (int)(24*IDEUtils.getDispScale())));
			moreLabel.setPreferredSize(new Dimension(40, (int)(24*IDEUtils.getDispScale())));
			gbc = IDEUtils.getGBC(0, sheetButtons.length);
			gbc.insets = new Insets(3+gapX, 2+gapX, 3+gapY, 0+gapX);
			add(moreLabel, gbc);
		}

		// 填空
		add(new JPanel(), IDEUtils.getGBC(0, sheetButtons.length + 1, true));

		// 三个系统按钮：最小化、恢复、关闭
		gbc = IDEUtils.getGBC(0, sheetButtons.length + 2);
		gbc.insets = bInsets;
		add(minButton, gbc);

		gbc = IDEUtils.getGBC(0, sheetButtons.length + 3);
		gbc.insets = bInsets;
		add(resumeButton, gbc);

		gbc = IDEUtils.getGBC(0, sheetButtons.length + 4);
		gbc.insets = bInsets;
		// Gives only the close button, the last component, a 2-pixel gap on its right edge.
		gbc.insets.right = 2 ;
		add(closeButton, gbc);

		// “更多”的弹出窗口
		if (moreWindow != null && moreWindow.isVisible()) {
			if (otherSize == 0) {
				moreWindow.dispose();
			} else {
				Rectangle rect = moreLabel.getBounds();
				int x = IDEUtils.getAbsolutePos(moreLabel, true);
				int y = IDEUtils.getAbsolutePos(moreLabel, false);
				moreWindow.setBounds(x, y + rect.height, 200, 300);
			}
		}

		// System button visibility is recomputed after each rebuild because the active sheet may
		// have changed.
		updateButtons();
		revalidate();
		repaint();
	}

	/**
	 * 三个系统按钮状态更新
	 */
	private void updateButtons() {
		boolean cvis = false;
		ISheet sheet = MINING.getInstance().getActiveSheet();
		if (sheet != null) {
			// Shows the buttons only for a maximised sheet that is not iconified; with no active
			// sheet they are hidden.
			cvis = (sheet.isMaximum() && !sheet.isIcon());
		}
		minButton.setVisible(cvis);
		resumeButton.setVisible(cvis);
		closeButton.setVisible(cvis);
	}

	// 具体的按钮刷新(已有按钮被点击刷新，即高亮)
	public synchronized void refreshSheet(JInternalFrame sheet) {
		// Moves the highlight to the sheet's button if it is among the visible ones. A sheet shown
		// through the popup has no button, so the strip is rebuilt instead.
		if (sheet != null && sheetButtons != null) {
			for (int i = 0; i < sheetButtons.length; i++) {
				if (sheetButtons[i] != null && sheetButtons[i].getSheet() == sheet) {
					// Clears every highlight before setting one, so at most one button is
					// highlighted.
					for (int j = 0; j < sheetButtons.length && sheetButtons[j] != null; j++) {
						sheetButtons[j].setSelected(false);
					}
					sheetButtons[i].setSelected(true);
					
					updateButtons();
					return;
				}
			}
		}
		// 如果找不到原有按钮，则重建整个按钮面板
		try {
			// Any exception from the rebuild is swallowed here.
			refresh();
		} catch (Exception ex) {
		}
	}

	/**
	 * 单个按钮面板(label+icon+closeLabel)
	 */
	class SheetButtonPanel extends javax.swing.JPanel {

		private static final long serialVersionUID = 1L;

		private JInternalFrame sheet; // 窗口

		private RQLabel titleLabel = new RQLabel();
		private RQLabel iconLabel = new RQLabel(); // 标记窗口类型的图标
		private RQLabel closeLabel = new RQLabel(); // 关闭窗口的“x”

		/**
		 * Creates a new instance of SheetButtonPanel
		 */
		public SheetButtonPanel(JInternalFrame sheet) {
			this.sheet = sheet;
			setLayout(new BorderLayout());

			// 窗口类型图标，及窗口名称
			String iconName = ToolbarWindow.getSheetIconName(sheet);
			iconLabel.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/" + iconName));

			// The title is treated as a file path; only its last part is shown. For example, a
			// title "/work/a/b.mdl" displays as "b.mdl", and the full path becomes the tooltip.
			String filePath = ((ISheet) sheet).getSheetTitle();
			String fileName = filePath;
			try {
				File f = new File(filePath);
				fileName = f.getName();
			} catch (Exception ex) {
			}
			titleLabel.setText(fileName);

			// 鼠标停留，提示窗口全路径
			setTip(filePath);

			add(titleLabel, BorderLayout.CENTER);
			add(iconLabel, BorderLayout.WEST);
			add(closeLabel, BorderLayout.EAST);

			// 注册鼠标按钮事件
			MouseAdapter showSheetListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
						// Stops without highlighting when MINING reports the sheet could not be
						// shown; if showing throws, the error is displayed and the highlight still
						// moves.
						if (!MINING.getInstance().showSheet(sheet)) {
							return;
						}
					} catch (Exception e1) {
						IDEUtils.showException(e1);
					}
					refreshSheet(sheet);
				}

				public void mouseClicked(MouseEvent e) {
					// 鼠标双击，切换该窗口的最大化状态
					if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						try {
							ISheet sheet = MINING.getInstance().getActiveSheet();
							sheet.setMaximum(!sheet.isMaximum());
						} catch (PropertyVetoException e1) {
							DMUtils.error(e1);
						}
						updateButtons();
					}
				}
			};
			iconLabel.addMouseListener(showSheetListener);
			titleLabel.addMouseListener(showSheetListener);

			// 注册鼠标按钮事件
			MouseAdapter closeSheetListener = new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					closeLabel.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"));
				}

				public void mouseExited(MouseEvent e) {
					closeLabel.setIcon(null);
				}
			};
			iconLabel.addMouseListener(closeSheetListener);
			titleLabel.addMouseListener(closeSheetListener);

			// 注册窗口按钮事件:closeSheet
			closeLabel.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					closeLabel.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_delete.gif")); // 变成”关闭窗口“的按钮
				}

				public void mouseExited(MouseEvent e) {
					closeLabel.setIcon(null);
				}
			});
			closeLabel.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					// Closes on the left button's release over the mark, not on press.
					closeSheet((ISheet) sheet);
				}
			});

			// Fixed size so GridBagLayout neither stretches nor shrinks the tab.
			Dimension d = new Dimension(IDEUtils.getScaledSize(sheetWidth), IDEUtils.getScaledSize(25));
			setMaximumSize(d);
			setMinimumSize(d);
			setPreferredSize(d);
		}

		/**
		 * 高亮显示
		 */
		public void setSelected(boolean isSelected) {
			Color bc;
			if (isSelected) {
				setBorder(BorderFactory.createRaisedBevelBorder());
				bc = selectedColor;
			} else {
				setBorder(BorderFactory.createEtchedBorder());
				bc = defaultColor;
			}
			setBackground(bc);
		}

		public JInternalFrame getSheet() {
			return sheet;
		}

		/**
		 * 模型重命名
		 */
		public void rename(String newName) {
			// Shows only the last part of the new path and keeps the full path as the tooltip, as
			// the constructor does.
			String fileName = newName;
			try {
				File f = new File(newName);
				fileName = f.getName();
			} catch (Exception ex) {
			}
			titleLabel.setText(fileName);

			setTip(newName);

			repaint();
		}

		/**
		 * 显示完整路径
		 */
		private void setTip(String filePath) {
			titleLabel.setToolTipText(filePath);
			setToolTipText(filePath);
			iconLabel.setToolTipText(filePath);
			closeLabel.setToolTipText(filePath);
		}
	}

	// 根据窗口类型取得图标文件名
	public static String getSheetIconName(JInternalFrame sheet) {
		// Checks are made in this order and the first matching type wins; any other frame type
		// gets the blank icon.
		String iconName = "m_blank.gif";
		if (sheet instanceof SheetModel) { // 模型
			iconName = "file_model.png";
		} else if (sheet instanceof SheetPredict) { // 预测
			iconName = "file_predict.png";
		} else if (sheet instanceof SheetTimeSeries) { // 时序分析
			iconName = "file_timeseries.png";
		}
		
		return iconName;
	}

	/**
	 * Builds the same tab as SheetButtonPanel, with the same labels, listeners, fixed size and
	 * highlight rules; the strip itself is built from SheetButtonPanel only.
	 */
	class SheetButton extends JPanel {
		private static final long serialVersionUID = 1L;

		private JInternalFrame sheet; // "窗口"

		private RQLabel labelText = new RQLabel(); // "窗口名"
		private RQLabel labelIcon = new RQLabel(); // 标记窗口类型的图标
		private RQLabel labelClose = new RQLabel(); // 关闭窗口的x

		/** Creates a new instance of SheetButton */
		public SheetButton(JInternalFrame sheet) {
			this.sheet = sheet;

			setLayout(new BorderLayout());

			// 窗口类型图标，及窗口名称
			String iconName = getSheetIconName(sheet);
			labelIcon.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/" + iconName));

			String filePath = ((ISheet) sheet).getSheetTitle();
			String fileName = filePath;
			try {
				File f = new File(filePath);
				fileName = f.getName();
			} catch (Exception ex) {
			}
			labelText.setText(fileName);

			// 鼠标停留，提示窗口全路径
			setTip(filePath);

			add(labelText, BorderLayout.CENTER);
			add(labelIcon, BorderLayout.WEST);
			add(labelClose, BorderLayout.EAST);

			// 注册鼠标按钮事件
			MouseAdapter showSheetListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
						if (!MINING.getInstance().showSheet(sheet)) {
							return;
						}
					} catch (Exception e1) {
						IDEUtils.showException(e1);
					}
					refreshSheet(sheet);
				}

				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						try {
							ISheet sheet = MINING.getInstance().getActiveSheet();
							sheet.setMaximum(!sheet.isMaximum());
						} catch (PropertyVetoException e1) {
							DMUtils.error(e1);
						}
						updateButtons();
					}
				}
			};
			labelIcon.addMouseListener(showSheetListener);
			labelText.addMouseListener(showSheetListener);

			// 注册鼠标按钮事件
			MouseAdapter closeSheetListener = new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"));
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			};
			labelIcon.addMouseListener(closeSheetListener);
			labelText.addMouseListener(closeSheetListener);

			// 注册窗口按钮事件：closeSheet
			labelClose.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_delete.gif")); // 变成“关闭窗口”的按钮
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			});
			labelClose.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					// Like SheetButtonPanel, closes on the left button's release over the close
					// mark.
					closeSheet((ISheet) sheet);
				}
			});

			Dimension d = new Dimension(IDEUtils.getScaledSize(sheetWidth), IDEUtils.getScaledSize(25));
			setMaximumSize(d);
			setMinimumSize(d);
			setPreferredSize(d);
		}

		/** 高亮显示 */
		public void setSelected(boolean isSelected) {
			Color bc;
			if (isSelected) {
				setBorder(BorderFactory.createRaisedBevelBorder());
				bc = selectedColor;
			} else {
				setBorder(BorderFactory.createEtchedBorder());
				bc = defaultColor;
			}
			setBackground(bc);
		}

		public JInternalFrame getSheet() {
			return sheet;
		}

		/** 模型重命名 */
		public void rename(String newName) {
			String fileName = newName;
			try {
				File f = new File(newName);
				fileName = f.getName();
			} catch (Exception ex) {
			}
			labelText.setText(fileName);

			setTip(newName);

			repaint();
		}

		private void setTip(String filePath) {
			labelText.setToolTipText(filePath);
			setToolTipText(filePath);
			labelIcon.setToolTipText(filePath);
			labelClose.setToolTipText(filePath);
		}

	}

	/**
	 * 更新对应窗口按钮上显示的文件名
	 */
	public void changeFileName(ISheet sheet, String newFile) {
		if (sheetButtons != null) {
			for (int i = 0; i < sheetButtons.length; i++) {
				if (sheetButtons[i].getSheet() == sheet) {
					sheetButtons[i].rename(newFile);
					break;
				}
			}
		}
	}
}
