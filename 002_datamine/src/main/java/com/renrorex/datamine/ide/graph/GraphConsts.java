/*
 * Gathers the constants shared by the graph code: localized labels for chart titles, axes and
 * legends, each fetched from IdeMessage by key, plus colours, pixel sizes and display-mode codes.
 * Being interface fields, the labels are looked up once, when the interface is first initialized,
 * and every class that implements or references it reads those same strings.
 */
package com.renrorex.datamine.ide.graph;

import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;

public interface GraphConsts {
	/**
	 * Each label is whatever IdeMessage returns for the quoted key; the keys up to RESULT_CONTROL
	 * carry the graph. prefix, while the later ones use public.
	 */
	public final static String ROC_CURVE = IdeMessage.get().getMessage(
			"graph.roc");
	public final static String LIFT = IdeMessage.get().getMessage(
			"graph.lift");
	public final static String RECALL = IdeMessage.get().getMessage(
			"graph.recall");
	public final static String ACCURACY = IdeMessage.get().getMessage(
			"graph.accu");
	public final static String RANDOM_CURVE = IdeMessage.get().getMessage(
			"graph.randomcurve");
	public final static String SPECIFICITY = IdeMessage.get().getMessage(
			"graph.spec");
	public final static String SENSITIVITY = IdeMessage.get().getMessage(
			"graph.sens"); // 灵敏度
	public final static String DECILE = IdeMessage.get().getMessage(
			"graph.decile"); // 十分法
	public final static String CUMULATIVE_LIFT = IdeMessage.get().getMessage(
			"graph.cumulift"); // 累积提升度
	public final static String CUMULATIVE_RECALL = IdeMessage.get().getMessage(
			"graph.cumurecall"); // 累积召回率
	public final static String RANDOM_CUMULATIVE_RECALL = IdeMessage
			.get().getMessage("graph.randomcumurecall"); // 随机累积召回率
	public final static String NUMBER = IdeMessage.get().getMessage(
			"graph.number");
	public final static String OBSERVATION_PREDICTION = IdeMessage.get()
			.getMessage("graph.obspre"); // 观测/预测图
	public final static String OBSERVATION = IdeMessage.get().getMessage(
			"graph.obs");
	public final static String PREDICTION = IdeMessage.get().getMessage(
			"graph.pre");
	public final static String THRESHOLD = IdeMessage.get().getMessage(
			"graph.thre");
	public final static String PRECISION = IdeMessage.get().getMessage(
			"graph.precision");

	public final static String RESIDUAL_PLOT = IdeMessage.get().getMessage(
			"graph.residual");
	public final static String ORIGINAL_VALUE = IdeMessage.get().getMessage(
			"graph.original"); // 原值图
	public final static String STANDARDIZED_RESIDUAL = IdeMessage.get().getMessage(
			"graph.resid"); // 残差图
	public final static String STANDARDIZED_RESIDUAL_PARTIAL = IdeMessage.get().getMessage(
			"graph.residpart"); // 残差图
	public final static String RESULT_CONTROL = IdeMessage.get().getMessage(
			"graph.resultcontrast"); // 值控制图
				
	public final static String CLASS_VALUE = IdeMessage.get().getMessage(
			"public.classvalue");
	public final static String COUNT = IdeMessage.get().getMessage(
			"public.count");
	public final static String START_VALUE = IdeMessage.get().getMessage(
			"public.startvalue");
	public final static String END_VALUE = IdeMessage.get().getMessage(
			"public.endvalue");
	public final static String OTHER = IdeMessage.get().getMessage(
			"public.other");

	/**
	 * Plain magenta: red 255, green 0, blue 255.
	 */
	public final static Color ALARM_COLOR = new Color(255, 0, 255);
	/**
	 * Counted in pixels, so two legends on an axis sit 5 pixels apart.
	 */
	public final static int LEGEND_GAP = 5; // 坐标轴上图例之间的间隔, 单位:像素
	/**
	 * As a fraction of a side, 0.13 of a 400-pixel side comes to 52 pixels.
	 */
	public final static float BOX_SCALE = 0.13f; // 绘图区域占控件各边的比例
	public final static int NUMBER_LABEL_COUNT = 6; // 标注数字轴标签的个数

	public final static Color RESIDUAL_COLOR = Color.BLUE; // 残差图各点的颜色
	/**
	 * Kept as an int pixel size, so each residual point is a 3 by 3 pixel circle.
	 */
	public final static int OVAL_DIAMETER = 3; // 残差图各点圆的直径

	// 图形显示模式
	public final static byte SHOW_ALL = 0; // 显示全图
	/**
	 * SHOW_ALL, SHOW_GRAPH1 and SHOW_GRAPH2 take the distinct byte codes 0, 1 and 2, so any added
	 * mode needs a code not already used.
	 */
	public final static byte SHOW_GRAPH1 = 1; // 只显示第一个图形
	public final static byte SHOW_GRAPH2 = 2; // 只显示第二个图形
	
}
