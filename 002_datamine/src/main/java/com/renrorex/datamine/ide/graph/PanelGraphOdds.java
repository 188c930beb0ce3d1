/*
 * Draws an odds chart from a variable's grouped target frequency table. refresh stores the field
 * and repaints. paintComponent examines only the leading categories that fit the height and drops
 * any whose column 1 value is below 100. It replaces each remaining category with its display form
 * and passes the rows to StatisticGraph.drawOdds.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class PanelGraphOdds extends JPanel {

  private static final long serialVersionUID = 1L;
  private DMField dmField; // 变量信息
  private static final int ZERO = 0;

  public PanelGraphOdds() {
    this.setDoubleBuffered( true );

    // 注册导出功能
    new GraphExporter( this ) {
      public void paintG( java.awt.Graphics g ) {
        // paintG delegates to this panel's paintComponent, so both go through one drawing path.
        PanelGraphOdds.this.paintComponent( g );
      }
    };
  }

  /** 刷新图形 */
  public void refresh( DMField field ) {
    this.dmField = field;
    this.repaint();
  }

  public void paintComponent( Graphics g ) {
    // Clearing first means any early return below leaves a blank panel.
    g.clearRect( 0, 0, getWidth(), getHeight() );

    if( !this.isEnabled() ) return;
    if( dmField == null ) return;

    GraphProperty gp = createGraphProperty();
    if( gp == null ) return;

    Table t = dmField.getGroupTargetFrequencyTable();
    if( t == null || t.length() == ZERO ) return;

    try
    {
      // 生成图形参数相关辅助表
      int height = this.getHeight();
      // The scaled 60 subtracted here equals the bottom margin set in createGraphProperty, and
      // fixed amounts of 30 and 44 are also taken off.
      int catCount = DrawOdds.getCatCount( height - IDEUtils.getScaledSize( 60 ) - 30 - 44, t.length() );
      Table t1 = new Table( t.dataStruct() );
      int i;
      for( i = 1; i <= catCount; i++ ) {
        Object[] rowData = t.getRecord( i ).getFieldValues();
        // Rows with a column 1 value below 100 are skipped, so catCount limits the rows examined,
        // not the rows drawn. Example: of five rows examined, two with values 80 and 95 leave
        // three plotted.
        if( ( (Number) rowData[1] ).intValue() >= 100 ) {
          // Copying before replacing column 0 with the display value from GraphUtil.getDispCat
          // keeps the change out of rowData.
          Object[] vals = new Object[rowData.length];
          System.arraycopy( rowData, 0, vals, 0, rowData.length );
          vals[0] = GraphUtil.getDispCat( vals[0], dmField );
          t1.newLast( vals );
        }
      }

      Sequence seq = t1.fieldValues( 0 );
      int len = GraphUtil.maxLength( seq );
      // The left margin comes from GraphUtil.maxLength over the display categories that are
      // actually plotted.
      gp.setLeftMargin( len );
      gp.setW( getWidth() );
      gp.setH( height );
      StatisticGraph.drawOdds( (Graphics2D) g, t1, gp, true, 1.0F, 0, 0, dmField );
    } catch ( Exception ex ) {
      // A drawing failure is logged through DMUtils.error and the partial chart stays.
      DMUtils.error( ex );
    }
  }

  private GraphProperty createGraphProperty() {
    GraphProperty gp = new GraphProperty();
    gp.setGraphBackColor( Color.WHITE );
    gp.setIgnoreNull( true );
    gp.setDisplayDataFormat( ConfigOptions.sNumberFormat );
    gp.setDrawShade( false );
    gp.setRaisedBorder( false );
    gp.setBorder( (byte) 0, 1, Color.BLACK, false );
    gp.setGradientColor( false );
    gp.setShowOverlapText( false );
    gp.setRightMargin( IDEUtils.getScaledSize(10 ) );
    gp.setBottomMargin( IDEUtils.getScaledSize(60 ) );
    gp.setXTitle( "Odds" );
    gp.setGraphTitle( "" );
    gp.setFonts( GraphUtil.getGraphFonts(true ) );
    gp.setDrawLineDot( false );
    gp.setLineThick( (byte) 2 );
    return gp;
  }
}
