package com.renrorex.datamine.ide.tree;

import com.renrorex.datamine.ide.config.ConfigOptions;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a node of the file tree with the icon of its type (DMTreeNode.getDispIcon) and its title,
 * the file name.
 */
public class DMTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * Icons by node type and name ending, so that painting does not load an image for every node.
	 */
	private Map<String, Icon> icons = new HashMap<String, Icon>();

	public DMTreeRenderer() {
		setFont(ConfigOptions.getFont());
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (!(value instanceof DMTreeNode)) {
			return this;
		}
		DMTreeNode node = (DMTreeNode) value;
		setText(node.getTitle());
		Icon icon = getIcon(node);
		if (icon != null) {
			setIcon(icon);
		}
		return this;
	}

	/**
	 * The icon of the node's type; null when there is none (a file type without an image), so the
	 * look and feel's default icon stays.
	 */
	private Icon getIcon(DMTreeNode node) {
		String key = node.getType() + ":" + getNameEnd(node.getName());
		if (icons.containsKey(key)) {
			return icons.get(key);
		}
		ImageIcon ii = node.getDispIcon();
		Icon icon = (ii != null && ii.getIconWidth() > 0) ? ii : null;
		icons.put(key, icon);
		return icon;
	}

	/**
	 * getDispIcon tells file types apart by name endings of at most four letters ("xlsx"), so the
	 * last four letters decide the icon.
	 */
	private static String getNameEnd(String name) {
		if (name == null) {
			return "";
		}
		name = name.toLowerCase();
		return name.length() <= 4 ? name : name.substring(name.length() - 4);
	}
}
