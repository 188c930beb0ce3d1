/*
 * Draws a residual scatter plot with the DrawBase helpers. It lays out the plot area, draws y
 * ticks from gp.coorValue and x ticks from an AxisConfig, and maps each category name (read as a
 * number) and each series value to a pixel point. Points that land in the same pixel are counted
 * and coloured by how often they coincide. Dashed lines are drawn at ±3·RMSE and a small legend is
 * added. setXAxisConfig and setRMSE must be called before draw, and getXMinAndMax only returns
 * data after a drawing has passed the size check.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphCategory;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.ExtGraphSery;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.cellset.graph.draw.ValueLabel;
import com.quatafen.cellset.graph.draw.ValuePoint;
import com.quatafen.chart.Utils;
import com.renrorex.datamine.ide.IDEConsts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DrawResidual extends DrawBase {

    /**
     * Supplies the x tick values and tick count; drawing dereferences it without a check, so it
     * must be set first.
     */
    private AxisConfig xAxisConfig;
    /**
     * Residual RMSE in y data units; the band lines sit at plus and minus three times it, and it
     * stays 0 unless setRMSE is called.
     */
    private double rmse;
    /**
     * Holds {xstart, xend, ystart, yend} taken from the first and last tick values of each axis;
     * it is null until a drawing gets past the size check.
     */
    private double[] xyRange;

    @Override
    public void draw(StringBuffer htmlLink) {
        drawing(this, htmlLink, xAxisConfig);
    }

    public void setXAxisConfig(AxisConfig xaxis) {
        xAxisConfig = xaxis;
    }

    public void setRMSE(double rmse) {
        this.rmse = rmse;
    }

    /**
     * Returns the array held by the field itself, not a copy, and it carries the y range as well
     * as the x range.
     */
    public double[] getXMinAndMax() {
        return xyRange;
    }

    public void drawing(DrawBase db, StringBuffer htmlLink, AxisConfig xaxis) {
        GraphParam gp = db.gp;
        ExtGraphProperty egp = db.egp;
        Graphics2D g = db.g;
        ArrayList<ValueLabel> labelList = db.labelList;
        int VALUE_RADIUS = db.VALUE_RADIUS;
        ArrayList<ValuePoint> pointList = db.pointList;

        double xpoint, ypoint;
        double coorwidth2, coorwidth3, delx = 0, dely;
        int i, j;
        double tmpInt;
        String scoorx, scoory, sval;
        double seriesWidth, categorySpan;
        double y, x;
        double xx, yy, ww, hh;

        // Reset before layout; the inset helpers below may change it, and it is clamped back to 0
        // further down if it leaves 0..10000.
        gp.coorWidth = 0;

        db.initGraphInset();
        db.createCoorValue();
        db.drawLegend(htmlLink);
        db.drawTitle();

        //预先留出label的空间
        db.drawLabel();
        db.keepGraphSpace();
        db.adjustCoorInset();

        gp.graphRect = new Rectangle2D.Double(gp.leftInset,
                gp.topInset, gp.graphWidth - gp.leftInset - gp.rightInset,
                gp.graphHeight - gp.topInset - gp.bottomInset);

        // A plot area under 10 px in either direction stops the drawing here, so nothing is
        // plotted and xyRange keeps its earlier value.
        if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
            return;

        if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
            gp.coorWidth = 0;
        }

        // Splits the width into units: e.g. catNum=4, categorySpan=100, coorWidth=0, serNum=1
        // gives 5*1+0+4 = 9 units, so a width of 450 yields seriesWidth 50.
        seriesWidth = gp.graphRect.width /
                ((gp.catNum + 1) * gp.categorySpan / 100.0 + gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
        coorwidth2 = seriesWidth * (gp.coorWidth / 200.0);
        categorySpan = seriesWidth * (gp.categorySpan / 100.0);
        // The total rebuilt from those parts equals the width again (5*50 + 0 + 4*50 = 450 in the
        // example), so the centring shift is normally zero.
        tmpInt = (gp.catNum + 1) * categorySpan + coorwidth2 + gp.catNum * gp.serNum * seriesWidth;
        gp.graphRect.x += (gp.graphRect.width - tmpInt) / 2;
        gp.graphRect.width = tmpInt;
        coorwidth3 = coorwidth2;
        // Height is snapped to tickNum whole steps plus the depth offset and re-centred
        // vertically.
        dely = (gp.graphRect.height - coorwidth2) / gp.tickNum;
        tmpInt = dely * gp.tickNum + coorwidth2;
        gp.graphRect.y += (gp.graphRect.height - tmpInt) / 2;
        gp.graphRect.height = tmpInt;


        // gRect1 is the face used for all plotting, shifted down by the depth offset, and gRect2
        // is shifted right; with coorwidth2 = 0 both equal graphRect.
        gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
        gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();
        gp.gRect1.y += coorwidth2;
        gp.gRect1.width -= coorwidth2;
        gp.gRect1.height -= coorwidth2;
        gp.gRect2.x += coorwidth2;
        gp.gRect2.width -= coorwidth2;
        gp.gRect2.height -= coorwidth2;

        db.drawGraphRect();

        // Runs tickNum+1 times, so gp.coorValue needs at least tickNum+1 entries. valueBaseLine is
        // only set on an exact double match with baseValue+minValue.
        for (i = 0; i <= gp.tickNum; i++) {
            db.drawGridLine(dely, i);
            Number coory = (Number) gp.coorValue.get(i);
            scoory = db.getFormattedValue(coory.doubleValue());
            x = gp.gRect1.x - gp.tickLen;
            y = gp.gRect1.y + gp.gRect1.height - i * dely;
            gp.GFV_YLABEL.outText(x, y, scoory);
            if (coory.doubleValue() == gp.baseValue + gp.minValue) {
                gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i * dely;
            }
        }

        db.drawWarnLine();

        int cc;
        ExtGraphCategory egc;
        ExtGraphSery egs;

        Point2D.Double endPoint;
        Point2D.Double[] beginPoint = new Point2D.Double[gp.serNum];

        double[] beginVal = new double[gp.serNum];
        // One list per series, collecting only the non-null pixel points that are later counted
        // for overlap.
        ArrayList[] catPoints = new ArrayList[gp.serNum];
        for (j = 0; j < gp.serNum; j++) {
            catPoints[j] = new ArrayList();
        }
        ArrayList cats = egp.categories;
        cc = cats.size();

        Vector<Double> xCoorValue = xaxis.getCoorValue();
        double xtickNum = xaxis.getTickNum();
        double xstart = xCoorValue.get(0).doubleValue();
        double xend = xCoorValue.get(xCoorValue.size() - 1).doubleValue();
        double ystart = ((Number) gp.coorValue.get(0)).doubleValue();
        double yend = ((Number) gp.coorValue.get(gp.coorValue.size() - 1)).doubleValue();
        xyRange = new double[]{xstart, xend, ystart, yend};
        // xtickNum is a double, so delx divides without truncation: with 4 ticks on a width of
        // 400, lines fall at 0, 100, 200, 300 and 400.
        for (i = 0; i <= xtickNum; i++) {
            Double coorx = xCoorValue.get(i);
            scoorx = db.getFormattedValue(coorx);
            delx = gp.gRect1.width * i / xtickNum;
            x = gp.gRect1.x + delx;
            y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
            gp.GFV_XLABEL.outText(x, y, scoorx);
            Color c = egp.getAxisColor(1);
            Utils.setStroke(g, c, 1, 1f);
            db.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height,
                    gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height
                            + gp.tickLen, c);

            //画纵向栅格
            Utils.setStroke(g, c, 1, 0.5f);
            db.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx,
                    gp.gRect1.y + gp.gRect1.height, c);
        }

        for (i = 0; i < cc; i++) { //i为数据点循环
            egc = (ExtGraphCategory) cats.get(i);
            delx = (i + 1) * categorySpan + i * seriesWidth * gp.serNum +
                    seriesWidth * gp.serNum / 2;

            // With graphXInterval=2, only categories 0, 3, 6 and so on get value labels and dots;
            // catPoints still receives every non-null point.
            boolean vis = i % (gp.graphXInterval + 1) == 0; //是否显示标签

            x = gp.gRect1.x + delx;

            y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;

            double xVal, yVal;

            for (j = 0; j < gp.serNum; j++) { //j为系列循环
                egs = egc.getExtGraphSery((String) gp.serNames.get(j));
                yVal = egs.getValue();
                // The category name must be a numeric string; anything else throws
                // NumberFormatException.
                xVal = new Double((String) egc.getName());

                // Linear map from data range to pixels: xstart=0, xend=10, width 400 puts xVal=2.5
                // at gRect1.x+100. The y map is inverted so that yend lands at the top.
                xpoint = gp.gRect1.x + (xVal - xstart) / (xend - xstart) * gp.gRect1.width;
                ypoint = gp.gRect1.y + (yend - yVal) / (yend - ystart) * gp.gRect1.height;

                // A null series value yields no point, so it is skipped for labels, dots and
                // overlap counting.
                if (egs.isNull())
                    endPoint = null;
                else
                    endPoint = new Point2D.Double(xpoint, ypoint);

                // 标签显示
                if (gp.dispValueOntop && !egs.isNull() && vis) {
                    sval = db.getDispValue(egs);

                    x = endPoint.x;
                    y = endPoint.y;
                    Color c;
                    // A single series is coloured per category index, several series per series
                    // index.
                    if (!gp.isMultiSeries)
                        c = db.getColor(i);
                    else
                        c = db.getColor(j);

                    ValueLabel vl = new ValueLabel(sval, new Point2D.Double(x, y - VALUE_RADIUS), c);
                    labelList.add(vl);
                }
                // 画点图形点
                if (!egs.isNull() && gp.drawLineDot && vis) {
                    xx = endPoint.x - VALUE_RADIUS;
                    yy = endPoint.y - VALUE_RADIUS;
                    ww = 2 * VALUE_RADIUS;
                    hh = ww;
                    Color backColor;
                    if (!gp.isMultiSeries)
                        backColor = db.getColor(i);
                    else
                        backColor = db.getColor(j);

                    ValuePoint vp = new ValuePoint(endPoint, backColor);
                    pointList.add(vp);
                    // Registers a link hotspot the size of the value dot, 2*VALUE_RADIUS square,
                    // around the point.
                    db.htmlLink(xx, yy, ww, hh, htmlLink, egc.getNameString(), egs);
                }

                beginPoint[j] = endPoint;
                if (endPoint != null)
                    catPoints[j].add(endPoint);
                beginVal[j] = yVal;
            }
        }

        g.setStroke(new BasicStroke()); //画外框

        // 画纵向图底边框
        db.drawRect(gp.gRect1.x, gp.gRect1.y, gp.gRect1.width,
                gp.gRect1.height, egp.getAxisColor(1));

        // 画纵向图侧边框
        db.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
                    gp.gRect1.x + gp.gRect1.width + coorwidth3,
                    gp.valueBaseLine - coorwidth3, egp.getAxisColor(1));

        Stroke stroke = db.getLineStroke();
        if (stroke != null)
            g.setStroke(stroke);

        // 残差图: 统计重合点数，按次数着色
        HashMap<Point2D.Double, Integer> map = new HashMap<>();
        // The largest overlap count found, used to scale every point's colour.
        int maxCount = 0;
        for (int w = 0; w < gp.serNum; w++) {
            ArrayList serPoints = catPoints[w];
            if (serPoints.size() == 0)
                continue;

            for (j = 0; j < serPoints.size(); j++) {
                Point2D.Double pt = (Point2D.Double)serPoints.get(j);
                // Flooring to whole pixels makes nearby points share a key, since Point2D.Double
                // compares by value: (10.2,5.9) and (10.8,5.1) both become (10,5) with count 2.
                pt = new Point2D.Double(Math.floor(pt.x), Math.floor(pt.y));
                Integer count = map.get(pt);

                int newCount;
                if (count == null)
                    newCount = 1;
                else
                    newCount = count.intValue() + 1;

                if (newCount > maxCount) {
                    maxCount = newCount;
                }

                map.put(pt, newCount);
            }
        }

        List<Map.Entry<Point2D.Double, Integer>> list = new ArrayList<>(map.entrySet());
        // Ascending by count, so the most overlapped pixels are painted last and stay on top.
        Collections.sort(list, new Comparator<Map.Entry<Point2D.Double, Integer>>() {
            @Override
            public int compare(Map.Entry<Point2D.Double, Integer> o1, Map.Entry<Point2D.Double, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        for (Map.Entry<Point2D.Double, Integer> mapping : list) {
            Point2D.Double pt = mapping.getKey();
            int count = mapping.getValue();
            // The colour comes from the pixel's count relative to maxCount; each dot is a 3x3 oval
            // centred on the floored point.
            g.setColor(GraphUtil.getColor(count, maxCount));
            GraphUtil.fillOval(g, pt.x - 1, pt.y - 1, 3, 3);
        }

        // 画出+-3*RMSE的线
        double v1 = 3*rmse;
        double v2 = -v1;
        double ypoint1 = gp.gRect1.y + (yend - v1) / (yend - ystart) * gp.gRect1.height;
        double ypoint2 = gp.gRect1.y + (yend - v2) / (yend - ystart) * gp.gRect1.height;

        BasicStroke bs = new BasicStroke(2.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                new float[]{3,3,}, 3);
        g.setStroke(bs); //打印的虚线
        // XOR against white keeps the orange dashes visible over both background and dots; paint
        // mode is restored right after, so later drawing is normal.
        g.setXORMode(Color.WHITE);
        g.setColor(Color.ORANGE);
        // A band outside the y tick range is not drawn, which keeps it from spilling outside the
        // plot box.
        if (v1 >= ystart && v1 <= yend)
            Utils.drawLine(g, gp.gRect1.x, ypoint1, gp.gRect1.x + gp.gRect1.width, ypoint1);
        if (v2 >= ystart && v2 <= yend)
            Utils.drawLine(g, gp.gRect1.x, ypoint2, gp.gRect1.x + gp.gRect1.width, ypoint2);
        g.setPaintMode();
        // 残差图结束

        db.outPoints();
        db.outLabels();
        drawResidualLegend(g, gp, db);
    }

    /**
     * Draws a 25 px high white box with a black border, 5 px inside the top-right corner of
     * gRect1. It is 80 px wide when IDEConsts.LANGUAGE is 1 and 70 otherwise, and holds a sample
     * residual dot at (x1+12, y1+12) with the caption starting 25 px from the left edge.
     */
    private static void drawResidualLegend(Graphics2D g, GraphParam gp, DrawBase db) {
        double w;
        if (IDEConsts.LANGUAGE == 1) {
            w = 80;
        } else {
            w = 70.0;
        }
        double h = 25.0;
        double x1 = gp.gRect1.x + gp.gRect1.width - 5 - w;
        double y1 = gp.gRect1.y + 5;
        g.setColor(Color.WHITE);
        Utils.fillRect(g, x1, y1, w, h);
        g.setStroke(new BasicStroke());
        g.setColor(Color.BLACK);
        Utils.drawRect(g, x1, y1, w, h);
        GraphUtil.drawString(g, GraphConsts.STANDARDIZED_RESIDUAL, x1 + 25, y1 + 18);
        g.setColor(GraphConsts.RESIDUAL_COLOR);
        GraphUtil.fillOval(g, x1 + 13 - 1, y1 + 13 - 1, 3, 3);
    }
}
