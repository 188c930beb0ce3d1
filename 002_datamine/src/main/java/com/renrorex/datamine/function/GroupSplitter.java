/*
 * Splits a column table into groups of row positions, aiming to keep each group between minRecord
 * and maxRecord rows. The constructor finds the low-cardinality columns, and group picks the split
 * columns and starts groupLevel. groupLevel buckets rows by the value of one column into GroupLocs
 * files, recurses into the next column for oversized buckets and merges undersized ones. Finished
 * groups are appended to resultGs in numbered order, and the returned GroupInfo tree maps column
 * values to those numbers. sel and selNew read a group's values or rows back by its positions.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.DMCTableWriter;
import com.renrorex.datamine.table.DMDataColReader;
import com.renrorex.datamine.table.DMStaColValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

public class GroupSplitter {
	
	/**
	 * Both limits are static, so setMaxRecord and setMinRecord affect every splitter.
	 */
	private static int maxRecord = 50000;//分组文件最大条数
	private static int minRecord = 10000;//分组文件最小条数
	private static Comparator<Object> comparator=new BaseComparator();
	private DMCTable table;
	private ArrayList<String> enumColNames;//按列基数从大到小排列
	
	protected GroupSplitter(DMCTable src) throws Exception{
		table=src;
		int csize = table.getColNames().length;
		ArrayList<DMCColumn> enumCols = new ArrayList<DMCColumn>();
		
		for(int i=0;i<csize;i++){
			DMCColumn dc = table.getColumn(i+1);
			
			DMStaColValue dcs=dc.getStatistics();
			int card=dcs==null ? 0 : dcs.card;
			
			// A card of 0 means no statistics. Distinct values are then counted by reading the
			// column, and the result is stored in its statistics, which are created if missing.
			if(card==0){
				DMDataColReader reader=new DMDataColReader(dc);
				ArrayList<Object> objs=new ArrayList<Object>();
				
				while(reader.hasNext()){
					Object o=reader.next();
					int pos = binarySearch(objs,o);
					if(pos>=0) continue;
					pos=-pos-1;
					objs.add(pos,o);
					card++;
					
					// Counting stops once more than 1024 distinct values are seen, so such a
					// column is stored with card 1025 and is not used for splitting.
					if(card>1024) break;
				}
				reader.finish();
				
				if(dcs==null){
					DMStaColValue sta=new DMStaColValue();
					sta.card=card;
					dc.setStatistics(sta);
				}else{
					dcs.card=card;
				}
			}
			// Only columns with 2 to 1024 distinct values become split candidates.
			if(card>1 && card<=1024)
				insertByCard(enumCols,dc);
		}
		int size=enumCols.size();
		enumColNames=new ArrayList<String>(size);
		
		for(DMCColumn dc : enumCols){
			enumColNames.add(dc.getName());
		}
	}
	
	public static void setMaxRecord(int max){
		maxRecord=max;
	}
	
	public static int getMaxRecord(){
		return maxRecord;
	}
	
	public static void setMinRecord(int min){
		minRecord=min;
	}
	
	public static int getMinRecord(){
		return minRecord;
	}
	
	protected  GroupInfo group(ArrayList<String> cns, String tempPath, 
			ArrayList<GroupLocs> resultGs, boolean adv) throws Exception{
		
		int len = cns==null ? 0 : cns.size();
		ArrayList<String> selCns = new ArrayList<String>(len);
		
		if(cns!=null) selCns.addAll(cns);
		
		// Columns named by the caller come first, in their order, followed by the other candidate
		// columns not already named.
		for(String cn : enumColNames){
			if(selCns.indexOf(cn)>=0) continue;
			selCns.add(cn);
		}
		
		len = selCns.size();
		if(len<=0)
			throw new RQException("No split-Col found, can't use Big Data Splitter!");
		
		ArrayList<String> fns = new ArrayList<String>();
		int gNo=1;
		GroupInfo gi = groupLevel(selCns,fns,0,comparator,null,tempPath,gNo,resultGs,adv);
		return gi;

	}
	
	private GroupInfo groupLevel(ArrayList<String> cns, ArrayList<String> cfns, int ci, 
			Comparator<Object> comparator, GroupLocs mainGl, String mainPath, int startGNO, 
			ArrayList<GroupLocs> resultGs, boolean adv) throws Exception{

		int gNo=startGNO;
		
		String cn=cns.get(ci);
		// cfns is shared by all levels, so two sub-splits by the same column name still get
		// different file prefixes.
		String tempPath = mainPath+"_"+uniqueFileName(cn, cfns);
		ArrayList<Object> gvs=new ArrayList<Object>();
		ArrayList<GroupLocs> gloc=new ArrayList<GroupLocs>();
		ArrayList<String> fns=new ArrayList<String>();
		DMCColumn dmc= table.getColumn(cn);
		int pos;
		DMDataColReader reader = new DMDataColReader(dmc);
		int curr=0,skip;
		// At the top level every row is visited from 1; below it, only the rows listed by the
		// parent group, which ends its list with -1.
		int loc = mainGl==null ? 1 : mainGl.next();
		GroupInfo gInfo = new GroupInfo(cn);
		
		while(loc>0 && reader.hasNext()){
			// Rows between the last read position and loc are skipped, so loc must exceed the
			// previous one; for example, curr 3 and loc 7 skip rows 4 to 6.
			skip=loc-curr-1;
			if(skip>0)
				reader.skipRecord(skip);
			if(!reader.hasNext()){
				System.out.println("Can't read more data of "+cn+" :"+(curr+skip));
				break;
			}
			Object o=reader.next();
			String os = o==null? "null" : o.toString();
			pos = binarySearch(gvs,o);
			
			if(pos>=0){
				GroupLocs gl=gloc.get(pos);
				gl.add(loc);
			}else{
				pos=-pos-1;
				gvs.add(pos,o);
				os = uniqueFileName(os, fns); //区分仅大小写不同的文件名
				String fn=tempPath+"_"+os+".gpr";
				GroupLocs gl = new GroupLocs(fn, o, adv);
				gl.add(loc);
				gloc.add(pos,gl);
			}
			
			curr=loc;
			loc = mainGl==null? loc+1 : mainGl.next();
		}
		reader.finish();
		//groupLocs文件构造完成
		
		for(GroupLocs gl : gloc){
			// Flushing every group here is what lets next and merge later read their files.
			gl.finishAdd();
		}
		
		ArrayList<GroupLocs> largeGs=new ArrayList<GroupLocs>();
		ArrayList<GroupLocs> smallGs=new ArrayList<GroupLocs>();
		ArrayList<GroupLocs> normalGs = new ArrayList<GroupLocs>();

		int subSize;
		int gsize = gloc.size();
		int scount=0;
		
		for(int gi=0;gi<gsize;gi++){
			GroupLocs gl = gloc.get(gi);
			subSize=gl.size();
			if(subSize>maxRecord){
				largeGs.add(gl);
				// An oversized group is split again by the next column, and gNo advances by
				// however many groups that call added to resultGs.
				if(ci+1 < cns.size()){ //下级分组没有完成，继续分组
					int before = resultGs.size();
					GroupInfo info = groupLevel(cns, cfns, ci+1, comparator, gl, tempPath, gNo, resultGs, adv);
					gNo += resultGs.size()-before;
					gInfo.addGroup(info,gl.getValues());
				}else{
					//todo 按记录数分割并写入resultGs
					System.out.println("A LARGE group remain, size: "+subSize);
					resultGs.add(gl);
					gInfo.addGroup(gNo, gl.getValues());
					gNo++;
				}
			}else if(subSize<minRecord){
				scount+=gl.size();
				// Small groups are gathered until their sum would pass maxRecord; the earlier ones
				// are then merged and the current group starts a new batch. With limits 50000 and
				// 10000 and groups of 9000 rows, five groups merge into 45000 and the sixth begins
				// the next batch.
				if(scount>maxRecord){
					GroupLocs gl1 = smallGs.get(0);
					gl1.merge(smallGs);
					insertByCount(normalGs, gl1);
					smallGs = new ArrayList<GroupLocs>();
					smallGs.add(gl);
					scount = gl.size();
				}else{
					smallGs.add(gl);
				}
			}else{
				insertByCount(normalGs, gl);
			}
		}
		// A leftover batch below minRecord joins the last, and therefore smallest, normal group,
		// or stands alone if there is none; a batch that has reached minRecord becomes its own
		// group.
		if(scount>0){
			if(scount<minRecord){
				int nsize = normalGs.size();
				if(nsize == 0){
					GroupLocs gl1 = smallGs.get(0);
					gl1.merge(smallGs);
					normalGs.add(gl1);
				}else{
					GroupLocs gl0 = normalGs.get(nsize-1);
					smallGs.add(0, gl0);
					gl0.merge(smallGs);
					if(gl0.size()>maxRecord){
						//todo 按记录数分割并写入resultGs
						System.out.println("A LARGE merge group remain, size: "+gl0.size());
					}
				}
			}else{
				GroupLocs gl1 = smallGs.get(0);
				gl1.merge(smallGs);
				normalGs.add(gl1);
			}
		}
		
		int nSize = normalGs.size();
		
		// Normal groups are numbered in descending size order, after the numbers already given to
		// oversized groups.
		for(int gi=0; gi<nSize; gi++){
			GroupLocs gl = normalGs.get(gi);
			resultGs.add(gl);
			gInfo.addGroup(gNo,gl.getValues());
			gNo++;
		}

		return gInfo;

	}
	
	/**
	 * Records and returns a name for fn that differs, ignoring case, from every name returned
	 * before: fn itself or fn followed by a number. For example, "a" after "A" gives "a1", and a
	 * second "A" gives "A1", so no two groups or sub-splits share a file.
	 */
	private String uniqueFileName(String fn, ArrayList<String> fns){
		String name = fn;
		int same = 0;
		
		for(int i=0; i<fns.size(); i++){
			if(fns.get(i).equalsIgnoreCase(name)){
				same++;
				name = fn+same;
				i = -1;
			}
		}
		
		fns.add(name);
		return name;
	}
	
	protected Sequence sel(DMDataColReader reader, GroupLocs gl) throws Exception{
		Sequence result = new Sequence();
		int curr=0,skip;
		
		int loc = gl.next();
		
		while(loc>0){
			skip=loc-curr-1;
			// Positions must come in increasing order, since each skip is counted from the
			// previous one.
			reader.skipRecord(skip);
			Object o=reader.next();
			result.add(o);
			curr=loc;
			loc = gl.next();
		}
		
		return result;
	}
	
	protected void selNew(DMCTable src, DMCTable dest, GroupLocs gl) throws Exception{
		DMCTableWriter writer = new DMCTableWriter(dest);
		DMCTableReader reader = new DMCTableReader(src,null);
		int curr = 0;
		
		int loc = gl.next();
		
		while(loc>0){
			int skip = loc-curr-1;
			reader.SkipRecord(skip);
			Object[] os = reader.next();
			writer.add(os);
			curr=loc;
			loc = gl.next();
		}
		writer.finish();
		reader.finish();
	}
	
	/**
	 * Inserts before the first column with a smaller card, so equal cards keep their arrival
	 * order; cards 5, 300, 5 give the order 300, 5, 5.
	 */
	private void insertByCard(ArrayList<DMCColumn> dcs,DMCColumn dc){
		int size=dcs.size();
		int card = dc.getStatistics().card;
		int i=0;
		
		for(i=0;i<size;i++){
			DMCColumn dci=dcs.get(i);
			if(card>dci.getStatistics().card)
				break;
		}
		
		dcs.add(i,dc);
	}
	
	/**
	 * Returns the index of o, or -(insertion point + 1) when o is absent; searching for b in [a,
	 * c] returns -2, which callers turn back into position 1.
	 */
	protected static int binarySearch(ArrayList<Object> vs, Object o){
		int low=0, high=vs.size()-1;
		
		while(low<=high){
			int mid = (low+high)>>1;
			int cmp = comparator.compare(vs.get(mid), o);
			
			if(cmp<0)
				low=mid+1;
			else if(cmp > 0)
				high=mid-1;
			else
				return mid;
		}
		return -(low+1);
	}
	
	/**
	 * Keeps the list in descending size order, placing a new group after others of equal size.
	 */
	private void insertByCount(ArrayList<GroupLocs> gls,GroupLocs gl){
		int size=gls.size();
		int rsize = gl.size();
		int i=0;
		
		for(i=0;i<size;i++){
			GroupLocs subGl=gls.get(i);
			if(subGl.size() < rsize)
				break;
		}
		
		gls.add(i,gl);
	}
	
	/**
	 * Builds a 100000-row column of random single letters drawn from 52 upper- and lower-case
	 * characters, saves it, and times a grouping of it.
	 */
	public static void main(String[] args) throws Exception{
		DMCTable t = new DMCTable("D:/file/tmp/test.mtx");

		int size = 100000;
		Sequence vs = new Sequence(size);
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String[] letters = chars.split("");
		System.out.println(letters);
		Context ctx = new Context();
		Random ran = ctx.getRandom();
		for(int i=1;i<=size;i++){
			int loc = ran.nextInt(52);
			String val = letters[loc];
			vs.add(val);
		}
		t.addCol("Char", vs);
		t.saveFileInfo();

		GroupSplitter gs = new GroupSplitter(t);
		ArrayList<String> cns = new ArrayList<String>();
		cns.add("Char");
		ArrayList<GroupLocs> resultGs = new ArrayList<GroupLocs>();
		
		long begin = System.currentTimeMillis();
		gs.group(null,"D:/file/tmp/test",resultGs, true);
		System.out.println("Cost:"+(System.currentTimeMillis()-begin));
		
		System.out.println("done");
	}
}
