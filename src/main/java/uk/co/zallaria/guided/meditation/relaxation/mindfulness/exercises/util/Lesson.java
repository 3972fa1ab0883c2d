/*
 * Records one lesson parsed from the library XML, numbering lessons in construction order and
 * registering each by name in a static map. finish stores the lesson's item list both on the
 * lesson and in the library's lesson-to-items map.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

public class Lesson {
    public int 					index;
    static int 					nextIndex=0;
    Element 					element;
	String						name;
	View 						view;
	/**
	 * A later lesson with the same name replaces the earlier one in this map.
	 */
	static LinkedHashMap<String, Lesson>	lessonsByName=new LinkedHashMap<String, Lesson>();
	ArrayList<Item>				items;
	
		
	public static Lesson getLesson(String name) {
		return lessonsByName.get(name);
	}
	
	public Lesson(String name) {
		this.name=name;
		lessonsByName.put(name, this);
		//NB order based on order in xml file...
		index=nextIndex++;
	}
	
	public void setView(View v) {
		this.view=v;
	}
	
	public View getView() {	return view;}
	
	public void finish(ArrayList<Item> items) {
		this.items = items;
		Library.getItemsByLesson().put(this, items);
	}
	
	public String toString() {return this.name;}

}
