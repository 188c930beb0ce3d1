/*
 * Stores a table column by column in binary page files on disk, with COL_PER_PAGE fixed at one
 * column per page, plus an in-memory DMTable for columns added but not yet written. The
 * constructors pull rows from a JDBC ResultSet or a cursor in batches of FETCH_SIZE and split each
 * batch into per-page tables through fetchPage or splitTable. writePages creates the page files on
 * the first batch and appends to them on later batches. colInfos maps each column name to its page
 * index and position, and pageNames and pageFiles share the same page index; readers such as
 * getRows, getCol and fetchColSeries open those files and place the pages side by side in one
 * Table. Serialization flushes the memory table first and persists only colInfos, pageNames, path
 * and fileName, so pageFiles is rebuilt lazily by loadPageFiles after reading.
 */
package com.renrorex.datamine;

import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.BFileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.util.DatabaseUtil;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/**
 * DMColInfo -> FileObject -> Table ->BaseRecord -> Memory
 */
public class DMColTable implements Externalizable {
    private static final long serialVersionUID = 10000001L;
    
    /**
     * One entry per page column, in page order; the list index is what getColLoc and getCol(int)
     * use, and logically deleted columns keep their entry under a renamed name.
     */
    private ArrayList<DMColInfo> colInfos;//属性ID | DMColInfo
    /**
     * Parallel to pageNames by index; it is null after deserialization until getPageFile calls
     * loadPageFiles.
     */
    private ArrayList<FileObject> pageFiles;
    /**
     * File names relative to path, built as prefix plus "p" plus page number plus ".dmc".
     */
    private ArrayList<String> pageNames;
    
    /**
     * With COL_PER_PAGE at 1, a single added column already reaches the flush threshold in addCol,
     * so this is written out as a page and reset to null right after it gets a column.
     */
    private DMTable memTable;//尚未写入分页文件的列
    
    /**
     * Used as a directory: page files are opened as path+"/"+name, while fileName is only the last
     * segment of it and serves as the name prefix.
     */
    private String path;
    private String fileName;
    
    /**
     * Makes setPath take effect once; readExternal clears it so a restored table can be given a
     * new path.
     */
    private boolean pathSet=false;
    
    /**
     * Every page split computes the page count as the ceiling of columnCount / COL_PER_PAGE and
     * places column c on page c / COL_PER_PAGE.
     */
    private static final int COL_PER_PAGE=1;
    /**
     * Rows per batch when importing, and rows per chunk when derive reads source columns.
     */
    private static final int FETCH_SIZE=10000;
    
    private static final String UNDERSCORE="_";
    
    /**
     * Return codes of deleteCol: removed from the memory table, renamed on a page, or no such
     * column.
     */
    public static final byte DEL_TEMP=0;
    public static final byte DEL_RENAME=1;
    public static final byte DEL_NOTFOUND=2;
    
    /**
     * Prefix that deleteCol gives to page columns it removes logically, so findColInfo no longer
     * matches the old name.
     */
    public static final String DEL_PREFIX="$DMCT_D$";
    
    /**
     * Required by Externalizable; the lists stay null until readExternal fills colInfos and
     * pageNames.
     */
    public DMColTable(){}
    
    /**
     * 
     * @param path 生成文件名 
     */
    public DMColTable(String path){
    	// The path must be set before any page is named, because newTablePrefix uses fileName.
    	this.setPath(path);
        pageNames=new ArrayList<String>(4);
        pageFiles=new ArrayList<FileObject>(4);
        // Empty lists let addCol and addPage append pages to a table that starts with no data.
        colInfos=new ArrayList<DMColInfo>(COL_PER_PAGE);
    }    

	public DMColTable(ResultSet rs, String path){
        // Defaults: no null clearing, dbType 0, no charset translation, UTF-8 on both sides.
        this(rs,path,false,0,false,"UTF-8","UTF-8");
    }
	/**
	 * Reads column labels and types once, then pulls FETCH_SIZE-row batches through fetchPage and
	 * writes each batch to the page files, so the whole result set never has to be held in memory.
	 */
	public DMColTable(ResultSet rs, String path,boolean clearNull,int dbType, boolean tranContent,
            String dbCharset, String toCharset) {
        this.setPath(path);
        try{
            ResultSetMetaData rsmd=rs.getMetaData();
            int colCount=rsmd.getColumnCount();
            int[] colTypes=new int[colCount];
            String[] colNames=new String[colCount];
            for(int c=1;c<=colCount;c++){
                colNames[c-1]=rsmd.getColumnLabel(c);
                colTypes[c-1]=rsmd.getColumnType(c);
            }
            DataStruct ds=new DataStruct(colNames);
            boolean ini=true;
            ArrayList<Table> tabs = fetchPage(rs,ds,FETCH_SIZE,clearNull,ini,dbType,tranContent,dbCharset,toCharset);
            // Writing continues while fetchPage returns a list whose second page table holds more
            // than one row; a null list, which fetchPage returns after an exception, ends the
            // loop.
            while(tabs!=null && tabs.size()>1 && tabs.get(1)!=null && tabs.get(1).length()>1){
                // Only the first batch creates the files and rebuilds colInfos; every later batch
                // appends with option "ba".
                if(ini){
                    writePages(tabs,ini); 
                    ini=false;
                }else{
                    writePages(tabs,ini);
                }
                tabs = fetchPage(rs,ds,FETCH_SIZE,clearNull,ini,dbType,tranContent,dbCharset,toCharset);
            }
        }catch(Exception e){
            // Wraps any JDBC or file failure in RQException, keeping the original as the cause.
            throw new RQException(e.getMessage(),e);
        }
    }
    
	/**
	 * Reads up to fetchSize rows into one full-width table, then copies each row into one narrow
	 * table per page; on the first batch it also rebuilds colInfos. Returns null on a null result
	 * set, a non-positive size, or any exception.
	 */
	private ArrayList<Table> fetchPage(ResultSet rs, DataStruct ds, int fetchSize, boolean clearNull,boolean ini,
            int dbType, boolean tranContent, String dbCharset, String toCharset){
        if(rs==null || fetchSize<1){
            return null;
        }
        
        Table  table = new Table(ds,fetchSize);
        String fns[]=ds.getFieldNames();
        try{
            ResultSetMetaData rsmd =rs.getMetaData();
            int colCount=rsmd.getColumnCount();
            // Charset conversion flag: true only when translation is requested and the two
            // charsets differ, so "UTF-8" to "UTF-8" gives false.
            boolean bb = tranContent ? !dbCharset.equals(toCharset) : false;
            // Stops after fetchSize rows or when the result set is on or past its last row;
            // fetchSize is used as the remaining-row counter.
            while(fetchSize>0 && !rs.isLast() && rs.next() && !rs.isAfterLast()){
                fetchSize--;
                BaseRecord record = table.newLast();
                for (int n = 1; n <= colCount; ++n) {
                    int type = 0;
                    // Only database type 1 gets the real SQL column type; the others pass 0 to
                    // tranData.
                    if(dbType == 1) {//仅此库类型需取列类型
                        type = rsmd.getColumnType(n);
                    }
                    try{
                        Object obj = DatabaseUtil.tranData(type, dbType, rs, n, tranContent, dbCharset, toCharset, bb, null);
                        record.set(n - 1, obj);
                    }catch(Exception e){
                        // A failing cell is printed and left unset, so one bad value does not drop
                        // the row or the batch.
                        e.printStackTrace();
                    }
                }
            }
            int count=ds.getFieldCount();
            // Page count is the ceiling of count / COL_PER_PAGE: 5 columns give 5 pages at 1 per
            // page, and would give 2 + 1 = 3 pages at 2 per page.
            int fs=count/COL_PER_PAGE;
            if(count%COL_PER_PAGE>0)fs++;
            ArrayList<Table> tabs=new ArrayList<Table>(fs);
            // The column layout is fixed by the first batch; later batches reuse colInfos
            // unchanged.
            if(ini){
                colInfos=new ArrayList<DMColInfo>(count);
            }
            for(int f=0;f<fs;f++){
                int csize=COL_PER_PAGE;
                // The last page may be narrower: at 2 per page with 5 columns, page 2 has 3*2 > 5
                // and gets 5 % 2 = 1 column. At 1 per page this never triggers.
                if((f+1)*COL_PER_PAGE>count){
                    csize=count%COL_PER_PAGE;
                }
                //DataStruct 转换
                String cols[]=new String[csize];
                for(int c=0;c<csize;c++){
                    String fn=fns[f*COL_PER_PAGE+c];
                    cols[c]=fn;
                    if(ini){
                        // Page index is 0-based and position within the page is 1-based, matching
                        // the "#"+col field selector used by fetchColValues and getColCursor.
                        DMColInfo dmc=new DMColInfo(fn,f,c+1);//page,col
                        colInfos.add(dmc);                          
                    }
                }
                DataStruct dsi=new DataStruct(cols);
                tabs.add(new Table(dsi));
            }
            // Wide-row field f*COL_PER_PAGE+index goes to position index of page table f; rows are
            // 1-based.
            int size=table.length();
            for(int i=1;i<=size;i++){
                BaseRecord r=table.getRecord(i);
                Object fvs[]=r.getFieldValues();
                for(int f=0;f<fs;f++){
                    Table t=tabs.get(f);
                    int csize=t.dataStruct().getFieldCount();
                    BaseRecord ri=t.newLast();
                    for(int index=0;index<csize;index++){
                        ri.setNormalFieldValue(index, fvs[f*COL_PER_PAGE+index]);
                    }
                }
            }
            return tabs;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
	/**
	 * Streams a cursor in FETCH_SIZE batches, optionally blanking null-like strings, splits each
	 * batch into per-page tables and writes them, creating the files on the first batch.
	 */
	public DMColTable(ICursor cs,String path,boolean clearNull){
        this.setPath(path);
        
        //fetch
        Sequence seq=cs.fetch(FETCH_SIZE);
        // If the first fetch is not a Table, construction stops with pageNames, pageFiles and
        // colInfos still null.
        if(!(seq instanceof Table)){
            return;
        }
        //split, pickup
        boolean ini=true;
        while(seq!=null){
            if(!(seq instanceof Table)){
                continue;
            }
            Table tab=(Table) seq;
            if(clearNull){
                clearNulls(tab);
            }
            // splitTable rebuilds colInfos only while ini is true, so the layout comes from the
            // first batch.
            ArrayList<Table> tabs=splitTable(tab,ini);
            if(ini){
                writePages(tabs,true);
                ini=false;
            }else{
                writePages(tabs,false);
            }
            // The loop ends when the cursor returns null.
            seq=cs.fetch(FETCH_SIZE);
        }
    }
    
    /**
     * Sets to Java null each String field value that DMUtils.isNull flags, writing into the value
     * array each record returns from getFieldValues.
     */
    private void clearNulls(Table tab){
        // A null or empty table is left as is.
        int len= tab==null?0:tab.length();
        if(len<1){
            return;
        }
        int flen=tab.dataStruct().getFieldCount();
        //遍历clear null
        IArray mems = tab.getMems();
        Object fields[]=null;
        for(int i=1;i<=len;i++){
            // Members are 1-based, so the loop runs from 1 to len.
            BaseRecord r=(BaseRecord)mems.get(i);
            fields=r.getFieldValues();
            for(int j=0;j<flen;j++){
                if(fields[j] instanceof String && DMUtils.isNull(fields[j])){
                    fields[j]=null;
                }
            }
        }        
    }
    
    /**
     * Only the first call takes effect. fileName is the text after the last '/' or '\\':
     * "data/run1" gives "run1", "data/" gives "temp", and a string with no separator is used
     * whole.
     */
    public void setPath(String path){
    	if(pathSet){
    		System.out.println("File Path has set already!");
    		return;
    	}
        int lastSlash=path.lastIndexOf("/");
        int lastBackSlash=path.lastIndexOf("\\");
        this.path=path;
        this.fileName=this.path;
        if(lastSlash<0&&lastBackSlash<0){
        }else{
            int last=lastSlash>lastBackSlash?lastSlash:lastBackSlash;
            fileName=path.substring(last+1);
            if(fileName.length()<1){
                fileName="temp";
            }
        }
        pathSet=true;
    }
    public String getPath(){
    	return this.path;
    }
    public String getFn(){
        return this.fileName;
    }
    
    protected static int getColPerPage(){
         return COL_PER_PAGE;
    }
    /**
     * Same page split as fetchPage, applied to a batch that a cursor has already materialized; ini
     * controls whether colInfos is rebuilt.
     */
    private ArrayList<Table> splitTable(Table tab,boolean ini){
        DataStruct ds=tab.dataStruct();
        String[] fns=ds.getFieldNames();
        int count=ds.getFieldCount();
        int fs=count/COL_PER_PAGE;
        if(count%COL_PER_PAGE>0)fs++;
        ArrayList<Table> tabs=new ArrayList<Table>(fs);
        if(ini){
            colInfos=new ArrayList<DMColInfo>(count);
        }
        for(int i=0;i<fs;i++){
            int csize=COL_PER_PAGE;
            if((i+1)*COL_PER_PAGE>count){
                csize=count%COL_PER_PAGE;
            }
            //DataStruct 转换
            String cols[]=new String[csize];
            for(int c=0;c<csize;c++){
                String fn=fns[i*COL_PER_PAGE+c];
                cols[c]=fn;
                if(ini){
                    DMColInfo dmc=new DMColInfo(fn,i,c+1);//page,col
                    colInfos.add(dmc);                          
                }
            }
            DataStruct dsi=new DataStruct(cols);
            tabs.add(new Table(dsi));
        }
        int size=tab.length();
        for(int i=1;i<=size;i++){
            BaseRecord r=tab.getRecord(i);
            Object fvs[]=r.getFieldValues();
            for(int f=0;f<fs;f++){
                Table t=tabs.get(f);
                int csize=t.dataStruct().getFieldCount();
                BaseRecord ri=t.newLast();
                for(int index=0;index<csize;index++){
                    ri.setNormalFieldValue(index, fvs[f*COL_PER_PAGE+index]);
                }
            }
        }
        return tabs;
    }
    
    /**
     * On the first batch it names fresh page files and writes with "b", replacing any content;
     * later calls append with "ba" to the existing files in list order, so every batch must split
     * into the same number of tables.
     */
    private void writePages(ArrayList<Table> tabs,boolean ini){
        int fs=tabs.size();
        String opt="ba";//追加写入
        if(ini){
            opt="b";
            // One prefix is shared by all pages of this write, so the files of one import group
            // together by name.
            String tname=newTablePrefix();
            pageNames=new ArrayList<String>(fs);
            pageFiles=new ArrayList<FileObject>(fs);
            for(int i=0;i<fs;i++){
            	// For example, prefix "run1" plus a time suffix gives names ending in "p0.dmc",
            	// "p1.dmc" and so on, one per page index.
            	String cfname=tname+"p"+i+".dmc";//p0.dmc
                pageNames.add(cfname);
                FileObject cfo=new FileObject(path+"/"+cfname);
                pageFiles.add(cfo);
            }               
        }       
        for(int i=0;i<fs;i++){
            FileObject fo=pageFiles.get(i);
            Table tab=tabs.get(i);
            if(fo==null){
                fo=new FileObject(pageNames.get(i));
            }
            fo.exportSeries(tab, opt, null);
        }
    }
    /**
     * Appends to fileName the millisecond clock as a decimal string with its first six digits
     * dropped; a 13-digit value keeps its last seven digits.
     */
    private String newTablePrefix(){
        String tname=""+System.currentTimeMillis();
        tname=this.fileName+tname.substring(6);
        return tname;
    }
    
    /**
     * Opens a cursor over the whole of page i; getPageFile rebuilds the file list first if it is
     * null.
     */
    public synchronized ICursor getPageCursor(int i, Context ctx){
        FileObject fo=getPageFile(i);
        if(fo==null){
            return null;
        } 
        return new  BFileCursor(fo,null,0,0,"b", ctx);
    }    
    
    /**
     * Obtains the row count by loading column 0 in full, so the cost grows with the data; it
     * returns 0 when there is no column.
     */
    public int length(){
        Sequence cvs0=getCol(0);
        int len=cvs0==null?0:cvs0.length();
        return len;
    }
    
    /**
     * Reads count rows after skipping start rows from every page file and places the pages side by
     * side, then appends the columns of currentTab. The row count is taken from the first page
     * that returns rows, and every page is expected to have that many.
     */
    public synchronized Table getRows(int start,int count,Context ctx,Table currentTab){
        int fsize = pageFiles.size();
        ArrayList<Table> pages=new ArrayList<Table>(fsize);
        ArrayList<String> fns=new ArrayList<String>();
        int len=0;//page length
        for(int i=0;i<fsize;i++){
            FileObject fo = pageFiles.get(i);
            if(fo==null){
            	continue;
            }
            ICursor pgCursor=new BFileCursor(fo,null,0,0,"b", ctx);
            // After skipping, page row 1 corresponds to overall row start+1.
            pgCursor.skip(start);
            try{
					Table page=(Table)pgCursor.fetch(count);
					pages.add(page);
					String  pageFns[]=page.dataStruct().getFieldNames();
					for(String fn:pageFns){
						fns.add(fn);
					}
					if(len==0){
						len=page.length();
					}
            }catch(Exception e){
                // A page that fails to read is printed and left out, so its columns are missing
                // from the result rather than the call failing.
                e.printStackTrace();
            }finally{
                try{
                     pgCursor.close();
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
        }
        //memtable shift
        if(currentTab!=null){
            String  pageFns[]=currentTab.dataStruct().getFieldNames();
            for(String fn:pageFns){
                fns.add(fn);
            }
        }
        //combine
        int fnsize =fns.size();
        String cns[]=new String[fnsize];
        for(int i=0;i<fnsize;i++){
            cns[i]=fns.get(i);
        }
        //get row data    
        DataStruct ds=new DataStruct(cns);
        Table result=new Table(ds,len);
        fsize=pages.size();
        for(int i=1;i<=len;i++){
            BaseRecord rec=result.newLast();
            int loc=0;
            // loc advances by each page's width, so columns appear in page order, then the
            // currentTab columns follow.
            for(int j=0;j<fsize;j++){
                Table page=pages.get(j);
                BaseRecord prow=page.getRecord(i);
                Object values[]=prow.getFieldValues();
                int vsize=values.length;
                for(int k=0;k<vsize;k++){
                    rec.setNormalFieldValue(loc+k, values[k]);
                }
                loc+=vsize;
            }
            if(currentTab!=null){
                // currentTab is indexed by absolute row number: start 10000 and i 1 read record
                // 10001, so currentTab must span the whole table.
                BaseRecord prow=currentTab.getRecord(start+i);
                Object values[]=prow.getFieldValues();
                int vsize=values.length;
                for(int k=0;k<vsize;k++){
                    rec.setNormalFieldValue(loc+k, values[k]);
                }
            }
        }
        return result;
    }
    
    /**
     * Like getRows but only for the named columns: names found in memTable are taken from
     * currentTab, the others are grouped by page and read by field name. Result columns come in
     * page order, then memTable order; returns null when no name matched.
     */
    private synchronized Table getRowsSel(ArrayList<String> selCns,int start,int count,Context ctx,Table currentTab){
        int selSize=selCns==null?0:selCns.size();
        int fsize = pageFiles.size();
        ArrayList<Table> pages=new ArrayList<Table>(fsize);
        ArrayList<String> fns=new ArrayList<String>();
        int len=0;//page length
        ArrayList<DMColInfo> pInfos=new ArrayList<DMColInfo>();//cols on pages
        ArrayList<Integer> cIndex=new ArrayList<Integer>();//cols on currentTab
        for(int i=0;i<selSize;i++){
            String cn=selCns.get(i);
            int ci;
            // Checks the memory table first, so a name present in both places is read from memory.
            if(memTable!=null && (ci=memTable.getFieldIndex(cn))>-1){
                cIndex.add(ci);
            }else{
                DMColInfo dci=findColInfo(cn);
                if(dci!=null){
                    pInfos.add(dci);        
                }
            }
        }
        int pis=pInfos.size();
        for(int i=0;i<fsize;i++){
            FileObject fo = pageFiles.get(i);
            if(fo==null){
                continue;
            }
            //查找pInfos中属于i page的所有列
            ArrayList<String> pageCns=new ArrayList<String>();
            for(int col=0;col<pis;col++){
                DMColInfo dci=pInfos.get(col);
                if(dci.getPage()==i){
                    pageCns.add(dci.getColName());
                }
            }
            int pageCols=pageCns.size();
            // Pages holding none of the selected columns are never opened.
            if(pageCols<1){
            	continue;
            }
            //select pageCns to pageFile
            String[] cns=new String[pageCols];
            for(int col=0;col<pageCols;col++){
                cns[col]=pageCns.get(col);
            }
            ICursor pgCursor=new BFileCursor(fo,cns,0,0,"b", ctx);
            pgCursor.skip(start);
            try{
					Table page=(Table)pgCursor.fetch(count);
					pages.add(page);
					String  pageFns[]=page.dataStruct().getFieldNames();
					for(String fn:pageFns){
						fns.add(fn);
					}
					if(len==0){
						len=page.length();
					}
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                try{
                     pgCursor.close();
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
        }
        //memtable shift
        int cis=cIndex.size();
        // Memory columns are named from memTable but valued from currentTab, so currentTab must be
        // memTable's table form, as derive passes it.
        if(currentTab!=null && cis>0){
            ArrayList<String> ccns=memTable.getFieldNames();
            for(int ci:cIndex){
                fns.add(ccns.get(ci));
            }
            // With no page rows, the length comes from currentTab: 25 rows, start 20 and count
            // 10000 give 25 - 20 = 5 rows.
            if(len==0){
                if(start+count<=currentTab.length()){
                    len=count;
                }else{
                    len=currentTab.length()-start; 
                }
            }
        }
        //combine
        int fnsize =fns.size();
        // derive treats this null as "no usable column" and evaluates the expression without
        // fields.
        if(fnsize<1)    {
        	return null;
        }
        String cns[]=new String[fnsize];
        for(int i=0;i<fnsize;i++){
            cns[i]=fns.get(i);
        }
        //get row data
        DataStruct ds=new DataStruct(cns);
        Table result=new Table(ds,len);
        fsize=pages.size();
        for(int i=1;i<=len;i++){
            BaseRecord rec=result.newLast();
            int loc=0;
            for(int j=0;j<fsize;j++){
                Table page=pages.get(j);
                BaseRecord prow=page.getRecord(i);
                Object values[]=prow.getFieldValues();
                int vsize=values.length;
                for(int k=0;k<vsize;k++){
                    rec.setNormalFieldValue(loc+k, values[k]);
                }
                loc+=vsize;
            }
            if(currentTab!=null && cis>0){
                BaseRecord prow=currentTab.getRecord(start+i);
                Object values[]=prow.getFieldValues();
                for(int k=0;k<cis;k++){
                    rec.setNormalFieldValue(loc+k, values[cIndex.get(k)]);
                }
            }
        }
        return result;
    }
    /**
     * Same as the four-argument version with no memory columns appended.
     */
    public synchronized Table getRows(int start,int count,Context ctx){
        Table tab=null;
        return getRows(start,count,ctx,tab);
    }
    
    /**
     * Reads count rows after start from every page but drops columns whose names are in ignoreCns,
     * which must be non-null; pcis keeps, per page, the positions of the retained columns.
     */
    public synchronized Table getRows(int start,int count,Context ctx,ArrayList<String> ignoreCns){
        int psize = pageFiles.size();
        ArrayList<Table> pages=new ArrayList<Table>(psize);
        ArrayList<int[]> pcis=new ArrayList<int[]> (psize);//第i页的选择列
        ArrayList<String> fns=new ArrayList<String>();
        int len=0;//page length
        for(int i=0;i<psize;i++){
            FileObject fo = pageFiles.get(i);
            if(fo==null){
            	continue;
            }
            ICursor pgCursor=new BFileCursor(fo,null,0,0,"b", ctx);
            pgCursor.skip(start);
            try{
					Table page=(Table)pgCursor.fetch(count);
					String  pageFns[]=page.dataStruct().getFieldNames();
					ArrayList<Integer> pLocs=new ArrayList<Integer>();
					int pfsize=pageFns.length;
					for(int f=0;f<pfsize;f++){
						String fn=pageFns[f];
						if(ignoreCns.indexOf(fn)<0){
							fns.add(fn);
							pLocs.add(f);
						}
					}
					int selSize=pLocs.size();
					int pselCol[]=new int[selSize];
					for(int f=0;f<selSize;f++){
					    Integer ploc=pLocs.get(f);
					    pselCol[f]=ploc;
					}
					pages.add(page);
					pcis.add(pselCol);
					if(len==0){
						len=page.length();
					}
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                try{
                     pgCursor.close();
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
        }

        //combine
        int fnsize =fns.size();
        String cns[]=new String[fnsize];
        for(int i=0;i<fnsize;i++){
            cns[i]=fns.get(i);
        }
        //get row data    
        DataStruct ds=new DataStruct(cns);
        Table result=new Table(ds,len);
        psize=pages.size();
        for(int i=1;i<=len;i++){
            BaseRecord rec=result.newLast();
            int loc=0;
            for(int j=0;j<psize;j++){
                Table page=pages.get(j);
                int pci[]=pcis.get(j);
                BaseRecord prow=page.getRecord(i);
                Object values[]=prow.getFieldValues();
                int vsize=pci.length;
                for(int k=0;k<vsize;k++){
                    // values[pci[k]] picks only the retained positions, so dropped columns take no
                    // slot in the result.
                    rec.setNormalFieldValue(loc+k, values[pci[k]]);
                }
                loc+=vsize;
            }
        }
        return result;
    }
    //分批读取时保留的游标及结构
    private ArrayList<ICursor> pageCursors=null;
    private DataStruct cachedStruct =null;
    private ArrayList<int[]> cachedPageCols=null;
    
    /**
     * The first call (pageCursors null) opens one cursor per page, fixes the retained columns from
     * ignoreCns and builds cachedStruct; later calls fetch the next count rows from the same
     * cursors and reuse that layout, so ignoreCns only matters the first time. Passing close=true
     * closes the cursors after this batch and clears the state, so the next call starts again from
     * row 1.
     */
    public synchronized Table getRows(int count,Context ctx,ArrayList<String> ignoreCns,boolean close){
        int psize = pageFiles.size();
        ArrayList<Table> pages=new ArrayList<Table>(psize);
        //初始化游标
        boolean ini = (pageCursors==null);
        ArrayList<String> fns = null;//保留的字段名
        if(ini){//初始化游标队列
        	fns=new ArrayList<String>();
            cachedPageCols = new ArrayList<int[]>(psize);
            pageCursors = new ArrayList<ICursor>(psize);
            for(int i=0;i<psize;i++){
            	// Null placeholders let set(i) fill the slot for each page index.
            	pageCursors.add(null);
            }
        }
        int len = 0;//page length
        ICursor pgCursor=null;
        for(int i=0;i<psize;i++){
        	if(ini){
	            FileObject fo = pageFiles.get(i);
	            if(fo!=null){
	                pgCursor=new BFileCursor(fo,null,0,0,"b", ctx);
	                pageCursors.set(i, pgCursor);
	            }
        	}else{
        	    pgCursor=pageCursors.get(i);
        	}
            try{
					if(ini){
					    Table page=(Table)pgCursor.fetch(count);
						String  pageFns[]=page.dataStruct().getFieldNames();
						ArrayList<Integer> pLocs=new ArrayList<Integer>();
						int pfsize=pageFns.length;
						for(int f=0;f<pfsize;f++){
							String fn=pageFns[f];
							if(ignoreCns.indexOf(fn)<0){
								fns.add(fn);
								pLocs.add(f);
							}
						}
						int selSize=pLocs.size();
						int pselCol[]=new int[selSize];
						for(int f=0;f<selSize;f++){
						    Integer ploc=pLocs.get(f);
						    pselCol[f]=ploc;
						}
					    cachedPageCols.add(pselCol);
						pages.add(page);//add page
						if(len==0){
							len=page.length();
						}					            	
					}else{//not ini
						Table page=(Table)pgCursor.fetch(count);
			            pages.add(page);//add page
						if(len==0){
							len=page.length();
						}
					}
            }catch(Exception e){
                e.printStackTrace();
            }finally{
            	if(close){
	                try{
	                     pgCursor.close();
	                }catch(Exception e1){
	                    e1.printStackTrace();
	                }         		
            	}
            }
        }
        // The result structure is built once and reused by every later batch.
        if(ini){
	        //combine
	        int fnsize =fns.size();
	        String cns[]=new String[fnsize];
	        for(int i=0;i<fnsize;i++){
	            cns[i]=fns.get(i);
	        }
	        cachedStruct = new DataStruct(cns);        	
        }
        Table result=new Table(cachedStruct,len);
        psize=pages.size();
        for(int i=1;i<=len;i++){
            BaseRecord rec=result.newLast();
            int loc=0;
            for(int j=0;j<psize;j++){
                Table page=pages.get(j);
                int pci[]=cachedPageCols.get(j);
                BaseRecord prow=page.getRecord(i);
                Object values[]=prow.getFieldValues();
                int vsize=pci.length;
                for(int k=0;k<vsize;k++){
                    rec.setNormalFieldValue(loc+k, values[pci[k]]);
                }
                loc+=vsize;
            }
        }
        // Clearing the state here is what makes the next call reopen the cursors.
        if(close){
        	pageCursors = null;
        	cachedStruct = null;
            cachedPageCols = null;
        }
        return result;    	
    }
    
    /**
     * First n rows of page i; the cursor is closed in all cases, and null is returned when the
     * fetch yields no Table.
     */
    public synchronized Table getPageTop(int i,int n){
        ICursor fcursor=getPageCursor(i,new Context());
        if(fcursor==null){
        	return null;
        }
        try{
            Sequence res=fcursor.fetch(n);
            if(!(res instanceof Table)){
            	return null;
            }
            return (Table)res;            
        }finally{
            fcursor.close();
        }       
    }
    /**
     * Loads the whole page file into memory; returns null when the content is not a Table or
     * reading fails.
     */
    public synchronized Table getPage(int i){
        FileObject fo = getPageFile(i);
        if(fo==null){
        	return null;
        }
        try {
            Sequence seq=fo.importSeries("b");
            if(!(seq instanceof Table)){
            	return null;
            }   
            return (Table)seq; 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Overwrites page i with option "b"; replaceColValue uses this after editing a page loaded
     * with getPage.
     */
    public synchronized void setPage(int i,Table tab){
        FileObject fo = getPageFile(i);
        if(fo==null){
        	fo=new FileObject(pageNames.get(i));
        }
        fo.exportSeries(tab, "b", null);    
    }
    /**
     * Loads the file list lazily on first use after deserialization; page must be a valid index
     * into the list.
     */
    private synchronized FileObject getPageFile(int page){
        if(pageFiles==null){
            loadPageFiles();
        }
        return pageFiles.get(page);
    }
    /**
     * Rebuilds FileObjects from pageNames under path, in the same order; it does nothing when
     * pageNames is null.
     */
    private synchronized void loadPageFiles(){
    	if(pageNames!=null){
        int  size=pageNames.size();
        pageFiles=new ArrayList<FileObject>(size);
            for(int i=0;i<size;i++){
                String cfname=pageNames.get(i);
                FileObject cfo=new FileObject(path+"/"+cfname);
                pageFiles.add(cfo);
            }       
        }
    }    
    /**
     * Writes tab as a new page file and records its columns in colInfos. The name number is the
     * page count plus 1, while DMColInfo gets i-1, which equals the new list index: with 3
     * existing pages the file is named with "p4" and stored at index 3.
     */
    protected synchronized void addPage(Table tab){
        if(tab==null){
        	return;
        }
        int i = pageNames==null?0:pageNames.size();
        i++;
        String tname=newTablePrefix();
        String cfname=tname+"p"+i+".dmc";
        pageNames.add(cfname);
        FileObject cfo=new FileObject(path+"/"+cfname);
        pageFiles.add(cfo);
        //加入DMColInfo
        DataStruct ds=tab.dataStruct();
        String cns[]=ds.getFieldNames();
        int cSize=cns.length;
        for(int c=0;c<cSize;c++){
            DMColInfo dmc=new DMColInfo(cns[c],i-1,c+1);
            colInfos.add(dmc);
        }
        //写入tab 按page颗粒操作
        cfo.exportSeries(tab, "b", null);
    }
    /**
     * Renames the last column entry to tn and overwrites the last page file with a one-column
     * table of tvs, which depends on the last page holding exactly that column.
     */
    public synchronized void changeTargetValue(Sequence tvs,String tn){
        int psize= pageFiles.size();
        FileObject lastFo = pageFiles.get(psize-1);
        DMColInfo ci = colInfos.get(colInfos.size()-1);
        ci.reName(tn);
        DMTable tt = new DMTable();
        tt.addCol(tn, tvs);
        Table tab = tt.toTable();
        lastFo.exportSeries(tab, "b", null);   
    }
    /**
     * Replaces a column's values: a memTable column is replaced in memory, otherwise its page is
     * loaded, edited and written back. Returns false when the name is not found.
     */
    public synchronized boolean replaceColValue(String cn, Sequence cvs){
        if(memTable!=null){
            int ci=memTable.getFieldIndex(cn);
            if(ci>=0){
                memTable.setCol(ci,cvs);
                return true;
            }
        }
        DMColInfo dmc=findColInfo(cn);
        if(dmc==null){
        	return false;
        }
        int pno=dmc.getPage();
        Table tab=getPage(pno);
        boolean change=replaceInTable(tab,cn,cvs);
        if(change){
            setPage(pno,tab);
        }
        return change;
    }
    /**
     * Overwrites at most the shorter length: a 100-row table with 80 new values replaces rows 1 to
     * 80 and keeps rows 81 to 100. Returns true whenever the column exists.
     */
    private boolean replaceInTable(Table t,String cn,Sequence cvs){
        int ci=t.dataStruct().getFieldIndex(cn);
        if(ci<0){
        	return false;
        }
        int len=t==null?0:t.length();
        int len2=cvs==null?0:cvs.length();
        if(len>len2){
        	len=len2;
        }
        for(int i=1;i<=len;i++){
            BaseRecord r=t.getRecord(i);
            r.set(ci, cvs.get(i));
        }
        return true;        
    }   
    /**
     * Collects the column in memTable and writes it out as a page once memTable reaches
     * COL_PER_PAGE columns.
     */
    public synchronized void addCol(String cn,Sequence cvs){
        if(memTable==null){
            ArrayList<String> fns=new ArrayList<String>(1);
            fns.add(cn);
            ArrayList<Sequence> fvs=new ArrayList<Sequence>(1);
            fvs.add(cvs);
            memTable=new DMTable(fns,fvs);
            if(memTable.getFieldCount()>=COL_PER_PAGE){
                Table tab=memTable.toTable();
                addPage(tab);       
                memTable=null;
            }
        }else{
            memTable.addCol(cn, cvs);
            if(memTable.getFieldCount()>=COL_PER_PAGE){
                Table tab=memTable.toTable();
                addPage(tab);       
                memTable=null;
            }
        }
    }
    /**
     * Adds the column only when its values differ from every column named in compCns; returns
     * whether it was added.
     */
    public synchronized boolean addCol(String cn,Sequence cvs,ArrayList<String> compCns){
        boolean isSame=isSameAsAny(cvs, compCns);
        if(isSame){
            return false;
        }else{
            addCol(cn,cvs);
            return true;
        }
    }    
    /**
     * A null value list counts as a duplicate; equality means compareTo returns 0, and seekCol
     * looks in memTable before the pages.
     */
    private synchronized boolean isSameAsAny(Sequence cvs,ArrayList<String> compCns){
        if(cvs==null){
            return true;
        }
        int size=compCns.size();
        for(int i=0;i<size;i++){
            String cn=compCns.get(i);
            Sequence comp = seekCol(cn);
            if(cvs.compareTo(comp)==0){
                return true;
            }           
        }
        return false;
    }
    
    /**
     * A memTable column is removed outright; a page column is only renamed to DEL_PREFIX + name +
     * a time suffix, so its file and its colInfos slot remain and getColCount does not change.
     */
    public synchronized byte deleteCol(String cn){
        if(memTable!=null){
            int col=memTable.getFieldIndex(cn);
            if(col>=0){
                memTable.delCol(col);
                return DEL_TEMP;
            }
        }
        DMColInfo dmc=findColInfo(cn);
        if(dmc!=null){
            String newName = ""+System.currentTimeMillis();
            newName=DEL_PREFIX+cn+newName.substring(6);
            dmc.reName(newName);//逻辑删除
            return DEL_RENAME;
        }else{
            return DEL_NOTFOUND;
        }
    } 
    //exp
    public synchronized void derive(String cn,String expStr){
    	int len=length();
    	Context ctx=new Context();
    	Table currentTab=memTable==null?null:memTable.toTable();
    	Sequence cvs=new Sequence(len);
    	Expression exp=new Expression(expStr);
    	ArrayList<String> cns=new ArrayList<String>();
    	exp.getUsedFields(ctx, cns);
    	int selCols=cns.size();
    	// An expression with no field reference is evaluated once per row in the plain context.
    	if(selCols<1){
    		//表达式未引用字段
    		for(int i=0;i<length();i++){
                Object o=exp.calculate(ctx);
                cvs.add(o);
            }
    	}else{
    		int start=0;
    		while(start< len){
    		    Table part=getRowsSel(cns,start,FETCH_SIZE,ctx,currentTab);
    		    // When none of the referenced names exist, the values gathered so far are
    		    // discarded and the expression is evaluated per row without fields.
    		    if(part==null){//解决无列情况
    		        cvs=new Sequence(len);
    		        for(int i=0;i<length();i++){
	                    Object o=exp.calculate(ctx);
	                    cvs.add(o);
	                }
    		        break;
    		    }
    		// calc evaluates the expression once per row of the chunk; chunks are appended in
    		// order, so row positions line up with the table.
    		Sequence partCvs=part.calc(exp,ctx);
    		cvs.addAll(partCvs);
    		start+=FETCH_SIZE;
    		}
    	}
    	addCol(cn,cvs);
    }
    
    /**
     * When memTable is set, only its names are returned; otherwise the names of all page columns,
     * including renamed deleted ones.
     */
    protected ArrayList<String> getColNames(){
        if(memTable!=null){
            return memTable.getFieldNames();
        }
        int csize= colInfos==null?0:colInfos.size();
        ArrayList<String> cns=new ArrayList<String>(csize);
        for(int c=0;c<csize;c++){
            DMColInfo dmc = colInfos.get(c);
            cns.add(dmc.getColName());
        }
        return cns;
    }
    
    /**
     * Writes any pending memory columns as a page; writeExternal calls it so that nothing held
     * only in memory is lost.
     */
    public synchronized void finishAddCol(){
        if(memTable!=null){
            Table tab=memTable.toTable();
            addPage(tab);       
            memTable=null;
        }       
    }
    
    /**
     * Builds a table of the listed columns for rows 1 to len, skipping rows whose deleteArray
     * entry is null, so deleteArray needs at least len entries. A null name becomes "ID_AUTO", and
     * it and any unknown name are filled with the row number, e.g. 1, 2, 3.
     */
    public synchronized Table getTable(ArrayList<String> cols,ArrayList<Integer> deleteArray,int len){
        Context ctx =new Context();
        boolean delete = deleteArray!=null;
    	int size = cols==null?0:cols.size();
    	if(size<1){
    		return null;
    	}
    	String[] fns =new String[size];
    	Sequence[] fvs = new Sequence[size];
    	for(int f=0;f<size;f++){
    		String fn=cols.get(f);
    		if(fn==null){
    			fns[f]="ID_AUTO";//无列名时填序号
    		}else{    		    
	    		fns[f]=fn;
	    		DMColInfo dmc=findColInfo(fn);
	    		Sequence colValue = fetchColValues(dmc,ctx);
	    		if(colValue!=null){
	    		    fvs[f]=colValue;	    		    
	    		}
    		}
    	}
    	DataStruct ds = new DataStruct(fns);
    	Table resTab= new Table(ds);
    	for(int i=1;i<=len;i++){
    	    if(delete && deleteArray.get(i-1)==null){
    	        continue;
    	    }
    		BaseRecord ri=resTab.newLast();
        	for(int index=0;index<size;index++){
	            Sequence colValue = fvs[index];
	            Object value = null;
	            if(colValue==null){
	                value = i;
	            }else{
	                value = colValue.get(i);
	            }
	            ri.setNormalFieldValue(index, value);
        	}
    	}
    	return resTab;
     }
    
    /**
     * Reads one column in full by position within its page file, using a sequential cursor.
     */
    private Sequence fetchColValues(DMColInfo dmc, Context ctx){
        if(dmc==null){
            return null;
        }
        int page = dmc.getPage();
        int col = dmc.getCol();
        FileObject fo = getPageFile(page);
        if(fo==null){
            return null;
        }
        // "#"+col selects a field by its 1-based position, matching the c+1 stored in DMColInfo.
        String  fields[] ={"#"+col};
        //顺序存取
        ICursor focursor =new BFileCursor(fo,fields,0,0,"bi", ctx);
        return focursor.fetch();
    }
    public int getPageCount(){
        int count = pageNames==null?0:pageNames.size(); 
        return count;
    }
    //单列游标
    public ICursor getColCursor(String colName,Context ctx){
        DMColInfo dmc=findColInfo(colName);
        if(dmc==null){
            return null;
        }
        int page = dmc.getPage();
        int col = dmc.getCol();
        FileObject fo = getPageFile(page);
        if(fo==null){
            return null;
        }
        String  fields[] ={"#"+col};
        return new BFileCursor(fo,fields,0,0,"bi", ctx);
    }
    @SuppressWarnings("resource")
	public Sequence getColTop(String colName,int n){
        ICursor fcursor=getColCursor(colName,new Context());
        if(fcursor==null){
        	return null;
        }
        try{
            Sequence res=fcursor.fetch(n);
            return res;            
        }finally{
            fcursor.close();
        }       
    }
    /**
     * Looks only at page columns; seekCol also checks memTable.
     */
    public Sequence getCol(String colName){
        DMColInfo dmc=findColInfo(colName);
        return fetchColSeries(dmc);
    }
    public Sequence seekCol(String colName){
        if(memTable!=null){
            Sequence currSearch = memTable.getCol2(colName);
            if(currSearch!=null){
                return currSearch;
            }
        }
        DMColInfo dmc=findColInfo(colName);
        return fetchColSeries(dmc);
    }
    /**
     * Indexes past the page columns map into memTable: with 5 page columns, col 6 reads memTable
     * column 1.
     */
    public Sequence getCol(int col){
        int csize=getColCount();
        if(col>=csize){
            col-=csize;
            if(memTable!=null){
                return memTable.getCol(col);
            }
            return null;
        }
        DMColInfo dmc=getColInfo(col);
        return fetchColSeries(dmc);
    }
    /**
     * Imports the whole column with importSeries, selecting it by 1-based position; errors are
     * printed and give null.
     */
    private synchronized Sequence fetchColSeries(DMColInfo dmc){
        if(dmc==null){
            return null;
        }
        int page = dmc.getPage();
        int col = dmc.getCol();
        FileObject fo = getPageFile(page);
        if(fo==null){
            return null;
        }
        try {
            String  fields[] ={"#"+col};
            Sequence seq=fo.importSeries(0,0,fields,null,null,"bi");
            return seq;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public int getColCount(){
        // Counts page columns only, including logically deleted ones, and excludes memTable.
        return colInfos.size();
    }
    public DMColInfo getColInfo(int col){
        if(col>=getColCount()){
            return null;
        }
        return colInfos.get(col);       
    }
    /**
     * First entry whose name matches exactly; deleted columns carry their new name and no longer
     * match.
     */
    private DMColInfo findColInfo(String cn){
        int  csize= colInfos==null?0:colInfos.size();
        for(int c=0;c<csize;c++){
            DMColInfo dmc = colInfos.get(c);
            if(cn.equals(dmc.getColName())){
                return dmc;
            }
        }
        return null;
    }
    
    /**
     * Position in colInfos, which is the index getCol(int) and getColInfo accept; -1 when absent.
     */
    public int getColLoc(String cn){
    	int csize=colInfos==null?0:colInfos.size();
    	for(int c=0;c<csize;c++){
    		DMColInfo dmc=colInfos.get(c);
    		if(cn.equals(dmc.getColName())){
    			return c;
    		}
    	}
    	return -1;
    }

    /**
     * Replaces every '.' with '_' unless the first dot is the last character: "a.b.c" gives
     * "a_b_c", "a.b." gives "a_b_", and "ab." is unchanged.
     */
    protected static String check(String cn){
        int pos = cn.indexOf('.');
        if(pos<0){
        	return cn;
        }
        if(pos<cn.length()-1){//非末尾
            cn=cn.replace(".", UNDERSCORE);
        }
        return cn;
    }
    
	public static void main(String[] args){
    }
    //----------binary method
	private static byte FORMAT_VERSION = 1;
	
	/**
	 * Field order here must match readExternal: version byte, count and column infos, count and
	 * page names, path, fileName. finishAddCol runs first so memory columns are written as pages
	 * and persisted.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(FORMAT_VERSION);
		finishAddCol();
		int size=colInfos==null?0:colInfos.size();
		out.writeInt(size);
		for(int i=0;i<size;i++){
		    DMColInfo dci = colInfos.get(i);
		    out.writeObject(dci);
		}
		size=pageNames==null?0:pageNames.size();
		out.writeInt(size);
		for(int i=0;i<size;i++){
		    out.writeObject(pageNames.get(i));
		}
		out.writeObject(path);
		out.writeObject(fileName);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and not checked.
		in.readByte();
		int size=in.readInt();
		colInfos=new ArrayList<DMColInfo>(size);
		for(int i=0;i<size;i++){
		    DMColInfo dmci=(DMColInfo)in.readObject();
		    colInfos.add(dmci);
		}
		size=in.readInt();
		pageNames=new ArrayList<String>(size);
		for(int i=0;i<size;i++){
		    String cfn=(String)in.readObject();
		    pageNames.add(cfn);
		}
		this.path=(String)in.readObject();
		this.fileName=(String)in.readObject();
		// pathSet is cleared so a later setPath call takes effect; pageFiles is rebuilt from
		// pageNames on first access.
		this.pathSet=false;
	}
	
}
