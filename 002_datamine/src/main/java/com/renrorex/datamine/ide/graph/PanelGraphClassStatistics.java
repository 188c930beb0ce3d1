/*
 * Draws a per-category statistics chart for a data-mining variable and keeps two editable combo
 * boxes that bound the chart's x range. When a target field is set, the chart also gets that
 * field's average. paintComponent copies the leading categories that fit the panel height and
 * draws them. It then reports the drawn x-axis bounds to setMinAndMax, which fills the combos only
 * on its first call after construction or initComboBox. Editing either combo validates the entry,
 * narrows both choice lists around the other bound and repaints, and getRect feeds the chosen
 * range into the next drawing. The updating flag mutes the combo listeners while the code itself
 * rewrites their contents.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class PanelGraphClassStatistics extends JPanel {

  private static final long serialVersionUID = 1L;
  private DMField dmField;// 变量信息
  private DMField targetDmField;// 目标变量
  private static final int ZERO = 0;

  /**
   * initLayout fills this panel with the range labels and combos but does not add it to this
   * component, so it appears only where another component places it.
   */
  public JPanel panelPSX = new JPanel( new GridBagLayout() );

  /**
   * Both combo action listeners check this first; it is set around every programmatic change to
   * the lists or selections, so those changes do not re-enter validation and updateComboValues.
   */
  private boolean updating = false;// 正在初始化，此时不响应界面操作
  /**
   * Holds the eleven evenly spaced range values written by fillComboBoxes; it is empty until the
   * first paint after initComboBox, and the validators pass any value while it has fewer than two
   * entries.
   */
  private List<String> valueList = new ArrayList<String>(); // 数据范围值序列

  /**
   * X-axis bounds taken from the first drawing; null means the combos still need filling, and
   * initComboBox sets it back to null to force a refill.
   */
  private double[] minMax = null;

  private JComboBoxEx comboMin = new JComboBoxEx( );// 最小值组合框
  private JComboBoxEx comboMax = new JComboBoxEx();// 最大值组合框

  public PanelGraphClassStatistics() {
    this.setDoubleBuffered( true );

    // 注册导出功能
    new GraphExporter( this ) {
      // paintG delegates to this panel's paintComponent, so both go through one drawing path.
      public void paintG( java.awt.Graphics g ) {
        PanelGraphClassStatistics.this.paintComponent( g );
      }
    };

    initLayout();
  }

  /** 刷新图形 */
  public void refresh( DMField field, DMField targetField ) {
    // Only stores the fields and schedules a repaint; the combos are left untouched, so a new
    // variable gets a rebuilt range only after initComboBox clears minMax.
    this.dmField = field;
    this.targetDmField = targetField;
    this.repaint();
  }

  public void paintComponent( Graphics g ) {
    // Clearing first means any early return below leaves a blank panel rather than a stale chart.
    g.clearRect( 0, 0, getWidth(), getHeight() );

    if( !this.isEnabled() ) return;
    if( dmField == null ) return;

    GraphProperty gp = createGraphProperty();
    if( gp == null ) return;

    Table t = dmField.getGroupTargetStatisticsTable();
    if( t == null || t.length() == ZERO ) return;

    try {
      // 生成原始表
      int height = this.getHeight();
      // The result limits how many leading rows are copied; records are 1-based, so rows 1 to
      // catCount are taken into a table with the same structure.
      int catCount = DrawOdds.getCatCount( height - 30 - 43, t.length() );
      Table t1 = new Table( t.dataStruct() );

      int i;
      for( i = 1; i <= catCount; i++ ) {
        t1.newLast( t.getRecord( i ).getFieldValues() );
      }

      Sequence seq = t1.fieldValues( 0 );
      int len = GraphUtil.maxLength( seq );
      gp.setLeftMargin( len );
      gp.setW( getWidth() );
      gp.setH( height );
      // getRect supplies the chosen x range, and the target average is passed only when a target
      // field is set, otherwise null.
      BoxConfig bc = StatisticGraph.drawClassStatistics( (Graphics2D) g, t1, gp, true,
          1.0F, 0, 0, dmField, this.getRect(), targetDmField == null ? null : targetDmField.getAvg() );
      AxisConfig xconfig = bc.getXAxisConfig();
      // setMinAndMax ignores these bounds after its first call, so later repaints, including those
      // triggered by combo edits, do not overwrite the user's lists.
      setMinAndMax( new double[] { xconfig.getMinValue(), xconfig.getMaxValue() } );

    } catch( Exception ex ) {
      // A drawing failure is logged through DMUtils.error, and the panel keeps whatever was drawn
      // before it.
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
    gp.setRightMargin( IDEUtils.getScaledSize( 10 ) );
    gp.setGraphTitle( "" );
    gp.setFonts( GraphUtil.getGraphFonts( false ) );
    gp.setDrawLineDot( false );
    gp.setLineThick( (byte) 2 );
    return gp;
  }

  // 初始化界面布局
  private void initLayout() {
    // 下端面板布局
    panelPSX.add( new RQLabel( "X" + IdeMessage.get().getMessage( "dialogmodelperformance.xstartval" ) ), IDEUtils.getGBC( 0, 0, false, false, 4 ) );
    panelPSX.add( comboMin, IDEUtils.getGBC( 0, 1, false, false, 4 ) );
    panelPSX.add( new RQLabel( "X" + IdeMessage.get().getMessage( "dialogmodelperformance.xendval" ) ), IDEUtils.getGBC( 0, 2, false, false, 4 ) );
    panelPSX.add( comboMax, IDEUtils.getGBC( 0, 3, false, false, 4 ) );
    panelPSX.add( new JPanel(), IDEUtils.getGBC( 0, 4, true ) ); // 占位用。

    comboMin.setEditable( true);
    comboMax.setEditable( true );

    comboMin.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        if (updating ) return;
        if( !validateMin( true ) ) return;
        updateComboValues();
      }
    });
    ( (JTextComponent) comboMin.getEditor().getEditorComponent() ).setInputVerifier( new InputVerifier() {
      @Override
      public boolean verify( JComponent input ) {
        return validateMin( true );
      }
    });
    comboMax.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        if (updating ) return;
        if( !validateMax( true ) ) return;
        updateComboValues();
      }
    });
      ( (JTextComponent) comboMax.getEditor().getEditorComponent() ).setInputVerifier( new InputVerifier() {
      @Override
      public boolean verify( JComponent input ) {
        return validateMax( true );
      }
    });
  }

  // 设置界面的MinMax
  public void setMinAndMax( double[] mm ) {
    if (minMax == null) {
      minMax = mm;
      // 首次调用
      if ( minMax != null )
        fillComboBoxes( minMax[0], minMax[1], valueList, comboMin, comboMax);
    }
  }

  //生成图中用到的变量范围
  private void fillComboBoxes(double min, double max, List<String> rtList, JComboBoxEx jCBMin, JComboBoxEx jCBMax) {
    // Splits [min, max] into ten equal steps and writes eleven values formatted to three decimals
    // into rtList. Example: min 0 and max 100 give gap 10 and the values 0, 10, ..., 90, 100.
    try {
      updating = true; // 开始，标识正在初始化
      rtList.clear();

      jCBMin.setEnabled( true );
      jCBMax.setEnabled( true );

      int COUNT = 10;
      double gap = (max - min)/ COUNT;
      int i = 0;
      while (i < COUNT) {
        double x = min + i*gap;
        String sVal = Variant.format( x, "#.###" );
        rtList.add( sVal );
        i++;
      }
      // The last entry is formatted straight from max rather than from min plus ten gaps.
      String sVal = Variant.format( max, "#.###" );
      rtList.add( sVal);

      List<String> minList = new ArrayList<String>();
      List<String> maxList = new ArrayList<String>();
      i = 0;
      // The minimum list takes indices 0 to 8 and the maximum list indices 1 to 10. In the
      // example, the minimum offers 0 to 80 and the maximum 10 to 100, with 100 preselected.
      while (i < COUNT+1) {
        if (i < COUNT - 1) {
          minList.add(rtList.get(i));
        }
        if (i > 0) {
          maxList.add(rtList.get(i));
        }
        i++;
      }

      jCBMin.setListData( minList );
      jCBMax.setListData( maxList );

      // 最大值缺省选最后一个
      jCBMax.setSelectedIndex(maxList.size() - 1);
    }
    finally{
      // Reset in finally, so an exception while filling does not leave the listeners muted.
      updating = false; // 结束，允许响应界面操作
    }
  }

  // 最小值、最大值发生变化时进行处理
  private void updateComboValues() {
    try {
      updating = true; // 开始，标识正在初始化

      // Before the first fill the lists are left alone, but the repaint below still happens.
      if (!valueList.isEmpty()) {

        double xMin = ControlUtils.getComboDoubleValue( comboMin );// 最小值
        double xMax = ControlUtils.getComboDoubleValue( comboMax );// 最大值

        // 需要重新设置当前所有
        List<String> xMinList = new ArrayList<String>();
        List<String> xMaxList = new ArrayList<String>();

        // A range value strictly below the current maximum stays a minimum choice, and one
        // strictly above the current minimum stays a maximum choice. Example: with values 0 to 100
        // by 10, min 20 and max 60 give minimum choices 0 to 50 and maximum choices 30 to 100.
        for( int i = 0; i < valueList.size(); i++ ) {
          String text = valueList.get( i );
          double val = Variant.parseNumber( text ).doubleValue();

          if( Variant.compare( (Double) val, (Double) xMax ) < 0 ) {
            xMinList.add( valueList.get( i ) );
          }
          if( Variant.compare( (Double) val, (Double) xMin ) > 0 ) {
            xMaxList.add( valueList.get( i ) );
          }
        }
        comboMin.setListData( xMinList );
        comboMax.setListData( xMaxList );

        // The lists were replaced, so the previous bounds are reselected, formatted to three
        // decimals; a bound that reads as NaN falls back to the first or last range value.
        if (!Double.isNaN( xMin ))
          comboMin.setSelectedItem( Variant.format( xMin, "#.###" ) );
        else
          comboMin.setSelectedItem( Variant.format( valueList.get( 0 ), "#.###" ) );
        if (!Double.isNaN( xMax ))
          comboMax.setSelectedItem( Variant.format( xMax, "#.###" ) );
        else
          comboMax.setSelectedItem( Variant.format( valueList.get( valueList.size() - 1  ), "#.###" ) );

      }
      // paintComponent reads the new selection through getRect during this repaint.
      this.refresh(this.dmField, this.targetDmField );
    } catch( Exception e ) { // 异常处理
      IDEUtils.showException( e );
    }  finally {
      updating = false; // 结束，允许响应界面操作
    }
  }

  // 返回用户选取范围
  public double[] getRect() {
      // Both selections are cast to String and parsed; any exception, such as from a non-String
      // item, makes the method return null.
      try {
        Object selectXMin = comboMin.getSelectedItem();
        Object selectXMax = comboMax.getSelectedItem();

        // 用户输入的X取值范围的坐标矩形
        double xmin = Variant.parseNumber( (String) selectXMin ).doubleValue();
        double xmax = Variant.parseNumber( (String) selectXMax ).doubleValue();
        return new double[] { xmin, xmax };
      } catch( Exception e ) { // 异常处理
        return null;
      }
  }

  // 校验最小值
  private boolean validateMin(boolean showMsg) {
    // With fewer than two range values there is nothing to check against, so any entry passes.
    if (valueList == null  || valueList.size() < 2) {
      return true;
    }

    double val = ControlUtils.getComboDoubleValue( comboMin );// 最小值
    double max = ControlUtils.getComboDoubleValue( comboMax );// 最大值

    // The first range value appears only in the error message, together with the current maximum.
    String smin = valueList.get( 0 );
    double min = Variant.parseNumber( smin ).doubleValue();
    // Rejects a minimum that reads as NaN or exceeds the current maximum, while equal values pass.
    // Example: with maximum 60, typing 70 is rejected and 60 is accepted.
    if( Double.isNaN( val ) || Variant.compare( (Double) val, (Double) max ) > 0 ) {// 判断取值是否在合法范围
      if (showMsg) {
        String errorMsg = IdeMessage.get().getMessage( "dialogmodelperformance.inputvalidval", min, max );
        IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
      }
      return false;
    } else {
      return true;
    }
  }

  // 校验最大值
  private boolean validateMax(boolean showMsg) {
    if (valueList == null  || valueList.size() < 2) {
      return true;
    }

    double val = ControlUtils.getComboDoubleValue( comboMax );// 最大值
    double min = ControlUtils.getComboDoubleValue( comboMin );// 最小值

    // The last range value appears only in the error message, together with the current minimum.
    String smax = valueList.get( valueList.size()-1 );
    double max = Variant.parseNumber( smax ).doubleValue();

    // Rejects a maximum that reads as NaN or is below the current minimum, while equal values
    // pass.
    if( Double.isNaN( val ) || Variant.compare( (Double) val, (Double) min ) < 0 ) {// 判断取值是否在合法范围
      if (showMsg) {
        String errorMsg = IdeMessage.get().getMessage( "dialogmodelperformance.inputvalidval", min, max );
        IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
      }
      return false;
    } else {
      return true;
    }
  }

  // 初始化数据范围
  public void initComboBox(DMField field, DMField targetField) {
    // Stores the fields without repainting, then empties both combos and valueList under the
    // updating flag so the listeners stay quiet.
    this.dmField = field;
    this.targetDmField = targetField;

    updating = true;
    // Clearing minMax lets the next paint's setMinAndMax refill the combos from the new chart's
    // axis.
    minMax = null;
    comboMin.setListData( new ArrayList() );
    comboMax.setListData( new ArrayList() );
    comboMin.setSelectedItem( null );
    comboMax.setSelectedItem( null );

    valueList.clear();
    updating = false;
  }
}
