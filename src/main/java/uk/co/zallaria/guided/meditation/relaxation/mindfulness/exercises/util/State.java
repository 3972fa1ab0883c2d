/*
 * Builds per-class lookup tables between the names and values of a class's public int constants,
 * and wraps one such value as a state. buildMap must run for a class before getCodeName,
 * getCodeNumber or toString are used on it. Otherwise the outer map lookup returns null and the
 * inner get throws.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class State
{
	public static HashMap<Class,HashMap> codeNamesByClass = new HashMap<Class,HashMap>();

	public static HashMap<Class,HashMap> codeNumbersByClass = new HashMap<Class,HashMap>();
	
	public static void buildMap(Class targetClass)
	{
		HashMap<Integer,String> codeNames = new HashMap<Integer,String>();
		HashMap<String,Integer> codeNumbers = new HashMap<String,Integer>();
		codeNamesByClass.put(targetClass,codeNames);
		codeNumbersByClass.put(targetClass,codeNumbers);
		// getFields returns public fields, including inherited ones. getInt(null) throws for
		// instance fields or values that cannot widen to int, and those fields are skipped.
		Field[] fields = targetClass.getFields();
		for(Field field:fields)
		{
			try
			{
				// If two constants share a value, the later field's name replaces the earlier one
				// in codeNames.
				codeNames.put(field.getInt(null),field.getName());
				codeNumbers.put(field.getName(),field.getInt(null));
			}
			catch(Exception e)
			{
				// Ignore (probably non-int field)
			}
		}
	}

	public static String getCodeName(Class targetClass,int code)
	{
		return (String) codeNamesByClass.get(targetClass).get(code);
	}

	public static Integer getCodeNumber(Class targetClass, String name)
	{
		return (Integer) codeNumbersByClass.get(targetClass).get(name);
	}
	
	int state = -1;

	public State(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}
	
	public boolean equals(Object other)
	{
		boolean result = false;
		if(other != null)
		{
			MLog.info("Comparing " + this + " with " + other + " " + other.getClass());
			if(other instanceof Integer)
			{
				MLog.info("Other is integer. Our state is "+getState());
				result = getState() == ((Integer) other).intValue();
			}
			else
			{
				if(other instanceof State)
				{
					result = other.getClass().equals(getClass()) && getState() == ((State)other).getState();
				}
			}
		}
		return result;
	}
		
	public String toString()
	{
		// Uses the runtime subclass, so that subclass must have been passed to buildMap.
		return getCodeName(this.getClass(),state);
	}
}
