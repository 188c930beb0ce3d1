/*
 * Splits a source table into several part tables by the date values of one column, writing each
 * part to a new .mtx file under tmpPath and returning the parts in a ClusterFile together with the
 * ClusterInfo. Custom mode routes rows by boundary dates that ClusterInfo already holds. The other
 * modes derive a year, quarter, month or day key from each date and give each key its own part.
 * Sorted input is streamed once, opening a new part whenever the key changes; unsorted input is
 * first scanned by column to record which rows belong to each key, and the rows are then copied in
 * a second pass.
 */
package com.renrorex.datamine.function;

import com.ibm.icu.util.Calendar;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.table.DMDataColReader;
import com.renrorex.datamine.table.DMDataTableReader;
import com.renrorex.datamine.table.DMDataTableWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ClusterUtils {

	/**
	 * 将表按照聚类信息裁剪出新表，并返回各表列表描述信息
	 * @param srcTab 源表
	 * @param ci 聚类信息
	 * @param isSorted 是否有序
	 * @param tmpPath 分区表保存的目录
	 * @param adv 是否使用高级存储
	 * @return clusterFile对象
	 * @throws Exception 
	 */
	public static ClusterFile createClusterFiles(DMCTable srcTab,ClusterInfo ci,boolean isSorted,String tmpPath,
			boolean adv) throws Exception{
			String cn = ci.getCn();
			byte mode = ci.getMode();
			// All part files share this prefix, the column name plus a random UUID, so files from
			// different calls get distinct names.
			String preffix = cn + UUID.randomUUID().toString();
			if(mode==ClusterInfo.MODE_CUSTOM){
				
				// finishInit runs before the boundary dates are read here; the auto branches
				// instead call it after setAutoDVs.
				ci.finishInit();
				ArrayList<Date> gds = ci.getDVs();

				int size = gds.size();
				DMDataTableWriter[] writers = new DMDataTableWriter[size];
				ArrayList<DMCTable> Ds = new ArrayList<DMCTable>(size);
				for(int i=0;i<size;i++){
					String fn = new File(tmpPath,preffix+"part"+(i+1)+".mtx").getAbsolutePath();
					DMCTable tab = new DMCTable(fn);
					Prepare3.initDMCTable(tab, srcTab);
					writers[i] = new DMDataTableWriter(tab);
					Ds.add(tab);
				}
				DMDataTableReader treader = new DMDataTableReader(srcTab);
				// One less than getColIndex's result is the column's position in each row array.
				int col = srcTab.getColIndex(cn)-1;
				Object ov = null;
				Date dv = null;
				int i=0;
				boolean lc = ci.ifLeftColsed();
				while(treader.hasNext()){
					Object[] row = treader.next();
					ov = row[col];
					if(ov instanceof Date){
						dv = (Date)ov;
						// Unsorted input restarts the boundary search at part 0 for every row;
						// sorted input keeps i from the previous row, since later dates never need
						// an earlier part.
						if(!isSorted)
							i = 0;
						// With left-closed intervals a date equal to a boundary moves past it,
						// otherwise it stays below it; the search stops at the last part, which
						// takes every date beyond all boundaries. With boundaries b1<b2, a date
						// equal to b1 goes to part 1 when left-closed and to part 0 otherwise.
						if(lc){
							while(dv.compareTo(gds.get(i))>=0 && i<size-1)i++;
						}else{
							while(dv.compareTo(gds.get(i))>0 && i<size-1)i++;
						}
					}
					// A row whose value is not a Date keeps the part index of the row before, or
					// part 0 at the start.
					writers[i].add(row);
				}
				for(i=0;i<size;i++){
					writers[i].finish();
					Ds.get(i).saveFileInfo();
				}
				ClusterFile cf = new ClusterFile();
				cf.setTables(Ds);
				cf.setClusterInfo(ci);
				return cf;
			}else if(isSorted){
				// current starts at 0, which neither the initial datei nor any derived key equals,
				// so the first row always opens the first part.
				int i=0,current = 0,datei=1900;
				int col = srcTab.getColIndex(cn)-1;
				Calendar cal = Calendar.getInstance();
				Object ov = null;
				Date dv = null;
				ArrayList<DMDataTableWriter> writers =new ArrayList<DMDataTableWriter>();
				DMDataTableWriter writer = null;
				ArrayList<DMCTable> Ds = new ArrayList<DMCTable>();
				DMCTable tab = null;
				ArrayList<Date> gds = new ArrayList<Date>();
				ArrayList<String> suffix = new ArrayList<String>();
				String suff = "_";
				DMDataTableReader treader = new DMDataTableReader(srcTab);
				while(treader.hasNext()){
					Object[] row = treader.next();
					ov = row[col];
					if(ov instanceof Date){
						dv = (Date)ov;
						cal.setTime(dv);
						// Each mode turns the date into an integer key, and on a key change dv is
						// replaced by the start of that period, which becomes the part's boundary
						// date. The quarter key is year*10 plus the 0-based month divided by 3, so
						// month index 7 gives quarter 2, whose first month is index 6.
						if(mode==ClusterInfo.MODE_YEAR){
							datei = cal.get(Calendar.YEAR);
							if(datei!=current){
								cal.set(datei, 0, 1, 0, 0, 0);
								dv = new Date(cal.getTimeInMillis());
							}
						}else if(mode==ClusterInfo.MODE_QUARTER){
							datei = cal.get(Calendar.YEAR)*10+cal.get(Calendar.MONTH)/3;
							if(datei!=current){
								cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)/3*3, 1, 0, 0, 0);
								dv = new Date(cal.getTimeInMillis());
							}
						}else if(mode==ClusterInfo.MODE_MONTH){
							datei = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH);
							if(datei!=current){
								cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
								dv = new Date(cal.getTimeInMillis());
							}
						}else if(mode==ClusterInfo.MODE_DAY){
							datei = cal.get(Calendar.YEAR)*10000+cal.get(Calendar.MONTH)*100+cal.get(Calendar.DAY_OF_MONTH);
							if(datei!=current){
								cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
								dv = new Date(cal.getTimeInMillis());
							}
						}
					}
					// Because input is sorted, a changed key means the previous part is complete,
					// so it is finished and saved before the next file is opened.
					if(datei!=current){
						if(writer!=null)
							writer.finish();
						if(tab!=null)
							tab.saveFileInfo();
						i++;
						String fn = new File(tmpPath,preffix+"part"+i+".mtx").getAbsolutePath();
						tab = new DMCTable(fn);
						Prepare3.initDMCTable(tab, srcTab);
						writer = new DMDataTableWriter(tab);
						gds.add(dv);
						// Each suffix joins the previous key and the new one: keys A then B give
						// "__A" then "_A_B".
						suff = suff+"_"+datei;
						suffix.add(suff);
						suff = "_"+datei;
						writers.add(writer);
						Ds.add(tab);
						current = datei;
					}
					// A non-Date row keeps the previous datei and so is written to the current
					// part.
					writer.add(row);
				}
				// The last part is only closed here, after the loop.
				if(writer!=null)
					writer.finish();
				if(tab!=null)
					tab.saveFileInfo();
				ClusterFile cf = new ClusterFile();
				ci.setAutoDVs(gds, suffix);
				cf.setTables(Ds);
				ci.finishInit();
				cf.setClusterInfo(ci);
				return cf;
			}else{
				// The first pass reads only the date column and records, for each distinct key,
				// the 1-based row numbers that carry it.
				DMCColumn dmc = srcTab.getColumn(cn);
				DMDataColReader creader = new DMDataColReader(dmc);
				ArrayList<GroupLocs> gloc = new ArrayList<GroupLocs>();
				ArrayList<Object> gvs = new ArrayList<Object>();
				int i =0;
				Calendar cal = Calendar.getInstance();
				int month = 0;
				while(creader.hasNext()){
					Object obj =creader.next();
					i++;
					// Non-Date values get key 0, so they form one group that sorts before every
					// date key.
					int datei=0;
					if(obj instanceof Date){
						Date dateo = (Date)obj;
						cal.setTime(dateo);
						datei = cal.get(Calendar.YEAR);
						if(mode!=ClusterInfo.MODE_YEAR){
							month = cal.get(Calendar.MONTH);
							if(mode==ClusterInfo.MODE_QUARTER){
								// A day key is year*10000 plus 0-based month*100 plus day of
								// month.
								datei= datei*10+(month/3);
							}else{
								datei= datei*100+month;
								if(mode==ClusterInfo.MODE_DAY){
									datei = datei*100+cal.get(Calendar.DAY_OF_MONTH);
								}
							}
						}
					}
					// gvs stays sorted: a miss returns -(insertion point)-1, and both the key and
					// its GroupLocs are inserted at that point, keeping gvs and gloc aligned.
					int pos = GroupSplitter.binarySearch(gvs, datei);
					if(pos>=0){
						GroupLocs gl = gloc.get(pos);
						gl.add(i);
					}else{
						pos =-pos-1;
						gvs.add(pos,datei);
						String fn = new File(tmpPath,preffix+datei+".gpr").getAbsolutePath();
						GroupLocs gl = new GroupLocs(fn,datei,adv);
						gl.add(i);
						gloc.add(pos,gl);
					}
				}
				creader.finish();
				for(GroupLocs gl:gloc)
					gl.finishAdd();
				int size = gloc.size();
				DMDataTableWriter[] writers = new DMDataTableWriter[size];
				int[] locs= new int[size];
				ArrayList<DMCTable> Ds = new ArrayList<DMCTable>(size);
				ArrayList<Date> gds = new ArrayList<Date>(size);
				ArrayList<String> suffix = new ArrayList<String>(size);
				// Each key is decoded back to year, month and day to build the part's start date;
				// month stays 0 in year mode and day stays 1 except in day mode.
				int datenum = size>0 ? ((Number)gvs.get(0)).intValue() : 0;
				int year = datenum;
				month =0;;
				int day = 1;
				String suff="_";
				for( i=0;i<size;i++){
					datenum = ((Number)gvs.get(i)).intValue();
					year = datenum;
					suff = suff+"_"+datenum;
					Calendar calendar = Calendar.getInstance();
					if(mode!=ClusterInfo.MODE_YEAR){
						if(mode==ClusterInfo.MODE_QUARTER){
							year = year/10;
							month = datenum%10;
							month = month*3;
						}else if(mode==ClusterInfo.MODE_MONTH){
							year = year/100;
							month = datenum%100;
						}else if(mode==ClusterInfo.MODE_DAY){
							year = year/(10000);
							// For a day key, /100%100 recovers the 0-based month and %100 the day.
							month = datenum/(100)%(100);
							day = (datenum%(100));
						}
					}
					String fn = new File(tmpPath,preffix+"part"+(i+1)+".mtx").getAbsolutePath();
					DMCTable tab = new DMCTable(fn);
					Prepare3.initDMCTable(tab, srcTab);
					writers[i] = new DMDataTableWriter(tab);
					Ds.add(tab);
					// locs[i] holds the next pending row number of group i.
					locs[i] = gloc.get(i).next();
					calendar.set(year, month, day,0,0,0);
					gds.add(new Date(calendar.getTimeInMillis()));
					suffix.add(suff);
					suff = "_"+datenum;
				}
				DMDataTableReader treader  = new DMDataTableReader(srcTab);
				int n=0;
				while(treader.hasNext()){
					n++;
					Object[] row = treader.next();
					// Each row is matched against every group's next pending row number, and on a
					// match that group's pointer advances.
					for(i=0;i<size;i++){
						if(n==locs[i])
							break;
					}
					// A row matched by no group is written to the last part.
					if(i>=size){
						i= size-1;
					}else{
						locs[i] = gloc.get(i).next();
					}
					writers[i].add(row);
				}
				//移除空表
				ArrayList<DMCTable> removed=new ArrayList<DMCTable>();
				ArrayList<String> rmvSuff = new ArrayList<String>();
				ArrayList<Date> rmvGds = new ArrayList<Date>();
				// Parts that received no rows are dropped along with their suffix and date, so the
				// lists passed to setAutoDVs stay the same length.
				for(i=0;i<size;i++){
					writers[i].finish();
					DMCTable tab = Ds.get(i);
					tab.saveFileInfo();
					if(tab.length()<1){
						removed.add(tab);
						rmvSuff.add(suffix.get(i));
						rmvGds.add(gds.get(i));
					}
				}
				if(removed.size()>0){
					Ds.removeAll(removed);
					suffix.removeAll(rmvSuff);
					gds.removeAll(rmvGds);
				}
				
				ClusterFile cf = new ClusterFile();
				ci.setAutoDVs(gds, suffix);
				cf.setTables(Ds);
				ci.finishInit();
				cf.setClusterInfo(ci);
				return cf;
			}
		
	}
	
	public static void main(String[] args) throws Exception {
		FileObject fo = new FileObject("F:\\file\\data\\订单.csv");
		ICursor cursor = new FileCursor(fo,1,1,null,"ct",new Context());
		DMCTable tab = new DMCTable("F:\\file\\data\\订单.dmx",cursor);
		ClusterInfo ci = new ClusterInfo("订购日期", ClusterInfo.MODE_YEAR, null);
		ClusterUtils.createClusterFiles(tab, ci, false,"F:\\file\\data\\tmp",false);
		System.out.println("done");
		
	}
	

}
