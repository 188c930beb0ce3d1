/*
 * Shows how a time series model performs, with read-only fields for the predict value and
 * criterion, a scrolled PanelTimeSeriesPerformance chart and a PanelTimelineSet control. The
 * constructor builds the interface. When the dialog opens, a background thread reads the model
 * file into a Table and hands it to the timeline panel and then to the chart, with an
 * indeterminate progress bar running meanwhile. When the timeline panel calls redraw with a new
 * TimelineSet, the chart takes it and the scroll position is rescaled by the ratio of new to old
 * scale. OK is hidden, so only a close button remains.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.TimeSeriesPredictResult;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.graph.PanelTimeSeriesPerformance;
import com.renrorex.datamine.ide.graph.PanelTimelineSet;
import com.renrorex.datamine.ide.graph.TimelineSet;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 时序模型性能页面
 * 
 *
 */
public class DialogTimeSeriesPerformance extends RQDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * loadData reads the model file path and the target series name from this config, and the
	 * timeline panel receives it together with the loaded table.
	 */
	private TimeSeriesConfig timeSeriesConfig;

	/**
	 * Used as the third column name requested from the model file and as the prefix of the
	 * predict-value label.
	 */
	private String predictStep;

	private TimeSeriesPredictResult predictResult;

	/**
	 * Last TimelineSet passed to redraw, whose scale serves as the old scale when rescaling; it is
	 * null until the first redraw, which therefore skips rescaling.
	 */
	private TimelineSet timelineSet = null;

	private PanelTimeSeriesPerformance panelPerformance = new PanelTimeSeriesPerformance() {

		private static final long serialVersionUID = 1L;

		// scrollPane is read when this runs, not when the anonymous panel is built, so the field
		// declared after this one is set by then; it reports the visible region of the viewport.
		public Rectangle getViewRect() {
			return scrollPane.getViewport().getViewRect();
		}

	};

	private JScrollPane scrollPane = new JScrollPane(panelPerformance);

	private PanelTimelineSet panelTimelineSet = null;

	private JProgressBar progressBar;

	private RQLabel predictLabel = new RQLabel();
	private JTextField predictValueField = new JTextField();
	private RQLabel criterionLabel = new RQLabel();
	private JTextField criterionValueField = new JTextField();

	public DialogTimeSeriesPerformance(TimeSeriesConfig tsc,
			String predictStepValue, TimeSeriesPredictResult predictResult) {
		super(IdeMessage.get().getMessage("public.modelperformance"), 1050,
				650);
		timeSeriesConfig = tsc;
		predictStep = predictStepValue;
		this.predictResult = predictResult;
		// Errors while building the interface are shown to the user and not rethrown, so the
		// dialog object is still created.
		try {
			initComponents();
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**
	 * 载入数据
	 * 
	 */
	protected void dialogOpened() {
		super.dialogOpened();
		// Loading runs on its own thread, so dialogOpened returns without waiting for the file to
		// be read.
		Thread t = new Thread() {
			public void run() {
				loadData();
			}
		};
		t.start();
	}

	/**
	 * 载入数据
	 * 
	 */
	private void loadData() {
		try {
			if (!progressBar.isVisible()) {
				progressBar.setVisible(true);
			}
			// Indeterminate because the loading time is unknown; the finally block turns this off
			// on success and on failure.
			progressBar.setIndeterminate(true);

			TimeSeriesMetaData tsmd = timeSeriesConfig.getTimeSeriesMetaData();

			String modelFile = tsmd.getModelFile();
			modelFile = IDEUtils.getDataFilePath(modelFile);
			// The model file path from the metadata is resolved through IDEUtils.getDataFilePath
			// and read as UTF-8, asking for columns #1, #2 and the predict step.
			FileObject fo = new FileObject(modelFile, "UTF-8", null, null);
			String targetName = getTargetName();
			Table data = (Table) fo.importSeries(1, 1, new String[] { "#1",
					"#2", predictStep }, null, null, "tcq");
			//删除第一行记录
			data.delete(1);
			// The timeline panel receives the table before the chart, which then gets the same
			// table, the target field's metadata and the panel's current TimelineSet.
			panelTimelineSet.setTimeSeriesConfig(timeSeriesConfig, data);
			panelPerformance.refresh(data, tsmd.getDMField(targetName),
					panelTimelineSet.getTimelineSet());

			// Hidden only on success; after an exception the bar stays visible but its animation
			// stops in finally.
			progressBar.setVisible(false);

		} catch (ThreadDeath td) {

		} catch (Exception ex) {
			IDEUtils.showException(ex);
		} finally {
			progressBar.setIndeterminate(false);
		}
	}

	/**
	 * 得到目标系列名
	 * 
	 * @return String
	 */
	private String getTargetName() {
		return timeSeriesConfig.getTimeSeriesMetaData().getTargetSeriesName();
	}

	/**
	 * 界面初始化
	 * 
	 */
	private void initComponents() {
		panelTimelineSet = new PanelTimelineSet() {

			private static final long serialVersionUID = 1L;

			// Keeps the view over the same part of the chart when the scale changes: the scroll
			// values are multiplied by new scale over old scale, limited to each bar's maximum,
			// and pulled back so the view does not run past the chart's preferred size.
			public void redraw(TimelineSet ts) {
				panelPerformance.setTimelineSet(ts);
				try {
					// Painting is held off during revalidation and scrolling, and released in
					// finally even if an exception occurs; a single repaint follows.
					panelPerformance.preventPaint = true;
					scrollPane.revalidate();
					if (timelineSet != null) {
						float scale = timelineSet.scale;
						JScrollBar jSH = scrollPane.getHorizontalScrollBar();
						JScrollBar jSV = scrollPane.getVerticalScrollBar();
						int x = jSH.getValue();
						int y = jSV.getValue();
						// Example: old scale 1.0, new scale 2.0, horizontal value 300 becomes 600
						// before the limit to the bar maximum.
						x = (int) (x * (ts.scale / scale));
						y = (int) (y * (ts.scale / scale));
						x = Math.min(jSH.getMaximum(), x);
						y = Math.min(jSV.getMaximum(), y);
						jSH.setValue(x);
						jSV.setValue(y);
						Rectangle rect = scrollPane.getViewport().getViewRect();
						Dimension d = panelPerformance.getPreferredSize();
						// Example: chart width 1000, view width 500, x 600 becomes 500; x never
						// goes below 0.
						if (x + rect.width > d.width) {
							x = Math.max(0, d.width - rect.width);
						}
						if (y + rect.height > d.height) {
							y = Math.max(0, d.height - rect.height);
						}
						scrollPane.getViewport().setViewPosition(new Point(x, y));
					}
					timelineSet = ts;
				} finally {
					panelPerformance.preventPaint = false;
				}

				panelPerformance.repaint();

			}
		};
		// Orientation 0 is SwingConstants.HORIZONTAL, with a range of 0 to 100.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setStringPainted(false);
		progressBar.setValue(0);
		progressBar.setMinimumSize(new Dimension(1, 20));

		// Nothing to confirm here, so OK is hidden and disabled and Cancel is relabelled as close.
		jBOK.setVisible(false);
		jBOK.setEnabled(false);
		jBCancel.setText(IdeMessage.get().getMessage("button.close"));

		panelCenter.add(progressBar, BorderLayout.SOUTH);
		JPanel panelNorth = new JPanel(new GridBagLayout());
		panelNorth.add(predictLabel, IDEUtils.getGBC(0, 0));
		
		panelNorth.add(predictValueField, IDEUtils.getGBC(0, 1, false, false, 0));
		panelNorth.add(new JPanel(), IDEUtils.getGBC(0, 2));
		panelNorth.add(criterionLabel, IDEUtils.getGBC(0, 3));
		panelNorth.add(criterionValueField, IDEUtils.getGBC(0, 4, false, false, 0));
		panelNorth.add(new JPanel(), IDEUtils.getGBC(0, 5, true));
		
		JPanel panelMain = new JPanel(new BorderLayout());
		panelMain.add(panelNorth, BorderLayout.NORTH);
		panelMain.add(scrollPane, BorderLayout.CENTER);
		panelMain.add(panelTimelineSet, BorderLayout.SOUTH);

		panelCenter.add(panelMain, BorderLayout.CENTER);
		
		// The inherited south panel is emptied and refilled with the timeline panel and the close
		// button.
		panelSouth.removeAll();
		panelSouth.setLayout(new GridBagLayout());
		panelSouth.add(panelTimelineSet,
				IDEUtils.getGBC(0, 0, true, false, 0));
		panelSouth.add(jBCancel, IDEUtils.getGBC(0, 2));
		
		// Values come from the predict result passed to the constructor and are formatted with
		// ControlUtils.format; both read-only fields share one preferred size, 180 scaled wide and
		// the standard scaled height.
		predictLabel.setText(predictStep + " " + IdeMessage.get().getMessage("dialogtimeseriesperformance.predictvalue"));
		predictValueField.setText(ControlUtils.format(predictResult.getPredictValue()));
		criterionLabel.setText(predictResult.getCriterion());
		criterionValueField.setText(ControlUtils.format(predictResult.getCriterionValue()));
		predictValueField.setEditable(false);
		criterionValueField.setEditable(false);
		Dimension d = new Dimension(IDEUtils.getScaledSize(180), ControlConsts.getScaledHeight());
		predictValueField.setPreferredSize(d);
		criterionValueField.setPreferredSize(d);
	}
}
