/*
 * Loads the question catalogue from the raw XML resource and turns it into Question objects tied
 * to lesson items, and records the answers given to them. getXML parses the resource into a DOM,
 * and handleElement walks it depth-first, handing each element to handle. Lesson and Item elements
 * only set the static context names. Each Question element starts a new static current object,
 * which later Content, Yes and No elements fill in. A question is linked to its lesson item when
 * the next Question begins, or by finished once the walk ends. Whether a question is satisfied is
 * stored in preferences under its id, and satisfying it can unlock another item.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ContributeActivity;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;

public class Question
{
	public String id;

	public String title;

	public String content;

	public String yesResponse;

	public String yesAction;

	String criterion;

	public String yesCancel;

	public Lesson lesson;

	public Item item,unlocks;

	public String yesOption;

	public String no;

	public String noResponse;

	public String noOption;

	public String yes;

	/**
	 * Stays -1 unless the question element has an askat attribute.
	 */
	public int askAt = -1;

	public int position;

	public int type = 0;

	/**
	 * PROGRESSION and INFO are values for type, while PRE and POST are values for position, so the
	 * shared numbers do not clash.
	 */
	public static final int PROGRESSION = 0;

	public static final int PRE = 0;

	public static final int POST = 1;

	public static final int INFO = 1;

	public static int qPos = 0;

	public boolean resets = false;

	String lessonName = null, itemName = null;

	public String toString()
	{
		return title;
	}

	public boolean isSatisfied()
	{
		// The preference holds the string form of the boolean, so a missing or "false" value reads
		// as not satisfied.
		return "true".equals(PreferenceHelper.getPreference(Sublime.appContext, "questionSatisfied" + id));
	}

	public void setSatisfied(boolean satisfied)
	{
		MLog.info("Setting satisfied to " + satisfied + " on " + this);
		PreferenceHelper.setPreference(Sublime.appContext, "questionSatisfied" + id, "" + satisfied);
		// Unlocking only happens on a true answer, and only when the Yes element named an item
		// that Item.getItem found.
		if(satisfied && unlocks != null)
		{
			Item currentBeforeUnlock = Library.getCurrentItem();
			currentBeforeUnlock.getNext();
			if(unlocks.isLocked())
			{
				MLog.info(this + " unlocks " + unlocks + " - unlocking.");
				unlocks.conditionalUnlock(true);
			}
			else
			{
				MLog.info(this + " unlocks " + unlocks + " but already unlocked.");
			}
		}
	}

	public boolean isAskable()
	{
		// A question is askable unless its criterion is "Not If Contributed" and isSubscribed()
		// reports a value above zero.
		return criterion == null || !"Not If Contributed".equals(criterion) || ContributeActivity.isSubscribed() <= 0;
	}

	boolean yesProgresses = true;

	public void onYes()
	{
		MLog.info("Yes to " + this);
		setSatisfied(true);
	}

	public void onYesAcked()
	{
		MLog.info("Yes Acked on " + this);
	}

	public void onNoAcked()
	{
		MLog.info("No Acked on " + this);
	}

	public void onNo()
	{
		MLog.info("No to " + this);
		// On a resetting question, a No brings the item's count back to 1, but only if the item
		// has a counter.
		if(resets && item.getCounter() != null)
		{
			MLog.info("No answered on resetting question.");
			item.setCount(1);
		}
		// Info questions count as satisfied whichever answer is given, while other questions are
		// satisfied only through onYes.
		if(type == INFO)
		{
			setSatisfied(true);
		}
	}

	static Document doc;

	public static void getXML(Context context) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// Resets the shared Lesson.nextIndex counter before a fresh parse.
			Lesson.nextIndex = 0;
			MLog.info("Using default library.");
			InputStream questionsStream = context.getResources().openRawResource(R.raw.questions);
			DocumentBuilder db = dbf.newDocumentBuilder();
			try
			{
				Question.doc = db.parse(new InputSource(new InputStreamReader(questionsStream)));
			}
			finally
			{
				questionsStream.close();
			}
			// Must run before finished, because finished links the last question that the walk
			// leaves in current.
			handleElement(Question.doc.getDocumentElement());
			finished();
		}
		catch(Exception e)
		{
			MLog.error(e.getMessage());
			throw e;
		}
	}

	private static String getText(Element el)
	{
		String ret = el.getTextContent();
		return ret.trim().replaceAll("    ", "").replaceAll("\n", " ").replaceAll("\t", "").replaceAll("@br", "\n").replaceAll("\n  ", "\n").replaceAll("\n ", "\n").replaceAll(" \n", "\n").replaceAll("\n\n\n\n", "\n\n").replaceAll("\n\n\n", "\n\n");
	}

	private void finish()
	{
		MLog.info("Finishing question " + this);
		lesson = Lesson.getLesson(lessonName);
		// Each item in the lesson whose name matches gets this question added, and this.item ends
		// up as the last match.
		for(Item item : lesson.items)
		{
			if(item.name.equals(itemName))
			{
				this.item = item;
				item.addQuestion(this);
			}
		}
	}

	private static void finished()
	{
		current.finish();
		MLog.info("Finished handling questions.");
	}

	static String lastLessonName, lastItemName;

	static Question current;

	private static void handle(Element el)
	{
		String type = el.getNodeName();
		String name = el.getAttribute("name");
		MLog.info("QuestionXML handling element " + type + " " + name);
		switch(type)
		{
			case "Lesson":
				lastLessonName = name;
				break;
			case "Item":
				lastItemName = name;
				break;
			case "Question":
				if(current != null)
				{
					current.finish();
				}
				current = new Question();
				current.lessonName = lastLessonName;
				current.itemName = lastItemName;
				// A non-numeric askat attribute makes parseInt throw, and the exception passes up
				// through handleElement and getXML.
				current.id = Library.getNullOrValue(el, "id");
				current.title = Library.getNullOrValue(el, "title");
				current.criterion = Library.getNullOrValue(el, "criterion");
				String askAtStr = Library.getNullOrValue(el, "askat");
				if(askAtStr != null)
				{
					current.askAt = Integer.parseInt(askAtStr);
				}
				String positionStr = Library.getNullOrValue(el, "position");
				// Any position value other than "pre", including a missing one, gives POST.
				if("pre".equals(positionStr))
				{
					current.position = PRE;
				}
				else
				{
					current.position = POST;
				}
				String typeStr = Library.getNullOrValue(el, "type");
				if("info".equals(typeStr))
				{
					current.type = INFO;
				}
				current.yesOption = Library.getValueWithDefault(el, "yes", "Yes");
				current.noOption = Library.getValueWithDefault(el, "no", "No");
				String resetsStr = Library.getNullOrValue(el, "resets");
				if("true".equals(resetsStr))
				{
					current.resets = true;
				}
				MLog.info("Current at end of Question is " + current);
				break;
			case "Content":
				MLog.info("Current is " + current);
				current.content = getText(el);
				break;
			case "Yes":
				current.yes = getText(el);
				current.yesResponse = Library.getValueWithDefault(el, "response", "Got It!");
				current.yesAction = Library.getNullOrValue(el, "action");
				current.yesCancel = Library.getNullOrValue(el, "cancel");
				String unlocksStr = Library.getNullOrValue(el, "unlocks");
				if(unlocksStr != null)
				{
					current.unlocks = Item.getItem(unlocksStr);
					if(current.unlocks != null)
					{
						current.unlocks.setUnlockingQuestion(current);
					}
				}
				String progresses = Library.getNullOrValue(el, "progression");
				// Only an explicit progression="false" clears yesProgresses, which otherwise stays
				// true.
				if("false".equals(progresses))
				{
					current.yesProgresses = false;
				}
				break;
			case "No":
				current.no = getText(el);
				current.noResponse = Library.getValueWithDefault(el, "response", "Got It!");
				break;
			case "Library":
				break;
			case "Questions":
				break;
		}
	}

	private static void handleElement(Element el)
	{
		try
		{
			handle(el);
			Element child = Library.getFirstElementChild(el);
			if(child != null)
				handleElement(child);
			Element sibling = Library.getNextElementSibling(el);
			if(sibling != null)
				handleElement(sibling);
		}
		catch(Exception e)
		{
			MLog.error("Error while processing " + el, e);
			throw e;
		}
	}
}
