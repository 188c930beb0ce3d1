package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;

/**
 * Constants shared by the IDE controls. The DISP_ and LABEL_ strings are read from IdeMessage
 * once, when this class is first loaded, so a later locale change does not update them. COL_CARD
 * is defined as COL_MISS + 1, so it must stay directly after COL_MISS if the column order changes.
 */
public class ControlConsts {
	/**
	 * Prepare data file suffix
	 */
	public static final String PREPARE_DATA_FILE = "prepare";
	
	/**
	 * Result file suffix
	 */
	public static final String RESULT_FILE = "result";
	
	/**
	 * Impute file suffix
	 */
	public static final String IMPUTE_FILE = "impute";
	
	/**
	 * Default size of widgets
	 */
	private static final int BASE_HEIGHT = 28;

	/**
	 * Returns the size of widgets in current display size
	 * @return
	 */
	public static int getScaledHeight(){
		// Scales BASE_HEIGHT by the display scale, and the cast drops the fraction. A scale of 1.5
		// gives 42, and a scale of 1.1 gives 30.8, truncated to 30.
		return (int)(BASE_HEIGHT * IDEUtils.getDispScale());
	}
	
	/**
	 * Number of records get from remote server every time
	 */
	public static final int FETCH_COUNT_DEFAULT = 100;
	
	/**
	 * Max width of cells in data table on screen
	 */
	public static final int MAX_TABLE_COL_WIDTH = 800;
	
	/**
	 * Gap between cells
	 */
	public static final int TABLE_COL_GAP = 10;
	
	/**
	 * Color of target field
	 */
	public static final Color TARGET_COLOR = Color.BLUE;
	
	/**
	 * Color of advised field
	 */
	public static final Color ADVISE_COLOR = Color.RED;
	
	/**
	 * Editor component background color
	 */
	public static final Color TABLE_EDITOR_BG = Color.WHITE;
	
	/**
	 * Editor component font color
	 */
	public static final Color TABLE_EDITOR_FG = Color.BLACK;
	
	/**
	 * Table title background color
	 */
	public static final Color TABLE_EDITOR_BG_TITLE = Color.lightGray;
	
	/**
	 * Divider size between splitter panels
	 */
	public static final int DIVIDER_SIZE = 8;

	/**
	 * Display value for null values
	 */
	public static final String DISP_NULL = IdeMessage.get().getMessage("controlconsts.null");
	
	/**
	 * Display value for String data type
	 */
	public static final String DISP_STRING = IdeMessage.get().getMessage("controlconsts.string");
	
	/**
	 * Display value for number data type
	 */
	public static final String DISP_NUMBER = IdeMessage.get().getMessage("controlconsts.number");
	
	/**
	 * Display value for date data type
	 */
	public static final String DISP_DATE = IdeMessage.get().getMessage("controlconsts.date");
	
	/**
	 * Display value for time data type
	 */
	public static final String DISP_TIME = IdeMessage.get().getMessage("controlconsts.time");
	
	/**
	 * Display value for date time data type
	 */
	public static final String DISP_DATETIME = IdeMessage.get().getMessage("controlconsts.datetime");
	
	/**
	 * Display value for unknown data type
	 */
	public static final String DISP_UNKNOWN = IdeMessage.get().getMessage("controlconsts.unknown");
	
	/**
	 * Width of progress dialog
	 */
	public static final int PROGRESS_DIALOG_WIDTH = 600;
	
	/**
	 * Height of progress dialog
	 */
	public static final int PROGRESS_DIALOG_HEIGHT = 450;
	
	/**
	 * Label for minimum
	 */
	public static final String LABEL_MIN = IdeMessage.get().getMessage("panelmodelpreview.min");
	
	/**
	 * Label for maximum
	 */
	public static final String LABEL_MAX = IdeMessage.get().getMessage("panelmodelpreview.max");
	
	/**
	 * Label for average
	 */
	public static final String LABEL_AVG = IdeMessage.get().getMessage("panelmodelpreview.avg");
	
	/**
	 * Label for upper quartile
	 */
	public static final String LABEL_UPQUAR = IdeMessage.get().getMessage("panelmodelpreview.upquar");
	
	/**
	 * Label for median
	 */
	public static final String LABEL_MEDIAN = IdeMessage.get().getMessage("panelmodelpreview.median");
	
	/**
	 * Label for lower quartile
	 */
	public static final String LABEL_LWQUAR = IdeMessage.get().getMessage("panelmodelpreview.lwquar");
	
	/**
	 * Label for standard deviation
	 */
	public static final String LABEL_SD = IdeMessage.get().getMessage("panelmodelpreview.sd");
	
	/**
	 * Label for skewness
	 */
	public static final String LABEL_SK = IdeMessage.get().getMessage("panelmodelpreview.sk");
	
	/**
	 * Label for score
	 */
	public static final String LABEL_ZSTAT = IdeMessage.get().getMessage("controlconsts.zstat");
	
	/**
	 * Column index of missing rate in table of field
	 */
	public static final int COL_MISS = 0;
	
	/**
	 * Column index of cardinality in table of field
	 */
	public static final int COL_CARD = COL_MISS + 1;
	
	/**
	 * Label for missing rate
	 */
	public static final String LABEL_MISS = IdeMessage.get().getMessage("panelmodelpreview.miss");
	
	/**
	 * Label for cardinality
	 */
	public static final String LABEL_CARD = IdeMessage.get().getMessage("panelmodelpreview.card");
	
	/**
	 * If there isn't any statistics, us this to show
	 */
	public static final String DISP_STATISTICS_NULL = "-";
	
	/**
	 * Row index of statistics in table of field
	 */
	public static final int STATISTICS_ROW = 0;
	
	/**
	 * Prefix of added model in tree
	 */
	public static final String PRE_ADD_MODEL = "* ";
	
}
