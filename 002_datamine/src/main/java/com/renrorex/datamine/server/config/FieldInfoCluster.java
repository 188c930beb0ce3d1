/*
 * Holds summary data for one field: a min and a max value, a count for each target value, and a
 * list of null counts. It is Externalizable and writes a version byte of 1 before its four fields.
 * getTargetValue picks the target key with the smallest count when isGet1 is true, or the largest
 * when it is false.
 */
package com.renrorex.datamine.server.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FieldInfoCluster implements Externalizable {
  private static final long serialVersionUID = 459011L;
  private Object min;
  private Object max;
  /**
   * Maps each target value to its count; counts must not be null, because getTargetValue unboxes
   * them to compare.
   */
  private HashMap<Object, Integer> targetCountMap = new HashMap<Object, Integer>();
  private ArrayList<Integer> nullCounts = new ArrayList<Integer>();
  
  public Object getMin() {
    return min;
  }
  public void setMin(Object min) {
    this.min = min;
  }
  public Object getMax() {
    return max;
  }
  public void setMax(Object max) {
    this.max = max;
  }
  public HashMap<Object, Integer> getTargetCountMap() {
    return targetCountMap;
  }
  public void setTargetCountMap(HashMap<Object, Integer> targetCountMap) {
    this.targetCountMap = targetCountMap;
  }
  public ArrayList<Integer> getNullCounts() {
    return nullCounts;
  }
  public void setNullCounts(ArrayList<Integer> nullCounts) {
    this.nullCounts = nullCounts;
  }
  
  /**
   * 获取目标值
   * @param isGet1
   * @return Object
   */
  public Object getTargetValue(boolean isGet1) {
    // A null map gives null; an empty map also gives null, because the loop never sets a target.
    if (targetCountMap == null) {
      return null;
    }
    Iterator<Object> it =  targetCountMap.keySet().iterator();
    Object target = null;
    Integer targetCount = null;
    while(it.hasNext()) {
      Object key = it.next();
      Integer count = targetCountMap.get(key);
      // The first entry becomes the default result; each later entry is compared with the
      // best count found so far.
      if (targetCount == null) {
        target = key;
        targetCount = count;
        continue;
      }
      // The comparisons are strict, so a tie keeps the entry seen first in HashMap order, which is
      // not defined. For {a:3, b:1, c:3}, true gives b and false gives either a or c.
      if (isGet1) {
        if (count < targetCount) {
          target = key;
          targetCount = count;
        }
      } else {
        if (count > targetCount) {
          target = key;
          targetCount = count;
        }
      }
    }
    return target;
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // readExternal must read the fields in this same order.
    out.writeByte(1);
    out.writeObject(min);
    out.writeObject(max);
    out.writeObject(targetCountMap);
    out.writeObject(nullCounts);
  }
  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    // The version byte is read and discarded without being checked.
    in.readByte();
    this.min = in.readObject();
    this.max = in.readObject();
    // The casts are unchecked, so only the outer types HashMap and ArrayList are verified at this
    // point.
    this.targetCountMap = (HashMap<Object, Integer>)in.readObject();
    this.nullCounts = (ArrayList<Integer>)in.readObject();
    
  }

}
