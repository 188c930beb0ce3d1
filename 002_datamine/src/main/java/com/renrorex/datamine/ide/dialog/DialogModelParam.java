/*
 * Shows and edits the training options held in a model's ModelMetaData: data preparation and
 * imputation, class balance and resampling, ensemble settings, test-data percent, chunk size,
 * random state, and the models chosen for each kind of target along with their parameters. The
 * constructor builds every control through initComponents. dialogOpened then calls loadSettings to
 * copy the metadata into those controls and to build the classModels, regModels and
 * multiClassModels arrays, which line up row for row with the three model tables. While the user
 * moves between model rows, rowfocusChanged writes the parameter table back into the ModelParam of
 * the old row and fills it from the new row. okAction checks every tab and then calls saveSettings
 * to write everything back. The shared initializing flag stops the row-focus handlers from running
 * while controls are being filled from code.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.PanelGroupColumns;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.ide.control.base.TableSelect;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.param.ModelParam;
import com.renrorex.datamine.metadata.param.ModelParamMap;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Builds on RQDialog's panelCenter, panelSouth, jBOK and jBCancel, and on its dialogOpened and
 * okAction hooks. The dialog's own state lives in the model arrays, balanceParams and the
 * initializing flag.
 */
public class DialogModelParam extends RQDialog {
  private static final long   serialVersionUID         = 1L;
  private ModelConfig         modelConfig;
  private ModelMetaData       modelMetaData;

  /**
   * Each array holds one ModelParam per row of its model table, in the same order, so a table row
   * index can be used directly as an array index. saveSettings later shrinks each array to the
   * selected models only, and loadSettings rebuilds it in full the next time the dialog opens.
   */
  private ModelParam[]        classModels;
  private ModelParam[]        regModels;
  private ModelParam[]        multiClassModels;

  private JProgressBar        progressBar;

  /**
   * Holds one entry per target field. A value i means the ratio "1:i", and 0 means no balance.
   * This matches the balance combo, whose item at index i reads "1:i".
   */
  private int[]               balanceParams            = null;

  /**
   * This is the per-model parameter that is cleared, and locked in the editors, while the global
   * random-state box is ticked.
   */
  private static final String RANDOM_STATE             = "random_state";

  private static final int    ZERO_CONST               = 0;
  private static final int    FIVE_CONST               = 5;
  private static final int    SIX_CONST                = 6;
  private static final int    ONE_CONST                = 1;
  /**
   * These names are the parameters whose editability depends on whether alpha, and for
   * ENRegression l1_ratio, already hold numbers.
   */
  private static final String CV                       = "cv";
  private static final String MAX_N_ALPHAS             = "max_n_alphas";
  private static final String N_ALPHAS                 = "n_alphas";
  private static final String WARM_START               = "warm_start";

  private RQCheckBox          resampleCheck            = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.resample"));
  private RQCheckBox          prepareCheck             = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.prepare"));
  private RQCheckBox          targetPrepareCheck       = new RQCheckBox(IdeMessage.get()
      .getMessage("dialogmodeloption.targetprepare"));

  private RQCheckBox          imputeCheck              = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.impute"));

  private RQCheckBox          normalImputeCheck        = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.normalimpute"));

  private RQLabel             testPercentLabel         = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.testdatapercent"));
  private JComboBoxEx         testPercentCombo         = new JComboBoxEx();
  private RQLabel             percentLabel             = new RQLabel("%");

  private RQLabel             resampleBalanceLabel     = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.resamplebalance"));
  /**
   * The combo is used when there is a single target and the read-only text field when there are
   * several. initComponents adds only one of them to the layout.
   */
  private JComboBoxEx         balanceCombo             = new JComboBoxEx();
  private JTextField          balanceField             = new JTextField();
  private RQButton            setTargetButton          = new RQButton(IdeMessage.get().getMessage("panelmodel.buttonsettarget"));

  private RQLabel             resampleMultipleLabel    = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.resamplemultiple"));
  /**
   * Starts at the configured default, with a range of 1 to Integer.MAX_VALUE and a step of 10.
   */
  private JSpinner            resampleMultipleSpinner  = new JSpinner(new SpinnerNumberModel(ConfigOptions.iResampleMultiple
      .intValue(), 1, Integer.MAX_VALUE, 10));

  private RQLabel             ensembleMethodLabel      = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.ensemblemethod"));
  private static final String ENSEMBLE_BEST_N          = IdeMessage.get()
      .getMessage("dialogmodelparam.ensemblebestn");
  private static final String ENSEMBLE_SIMPLE          = IdeMessage.get()
      .getMessage("dialogmodelparam.ensemblesimple");
  private JComboBoxEx         ensembleMethodCombo      = new JComboBoxEx();

  private RQLabel             resampleNumberLabel      = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.resamplenumberlabel"));
  /**
   * Defaults to 5 within 1..100. validateSelection also uses this value as the upper limit for
   * each model's resample count.
   */
  private JSpinner            resampleNumberSpinner    = new JSpinner(new SpinnerNumberModel(5, 1, 100, 1));

  private RQLabel             resampleBestNLabel       = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.resamplebestnlabel"));
  private JSpinner            resampleBestNSpinner     = new JSpinner(new SpinnerNumberModel(3, 1, 100, 1));

  private static final String NORMAL_TAB               = IdeMessage.get()
      .getMessage("dialogmodelparam.normal");
  private static final String CLASS_TAB                = IdeMessage.get()
      .getMessage("dialogmodelparam.classmodel");
  private static final String REG_TAB                  = IdeMessage.get()
      .getMessage("dialogmodelparam.regmodel");
  private static final String MULTI_CLASS_TAB          = IdeMessage.get()
      .getMessage("dialogmodelparam.multiclassmodel");
  private static final String BIG_GROUP_TAB            = IdeMessage.get()
      .getMessage("dialogmodelparam.biggroupopt");
  /**
   * These are tab positions in the order tabbedPane.add is called: 1 is classification, 2
   * regression, 3 multi-class and 4 big-data grouping. The grouping tab is present only when
   * DMUtils.isBigData() holds.
   */
  private static final int    ONE_INDEX                = 1;
  private static final int    TWO_INDEX                = 2;
  private static final int    THREE_INDEX              = 3;
  private static final int    FOUR_INDEX               = 4;
  private RQTabbedPane        tabbedPane               = new RQTabbedPane();
  /**
   * Starts true so that selectRow calls made during construction do not reach rowfocusChanged
   * while the model arrays are still null. The constructor and dialogOpened set it back to false
   * in their finally blocks.
   */
  private boolean             initializing             = true;

  private RQCheckBox          useGroupCheck            = new RQCheckBox(IdeMessage.get()
      .getMessage("dialogmodelparam.usegroup"));
  private RQLabel             groupMaxLabel            = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.groupmax"));
  private RQLabel             groupMinLabel            = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.groupmin"));
  /**
   * The default maximum group count is 3,000,000 and the default minimum is 1,000,000, both with
   * steps of 100,000. loadSettings replaces both from the metadata.
   */
  private JSpinner            groupMaxSpinner          = new JSpinner(new SpinnerNumberModel(3_000_000, 1,
      Integer.MAX_VALUE, 100_000));
  private JSpinner            groupMinSpinner          = new JSpinner(new SpinnerNumberModel(1_000_000, 1,
      Integer.MAX_VALUE, 100_000));
  private PanelGroupColumns   groupColumnsPanel        = new PanelGroupColumns();

  private final String        noBalance                = IdeMessage.get()
      .getMessage("dialogoptions.nobalance");

  private final String        indexHeader              = IdeMessage.get()
      .getMessage("public.index");
  private final String        resampleCountHeader      = IdeMessage.get()
      .getMessage("dialogmodelparam.resamplecount");
  /**
   * These are column positions in the model tables. COL_INDEX also serves as the index column of
   * the parameter tables.
   */
  private final int           COL_INDEX                = 0;
  private final int           COL_MODEL_NAME           = 1;
  private final int           COL_MODEL_COUNT          = 2;
  private final int           COL_SELECTED             = 3;
  /**
   * Overrides the row-focus hook so that moving between models saves the parameters of the model
   * being left before showing those of the newly chosen one.
   */
  private TableSelect         classModelTable          = new TableSelect(new String[] {
      indexHeader, CLASS_TAB, resampleCountHeader, IdeMessage.get().getMessage("public.select") }) {
    private static final long serialVersionUID = 1L;

    // 切换模型时保存原模型的参数，并加载新模型的参数
    public void rowfocusChanged(int oldRow, int newRow) {
      // This returns early while code, not the user, is changing the selection, for example during
      // loadSettings or while a swap is already under way.
      if (initializing) {
        return;
      }
      // Raised during the swap so that any nested row-focus event fired by the save or the load is
      // ignored. The finally block lowers it again even if either step throws.
      initializing = true;
      try {
        // This must run before loadModelParams, because loading clears the parameter table.
        // Without it, edits made to the old model would be lost.
        validateModelParams(classParamTable, classModels, classModelTable, oldRow);
        loadModelParams(classParamTable, classModels, newRow);
      } finally {
        initializing = false;
      }
    }
  };
  /**
   * Works like the classification table's hook, but for the regression arrays and tables.
   */
  private TableSelect         regModelTable            = new TableSelect(new String[] {
      IdeMessage.get().getMessage("public.index"), REG_TAB, resampleCountHeader,
      IdeMessage.get().getMessage("public.select") }) {
    private static final long serialVersionUID = 1L;

    // 切换模型时保存原模型的参数，并加载新模型的参数
    public void rowfocusChanged(int oldRow, int newRow) {
      if (initializing) {
        return;
      }
      initializing = true;
      try {
        validateModelParams(regParamTable, regModels, regModelTable, oldRow);
        loadModelParams(regParamTable, regModels, newRow);
      } finally {
        initializing = false;
      }
    }
  };
  /**
   * Works like the classification table's hook, but for the multi-class arrays and tables.
   */
  private TableSelect         multiClassModelTable     = new TableSelect(new String[] {
      indexHeader, MULTI_CLASS_TAB, resampleCountHeader, IdeMessage.get().getMessage("public.select") }) {
    private static final long serialVersionUID = 1L;

    // 切换模型时保存原模型的参数，并加载新模型的参数
    public void rowfocusChanged(int oldRow, int newRow) {
      if (initializing) {
        return;
      }
      initializing = true;
      try {
        validateModelParams(multiClassParamTable, multiClassModels, multiClassModelTable, oldRow);
        loadModelParams(multiClassParamTable, multiClassModels, newRow);
      } finally {
        initializing = false;
      }
    }
  };

  private final String        paramNameHeader          = IdeMessage.get()
      .getMessage("public.paramname");
  private final String        paramValueHeader         = IdeMessage.get()
      .getMessage("public.paramvalue");
  /**
   * These are column positions in the three parameter tables. Row i of a parameter table matches
   * record i+1 of the model's ModelParamMap table.
   */
  private final int           COL_PARAM_NAME           = 1;
  private final int           COL_PARAM_VALUE          = 2;
  private JTableEx            classParamTable          = new JTableEx(new String[] {
      indexHeader, paramNameHeader, paramValueHeader });
  /**
   * Adds row-based editing rules for two regression models on top of the usual checks. Row 0 holds
   * the value the code treats as alpha, and row 1 holds what it treats as l1_ratio.
   */
  private JTableEx            regParamTable            = new JTableEx(new String[] {
      indexHeader, paramNameHeader, paramValueHeader }) {
    private static final long serialVersionUID = 1L;

    public boolean isCellEditable(int row, int column) {
      if (column == COL_INDEX) return false;
      boolean b = super.isCellEditable(row, column);
      if (!b) return false;
      // Column 2 is the parameter value column. Rows are only restricted here while a
      // LassoRegression or ENRegression row is selected in the model table.
      if (column == 2) {
        int srow = regModelTable.getSelectedRow();
        if (srow >= 0) {
          // The name is compared exactly as it is shown in the table, so it has to equal one of
          // the two plain names for these rules to apply.
          String modelName = (String) regModelTable.data.getValueAt(srow, 1);
          if ("LassoRegression".equals(modelName) || "ENRegression".equals(modelName)) {
            // Row 0 is always editable for these two models.
            if (row == 0) {
              return true;
            }
            // Rows 1 and 2 lock once row 0 holds any non-null value, even text that is not a
            // number.
            if (row == 1) {
              Object alpha = data.getValueAt(0, 2);
              if (alpha != null) {
                return false;
              }
            }
            if (row == 2) {
              Object alpha = data.getValueAt(0, 2);
              if (alpha != null) {
                return false;
              }
            }
            // Row 3 is editable only for ENRegression, and row 4 is never editable for either
            // model.
            if (row == 3) {
              if ("ENRegression".equals(modelName)) {
                return true;
              }
              return false;
            }
            if (row == 4) {
              if ("ENRegression".equals(modelName)) {
                return false;
              }
              return false;
            }
            // Row 5 is open only for ENRegression, and only when rows 0 and 1 both parse as
            // numbers. For example, 0.5 and "0.3" allow it, while a blank alpha blocks it.
            if (row == FIVE_CONST) {
              if ("ENRegression".equals(modelName)) {
                Object alpha = data.getValueAt(0, 2);
                if (!isFloat(alpha)) {
                  return false;
                }
                Object l1Ratio = data.getValueAt(1, 2);
                if (!isFloat(l1Ratio)) {
                  return false;
                }
                return true;
              }
              return false;
            }
          }
        }
      }
      // Any other column, row or model gets no extra restriction beyond the super check.
      return true;
    }

    // Number objects pass at once. Other values pass only if StringUtils.isValidString accepts
    // them and Float.parseFloat can read them, so "1e-3" passes and "abc" fails.
    private boolean isFloat(Object val) {
      if (val instanceof Number) {
        return true;
      }
      if (StringUtils.isValidString(val)) {
        try {
          Float.parseFloat((String) val);
          return true;
        } catch (Exception e) {
          return false;
        }
      }
      return false;
    }
  };
  private JTableEx            multiClassParamTable     = new JTableEx(new String[] {
      indexHeader, paramNameHeader, paramValueHeader });
  private JSplitPane          classSplit               = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  private JSplitPane          regSplit                 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  private JSplitPane          multiClassSplit          = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

  /**
   * Lays out the general-tab controls in a GridBagLayout grid. initComponents fills it, and some
   * parts only appear depending on the target type and on whether there are several targets.
   */
  private JPanel              paramPanel               = new JPanel(new GridBagLayout());

  private RQLabel             ensembleFuncLabel        = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.ensemblefunc"));
  private RQLabel             criterionLabel           = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.criterion"));
  private RQLabel             enBestNLabel             = new RQLabel(IdeMessage.get()
      .getMessage("dialogmodelparam.enbestn"));

  private JTextField          ensembleFuncField        = new JTextField();
  private JComboBoxEx         criterionCombo           = new JComboBoxEx();
  /**
   * The range is -100..100 with a default of 0. The spinner is enabled only while the ensemble
   * method code is "best_n".
   */
  private JSpinner            enBestNSpinner           = new JSpinner(new SpinnerNumberModel(0, -100, 100, 1));

  private RQCheckBox          adjustProbCheck          = new RQCheckBox(IdeMessage.get()
      .getMessage("dialogoptions.adjustprob"));
  private RQCheckBox          randomStateCheck         = new RQCheckBox(IdeMessage.get()
      .getMessage("dialogoptions.randomstate"));
  /**
   * Covers the whole int range, so any seed can be entered. It is used only while randomStateCheck
   * is ticked.
   */
  private JSpinner            randomStateSpinner       = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE,
      Integer.MAX_VALUE, 1));

  private final String        modelNote                = IdeMessage.get()
      .getMessage("dialogoptions.modelnote");
  private RQLabel             noteLabel                = new RQLabel();

  private RQCheckBox          chunkSizeCheck           = new RQCheckBox(IdeMessage.get()
      .getMessage("dialogmodelparam.chunksize"));
  /**
   * Defaults to 10,000. saveSettings stores 0 instead when the box is unticked, and loadSettings
   * treats any value of 0 or less as unticked.
   */
  private JSpinner            chunkSizeSpinner         = new JSpinner(new SpinnerNumberModel(10_000, 1,
      Integer.MAX_VALUE, 10));

  /**
   * Builds the dialog at 700x450, or 830 wide when IDEConsts.LANGUAGE is 1. Any error during setup
   * is shown to the user instead of being thrown.
   */
  public DialogModelParam(ModelConfig mc) {
    super(IdeMessage.get().getMessage("dialogmodeloption.title"), 700, 450);

    this.modelConfig = mc;
    this.modelMetaData = mc.getModelMetaData();

    try {
      if (IDEConsts.LANGUAGE == 1) {
        setSize(830, 450);
      }
      initComponents();
      resetScaledSize();
    } catch (Exception e) {
      IDEUtils.showException(e);
    } finally {
      // Cleared even after a failed build, so that later row changes made by the user are handled
      // normally.
      initializing = false;
    }
  }

  @Override
  protected void dialogOpened() {
    super.dialogOpened();
    try {
      // Raised for the whole load so that the selectRow calls inside loadSettings do not save
      // half-filled parameter tables back into the models.
      initializing = true;
      progressBar.setVisible(true);
      progressBar.setIndeterminate(true);
      // Loading can read a whole data column or call a server through calcDataBalance, so the
      // progress bar runs in indeterminate mode until it finishes. updateBalanceState runs
      // afterwards so that the resample controls match the loaded balance choice.
      loadSettings();
      updateBalanceState();
    } catch (Exception e) {
      IDEUtils.showException(e);
    } finally {
      progressBar.setIndeterminate(false);
      progressBar.setVisible(false);
      initializing = false;
    }
  }

  /**
   * Returns the ratio of the larger class count to the smaller one for one target field. The first
   * non-null value counts as one class and every other value counts together as the second class.
   */
  private Float calcDataBalance(DMField targetField) throws Exception {
    // 本地模式、远程模式都已经处理
    int maj, min;
    // In remote mode the server computes the ratio. If that fails, the error is shown and null is
    // returned, and loadSettings then uses 1.0.
    if (modelConfig.isRemote()) {
      try {
        return IDEClient.calcDataBalance(IDEClient.getDefaultServer(),
            modelConfig.getSrcFilePath(), targetField.getVarName());
      } catch (Exception e) {
        IDEUtils.showException(e);
        return null;
      }
    } else {
      // In local mode the column is streamed through a DMCColumnReader, and the finally block
      // always closes it with finish.
      Object firstVal = null;// 第一个出现的非空值
      int count1 = 0;// 第一个枚举值的出现次数(相当于正例)
      int count0 = 0;// 相当于负例
      DMCColumnReader colReader = null;
      try {
        colReader = DMUtils.getDMCColumnReader(modelConfig.getSrcData(), targetField.getVarName());
        if (colReader != null) {
          while (colReader.hasNext()) {
            Object val = colReader.next();
            // Null values are skipped, so they count toward neither class.
            if (DMUtils.isNull(val)) continue;
            if (firstVal == null) {
              firstVal = val;
              count1++;
            } else {
              if (firstVal.equals(val)) {
                count1++;
              } else {
                count0++;
              }
            }
          }
        }
      } finally {
        if (colReader != null) {
          colReader.finish();
        }
      }

      // For example, A,A,B,A,null gives count1=3 and count0=1, so the ratio is 3.0. With A×4, B×3
      // and C×3, the other values are pooled, giving 6/4=1.5.
      maj = Math.max(count1, count0);
      min = Math.min(count1, count0);
    }
    // The division is done in double. If a single value occurs, min is 0 and the result is
    // Infinity, so every 1:i option passes. If there are no non-null values, both counts are 0 and
    // the result is NaN, so only the no-balance option is offered.
    return new Double((double) maj / min).floatValue();
  }

  /**
   * Copies the metadata into the controls and rebuilds the three model arrays. It expects
   * initComponents to have run already and dialogOpened to hold the initializing flag.
   */
  private void loadSettings() throws Exception {

    byte targetType = modelMetaData.getTargetType();
    float[] dataBalances = modelMetaData.getDataBalances();
    // When no balance parameters are stored, each target gets ConfigOptions.iBalanceParam, which
    // gives one entry per target field.
    balanceParams = modelMetaData.getBalanceParams();// 在模型元数据里存储的平衡参数
    List<DMField> targetFields = modelMetaData.getTargetFields();
    if (balanceParams == null) {
      balanceParams = new int[targetFields.size()];
      for (int i = 0; i < balanceParams.length; i++) {
        balanceParams[i] = ConfigOptions.iBalanceParam;
      }
    }

    // Target type 1 is the type whose criterions come from getBinaryCriterions later on. Only this
    // type computes balance ratios.
    if (targetType == 1) {
      if (targetFields == null || targetFields.isEmpty()) {
        // 无目标变量信息不处理
      } else {
        // Missing ratios are computed for each target but are kept only in this local array. They
        // are not stored back into the metadata.
        if (dataBalances == null || dataBalances.length == 0) {
          dataBalances = new float[targetFields.size()];
          for (int i = 0; i < targetFields.size(); i++) {
            DMField targetField = targetFields.get(i);
            Float tmp = calcDataBalance(targetField);
            if (tmp != null) {
              dataBalances[i] = tmp.floatValue();
            } else {
              dataBalances[i] = 1.0f;
            }
          }
        }
        // With one target, the offered ratios depend on the data. For example, a balance of 3.4
        // gives no balance, 1:1, 1:2 and 1:3, because the loop stops adding once i exceeds 3.4. A
        // ratio of 1.0 offers only 1:1.
        if (targetFields.size() == 1) {
          Vector<String> listData = new Vector<String>();
          listData.add(noBalance);
          float dataBalance = dataBalances[0];
          for (int i = 1; i <= 9; i++) {
            if (dataBalance >= i) {
              listData.add("1:" + i);
            }
          }
          balanceCombo.setListData(listData);
          if (balanceParams != null && balanceParams.length > 0) {
            // A stored index past the end of the offered list falls back to index 1, which is 1:1,
            // or to index 0 when only no balance is offered.
            // For example, a saved 5 becomes 1 when the data now allows only up to 1:3.
            if (balanceParams[0] > (balanceCombo.getItemCount() - 1)) {
              balanceCombo.setSelectedIndex(Math.min(1, balanceCombo.getItemCount() - 1));
            } else {
              balanceCombo.setSelectedIndex(balanceParams[0]);
            }
          }
        } else {
          // 多目标字段处理
          refreshBalanceText();
        }
      }
    } else if (targetType == 3) {
      // Target type 3 always offers just no balance and 1:1, without looking at the data.
      balanceCombo.setListData(new Object[] { noBalance, "1:1" });
      if (balanceParams != null && balanceParams.length > 0) {
        if (balanceParams[0] > (balanceCombo.getItemCount() - 1)) {
          // A stored index above 1 falls back to 1:1.
          balanceCombo.setSelectedIndex(1);
        } else {
          balanceCombo.setSelectedIndex(balanceParams[0]);
        }
      }
    } else {
      // Any other target type hides every balance and resample control, so saveSettings skips
      // storing balance and resample settings for it.
      resampleCheck.setVisible(false);
      resampleNumberLabel.setVisible(false);
      resampleNumberSpinner.setVisible(false);
      resampleBestNLabel.setVisible(false);
      resampleBestNSpinner.setVisible(false);
      resampleBalanceLabel.setVisible(false);
      balanceCombo.setVisible(false);
      resampleMultipleLabel.setVisible(false);
      resampleMultipleSpinner.setVisible(false);
    }
    // A chunk size of 0 or less is shown as unticked, with the spinner left at its current value.
    if (modelMetaData.getChunkSize() <= 0) {
      chunkSizeCheck.setSelected(false);
    } else {
      chunkSizeCheck.setSelected(true);
      chunkSizeSpinner.setValue(modelMetaData.getChunkSize());
    }
    updateChunkSizeState();

    resampleCheck.setSelected(modelMetaData.isResample());
    resampleBestNSpinner.setValue(modelMetaData.getResampleBestN());
    resampleNumberSpinner.setValue(modelMetaData.getResampleNumber());

    imputeCheck.setSelected(modelMetaData.isIntelligenceImpute());
    normalImputeCheck.setSelected(modelMetaData.isNormalImputeWhenFaild());

    prepareCheck.setSelected(modelMetaData.isNeedPrepare());
    targetPrepareCheck.setSelected(modelMetaData.isTargetPrepared());

    // The combo index is the stored value. Index 0 is the automatic option and index i reads "i%",
    // so a stored 20 selects "20%".
    testPercentCombo.setSelectedIndex(modelMetaData.getTestDataPercent());

    resampleMultipleSpinner.setValue(modelMetaData.getResampleMultiple());
    // The ensemble method is stored as a code such as "best_n" or "simple". The enabled state of
    // the dependent controls is refreshed right after it is selected.
    ensembleMethodCombo.x_setSelectedCodeItem(modelMetaData.getEnsembleMethod());
    updateEnsembleState();

    ensembleFuncField.setText(modelMetaData.getEnsembleFunc());
    String criterion = modelMetaData.getCriterion();
    List<String> cs;
    if (targetType == 1) {
      cs = DMConsts.getBinaryCriterions();
    } else if (targetType == 3) {
      cs = DMConsts.getMultiClassCriterions();
    } else {
      cs = DMConsts.getContinuousCriterions();
    }
    // A missing criterion, or one not listed for this target type, is replaced by the first
    // criterion of that type's list.
    if (!StringUtils.isValidString(criterion) || !cs.contains(criterion)) {
      criterion = cs.get(0);
    }
    criterionCombo.setSelectedItem(criterion);
    enBestNSpinner.setValue(modelMetaData.getEnsembleBestN());
    adjustProbCheck.setSelected(modelMetaData.isAdjustProb());

    // 随机状态
    if (modelMetaData.getRandomState() != null) {
      // A stored seed ticks the box and fills the spinner. With no seed, the spinner is reset to 0
      // and disabled.
      randomStateCheck.setSelected(true);
      randomStateSpinner.setValue(modelMetaData.getRandomState());
    } else {
      randomStateCheck.setSelected(false);
      randomStateSpinner.setValue(ZERO_CONST);
    }
    updateRandomStateState();

    useGroupCheck.setSelected(modelMetaData.isBigDataGroup());
    groupMaxSpinner.setValue(modelMetaData.getGroupMaxCount());
    groupMinSpinner.setValue(modelMetaData.getGroupMinCount());

    // 把分组字段上加载到Panel上
    ArrayList<DMField> fields = modelMetaData.getFieldList();
    // Grouping candidates are source fields that are not targets. Fields of data type 3 are listed
    // before fields of data type 1, and other data types are left out.
    List<String> cols = new ArrayList<String>();
    if (fields != null) {
      for (DMField f : fields) {
        if (f.isSource() && !f.isTarget() && f.getDataType() == 3) {
          cols.add(f.getVarName());
        }
      }
      for (DMField f : fields) {
        if (f.isSource() && !f.isTarget() && f.getDataType() == 1) {
          cols.add(f.getVarName());
        }
      }
    }
    // When the panel reports false for the stored group columns, the grouping tab at index 4 is
    // brought to the front.
    boolean checkGroupColumns = groupColumnsPanel.setGroupColumns(cols, modelMetaData.getGroupColumns());
    if (!checkGroupColumns) {
      tabbedPane.setSelectedIndex(FOUR_INDEX);
    }
    updateGroupState();

    ModelParam[] cms = modelMetaData.getClassModels();
    ModelParam[] rms = modelMetaData.getRegressionModels();
    ModelParam[] mcms = modelMetaData.getMultiClassModels();

    // Each array starts from the default parameters for every model name, in the same list order
    // that initComponents used to build the table rows.
    classModels = ModelMetaData.getInitModels(DMConsts.CLASS_MODELS, null);
    regModels = ModelMetaData.getInitModels(DMConsts.REG_MODELS, null);
    multiClassModels = ModelMetaData.getInitModels(DMConsts.MULTI_CLASS_MODELS, null);

    ModelParam mp;
    String modelName;
    boolean isSelected;

    // A stored model with the same name replaces the default and marks its row as selected. Names
    // that are not stored stay unselected but keep their defaults. If nothing was stored for a tab
    // at all, its Select column is left as it was.
    if (cms != null) {
      for (int i = 0; i < classModels.length; i++) {
        modelName = classModels[i].getModelName();
        mp = findModelParam(cms, modelName);
        if (mp != null) {
          classModels[i] = mp;
        }
        isSelected = (mp != null);
        classModelTable.data.setValueAt(isSelected, i, COL_SELECTED);
        classModelTable.data.setValueAt(new Integer(classModels[i].getCount()), i, COL_MODEL_COUNT);
      }
    }

    if (rms != null) {
      for (int i = 0; i < regModels.length; i++) {
        modelName = regModels[i].getModelName();
        mp = findModelParam(rms, modelName);
        if (mp != null) {
          regModels[i] = mp;
        }
        isSelected = (mp != null);
        regModelTable.data.setValueAt(isSelected, i, COL_SELECTED);
        regModelTable.data.setValueAt(new Integer(regModels[i].getCount()), i, COL_MODEL_COUNT);
      }
    }

    if (mcms != null) {

      for (int i = 0; i < multiClassModels.length; i++) {
        modelName = multiClassModels[i].getModelName();
        mp = findModelParam(mcms, multiClassModels[i].getModelName());
        if (mp != null) {
          multiClassModels[i] = mp;
        }
        isSelected = (mp != null);
        multiClassModelTable.data.setValueAt(isSelected, i, COL_SELECTED);
        multiClassModelTable.data.setValueAt(new Integer(multiClassModels[i].getCount()), i, COL_MODEL_COUNT);
      }
    }

    // Row 0 is selected and its parameters are loaded directly here, because the row-focus hook is
    // turned off while initializing is set.
    if (classModelTable.getRowCount() > 0) {
      classModelTable.selectRow(0);
      loadModelParams(classParamTable, classModels, 0);
    }
    if (regModelTable.getRowCount() > 0) {
      regModelTable.selectRow(0);
      loadModelParams(regParamTable, regModels, 0);
    }
    if (multiClassModelTable.getRowCount() > 0) {
      multiClassModelTable.selectRow(0);
      loadModelParams(multiClassParamTable, multiClassModels, 0);
    }
    // This runs last, so an unticked prepare option clears the impute, target-prepare and grouping
    // choices that were just loaded.
    updatePrepareState();
  }

  /**
   * Preparing the data is the master switch. Imputation, target preparation and big-data grouping
   * are enabled only while it is ticked, and they are unticked when it is turned off.
   */
  private void updatePrepareState() {
    boolean needPrepare = prepareCheck.isSelected();
    imputeCheck.setEnabled(needPrepare);
    targetPrepareCheck.setEnabled(needPrepare);
    if (!needPrepare) {
      imputeCheck.setSelected(false);
      targetPrepareCheck.setSelected(false);
    }

    // 只有需要准备时，才需要使用分组
    useGroupCheck.setEnabled(needPrepare);
    if (!needPrepare) {
      useGroupCheck.setSelected(false);
      updateGroupState();
    }

    updateImputeState();
  }

  /**
   * Normal imputation is offered only while smart imputation is both enabled and ticked. Otherwise
   * it is unticked.
   */
  private void updateImputeState() {
    boolean bImpute = imputeCheck.isEnabled() && imputeCheck.isSelected();
    normalImputeCheck.setEnabled(bImpute);
    if (!bImpute) {
      normalImputeCheck.setSelected(false);
    }
  }

  /**
   * Compares the selected code, not the display text. Only "best_n" enables the best-N spinner and
   * the criterion combo.
   */
  private void updateEnsembleState() {
    boolean isBest = ensembleMethodCombo.x_getSelectedItem().equals("best_n");
    enBestNSpinner.setEnabled(isBest);
    criterionCombo.setEnabled(isBest);
  }

  /**
   * Returns the first entry whose name matches exactly. It returns null for a null or empty array,
   * or when no entry matches.
   */
  private ModelParam findModelParam(ModelParam[] mps, String modelName) {
    if (mps == null || mps.length == 0) return null;
    for (ModelParam mp : mps) {
      if (mp.getModelName().equals(modelName)) {
        return mp;
      }
    }
    return null;
  }

  /**
   * Writes every control back into the metadata. okAction calls it only after validateSelection
   * has turned the count cells into Integers, which the casts below depend on.
   */
  private void saveSettings() {
    byte targetType = modelMetaData.getTargetType();
    // Balance and resample settings are written only for target types 1 and 3. For several targets
    // the array from the balance editor is stored, and for one target the combo index is stored,
    // which equals the ratio number.
    if (targetType == 1 || targetType == 3) {
      if (modelMetaData.isMultiTarget()) {
        modelMetaData.setBalanceParams(balanceParams);
      } else {
        modelMetaData.setBalanceParams(new int[] { balanceCombo.getSelectedIndex() });
      }

      modelMetaData.setResample(resampleCheck.isSelected());
      modelMetaData.setResampleBestN(((Number) resampleBestNSpinner.getValue()).intValue());
      modelMetaData.setResampleNumber(((Number) resampleNumberSpinner.getValue()).intValue());
    }
    modelMetaData.setIntelligenceImpute(imputeCheck.isSelected());
    modelMetaData.setNormalImputeWhenFaild(normalImputeCheck.isSelected());
    modelMetaData.setNeedPrepare(prepareCheck.isSelected());
    modelMetaData.setTargetPrepared(targetPrepareCheck.isSelected());
    modelMetaData.setTestDataPercent(testPercentCombo.getSelectedIndex());
    modelMetaData.setResampleMultiple(((Number) resampleMultipleSpinner.getValue()).intValue());
    modelMetaData.setEnsembleMethod((String) ensembleMethodCombo.x_getSelectedItem());
    modelMetaData.setEnsembleFunc(ensembleFuncField.getText());
    modelMetaData.setCriterion(getSelectedCriterion());
    modelMetaData.setEnsembleBestN(((Number) enBestNSpinner.getValue()).intValue());
    modelMetaData.setResampleBestN(((Number) resampleBestNSpinner.getValue()).intValue());
    modelMetaData.setResampleNumber(((Number) resampleNumberSpinner.getValue()).intValue());
    modelMetaData.setAdjustProb(adjustProbCheck.isSelected());
    // When the box is unticked, a null seed is stored, which loadSettings reads back as unticked.
    if (randomStateCheck.isSelected()) {
      modelMetaData.setRandomState((Integer) randomStateSpinner.getValue());
    } else {
      modelMetaData.setRandomState(null);
    }
    // Grouping settings are stored only when big data is supported. Otherwise grouping is switched
    // off and the stored sizes and columns are left untouched.
    if (DMUtils.isBigData()) {
      modelMetaData.setBigDataGroup(useGroupCheck.isSelected());
      modelMetaData.setGroupMaxCount(((Number) groupMaxSpinner.getValue()).intValue());
      modelMetaData.setGroupMinCount(((Number) groupMinSpinner.getValue()).intValue());
      // 读取分组字段
      modelMetaData.setGroupColumns(groupColumnsPanel.getGroupColumns());
    } else {
      // 不支持大数据不处理其他参数
      modelMetaData.setBigDataGroup(false);
    }
    if (chunkSizeCheck.isSelected()) {
      modelMetaData.setChunkSize(((Number) chunkSizeSpinner.getValue()).intValue());
    } else {
      modelMetaData.setChunkSize(ZERO_CONST);
    }

    // When a global seed is set, each selected model's own random_state is cleared, so that only
    // the global value is kept.
    boolean isRandomState = (modelMetaData.getRandomState() != null);

    // Collects the ModelParam of every ticked row. Row i maps to classModels[i] because both were
    // built from the same name list.
    List<ModelParam> usedClassModels = new ArrayList<ModelParam>();
    int rowCount = classModelTable.getRowCount();
    for (int i = 0; i < rowCount; i++) {
      Object tmp = classModelTable.data.getValueAt(i, COL_SELECTED);
      boolean isUsed = false;
      if (tmp != null && tmp instanceof Boolean) {
        isUsed = ((Boolean) tmp).booleanValue();
      }
      if (isUsed) {
        Object count = classModelTable.data.getValueAt(i, COL_MODEL_COUNT);
        // The count cell must hold an Integer here. validateSelection puts one there for every
        // selected row.
        classModels[i].setCount(((Integer) count).intValue());
        if (isRandomState) {
          if (classModels[i].getParam(RANDOM_STATE) != null) {
            classModels[i].setParam(RANDOM_STATE, null);
          }
        }
        usedClassModels.add(classModels[i]);
      }
    }
    List<ModelParam> usedRegModels = new ArrayList<ModelParam>();
    int rowCount1 = regModelTable.getRowCount();
    for (int i = 0; i < rowCount1; i++) {
      Object tmp = regModelTable.data.getValueAt(i, COL_SELECTED);
      boolean isUsed = false;
      if (tmp != null && tmp instanceof Boolean) {
        isUsed = ((Boolean) tmp).booleanValue();
      }
      if (isUsed) {
        Object count = regModelTable.data.getValueAt(i, COL_MODEL_COUNT);
        regModels[i].setCount(((Integer) count).intValue());
        if (isRandomState) {
          if (regModels[i].getParam(RANDOM_STATE) != null) {
            regModels[i].setParam(RANDOM_STATE, null);
          }
        }
        usedRegModels.add(regModels[i]);
      }
    }
    List<ModelParam> usedMultiClassModels = new ArrayList<ModelParam>();
    int rowCount2 = multiClassModelTable.getRowCount();
    for (int i = 0; i < rowCount2; i++) {
      Object tmp = multiClassModelTable.data.getValueAt(i, COL_SELECTED);
      boolean isUsed = false;
      if (tmp != null && tmp instanceof Boolean) {
        isUsed = ((Boolean) tmp).booleanValue();
      }
      if (isUsed) {
        Object count = multiClassModelTable.data.getValueAt(i, COL_MODEL_COUNT);
        multiClassModels[i].setCount(((Integer) count).intValue());
        if (isRandomState) {
          if (multiClassModels[i].getParam(RANDOM_STATE) != null) {
            multiClassModels[i].setParam(RANDOM_STATE, null);
          }
        }
        usedMultiClassModels.add(multiClassModels[i]);
      }
    }
    // After this, the arrays hold only the selected models and no longer line up with the table
    // rows. loadSettings rebuilds them on the next open.
    classModels = new ModelParam[usedClassModels.size()];
    for (int i = 0; i < usedClassModels.size(); i++) {
      classModels[i] = usedClassModels.get(i);
    }
    regModels = new ModelParam[usedRegModels.size()];
    for (int i = 0; i < usedRegModels.size(); i++) {
      regModels[i] = usedRegModels.get(i);
    }
    multiClassModels = new ModelParam[usedMultiClassModels.size()];
    for (int i = 0; i < usedMultiClassModels.size(); i++) {
      multiClassModels[i] = usedMultiClassModels.get(i);
    }
    modelMetaData.setClassModels(classModels);
    modelMetaData.setRegressionModels(regModels);
    modelMetaData.setMultiClassModels(multiClassModels);
  }

  /**
   * Returns null when no criterion is selected, and otherwise the selected item cast to String.
   */
  private String getSelectedCriterion() {
    Object criterion = criterionCombo.getSelectedItem();
    if (criterion == null) return null;
    return (String) criterion;
  }

  /**
   * The order matters: pending cell edits are committed first, then the shown parameters are
   * written back, then selections and counts are checked. Only if every step passes are the
   * settings saved. Any failure keeps the dialog open.
   */
  @Override
  protected boolean okAction(ActionEvent e) {
    // Commits any edit still open in the count or Select cells, so that the checks below see the
    // typed values.
    classModelTable.acceptText();
    regModelTable.acceptText();
    multiClassModelTable.acceptText();
    // 把当前参数表里的值写回所选模型
    if (!validateModelParams(classParamTable, classModels, classModelTable,
        classModelTable.getSelectedRow())) return false;
    if (!validateModelParams(regParamTable, regModels, regModelTable, regModelTable.getSelectedRow())) return false;
    if (!validateModelParams(multiClassParamTable, multiClassModels, multiClassModelTable,
        multiClassModelTable.getSelectedRow())) return false;
    // 验证选择
    if (!validateSelection(classModelTable, ONE_INDEX)) return false;
    if (!validateSelection(regModelTable, TWO_INDEX)) return false;
    if (!validateSelection(multiClassModelTable, THREE_INDEX)) return false;
    saveSettings();
    return true;
  }

  private void updateChunkSizeState() {
    chunkSizeSpinner.setEnabled(chunkSizeCheck.isSelected());
  }

  private void updateRandomStateState() {
    randomStateSpinner.setEnabled(randomStateCheck.isSelected());
  }

  /**
   * Checks one model tab: at least one model must be selected, and each selected model's count
   * must be between 1 and the resample number. On the first failure it switches to that tab,
   * selects the row and shows a message.
   */
  private boolean validateSelection(JTableEx jTable, int tabIndex) {
    // 检查重抽次数是否小于或等于重抽样本数
    int resampleNumber = ((Number) resampleNumberSpinner.getValue()).intValue();
    int selectCount = 0;
    int rowCount = jTable.getRowCount();
    for (int i = 0; i < rowCount; i++) {
      Object tmp = jTable.data.getValueAt(i, COL_SELECTED);
      if (tmp != null && ((Boolean) tmp).booleanValue()) {
        selectCount++;
        tmp = jTable.data.getValueAt(i, COL_MODEL_COUNT);
        // Starts at -1 so that text that cannot be parsed fails the lower-bound check below.
        int count = -1;
        if (tmp == null) {
          count = ZERO_CONST;
        } else if (tmp instanceof Integer) {
          count = ((Integer) tmp).intValue();
        } else if (tmp instanceof String) {
          String scount = (String) tmp;
          try {
            count = Integer.parseInt(scount.trim());
          } catch (Exception ex) {

          }
        }
        if (count < ONE_CONST) {// 即使是非数字，也会小于1
          tabbedPane.setSelectedIndex(tabIndex);
          jTable.selectRow(i);
          IDEUtils.showMessageDialog(MINING.getInstance(),
              IdeMessage.get().getMessage("dialogmodelparam.samplecounterror", tmp));
          return false;
        }
        // For example, with a resample number of 5, a count of 7 is rejected even though it is at
        // least 1.
        if (count > resampleNumber) {
          tabbedPane.setSelectedIndex(tabIndex);
          jTable.selectRow(i);
          IDEUtils.showMessageDialog(MINING.getInstance(),
              IdeMessage.get().getMessage("dialogmodelparam.samplecountlarger", tmp, resampleNumber));
          return false;
        }
        jTable.data.setValueAt(new Integer(count), i, COL_MODEL_COUNT);// 修正为数字
      }
    }
    // A tab with no selected model is rejected. This applies to every model tab, whatever the
    // target type.
    if (selectCount == 0) {
      tabbedPane.setSelectedIndex(tabIndex);
      IDEUtils.showMessageDialog(MINING.getInstance(),
          IdeMessage.get().getMessage("dialogmodelparam.unselectall"));
      return false;
    }
    return true;
  }

  /**
   * Removes the "* " marker that initComponents puts in front of additional model names. The name
   * must have at least two characters, or substring throws.
   */
  private String stripModelPrefix(String modelName) {
    if (modelName.substring(ZERO_CONST, "* ".length()).equals("* ")) {
      modelName = modelName.substring("* ".length());
    }
    return modelName;
  }

  /**
   * Writes the parameter table's values into the ModelParam at the given row. It stops at the
   * first value that ModelParamMap rejects, scrolls to that row and shows the value in a message.
   */
  private boolean validateModelParams(JTableEx jTable, ModelParam[] mps, JTableEx modelTable,
      int row) {
    jTable.acceptText();
    // A row below 0 means no model is selected, so there is nothing to save and it counts as
    // valid.
    if (row < 0) return true;
    ModelParam mp = mps[row];
    // The old values are cleared first, so the model ends up holding exactly what the table shows.
    // If it stops partway, it keeps only the rows before the rejected one.
    mp.clearParams();
    String modelName = (String) modelTable.data.getValueAt(row, COL_MODEL_NAME);
    modelName = stripModelPrefix(modelName);
    Table params = ModelParamMap.getModelParamTable(modelName);
    int count = jTable.getRowCount();
    for (int i = 0; i < count; i++) {
      String paramName = (String) jTable.data.getValueAt(i, COL_PARAM_NAME);
      Object tmp = jTable.data.getValueAt(i, COL_PARAM_VALUE);
      // Parameter records are numbered from 1. Field 2 holds the allowed options and field 3 the
      // validity bytes, both passed on to isValidValue.
      BaseRecord r = params.getRecord(i + 1);
      Object[] options = (Object[]) r.getFieldValue(2);
      byte[] valid = (byte[]) r.getFieldValue(3);
      if (!ModelParamMap.isValidValue(tmp, options, valid)) {
        jTable.scrollRowToVisible(i);
        IDEUtils.showMessageDialog(
            this,
            IdeMessage.get().getMessage("dialogmodelparam.rowparamerror", i + 1)
                + tmp);
        return false;
      }
      // Values are stored as Strings, so every cell here must hold a String or null.
      mp.setParam(paramName, tmp == null ? null : (String) tmp);
    }
    return true;
  }

  /**
   * Refills the parameter table with the selected model's parameters, one row per record in its
   * ModelParamMap table, in record order. It is the counterpart of validateModelParams.
   */
  private void loadModelParams(JTableEx jTable, ModelParam[] mps, int row) {
    jTable.acceptText();
    // The rows are cleared before the early returns, so a missing model or an empty parameter
    // table leaves the table empty instead of showing stale rows.
    jTable.removeAllRows();
    jTable.clearSelection();
    if (row < 0) return;
    ModelParam mp = mps[row];
    if (mp == null) return;
    String modelName = mp.getModelName();
    modelName = stripModelPrefix(modelName);
    Table params = ModelParamMap.getModelParamTable(modelName);
    if (params == null || params.length() == 0) return;
    int len = params.length();
    BaseRecord rec;
    // Field 0 of each record is the parameter name. The value comes from the model, and is null
    // when the model has no value for that name.
    for (int i = 1; i <= len; i++) {
      rec = params.getRecord(i);
      int r = jTable.addRow();
      String paramName = (String) rec.getFieldValue(0);
      jTable.data.setValueAt(paramName, r, COL_PARAM_NAME);
      jTable.data.setValueAt(mp.getParam(paramName), r, COL_PARAM_VALUE);
    }
    if (jTable.getRowCount() > 0) {
      jTable.selectRow(0);
    }
  }

  /**
   * Resampling is offered only when some balance is chosen. For several targets this means any
   * entry above 0, and for one target it means a combo index above 0. Turning balance off also
   * unticks resampling.
   */
  private void updateBalanceState() {
    boolean isBalance;
    if (modelMetaData.isMultiTarget()) {
      isBalance = false;
      if (balanceParams != null) {
        for (int balanceParam : balanceParams) {
          if (balanceParam > 0) {
            isBalance = true;
            break;
          }
        }
      }
    } else {
      isBalance = balanceCombo.getSelectedIndex() > 0;
    }
    resampleCheck.setEnabled(isBalance);
    if (!isBalance) {
      if (resampleCheck.isSelected()) {
        resampleCheck.setSelected(false);
      }
    }
    updateResampleState();
  }

  /**
   * The resample number and best-N controls are enabled only when the resample box is both ticked
   * and enabled.
   */
  private void updateResampleState() {
    boolean isResample = resampleCheck.isSelected() && resampleCheck.isEnabled();
    resampleNumberLabel.setEnabled(isResample);
    resampleNumberSpinner.setEnabled(isResample);
    resampleBestNLabel.setEnabled(isResample);
    resampleBestNSpinner.setEnabled(isResample);
  }

  /**
   * The size spinners, their labels and the column panel are enabled exactly when the grouping box
   * is ticked.
   */
  private void updateGroupState() {
    boolean enabled = useGroupCheck.isSelected();
    groupMaxSpinner.setEnabled(enabled);
    groupMinSpinner.setEnabled(enabled);
    groupMaxLabel.setEnabled(enabled);
    groupMinLabel.setEnabled(enabled);
    groupColumnsPanel.setComponentEnabled(enabled);
  }

  /**
   * Opens the per-target balance editor on the current array. Its result is read after setVisible
   * returns, and it replaces balanceParams only when the user chose OK.
   */
  private void showBalanceEditor() {
    DialogEditBalance deb = new DialogEditBalance(modelConfig.getModelMetaData(), balanceParams);
    deb.setVisible(true);
    if (deb.getOption() == JOptionPane.OK_OPTION) {
      balanceParams = deb.getBalanceParams();
      refreshBalanceText();
    }
  }

  /**
   * Builds the comma-separated summary shown in the multi-target field. For example, {0, 3} reads
   * as the no-balance text followed by ", 1:3". A null array shows an empty field.
   */
  private void refreshBalanceText() {
    StringBuffer buf = new StringBuffer();
    if (balanceParams != null) {
      for (int i = 0; i < balanceParams.length; i++) {
        if (i > 0) {
          buf.append(", ");
        }
        if (balanceParams[i] == 0) {
          buf.append(noBalance);
        } else {
          buf.append("1:" + balanceParams[i]);
        }
      }
    }
    balanceField.setText(buf.toString());
  }

  /**
   * Creates and lays out every control and registers their listeners. It runs once from the
   * constructor while initializing is still true, so the selectRow calls below do not trigger any
   * parameter swaps.
   */
  private void initComponents() {

    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setStringPainted(false);
    progressBar.setValue(0);
    progressBar.setMinimumSize(new Dimension(1, 20));

    noteLabel.setForeground(Color.BLUE);

    // Replaces the default button row so that the blue note label can sit to the left of the OK
    // and Cancel buttons.
    panelSouth.removeAll();
    panelSouth.setLayout(new GridBagLayout());
    panelSouth.add(noteLabel, IDEUtils.getGBC(0, 0, true));
    panelSouth.add(jBOK, IDEUtils.getGBC(0, 1));
    panelSouth.add(jBCancel, IDEUtils.getGBC(0, 2));

    JPanel panelImpute = new JPanel(new GridBagLayout());
    panelImpute.add(prepareCheck, IDEUtils.getGBC(0, 0));
    panelImpute.add(targetPrepareCheck, IDEUtils.getGBC(0, 1));
    panelImpute.add(new JPanel(), IDEUtils.getGBC(0, 2, true));
    panelImpute.add(imputeCheck, IDEUtils.getGBC(1, 0));
    panelImpute.add(normalImputeCheck, IDEUtils.getGBC(1, 1));

    // Index 0 is the automatic option and index i is "i%", so the selected index equals the
    // percent that gets stored.
    List<Object> testPercents = new ArrayList<Object>();
    testPercents.add(IdeMessage.get().getMessage("dialogoptions.autopercent"));
    for (int i = 1; i <= 99; i++) {
      testPercents.add(i + "%");
    }
    testPercentCombo.setListData(testPercents);

    resampleCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateResampleState();
      }
    });

    JPanel panelPercent = new JPanel(new GridBagLayout());
    panelPercent.add(testPercentCombo, IDEUtils.getGBC(0, 0, true, false, ZERO_CONST));
    panelPercent.add(percentLabel, IDEUtils.getGBC(0, 1, false, false, ZERO_CONST));

    // 重抽样
    if (DMUtils.isEnumType(modelMetaData.getTargetType())) {
      // The resample count and best-N controls are added only for enumerated target types.
      paramPanel.add(resampleCheck, IDEUtils.getGBC(0, 0));
      // 重抽样数量
      JPanel panelResampleNumber = new JPanel(new GridBagLayout());
      panelResampleNumber.add(resampleNumberLabel, IDEUtils.getGBC(0, 0, false, false, ZERO_CONST));
      panelResampleNumber.add(resampleNumberSpinner, IDEUtils.getGBC(0, 1, true, false, ZERO_CONST));
      paramPanel.add(panelResampleNumber, IDEUtils.getGBC(0, ONE_INDEX, false, false, 4));
      paramPanel.add(new JPanel(), IDEUtils.getGBC(0, TWO_INDEX, false, false, 4));
      // 重抽样最好N个
      paramPanel.add(resampleBestNLabel, IDEUtils.getGBC(0, THREE_INDEX, false, false, 4));
      paramPanel.add(resampleBestNSpinner, IDEUtils.getGBC(0, 4, false, false, ZERO_CONST));
      paramPanel.add(new JPanel(), IDEUtils.getGBC(1, FIVE_CONST, true));
    }
    prepareCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updatePrepareState();
      }
    });

    // With several targets, the balance is shown as read-only text. Double-clicking it or pressing
    // the button opens the per-target editor.
    if (modelConfig.getModelMetaData().isMultiTarget()) {
      balanceField.setPreferredSize(new Dimension(IDEUtils.getScaledSize(150),
          ControlConsts.getScaledHeight()));
      //Resample Balance Label
      paramPanel.add(resampleBalanceLabel, IDEUtils.getGBC(1, 0));

      JPanel panelBalance = new JPanel(new GridBagLayout());
      panelBalance.add(balanceField, IDEUtils.getGBC(0, 0, true, false, ZERO_CONST));
      panelBalance.add(setTargetButton, IDEUtils.getGBC(0, ONE_INDEX, false, false, ZERO_CONST));
      paramPanel.add(panelBalance, IDEUtils.getGBC(1, ONE_INDEX, false, false, 4));

      balanceField.setEditable(false);
      balanceField.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() == 2) {
            showBalanceEditor();
          }
        }
      });

      setTargetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showBalanceEditor();
        }
      });
    } else {
      paramPanel.add(resampleBalanceLabel, IDEUtils.getGBC(1, 0));
      paramPanel.add(balanceCombo, IDEUtils.getGBC(1, ONE_INDEX, false, false, 4));
    }

    // 重抽样倍数
    paramPanel.add(new JPanel(), IDEUtils.getGBC(1, TWO_INDEX, false, false, 4));
    paramPanel.add(resampleMultipleLabel, IDEUtils.getGBC(1, THREE_INDEX, false, false, 4));
    paramPanel.add(resampleMultipleSpinner, IDEUtils.getGBC(1, 4, false, false, ZERO_CONST));
    paramPanel.add(new JPanel(), IDEUtils.getGBC(1, FIVE_CONST, true));
    // 集成方法
    paramPanel.add(ensembleMethodLabel, IDEUtils.getGBC(2, 0));
    paramPanel.add(ensembleMethodCombo, IDEUtils.getGBC(2, ONE_INDEX, false, false, ZERO_CONST));
    paramPanel.add(new JPanel(), IDEUtils.getGBC(2, TWO_INDEX, false, false, 4));
    paramPanel.add(enBestNLabel, IDEUtils.getGBC(2, THREE_INDEX, false, false, 4));
    paramPanel.add(enBestNSpinner, IDEUtils.getGBC(2, 4, false, false, ZERO_CONST));
    paramPanel.add(new JPanel(), IDEUtils.getGBC(2, FIVE_CONST, true));
    // 集成函数
    paramPanel.add(ensembleFuncLabel, IDEUtils.getGBC(3, 0));
    paramPanel.add(ensembleFuncField, IDEUtils.getGBC(3, ONE_INDEX, false, false, ZERO_CONST));
    paramPanel.add(new JPanel(), IDEUtils.getGBC(3, TWO_INDEX, false, false, 4));
    paramPanel.add(criterionLabel, IDEUtils.getGBC(3, THREE_INDEX, false, false, 4));
    paramPanel.add(criterionCombo, IDEUtils.getGBC(3, 4, false, false, ZERO_CONST));
    paramPanel.add(new JPanel(), IDEUtils.getGBC(3, FIVE_CONST, true));

    // 测试数据比例、分块大小
    paramPanel.add(testPercentLabel, IDEUtils.getGBC(4, 0));
    paramPanel.add(panelPercent, IDEUtils.getGBC(4, ONE_INDEX, false, false, ZERO_CONST));

    paramPanel.add(new JPanel(), IDEUtils.getGBC(4, TWO_INDEX, false, false, 4));
    paramPanel.add(chunkSizeCheck, IDEUtils.getGBC(4, THREE_INDEX, false, false, 4));
    paramPanel.add(chunkSizeSpinner, IDEUtils.getGBC(4, 4, false, false, ZERO_CONST));

    GridBagConstraints gbc;

    gbc = IDEUtils.getGBC(5, 0, true);
    gbc.gridwidth = 2;
    paramPanel.add(adjustProbCheck, gbc);
    paramPanel.add(new JPanel(), IDEUtils.getGBC(5, TWO_INDEX, false, false, 4));

    paramPanel.add(randomStateCheck, IDEUtils.getGBC(5, THREE_INDEX, false, false, 4));
    paramPanel.add(randomStateSpinner, IDEUtils.getGBC(5, 4, false, false, ZERO_CONST));

    JPanel panelNormal = new JPanel(new GridBagLayout());
    panelNormal.add(panelImpute, IDEUtils.getGBC(0, 0, true));
    panelNormal.add(paramPanel, IDEUtils.getGBC(1, 0, true));
    panelNormal.add(new JPanel(), IDEUtils.getGBC(3, 0, true, true));

    // 大数据分组配置
    JPanel panelGroup = new JPanel(new GridBagLayout());
    // 第一行选择是否使用
    JPanel panelUseGroup = new JPanel(new GridBagLayout());
    panelUseGroup.add(useGroupCheck, IDEUtils.getGBC(0, 0));
    panelUseGroup.add(new JPanel(), IDEUtils.getGBC(0, 1, true));
    panelGroup.add(panelUseGroup, IDEUtils.getGBC(0, 0, true));
    // 第二行输入分组大小
    JPanel panelGroupSize = new JPanel(new GridBagLayout());
    panelGroupSize.add(groupMaxLabel, IDEUtils.getGBC(0, 0));
    panelGroupSize.add(groupMaxSpinner, IDEUtils.getGBC(0, 1, true));
    panelGroupSize.add(groupMinLabel, IDEUtils.getGBC(0, TWO_INDEX));
    panelGroupSize.add(groupMinSpinner, IDEUtils.getGBC(0, THREE_INDEX, true));
    panelGroup.add(panelGroupSize, IDEUtils.getGBC(1, 0, true));
    // 第三部分 分组字段选择
    panelGroup.add(groupColumnsPanel, IDEUtils.getGBC(2, 0, true, true));

    JScrollPane jSPClassParam = new JScrollPane(classParamTable);
    JScrollPane jSPRegParam = new JScrollPane(regParamTable);
    JScrollPane jSPMultiClassParam = new JScrollPane(multiClassParamTable);

    classSplit.setLeftComponent(new JScrollPane(classModelTable));
    classSplit.setRightComponent(new JScrollPane(classParamTable));

    regSplit.setLeftComponent(new JScrollPane(regModelTable));
    regSplit.setRightComponent(new JScrollPane(regParamTable));

    multiClassSplit.setLeftComponent(new JScrollPane(multiClassModelTable));
    multiClassSplit.setRightComponent(new JScrollPane(multiClassParamTable));

    // The split dividers sit at 340 scaled pixels, or 370 when IDEConsts.LANGUAGE is 1. The
    // multi-class tab adds a further 45 scaled pixels.
    int DL = 340;
    if (IDEConsts.LANGUAGE == 1) {
      DL += 30;

    }
    DL = IDEUtils.getScaledSize(DL);
    classSplit.setDividerLocation(DL);
    regSplit.setDividerLocation(DL);
    multiClassSplit.setDividerLocation(DL
        + IDEUtils.getScaledSize(45));

    // The tabs are added in the order that the ONE_INDEX to FOUR_INDEX positions and the change
    // listener below rely on.
    tabbedPane.add(NORMAL_TAB, panelNormal);
    tabbedPane.add(CLASS_TAB, classSplit);
    tabbedPane.add(REG_TAB, regSplit);
    tabbedPane.add(MULTI_CLASS_TAB, multiClassSplit);
    if (DMUtils.isBigData()) {
      tabbedPane.add(BIG_GROUP_TAB, panelGroup);
    }

    panelCenter.add(tabbedPane, BorderLayout.CENTER);
    panelCenter.add(progressBar, BorderLayout.SOUTH);

    useGroupCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateGroupState();
      }
    });

    // The combo shows the localized texts but stores the codes. updateEnsembleState and the
    // metadata both use the code.
    Vector<Object> codes = new Vector<Object>();
    codes.add("best_n");
    codes.add("simple");
    Vector<String> disps = new Vector<String>();
    disps.add(ENSEMBLE_BEST_N);
    disps.add(ENSEMBLE_SIMPLE);
    ensembleMethodCombo.x_setData(codes, disps);
    ensembleMethodCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateEnsembleState();
      }
    });

    updateGroupState();

    balanceCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateBalanceState();
      }
    });

    // Rows follow the order of the DMConsts model lists, which getInitModels also uses. Additional
    // models are shown with a "* " prefix, which is removed again before any ModelParamMap lookup.
    for (String modelName : DMConsts.CLASS_MODELS) {
      int row = classModelTable.addRow();
      if (DMUtils.isAdditionalModel(modelName)) {
        modelName = "* " + modelName;
      }
      classModelTable.data.setValueAt(modelName, row, COL_MODEL_NAME);
    }
    for (String modelName : DMConsts.REG_MODELS) {
      int row = regModelTable.addRow();
      if (DMUtils.isAdditionalModel(modelName)) {
        modelName = "* " + modelName;
      }
      regModelTable.data.setValueAt(modelName, row, COL_MODEL_NAME);
    }
    for (String modelName : DMConsts.MULTI_CLASS_MODELS) {
      int row = multiClassModelTable.addRow();
      if (DMUtils.isAdditionalModel(modelName)) {
        modelName = "* " + modelName;
      }
      multiClassModelTable.data.setValueAt(modelName, row, COL_MODEL_NAME);
    }

    // Selecting a row here does not load any parameters, because initializing is still true.
    // Parameters are loaded later in loadSettings.
    classModelTable.selectRow(0);
    regModelTable.selectRow(0);
    multiClassModelTable.selectRow(0);

    classModelTable.setColumnEditable(COL_MODEL_NAME, false);
    regModelTable.setColumnEditable(COL_MODEL_NAME, false);
    multiClassModelTable.setColumnEditable(COL_MODEL_NAME, false);

    int colModelCountWidth = 80;
    if (IDEConsts.LANGUAGE == 1) {
      colModelCountWidth = 120;
    }
    colModelCountWidth = IDEUtils.getScaledSize(colModelCountWidth);
    classModelTable.setColumnFixedWidth(COL_MODEL_COUNT, colModelCountWidth);
    regModelTable.setColumnFixedWidth(COL_MODEL_COUNT, colModelCountWidth);
    multiClassModelTable.setColumnFixedWidth(COL_MODEL_COUNT, colModelCountWidth);

    int selectWidth = 80;
    selectWidth = IDEUtils.getScaledSize(selectWidth);
    classModelTable.setColumnFixedWidth(COL_SELECTED, selectWidth);
    regModelTable.setColumnFixedWidth(COL_SELECTED, selectWidth);
    multiClassModelTable.setColumnFixedWidth(COL_SELECTED, selectWidth);

    classParamTable.setIndexCol(COL_INDEX);
    regParamTable.setIndexCol(COL_INDEX);
    multiClassParamTable.setIndexCol(COL_INDEX);

    classParamTable.setColumnEditable(COL_PARAM_NAME, false);
    regParamTable.setColumnEditable(COL_PARAM_NAME, false);
    multiClassParamTable.setColumnEditable(COL_PARAM_NAME, false);

    // Hovering over a parameter row shows that parameter's description from its ModelParamMap
    // record as a tooltip.
    classParamTable.addMouseMotionListener(new ShowToolTipOuterAdapter(
          classModelTable,
        classParamTable));
    jSPClassParam.addMouseMotionListener(new ShowToolTipOuterAdapter(
        classModelTable,
      classParamTable));

    regParamTable.addMouseMotionListener(new ShowToolTipOuterAdapter(regModelTable,
        regParamTable));
    jSPRegParam.addMouseMotionListener(new ShowToolTipOuterAdapter(regModelTable,
        regParamTable));

    multiClassParamTable.addMouseMotionListener(new ShowToolTipOuterAdapter(
        multiClassModelTable,
        multiClassParamTable));
    jSPMultiClassParam.addMouseMotionListener(new ShowToolTipOuterAdapter(
        multiClassModelTable,
        multiClassParamTable));

    // Editing starts with a single click, so the value combo opens straight away.
    classParamTable.setClickCountToStart(ONE_CONST);
    regParamTable.setClickCountToStart(ONE_CONST);
    multiClassParamTable.setClickCountToStart(ONE_CONST);

    // The value column uses a combo editor that lists the parameter's allowed options and applies
    // the name-based editing rules.
    classParamTable.getColumn(COL_PARAM_VALUE).setCellEditor(
        new ParamOuterEditor(classModelTable, classParamTable));
    regParamTable.getColumn(COL_PARAM_VALUE).setCellEditor(
        new ParamOuterEditor(regModelTable, regParamTable));
    multiClassParamTable.getColumn(COL_PARAM_VALUE).setCellEditor(
        new ParamOuterEditor(multiClassModelTable, multiClassParamTable));

    randomStateCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateRandomStateState();
      }
    });
    // Index 0 is selected as a starting point. loadSettings then picks the stored criterion or its
    // fallback.
    List<String> criterions = DMUtils.getModelCriterions(modelMetaData.getTargetType());
    criterionCombo.setListData(criterions);
    criterionCombo.setSelectedIndex(ZERO_CONST);

    // The model note is shown only while one of the three model tabs at positions 1 to 3 is
    // active.
    tabbedPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // 模型页签上显示模型说明
        int index = tabbedPane.getSelectedIndex();
        if (index >= ONE_INDEX && index <= THREE_INDEX) {
          noteLabel.setText(modelNote);
        } else {
          noteLabel.setText("");
        }
      }
    });

    chunkSizeCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateChunkSizeState();
      }
    });

    imputeCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateImputeState();
      }
    });
  }

  /**
   * Returns true only for the three exact CNN model names.
   */
  private boolean isCnnModel(String modelName) {
    return modelName.equals("CNNRegression")
        || modelName.equals("CNNClassification")
        || modelName.equals("CNNMultiClassification");
  }

  /**
   * A combo cell editor with the same rules as ParamOuterEditor. The difference is that it looks
   * up ModelParamMap with the model name as shown, without removing the "* " prefix.
   */
  class ParamEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;
    JTableEx                  modelTable;
    JTableEx                  paramTable;

    public ParamEditor(JTableEx modelTable, JTableEx paramTable) {
      this(new JComboBox(), modelTable, paramTable);
    }

    /**
     * The combo gets its own editable DefaultComboBoxModel, whose items are replaced each time an
     * edit starts.
     */
    public ParamEditor(JComboBox combo, JTableEx modelTable, JTableEx paramTable) {
      super(combo);
      this.setClickCountToStart(ONE_CONST);
      combo.setModel(new DefaultComboBoxModel<String>());
      combo.setEditable(true);
      this.modelTable = modelTable;
      this.paramTable = paramTable;
    }

    /**
     * Decides whether the value cell under the event can be edited and, if so, fills the combo
     * with that parameter's options. The row comes from the mouse position, or from the selected
     * row for other events.
     */
    @Override
    public boolean isCellEditable(EventObject anEvent) {
      boolean isCellEditable = super.isCellEditable(anEvent);
      JComboBox combo = (JComboBox) editorComponent;
      int row;
      if (anEvent instanceof MouseEvent) {
        MouseEvent e = (MouseEvent) anEvent;
        Point p = e.getPoint();
        row = paramTable.rowAtPoint(p);
      } else {
        row = paramTable.getSelectedRow();
      }
      String paramName = (String) paramTable.data.getValueAt(row, COL_PARAM_NAME);
      // While the global seed is ticked, the model's own random_state cell is blanked and locked.
      if (paramName.equals(RANDOM_STATE)) {
        boolean isRandomState = randomStateCheck.isSelected();
        if (isRandomState) {
          paramTable.data.setValueAt(null, row, COL_PARAM_VALUE);
          isCellEditable = false;// 使用全局随机值，所以不允许编辑
        } else {
          isCellEditable = true;
        }
      }
      int modelRow = modelTable.getSelectedRow();
      String modelName = null;
      if (modelRow > -1) {
        modelName = (String) modelTable.data.getValueAt(modelRow, COL_MODEL_NAME);
      }
      // For LassoRegression, cv and max_n_alphas are open only while the value in row 0 does not
      // parse as a number.
      if ("LassoRegression".equals(modelName)) {
        // 已填写alpha时不能编辑
        if (paramName.equals(CV) || paramName.equals(MAX_N_ALPHAS)) {
          Object alpha = paramTable.data.getValueAt(0, 2);
          isCellEditable = !isFloat(alpha);
        }
      } else if ("ENRegression".equals(modelName)) {
        // For ENRegression, n_alphas locks once row 0 is a number. cv locks only when both row 0
        // and row 1 are numbers.
        if (paramName.equals(CV) || paramName.equals(N_ALPHAS)) {
          Object alpha = paramTable.data.getValueAt(0, 2);
          isCellEditable = true;
          if (isFloat(alpha)) {
            if (paramName.equals(N_ALPHAS)) {
              isCellEditable = false;
            } else {
              Object l1Ratio = paramTable.data.getValueAt(1, 2);
              if (isFloat(l1Ratio)) {
                isCellEditable = false;
              }
            }
          }
        } else if (paramName.equals(WARM_START)) {
          // warm_start works the other way round: it is editable only when both row 0 and row 1
          // hold numbers.
          Object alpha = paramTable.data.getValueAt(0, 2);
          Object l1Ratio = paramTable.data.getValueAt(1, 2);
          if (isFloat(alpha) && isFloat(l1Ratio)) {
            isCellEditable = true;
          } else {
            isCellEditable = false;
          }
        }
      }
      if (isCellEditable) {
        Object oldVal = paramTable.data.getValueAt(row, COL_PARAM_VALUE);
        Vector<Object> vals = new Vector<Object>();
        // Field 3 of the record decides whether free text is allowed. Null allows typing, and an
        // empty array limits the user to the listed options.
        if (row > -1 && modelRow > -1) {
          Table params = ModelParamMap.getModelParamTable(modelName);
          BaseRecord r = params.getRecord(row + 1);
          Object[] optVals = (Object[]) r.getFieldValue(2);
          if (optVals != null) {
            for (Object v : optVals) {
              vals.add(v);
            }
          }
          byte[] valid = (byte[]) r.getFieldValue(3);
          boolean isEnabled;
          if (valid != null) {
            isEnabled = valid.length > ZERO_CONST;// 为空时可以编辑，长度为0时不可编辑
          } else {
            isEnabled = true;
          }
          combo.setEditable(isEnabled);
        } else {
          combo.setEditable(false);
        }
        // The options are loaded before the current value is selected, so the cell opens showing
        // its existing value.
        setData(combo, vals);
        combo.setSelectedItem(oldVal);
      }
      return isCellEditable;
    }

    /**
     * Clears the combo's model and then adds the given items in order. A null list leaves the
     * model empty.
     */
    private void setData(JComboBox combo, Vector<Object> datas) {
      DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
      model.removeAllElements();
      if (datas == null) {
        return;
      }
      for (int i = 0; i < datas.size(); i++) {
        model.addElement(datas.get(i));
      }
    }

    /**
     * When StringUtils.isValidString rejects the selected item, the text typed into the combo's
     * editor is used instead. If that editor is not a JTextField, the exception is swallowed and
     * the selected item is returned.
     */
    @Override
    public Object getCellEditorValue() {
      JComboBox combo = (JComboBox) editorComponent;
      Object value = combo.getSelectedItem();
      if (!StringUtils.isValidString(value)) {
        try {
          String editValue = ((JTextField) combo.getEditor().getEditorComponent()).getText();
          value = editValue;
        } catch (Exception e) {
        }
      }
      return value;
    }

    /**
     * Number objects pass. Other values pass only if StringUtils.isValidString accepts them and
     * Float.parseFloat can read them.
     */
    private boolean isFloat(Object val) {
      if (val instanceof Number) {
        return true;
      }
      if (StringUtils.isValidString(val)) {
        try {
          Float.parseFloat((String) val);
          return true;
        } catch (Exception e) {
          return false;
        }
      }
      return false;
    }
  }

  /**
   * Shows a parameter's description as the tooltip while the mouse moves over the parameter table.
   * It looks up ModelParamMap with the model name exactly as shown.
   */
  class ShowToolTipAdapter implements MouseMotionListener {
    JTableEx modelTable;
    JTableEx paramTable;

    public ShowToolTipAdapter(JTableEx modelTable, JTableEx paramTable) {
      this.modelTable = modelTable;
      this.paramTable = paramTable;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * The tooltip comes from field 1 of record row+1 of the selected model. It is cleared when the
     * pointer is off every cell or no model is selected.
     */
    @Override
    public void mouseMoved(MouseEvent e) {

      Point p = e.getPoint();
      int row = paramTable.rowAtPoint(p);
      int col = paramTable.columnAtPoint(p);

      if (row >= 0 && col >= 0) {

        int modelRow = modelTable.getSelectedRow();
        if (modelRow < 0) {
          paramTable.setToolTipText(null);
          return;
        }
        String modelName = (String) modelTable.data.getValueAt(modelRow, COL_MODEL_NAME);
        Table params = ModelParamMap.getModelParamTable(modelName);
        BaseRecord r = params.getRecord(row + 1);
        Object desc = r.getFieldValue(1);
        paramTable.setToolTipText(desc == null ? null : (String) desc);
      } else {
        paramTable.setToolTipText(null);
      }
    }
  }

  /**
   * Works like ShowToolTipAdapter, but removes the "* " prefix before the lookup. It is the
   * tooltip listener that initComponents registers.
   */
  class ShowToolTipOuterAdapter implements MouseMotionListener {
    JTableEx modelTable;
    JTableEx paramTable;

    public ShowToolTipOuterAdapter(JTableEx modelTable, JTableEx paramTable) {
      this.modelTable = modelTable;
      this.paramTable = paramTable;
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {

      Point p = e.getPoint();
      int row = paramTable.rowAtPoint(p);
      int col = paramTable.columnAtPoint(p);

      if (row >= 0 && col >= 0) {

        int modelRow = modelTable.getSelectedRow();
        if (modelRow < 0) {
          paramTable.setToolTipText(null);
          return;
        }
        String modelName = (String) modelTable.data.getValueAt(modelRow, COL_MODEL_NAME);
        // The prefix is removed so that additional models, shown as "* name", find their parameter
        // tables.
        Table params = ModelParamMap.getModelParamTable(stripModelPrefix(modelName));
        BaseRecord r = params.getRecord(row + 1);
        Object desc = r.getFieldValue(1);
        paramTable.setToolTipText(desc == null ? null : (String) desc);
      } else {
        paramTable.setToolTipText(null);
      }
    }
  }

  /**
   * The value-column editor that initComponents installs on all three parameter tables. It
   * combines the random-state, Lasso and ElasticNet editing rules with an options combo built from
   * ModelParamMap.
   */
  class ParamOuterEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    JTableEx                  modelTable;

    JTableEx                  paramTable;

    public ParamOuterEditor(JTableEx modelTable, JTableEx paramTable) {
      this(new JComboBox(), modelTable, paramTable);
    }

    /**
     * The combo gets its own editable DefaultComboBoxModel, whose items are replaced each time an
     * edit starts.
     */
    public ParamOuterEditor(JComboBox combo, JTableEx modelTable, JTableEx paramTable) {
      super(combo);
      this.setClickCountToStart(ONE_CONST);
      combo.setModel(new DefaultComboBoxModel<String>());
      combo.setEditable(true);
      this.modelTable = modelTable;
      this.paramTable = paramTable;
    }

    /**
     * Starts from the default click-count check. Rules keyed by parameter name can then override
     * it, and the model name is matched as shown, before the prefix is removed. For the regression
     * tab, regParamTable's row-based rules apply as well.
     */
    @Override
    public boolean isCellEditable(EventObject anEvent) {
      boolean isCellEditable = super.isCellEditable(anEvent);
      JComboBox combo = (JComboBox) editorComponent;
      int row;
      if (anEvent instanceof MouseEvent) {
        MouseEvent e = (MouseEvent) anEvent;
        Point p = e.getPoint();
        row = paramTable.rowAtPoint(p);
      } else {
        row = paramTable.getSelectedRow();
      }
      // Reads the name from the row under the mouse, or from the selected row when the edit starts
      // from the keyboard.
      String paramName = (String) paramTable.data.getValueAt(row, COL_PARAM_NAME);
      if (paramName.equals(RANDOM_STATE)) {
        boolean isRandomState = randomStateCheck.isSelected();
        if (isRandomState) {
          paramTable.data.setValueAt(null, row, COL_PARAM_VALUE);
          isCellEditable = false;// 使用全局随机值，所以不允许编辑
        } else {
          isCellEditable = true;
        }
      }
      // The model row is read from the model table, not the parameter table, because
      // rowfocusChanged keeps the parameter table in step with the selected model.
      int modelRow = modelTable.getSelectedRow();
      String modelName = null;
      if (modelRow > -1) {
        modelName = (String) modelTable.data.getValueAt(modelRow, COL_MODEL_NAME);
      }
      // For LassoRegression, cv and max_n_alphas are open only while row 0 does not parse as a
      // number.
      if ("LassoRegression".equals(modelName)) {
        // 已填写alpha时不能编辑
        if (paramName.equals(CV) || paramName.equals(MAX_N_ALPHAS)) {
          Object alpha = paramTable.data.getValueAt(0, 2);
          isCellEditable = !isFloat(alpha);
        }
      } else if ("ENRegression".equals(modelName)) {
        // For ENRegression, n_alphas locks once row 0 is a number. cv locks only when both row 0
        // and row 1 are numbers.
        if (paramName.equals(CV) || paramName.equals(N_ALPHAS)) {
          Object alpha = paramTable.data.getValueAt(0, 2);
          isCellEditable = true;
          if (isFloat(alpha)) {
            if (paramName.equals(N_ALPHAS)) {
              isCellEditable = false;
            } else {
              Object l1Ratio = paramTable.data.getValueAt(1, 2);
              if (isFloat(l1Ratio)) {
                isCellEditable = false;
              }
            }
          }
        } else if (paramName.equals(WARM_START)) {
          // warm_start is editable only when both row 0 and row 1 hold numbers.
          Object alpha = paramTable.data.getValueAt(0, 2);
          Object l1Ratio = paramTable.data.getValueAt(1, 2);
          if (isFloat(alpha) && isFloat(l1Ratio)) {
            isCellEditable = true;
          } else {
            isCellEditable = false;
          }
        }
      }
      if (isCellEditable) {
        Object oldVal = paramTable.data.getValueAt(row, COL_PARAM_VALUE);
        Vector<Object> vals = new Vector<Object>();
        if (row > -1 && modelRow > -1) {
          // The lookup uses the name without its prefix. Record row+1 matches table row row,
          // because loadModelParams builds the rows in record order.
          Table params = ModelParamMap.getModelParamTable(stripModelPrefix(modelName));
          BaseRecord r = params.getRecord(row + 1);
          Object[] optVals = (Object[]) r.getFieldValue(2);
          if (optVals != null) {
            for (Object v : optVals) {
              vals.add(v);
            }
          }
          // Field 3 decides whether typing is allowed. Null or a non-empty array allows free text,
          // while an empty array limits the user to the listed options.
          byte[] valid = (byte[]) r.getFieldValue(3);
          boolean isEnabled;
          if (valid != null) {
            isEnabled = valid.length > ZERO_CONST;// 为空时可以编辑，长度为0时不可编辑
          } else {
            isEnabled = true;
          }
          combo.setEditable(isEnabled);
        } else {
          combo.setEditable(false);
        }
        setData(combo, vals);
        combo.setSelectedItem(oldVal);
      }
      return isCellEditable;
    }

    /**
     * Clears the combo's model and then adds the given items in order. A null list leaves the
     * model empty.
     */
    private void setData(JComboBox combo, Vector<Object> datas) {
      DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
      model.removeAllElements();
      if (datas == null) {
        return;
      }
      for (int i = 0; i < datas.size(); i++) {
        model.addElement(datas.get(i));
      }
    }

    /**
     * When StringUtils.isValidString rejects the selected item, the editor's typed text is used
     * instead. Any exception from that cast or read is ignored, and the selected item is returned
     * unchanged.
     */
    @Override
    public Object getCellEditorValue() {
      JComboBox combo = (JComboBox) editorComponent;
      Object value = combo.getSelectedItem();
      if (!StringUtils.isValidString(value)) {
        try {
          String editValue = ((JTextField) combo.getEditor().getEditorComponent()).getText();
          value = editValue;
        } catch (Exception e) {
        }
      }
      return value;
    }

    /**
     * Used by the ElasticNet and Lasso rules. Number objects pass, strings pass when
     * Float.parseFloat accepts them, and anything else fails.
     */
    private boolean isFloat(Object val) {
      if (val instanceof Number) {
        return true;
      }
      if (StringUtils.isValidString(val)) {
        try {
          Float.parseFloat((String) val);
          return true;
        } catch (Exception e) {
          return false;
        }
      }
      return false;
    }
  }

}
