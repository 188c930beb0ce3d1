package com.renrorex.datamine.ide.control.base;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays the visible components out from top to bottom at their preferred heights, each as wide as
 * the container when hFill is set and at its preferred width on the left otherwise. With vFill the
 * spare height is shared among the components; otherwise the column sits at the top, middle or
 * bottom (align TOP, MIDDLE or BOTTOM). hgap and vgap are kept as in FlowLayout.
 */
public class VFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private boolean hFill;
	private boolean vFill;

	/**
	 * Top aligned, components as wide as the container.
	 */
	public VFlowLayout() {
		this(TOP, true, false);
	}

	public VFlowLayout(int align, boolean hFill, boolean vFill) {
		super(align, 5, 5);
		this.hFill = hFill;
		this.vFill = vFill;
	}

	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int width = 0;
			int height = 0;
			int count = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
			if (count > 1) {
				height += (count - 1) * getVgap();
			}
			Insets insets = target.getInsets();
			return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
					height + insets.top + insets.bottom + 2 * getVgap());
		}
	}

	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			int x = insets.left + hgap;
			int width = target.getWidth() - insets.left - insets.right - 2 * hgap;
			int height = target.getHeight() - insets.top - insets.bottom - 2 * vgap;

			int count = 0;
			int total = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (c.isVisible()) {
					total += c.getPreferredSize().height;
					count++;
				}
			}
			if (count == 0) {
				return;
			}
			total += (count - 1) * vgap;
			int spare = height - total;

			int y = insets.top + vgap;
			if (!vFill && spare > 0) {
				if (getAlignment() == MIDDLE) {
					y += spare / 2;
				} else if (getAlignment() == BOTTOM) {
					y += spare;
				}
			}
			int n = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				int h = d.height;
				if (vFill && spare > 0) {
					// Each component gets an equal share; the last one also gets the remainder.
					h += spare / count;
					if (n == count - 1) {
						h += spare % count;
					}
				}
				int w = hFill ? width : Math.min(d.width, width);
				c.setBounds(x, y, w, h);
				y += h + vgap;
				n++;
			}
		}
	}
}
