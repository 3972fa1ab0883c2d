/*
 * Feeds an ExpandableListView with lessons as groups and each lesson's items as children, looked
 * up through a lesson-to-items map. Group rows get a bold title, an expander image only when
 * expanded, and are handed to their lesson; while firstShow is true each group is faded in on a
 * delay 20 ms longer than the one before. Child rows bind the item to the row's ItemView and
 * ItemButton and pass clicks and long clicks to LibraryActivity.instance when it exists. Ids are
 * plain positions, declared unstable.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.LibraryActivity;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Lesson;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class LibraryExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
    public List<Lesson> lessons;
    /**
     * Every lesson in lessons needs an entry here, as getChild and getChildrenCount call methods
     * on the looked-up list without a null check.
     */
    private HashMap<Lesson, List<Item>> itemsByLesson;
    
    public LibraryExpandableListAdapter(Context context, List<Lesson> lessons, HashMap<Lesson, List<Item>> itemsByLesson) {
         this.context = context;
         this.lessons = lessons;
         this.itemsByLesson = itemsByLesson;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
         return this.itemsByLesson.get(this.lessons.get(groupPosition)).get(childPosition);
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
         // Positions double as ids, which is why hasStableIds reports false.
         return childPosition;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
         return this.itemsByLesson.get(this.lessons.get(groupPosition)).size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
         return this.lessons.get(groupPosition);
    }
    
    @Override
    public int getGroupCount() {
         return this.lessons.size();
    }
    
    @Override
    public long getGroupId(int groupPosition) {
         return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
         
         Lesson lesson = (Lesson) getGroup(groupPosition);
         MLog.info("Getting group view for " + lesson + " expanded: " + isExpanded);
         String headerTitle = lesson.toString();
         
         if (convertView == null) {
             LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             convertView = inflater.inflate(R.layout.list_group, null);
         }
         
         TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
         // Without the header the row is returned as is, so the indicator, lesson link and
         // visibility steps are skipped as well.
         if (lblListHeader == null)
        	 MLog.error("Could not find list header for " + groupPosition);
         else {
        	 lblListHeader.setTypeface(null, Typeface.BOLD);
        	 lblListHeader.setText(headerTitle);
        	 ImageView iv = (ImageView) convertView.findViewById(R.id.group_indicator);
        	 if (isExpanded) {
        		 iv.setImageResource(R.drawable.expander_maximised);
        	 } else {
        		 // Clearing the drawable matters for recycled rows that were last shown expanded.
        		 iv.setImageDrawable(null);
        	 }
        	 // The lesson keeps the row it is currently drawn in.
        	 lesson.setView(convertView);
        	 class Shower implements Runnable {
        		 View view;
        		 public void run() {
        			 // Runs on the row later; a row already visible is left alone, so it is not
        			 // faded a second time.
        			 if (view.getVisibility() != View.VISIBLE) {
     					view.setVisibility(View.VISIBLE);
     					if (Build.VERSION.SDK_INT >= 12) {
     						// Fade in for newer platforms
     						MLog.info("Fading in");
     						AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
     			         	anim.setDuration(500);
     			         	view.startAnimation(anim);
     					}
     				}
        		 }
        	 };
        	 Shower shower = new Shower();
        	 shower.view = convertView;
        	 // While firstShow is true, each call adds 20 ms, so groups drawn in order appear at
        	 // 20, 40, 60 ms and so on.
        	 if (firstShow) {
        		 // Stagger the first appearance of each group
        		 wait += 20;
        		 convertView.postDelayed(shower,wait);
        	 } else
        		 convertView.setVisibility(View.VISIBLE);
        	 
         }
         
         return convertView;
    }
    
    /**
     * Running delay for the staggered first show; only ever increased, never reset in this class.
     */
    long wait = 0;
    public boolean firstShow = true;
    
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
         
         final Item item = (Item) getChild(groupPosition, childPosition);
         String childText = item.toString();
         if (convertView == null) {
             LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             convertView = inflater.inflate(R.layout.list_item, null);
         }
         ItemView txtListChild = (ItemView) convertView.findViewById(R.id.lblListItem);
         if (txtListChild == null)
        	 MLog.error("Null list child!");
         else {
        	 txtListChild.setText(childText);
        	 // Recycled rows get the new item here; ItemButton.setItem also unhooks its listener
        	 // from the row's previous item.
        	 txtListChild.setItem(item);
        	 // Click listeners are set only when LibraryActivity.instance exists; otherwise the
        	 // row keeps whatever listeners it had.
        	 if (LibraryActivity.instance != null) {
	        	 txtListChild.setOnLongClickListener(LibraryActivity.instance);
	        	 txtListChild.setOnClickListener(LibraryActivity.instance);
        	 }
        	 
        	 ItemButton itemButton = (ItemButton) convertView.findViewById(R.id.itemButton);
        	 itemButton.setItem(item);
         }
         return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
         return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
         return true;
    }
}
