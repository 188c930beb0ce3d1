/*
 * Shows the time-series graph of a field in a scroll pane, with a timeline settings panel below
 * it. The settings panel calls redraw with a new TimelineSet. redraw hands it to the graph and
 * rescales the scroll position so the same region stays in view. refresh reads the panel's current
 * set, redraws the graph for a field, and enables the settings only when that field can be
 * graphed.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.graph.PanelTimeSeriesGraph;
import com.renrorex.datamine.ide.graph.PanelTimelineSet;
import com.renrorex.datamine.ide.graph.TimelineSet;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.TimeSeriesConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class PanelDVTimeSeries extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the last timeline set applied by redraw, so its scale can be compared with the next
     * one. It is null before the first redraw, and that first redraw skips repositioning.
     */
    private TimelineSet timelineSet = null;
    private JScrollPane scrollPane = null;
    private PanelTimeSeriesGraph graph = null;

    private PanelTimelineSet timelineSetPanel = null;

    public PanelDVTimeSeries() {
        super(new BorderLayout());
        initView();
    }

    public void setTimeSeriesConfig(TimeSeriesConfig mc) {
        timelineSetPanel.setTimeSeriesConfig(mc);
    }

    public void refresh(DMField field) {
        try {
            // The graph is refreshed before the settings panel is enabled and redrawn. Any error
            // goes to the user instead of the caller.
            TimelineSet ts = timelineSetPanel.getTimelineSet();

            graph.refresh(field, ts);
            timelineSetPanel.setEnabled(graph.canDrawGraph(field));
            timelineSetPanel.redrawGraph();
        } catch (Throwable t) {
            IDEUtils.showException(t);
        }
    }

    private void initView() {
        // The anonymous redraw refers to graph and scrollPane, which are only assigned further
        // down in this method.
        timelineSetPanel = new PanelTimelineSet() {
            private static final long serialVersionUID = 1L;

            public void redraw(TimelineSet ts) {
                graph.setTimelineSet(ts);
                try {
                    // The flag is kept set while the view is revalidated and scrolled, and the
                    // finally block clears it even if that throws. A single repaint follows.
                    graph.preventPaint = true;
                    scrollPane.revalidate();

                    if (timelineSet != null) {
                        float scale = timelineSet.scale;

                        JScrollBar jSH = scrollPane.getHorizontalScrollBar();
                        JScrollBar jSV = scrollPane.getVerticalScrollBar();

                        // Keep the scrolled position proportional when the scale changes
                        int x = jSH.getValue();
                        int y = jSV.getValue();
                        // Example: old scale 1.0, new scale 2.0, horizontal value 150 gives 300,
                        // which is then capped at the scroll bar's maximum.
                        x = (int) (x * (ts.scale / scale));
                        y = (int) (y * (ts.scale / scale));
                        x = Math.min(jSH.getMaximum(), x);
                        y = Math.min(jSV.getMaximum(), y);
                        jSH.setValue(x);
                        jSV.setValue(y);

                        Rectangle rect = scrollPane.getViewport().getViewRect();
                        Dimension d = graph.getPreferredSize();
                        // The position is clamped so the view stays inside the graph's preferred
                        // size. For example, width 800, view 500 and x 400 give x 300. If the
                        // graph is narrower than the view, x becomes 0.
                        if (x + rect.width > d.width) {
                            x = Math.max(0, d.width - rect.width);
                        }
                        if (y + rect.height > d.height) {
                            y = Math.max(0, d.height - rect.height);
                        }
                        scrollPane.getViewport().setViewPosition(new Point(x, y));
                    }

                    // The new set is stored after repositioning, so the next redraw's ratio starts
                    // from this scale.
                    timelineSet = ts;
                } finally {
                    graph.preventPaint = false;
                }
                graph.repaint();
            }
        };

        graph = new PanelTimeSeriesGraph() {
            private static final long serialVersionUID = 1L;

            // Gives the graph the region currently visible in the scroll pane.
            public Rectangle getViewRect() {
                return scrollPane.getViewport().getViewRect();
            }
        };

        scrollPane = new JScrollPane(graph);

        add(scrollPane, BorderLayout.CENTER);
        add(timelineSetPanel, BorderLayout.SOUTH);

    }

}
