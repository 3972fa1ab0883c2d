/*
 * Loads the lesson and item tree from library XML into one static instance, and writes the DOM
 * back whenever state changes. initLibrary tries up to three sources in turn: the library file
 * named by the currentLibraryFile preference, then the other file of the A/B pair, then the
 * bundled raw resource. Parsing walks the elements in document order through handleElement and
 * handle, building lessons and items and chaining each item to the next. finished then closes the
 * last lesson and picks the current item. Setters update attributes on the kept DOM and call
 * onChange, which writes it to the alternate file so the copy last read survives.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.app.Activity;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Player;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

/**
 * Holds the lessons and items read from the library XML.
 * 
 * When it is updated it writes it out again.
 */
public class Library {
	Activity				context;
	ArrayList<Lesson>		lessons;
	Document 				doc;
	Element					libraryElement;
	/**
	 * The item the player is on. It is restored from the Library element's currentItem attribute,
	 * or else it is the first item parsed.
	 */
	private static Item 		currentItem;
	String 						currentItemStr = null;
	/**
	 * First Item element in document order; getNextTxt compares against it to decide whether to
	 * show the start prompt.
	 */
	static Item 				firstItem;
	/**
	 * Previous item during parsing, used to chain items that have no explicit next.
	 */
	Item 						lastItem;
	Item 						next;
	ArrayList<Item>				items;
	Lesson 						lesson;
	HashMap<String, Lesson> 	lessonsByName;
	static String				path = null;
	static Library 				instance = null;
	HashMap<Lesson, List<Item>> itemsByLesson;
	/**
	 * While true, onChange skips writing. It is set around each load attempt so that parsing
	 * doesn't rewrite the file being read.
	 */
	public static boolean		dontWriteOnChange = false;
	/**
	 * Library-wide unclocks time for meditation items, held as epoch milliseconds in the
	 * medUnclocks attribute.
	 */
	static Date 				medUnclocks = null;

	
	public static void init(Activity context) {
		initLibrary(context);
		try {
			Question.getXML(context);
		} catch (Exception ex) {
			MLog.error("Exception processing questions.",ex);
		}
	}
	
	private static void initLibrary(Activity context) {
		// Attempts 1 and 2 read stored files and attempt 3 reads the bundled resource; the loop
		// stops at the first attempt that throws nothing. A failing attempt leaves
		// dontWriteOnChange true until a later attempt resets it.
		for (int i=1 ; i<4 ; i++) {
			MLog.info("Attempting to read library " + i);
			try {
				// A fresh instance per attempt discards lessons and items half-built by a failed
				// attempt.
				instance = new Library();
				instance.context = context;
				dontWriteOnChange  = true;
				instance.getXML(i);
				dontWriteOnChange = false;
			} catch (Throwable ex) {
				MLog.error("Exception processing library file on attempt " + i + "!",ex);
				continue;
			}
			break;
		}
	}
	
	public static ArrayList<Lesson> getLessons() {
		return instance.lessons;
	}
	
	public static HashMap<Lesson, List<Item>> getItemsByLesson() {
		return instance.itemsByLesson;
	}
	
	public void getXML(int attempt) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Static state survives across attempts, so it is reset here. nextIndex restarts so
			// that lesson indexes begin at 0 in file order.
			Lesson.nextIndex = 0;
			firstItem = null;
			currentItem = null;
			InputStream is;
			if (attempt==3) {
				MLog.info("Using default library.");
				is = context.getResources().openRawResource(R.raw.library);
			} else {
				// Attempt 2 also flips the stored preference to the other file, so a successful
				// read there makes that file the current one.
				File lf = getLibraryFile(attempt);
				if ((lf == null) || !lf.exists()) {
					throw new NullPointerException("No library file found attempt " + attempt + " currentLibraryFile " +  PreferenceHelper.getPreference(context,"currentLibraryFile"));
				} else {
					MLog.info("Using stored library " +  PreferenceHelper.getPreference(context,"currentLibraryFile"));
				}
				is = new FileInputStream(lf);
			}
			lessons = new ArrayList<Lesson>();
			itemsByLesson=new HashMap<Lesson, List<Item>>();
			DocumentBuilder builder = factory.newDocumentBuilder();
			try {
				doc = builder.parse(new InputSource(new InputStreamReader(is)));
			} finally {
				is.close();
			}
			// Handling starts only after the whole file is parsed. finished must follow the walk
			// because a lesson is otherwise finished only when the next Lesson element starts.
			handleElement(doc.getDocumentElement()); 
			finished();
		} catch (Exception ex) {
			MLog.error(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Skips text and comment nodes to reach an element. Returns null when el has no element child.
	 */
	public static Element getFirstElementChild(Element el) {
		Node n=el.getFirstChild();
		if (n!=null) {
			while (!(n instanceof Element)) {
				n=n.getNextSibling();
				if (n==null) break;
			}
			return (Element)n;
		} else return null;
	}
	/**
	 * Same scan over the following siblings; returns null at the end of the parent's children.
	 */
	public static Element getNextElementSibling(Element el) {
		Node n=el.getNextSibling();
		if (n!=null) {
			while (!(n instanceof Element)) {
				n=n.getNextSibling();
				if (n==null) break;
			}
			return (Element)n;
		} else return null;
	}

	/**
	 * On the Library element set the path; on a Lesson start a new lesson; on an Item set the current item and the next item.
	 * @param el
	 */
	private void handle(Element el) {
		String type    = el.getNodeName();
		String name = el.getAttribute("name");
		MLog.info("LibraryXML handling element " + type + " " + name);
		switch (type) {
			case "Library": {
				MLog.info("LibraryXML: Library Element.");
				path = el.getAttribute("path");
				this.libraryElement = el;
				currentItemStr = Library.getNullOrValue(el, "currentItem");
				MLog.info("CurrentItemStr is " + currentItemStr);
				String medUnclocksStr = Library.getNullOrValue(el,  "medUnclocks");
				if (medUnclocksStr!=null) {
					MLog.info("Med unclocks is " + medUnclocksStr);
					// The attribute holds epoch milliseconds, as written by setMedUnclocks. A
					// non-numeric value throws and fails this load attempt.
					medUnclocks = new Date(Long.parseLong(medUnclocksStr));
				}
				break;
			}
			case "Lesson":{
				// The previous lesson's item list is complete only once the next Lesson element
				// arrives.
				if (lesson!=null) {
					lesson.finish(items);
				}
				lesson = new Lesson(name);
				lessons.add(lesson);
				lesson.element = el;
				items = new ArrayList<Item>();
				break;	
			}
			case "Item": {
				Item item = new Item(name);
				item.element = el;
				if (firstItem == null) firstItem = item;
				String lockState = el.getAttribute("lockState");
				String downloadState = el.getAttribute("downloadState");
                // Lock state initial
				if ("unlocked".equals(lockState)) {
                    item.setLocked(false);
                }
				// Unlocks date/time
				String unclocksStr=el.getAttribute("unclocks");
				// DOM getAttribute returns an empty string for a missing attribute, so an item
				// without unclocks gets -1.
				if (unclocksStr!=null) {
					if ("".equals(unclocksStr)) {
						item.setUnclocks(-1L);
					} else {
						item.setUnclocks(Long.parseLong(unclocksStr));
					}
				}

				// Next
				String nextStr = getNullOrValue(el, "next");

				if (nextStr != null) {
					MLog.info("Got nextStr " + nextStr);
                    item.setNext(Item.getItem(nextStr));
					MLog.info("Setting next to " + item.getNext() + 	" on " + item);
                }
				// Next if unlocked
				nextStr=Library.getNullOrValue(el,  "nextIfUnlocked");
				if (nextStr!=null) {
					item.nextIfUnlocked = Item.getItem(nextStr);
					MLog.info("Setting nextIfUnlocked to " + item.nextIfUnlocked + 	" on " + item);
				}
				// Next if locked
				nextStr=Library.getNullOrValue(el,  "nextIfLocked");
				if (nextStr!=null) {
					item.nextIfLocked = Item.getItem(nextStr);
					MLog.info("Setting nextIfLocked to " + item.nextIfLocked + 	" on " + item);
				}
				//Last item
				if ((lastItem!=null)&&(lastItem.getNext()==null)) {
					lastItem.setNext(item);
				}
				lastItem=item;
				item.lesson=lesson;
				String filePath = Library.getNullOrValue(el, "filePath");
				MLog.info("File path is " + filePath);
				item.setFilePath(filePath);
				// A recorded filePath counts as downloaded even when downloadState is not
				// downloaded.
				if ("downloaded".equals(downloadState) || (filePath != null)) {
					item.setDownloadState(Item.DOWNLOADED);
					item.setPercentDownloaded(100);
				}
				// The name is matched against the Library element's currentItem. If several items
				// share that name, the last one parsed wins.
				if (item.name.equals(currentItemStr)) {
					MLog.info("Found currentItem " + item);
					currentItem = item;
				}
				//Counter, if set
				String counter = el.getAttribute("counter");
				if ((counter!=null) && !"".equals(counter)) {
					item.setCounter(counter);
				}
				item.uriPath = el.getAttribute("uri");
				item.element = el;

				String clocks=el.getAttribute("clocks");
				if ("true".equals(clocks)) {
					item.setClocks(true);
				}

				items.add(item);
				break;
			}

		}
	}
	
	/**
	 * Pre-order walk: the element, then its whole subtree, then its next sibling, so handle sees
	 * elements in document order. Each sibling adds a recursion level. An exception is logged at
	 * every level it passes through and is then rethrown.
	 */
	private void handleElement(Element el) {
		try {
			handle(el);
			Element child = getFirstElementChild(el);
			if (child!=null) {
				handleElement(child);
			}
			Element nextNode = getNextElementSibling(el);
			if (nextNode!=null) {
				handleElement(nextNode);
			}
		} catch (Exception ex) {
			MLog.error("Error while processing " + el,ex);
			throw ex;
		}
	}
	
	/**
	 * Closes the last lesson, which no following Lesson element finishes. Falls back to the first
	 * item when no item's name matched currentItem.
	 */
	private void finished() {
		MLog.info("LibraryXML Finished");
		this.lesson.finish(this.items);
		if (currentItem==null) {
			currentItem = firstItem;
		}
	}
	
	public static void onChange() {
		if (!dontWriteOnChange) {
			// The Throwable is logged only to record which caller triggered the write.
			MLog.info("Library changed.",new Throwable());
			if (instance == null) {
				MLog.error("Null instance!");
			} else {
				instance.writeLibrary();
			}
		}
	}
	
	/**
	 * Returns null when the preference was never set. The stored-file attempts then fail and
	 * loading falls through to the bundled library.
	 */
	private File getLibraryFile(int attempt) {
		File dir=context.getFilesDir();
		File lf;
		String currentLibraryFile= PreferenceHelper.getPreference(context,"currentLibraryFile");
		if (currentLibraryFile == PreferenceHelper.DEFAULT_VALUE) {
			lf = null;
		} else {
			if (attempt == 2) {
				//Try other file.
				if ("A".equals(currentLibraryFile)) {
					currentLibraryFile = "B";
				} else {
					currentLibraryFile = "A";
				}
				PreferenceHelper.setPreference(context,"currentLibraryFile", currentLibraryFile);
			}
			// Files live in the app's private files directory as libraryA.xml or libraryB.xml.
			lf = new File(dir.getAbsolutePath()+"/library"+currentLibraryFile+".xml");
		}
		return lf;
	}
	
	/**
	 * Flips the preference before writing, so the next load reads the newest file. With current A
	 * this returns libraryB.xml and stores B; any other value, including unset, gives A.
	 */
	private File getNextLibraryFileForWrite() {
		String currentLibraryFile = PreferenceHelper.getPreference(context, "currentLibraryFile");
		if ("A".equals(currentLibraryFile)) {
			currentLibraryFile="B"; 
		} else {
				currentLibraryFile = "A";
		}
		PreferenceHelper.setPreference(context, "currentLibraryFile", currentLibraryFile);
		File dir = context.getFilesDir();
		return new File(dir.getAbsolutePath()+"/library"+currentLibraryFile+".xml");
	}
	
	/* Writes the library to the other of the two library files, so the previous version is kept.
	 */
	private synchronized void writeLibrary() {
		if (doc == null) {
			MLog.error("Null document!");
		} else {
			MLog.info("About to write library ");
			try {
				TransformerFactory tFactory =
						TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				// Only the target file's old contents are dropped; the file last read stays
				// untouched.
				File lf = getNextLibraryFileForWrite();
				if (lf.exists()) {
					lf.delete();
				}
				MLog.info("Writing library.");
				FileOutputStream out = new FileOutputStream(lf);
				try {
					StreamResult sr = new StreamResult(out);
					transformer.transform(source, sr);
				} finally {
					out.close();
				}
			} catch (Exception ex) {
				MLog.error("Exception writing library",ex);
				return;
			}
		}
	}
	/**
	 * Maps an empty or missing attribute to null, since DOM getAttribute returns an empty string
	 * for both.
	 */
	public static String getNullOrValue(Element el, String name) {
		return  getValueWithDefault(el,  name, null);
	}

	public static String getValueWithDefault(Element el, String name, String def) {
		String value = el.getAttribute(name);
		if ("".equals(value)) {
			value = def;
		}
		return value;
	}

	/**
	 * Both static entry points only log when no library instance is loaded.
	 */
	static void delete(Item item) {
		if (instance==null) {
			MLog.error("Null instance!");
		} else {
			instance.doDelete(item);
		}
	}	
	
	static void save(Item item, ParcelFileDescriptor desc) throws Exception {
		if (instance==null) {
			MLog.error("Null instance!");
		} else {
			instance.doSave(item,desc);
		}		
	}
	
	/**
	 * Copies the descriptor into the item's file and records the path, adding .ogg when absent:
	 * uriPath intro gives /lessons/intro.ogg. Failure sets download state ERROR and rethrows.
	 */
	void doSave(Item item, ParcelFileDescriptor desc) throws Exception{
		try {
			File f = item.getFile();
			MLog.info("Saving to " + f.getAbsolutePath());
			// transferTo copies the descriptor's whole content, from offset 0, into the item's
			// file.
			FileChannel inChannel = new FileInputStream(desc.getFileDescriptor()).getChannel();
			FileChannel outChannel = null;
			try {
				outChannel = new FileOutputStream(f).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inChannel != null) inChannel.close();
				if (outChannel != null) outChannel.close();
			}
			String path = "/lessons/" + item.uriPath;
			if (!path.endsWith(".ogg")) {
				path+=".ogg";
			}
			item.setFilePath(path);
                if (f.exists()) {
                    MLog.info("Saved file DOES exist");
                } else {
                    throw new IOException("Saved file does not exist!");
                }
        } catch (Exception ex) {
            MLog.error("Exception saving " + item,ex);
            item.setDownloadState(Item.ERROR);
			throw ex;
        }
	}
	
	void doDelete(Item item) {
		MLog.info("Deleting file for " + item);
		File f = item.getFile();
        if (f.exists()) {
        	f.delete();
        }
        // The file path is cleared even when no file was on disk.
        item.setFilePath(null);
	}

	public static String getNextTxt() {
		MLog.info("Current Item "+ currentItem + " First Item " + firstItem + " " + (currentItem==firstItem)
				+ " " + Model.getActivityState());
		// The start prompt shows only for the first item in activity state NOT_INITIALISED or
		// READY; otherwise a position above zero means resuming.
		if (currentItem==firstItem) {
			switch (Model.getActivityState()) {
			case ActivityState.NOT_INITIALISED :
			case ActivityState.READY : return "Tap to Sublime";
			}
		}		
		//In progress
		return (Player.currentPosition > 0) ? ("Tap to continue:\n" + currentItem) : ("Next up:\n" + currentItem);
	}

	public static Item getCurrentItem() {
		return currentItem;
	}

	/**
	 * Only a different item triggers a write. The change is also set on the Library element's
	 * currentItem attribute so the next load restores it. Needs a loaded instance.
	 */
	public static void setCurrentItem(Item item) {
		if (item==null) {
			MLog.info("Cannot set current item to null.");
		} else {
			MLog.info("Setting current item to " + item);
			if (currentItem!=item) {
				currentItem=item;
				instance.libraryElement.setAttribute("currentItem", item.name);
				onChange();
			}
		}
	}
	
	
	/**
	 * Get the unclocks date for the current item.
	 */
	public static Date getUnclocks() {
		// Meditation items share medUnclocks, which is returned only while ClockManager reports
		// meditations clocked. Other items return their own date only when they are clocked. The
		// result is null when there is no current item or no clock applies.
		Date date = null;
		if (currentItem!=null) {
			if (currentItem.isMeditation()) {
				if (ClockManager.isMedClocked()) {
					date = medUnclocks;
				}
			} else {
				//Not a meditation...
				if (currentItem.isClocked()) {
					date=currentItem.getUnclocksDate();
				}
			}
		}
		return date;
	}

	public static void setMedUnclocks(Date medUnclocksNew) {
		// Mirrors the value into the DOM as epoch milliseconds, or removes the attribute for null,
		// so handle reads it back on the next load.
		Library.medUnclocks  = medUnclocksNew;
		if (medUnclocks!=null) {
			instance.libraryElement.setAttribute("medUnclocks", "" + medUnclocks.getTime());
		} else {
			instance.libraryElement.removeAttribute("medUnclocks");
		}
		onChange();
	}

	
}
