/*
 * Draws two lift curves, one per decile and one cumulative, from a single source table. setData
 * derives the graph settings and two category/value tables from the source's columns 0, 1 and 3.
 * paintComponent then draws both tables at the panel's current size. Passing null clears
 * everything, so nothing is painted.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.AlarmLine;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class PanelGraphLift extends JPanel {

  private static final long serialVersionUID = 1L;
  private Table liftTable;// Lift数据表
  private Table cumulativeTable;// 累计Lift数据表
  private GraphProperty graphProperty;

  public PanelGraphLift() {
    // Passes null, so the panel stays empty until setData is called.
    this( null );
  }

  public PanelGraphLift( Table tableLift ) {
    this.setDoubleBuffered( true );

    // 注册导出功能
    new GraphExporter( this ) {
      public void paintG( java.awt.Graphics g ) {
        // paintG delegates to this panel's paintComponent, so both go through one drawing path.
        PanelGraphLift.this.paintComponent( g );
      }
    };

    setData( tableLift );
  }

  // 设置LIFT统计表，并作为数据源。
  public void setData( Table tableLift ) {
    if( tableLift == null ) {
      graphProperty = null;
      liftTable = null;
      cumulativeTable = null;
      return;
    }

    graphProperty = createGraphProperty( tableLift );
    if( graphProperty == null ) return;

    // Both curves use column 0 as the category; the plain curve takes column 1 and the cumulative
    // curve column 3.
    liftTable = buildCurveTable( tableLift, false );
    cumulativeTable = buildCurveTable( tableLift, true );
  }

  public void paintComponent( Graphics g ) {
    g.clearRect( 0, 0, getWidth(), getHeight() );

    if( liftTable == null || cumulativeTable == null ) return;

    if( graphProperty == null ) return;

    // Size is reapplied on every paint, one pixel less than the panel in each direction, so the
    // chart follows resizes.
    graphProperty.setH( getHeight() - 1 );
    graphProperty.setW( getWidth() - 1 );

    StatisticGraph.drawDCurve( (Graphics2D) g, liftTable, cumulativeTable, graphProperty, true, 1, 0, 0, (byte) 0 );
  }

  // 计算统计表中最大值
  private int maxLiftValue( Table tableLift ) {
    // Returns 2 for a null table; otherwise it returns the largest value across columns 1 and 3,
    // starting from 0 and rounded up. Example: a peak of 3.4 gives 4. A null value throws
    // NullPointerException, and a non-numeric one ClassCastException.
    if( tableLift == null ) return 2;
    double maxValue = 0;
    int len = tableLift.length();
    int i;
    for( i = 1; i <= len; i++ ) {
      BaseRecord r = tableLift.getRecord( i );
      Number val = (Number) r.getFieldValue( 1 );
      maxValue = Math.max( maxValue, val.doubleValue() );
      val = (Number) r.getFieldValue( 3 );
      maxValue = Math.max( maxValue, val.doubleValue() );
    }
    return new Double( Math.ceil( maxValue ) ).intValue();
  }

  private GraphProperty createGraphProperty( Table liftTable ) {
    GraphProperty gp = new GraphProperty();
    gp.setGraphBackColor( Color.WHITE );
    gp.setIgnoreNull( true );
    gp.setDisplayDataFormat( "#.#" );
    gp.setDrawShade( false );
    gp.setRaisedBorder( false );
    gp.setBorder( (byte) 0, 1, Color.BLACK, false );
    gp.setGradientColor( false );
    gp.setShowOverlapText( false );
    gp.setGraphTitle( "" );
    gp.setXTitle( GraphConsts.DECILE );
    gp.setYTitle( GraphConsts.LIFT );

    // 插入参考线
    AlarmLine al = new AlarmLine();
    al.setAlarmValue( "1" );
    al.setColor( new Color( 255, 0, 255 ).getRGB() );
    al.setLineThick( (byte) 2 );
    al.setLineType( (byte) 2 );
    gp.setAlarmLines( new AlarmLine[] { al } );

    GraphFonts gfs = GraphUtil.getGraphFonts();
    gp.setFonts( gfs );

    gp.setYMinMarks( 10 );

    // The y axis runs from 0 to the rounded-up peak with a step of one tenth of it; a peak of 3.4
    // gives an end of 4 and a step of 0.4.
    int maxValue = maxLiftValue( liftTable );
    gp.setYEndValue( maxValue + "" );
    gp.setYInterval( Variant.format( maxValue / 10F, "#.#" ) );
    gp.setYStartValue( "0" );

    gp.setCurveType( (byte) 1 );
    gp.setDrawLineDot( false );
    gp.setLineThick( (byte) 2 );

    return gp;
  }

  // 构建曲线数据
  private Table buildCurveTable( Table liftTable, boolean isCumulative ) {
    // Copies the category and the chosen value column into a new two-column table, one row per
    // source row, in source order.
    if( liftTable == null ) return null;
    String colNames[] = { "category", "value" };
    Table table = new Table( colNames );
    int len = liftTable.length();
    int i;
    for( i = 1; i <= len; i++ ) {
      BaseRecord srcRecord = liftTable.getRecord( i );
      BaseRecord r = table.newLast();
      r.setNormalFieldValue( 0, srcRecord.getFieldValue( 0 ) );
      r.setNormalFieldValue( 1, srcRecord.getFieldValue( isCumulative ? 3 : 1 ) );
    }
    return table;
  }
}
