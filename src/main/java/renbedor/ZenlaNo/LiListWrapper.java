/*
 * Wraps a List<Object> so an untyped object can be passed around and its items read by index with
 * bounds checks. Factory methods log a message and return a wrapper that is either empty or built
 * around a cast of the given object. The int parameter of two overloads is never read.
 */
package renbedor.ZenlaNo;

import java.util.ArrayList;
import java.util.List;

public class LiListWrapper {
	private static final String TAG = "LiListWrapper";
	public List<Object> mList;

	/**
	 * Returns two new empty wrappers whose mList is still null.
	 */
	public static ArrayList<LiListWrapper> getArray() {
		ArrayList<LiListWrapper> Array = new ArrayList<LiListWrapper>(2);
		Array.add(new LiListWrapper());
		Array.add(new LiListWrapper());
		return Array;
	}

	public static LiListWrapper getNewInstance() {
		LiLogger.logInfo(TAG, "getNewInstance()");
		return new LiListWrapper();
	}

	public static LiListWrapper getNewInstance(Object list) {
		LiLogger.logInfo(TAG, "getNewInstance(Object list)");
		return new LiListWrapper(list);
	}

	public static LiListWrapper getNewInstance(List<? extends Object> list) {
		LiLogger.logInfo(TAG, "getNewInstance(List<?> list)");
		return new LiListWrapper(list);
	}

	/**
	 * The int is ignored, so this acts like getNewInstance(Object).
	 */
	public static LiListWrapper getNewInstance(Object list, int i) {
		LiLogger.logInfo(TAG, "getNewInstance(Object list) int i");
		return new LiListWrapper(list);
	}

	public static LiListWrapper getNewInstance(List<? extends Object> list, 
			int i) {
		LiLogger.logInfo(TAG, "getNewInstance(List<?> list,int i)");
		return new LiListWrapper(list);
	}
	
	public static  LiListWrapper setListToInstnace(LiListWrapper instance, List<?> list) {
		LiLogger.logInfo(TAG, "setListToInstnace(LiListWrapper instance, List<?> list)");
		instance.set(list);
		return instance;
	}
	
	public static void setListToInstnace1(Object instance,Object list) {
		LiLogger.logInfo(TAG, "setListToInstnace(LiListWrapper instance)");
		
	}
	public static void setListToInstnace(Object instance, List<? extends Object> l) {
		LiLogger.logInfo(TAG, "setListToInstnace(LiListWrapper instance, List<?> list)");
	}
	public LiListWrapper() {
		LiLogger.logInfo(TAG, "Created2");
	}

	public LiListWrapper(Object list) {
		LiLogger.logInfo(TAG, "Created1");
		// At runtime only the cast to List is checked, so a non-list argument throws
		// ClassCastException, while null is accepted and leaves mList null.
		mList = (List<Object>) list;
	}

	/**
	 * With three items, i = 3 or i = -1 returns null instead of throwing; null also comes back for
	 * a null mList or a stored null.
	 */
	public Object get(int i) {
		if (mList != null && i >= 0 && i < mList.size()){
			return mList.get(i);
		}
		else return null;
	}

	public void set(Object list) {
		// The branch depends on the current mList, not on the argument, so a null mList takes the
		// else branch.
		if (mList instanceof List) {
			LiLogger.logInfo(TAG, "set List<Object>");
		} else {
			LiLogger.logInfo(TAG, "set Object " + list.toString());
		}

	}
}
