/*
 * Runs the main meditation player screen and drives playback of the library's current item through
 * a Player. It binds the mandala, logo, clock, seek bar, lock button and info text from the
 * sublime layout, then sizes them to the visible window in three posted passes. Taps on the
 * mandala, logo or info move the shared Model activity state between READY, PLAYING and PAUSED,
 * and updateDisplay re-syncs the views after each change. Items not yet downloaded are fetched
 * first, with this activity listening on the item so play starts once it arrives. Questions
 * attached to an item are shown as chains of alerts: question 0 before playing and question 1
 * after completion.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.CircleFillView;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Clock;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Info;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.ItemButton;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Logo;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Mandala;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Seeker;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.ClockManager;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Downloader;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Question;

public class Sublime extends BillingActivity
	implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
				Item.ItemListener, android.view.View.OnLongClickListener
{
	/**
	 * Loads brightness (default 80) and the mandala animation flag (default true) from the default
	 * shared preferences into the static fields. It runs on every resume, so changes saved while
	 * this screen was hidden take effect when it returns.
	 */
	public void readPreferences()
	{
		MLog.info("Reading preferences.");
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		brightness = sharedPref.getInt("brightness", 80);
		animateMandala = sharedPref.getBoolean("animate_mandala", true);
		MLog.info("Preferences "+animateMandala+" "+brightness);
	}

	public static boolean animateMandala = true;
    public static int brightness = 80;

	/**
	 * Wall-clock time in milliseconds of the latest onCreate; -1 until the first one.
	 */
	public static long lastCreate = -1;
	/**
	 * True from onCreate until onResume, and again from onPause. While it is set, startPlaying
	 * refuses to start and updateDisplay skips its view work.
	 */
	public static boolean paused = true;
	public static Context appContext = null;
	/**
	 * Most recently created activity; statUpdateDisplay posts through it.
	 */
	public static Sublime instance = null;
	/**
	 * Time of the last swap between lock button and mandala; doTransitions measures 1000 ms from
	 * it.
	 */
	public static long transTimeout = -1;
	public static String packageName = "uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises";
	/**
	 * When set, the next onResume clears it and skips a pending playOnResume start once.
	 */
	static boolean dontPlayOnResume = false;
	public static final int PLAY_LESSON = 10;
	public static final int CONTRIBUTE = 11;
	public static final int SETTINGS = 12;
	/**
	 * Display density scale factor, copied from metrics in onCreate.
	 */
	static float logicalDensity;
	
	Mandala mandala;
	Logo logo;
	Seeker seeker;
	View seekerLayout;
	public Clock clock;
	CircleFillView circleFill;
	LinearLayout infoLayout;
	Downloader downloader;
	BroadcastReceiver downloadReceiver;
	DisplayMetrics metrics;
	View masterLayout;
	ImageButton libraryButton;
	
	public void onCreate(Bundle savedInstanceState)
	{
		MLog.info("Created.");

		instance = this;
		appContext = getApplicationContext();
        paused = true;

        lastCreate = System.currentTimeMillis();
        ClockManager.activity = this;
       
		// With readAgain false, default values are written only where no value is stored yet, so
		// readPreferences sees saved choices rather than the defaults.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        logicalDensity = metrics.density;

		// Metrics and density are read before super.onCreate. setContentView then runs grab and
		// updateDisplay; because paused is still true, only the base part of updateDisplay runs.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sublime);

		downloader = new Downloader(this);
		// The download-complete receiver is registered at most once. onDestroy unregisters it and
		// nulls the field, so each registration is paired with exactly one unregister.
		if(downloadReceiver == null)
		{
			downloadReceiver = downloader.createReceiver();
			registerReceiver(downloadReceiver,
		          new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		
		Library.init(this);
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		if(downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	/**
	 * Only the main layout triggers binding and a display refresh; any other layout id passes
	 * straight to the base class.
	 */
	public void setContentView(int layoutID)
	{
		super.setContentView(layoutID);
		if(layoutID == R.layout.sublime)
		{
			grab();
			updateDisplay();
		}		
	}

	/**
	 * Static entry point that posts updateDisplay onto the instance's handler, so the views are
	 * touched on the handler's thread whatever thread calls this. It does nothing before an
	 * instance exists.
	 */
	public static void statUpdateDisplay()
	{
		if(instance != null && instance.mHandler != null)
			instance.mHandler.post(new Runnable()
									{
										public void run()
										{
											instance.updateDisplay();
										}
									});
	}
	
    /**
     * Created along with the activity and bound to the looper of the thread that constructs it. It
     * is used by statUpdateDisplay and by the delayed ItemPlayer start.
     */
    Handler mHandler = new Handler();
    
	public void onPause()
	{
		MLog.info("Paused.");
		
		super.onPause();

		// paused is set before the clock and animation stop, so the closing updateDisplay runs
		// only its base part.
		paused = true;

		clock.stopTicking();
		
		mandala.stopAnimating();
		
		updateDisplay();
	}

	public void onResume()
	{
		MLog.info("Resumed.");
		
		super.onResume();

		// Preferences are read and paused cleared before any start attempt, because startPlaying
		// refuses to run while paused is true.
		readPreferences();
		paused = false;

		// Only NOT_INITIALISED is promoted to READY; every other state survives the pause and
		// resume untouched.
		switch(Model.getActivityState())
		{
		case ActivityState.NOT_INITIALISED:
			Model.setActivityState(ActivityState.READY);
			break;
		}

		checkSubs();

		// onActivityResult runs before onResume while paused is still true. It sets playOnResume,
		// its own startPlaying call returns early, and the flag remains set, so the lesson
		// actually starts here.
		if(dontPlayOnResume)
		{
			dontPlayOnResume = false;
		}
		else if(playOnResume)
		{
			startPlaying();
		}
		
		updateDisplay();
	}

	public void onBackPressed()
	{
		// PLAYING falls through into the PAUSED case after pausing, so both end at READY without
		// leaving the screen. The player object is kept, and a later startPlaying finds it and
		// continues it.
		switch(Model.getActivityState())
		{
		case ActivityState.PLAYING: pausePlaying();
		case ActivityState.PAUSED:
			Model.setActivityState(ActivityState.READY);
			updateDisplay();
			break;
		default:
			super.onBackPressed();
		}
	}
	
	/**
	 * In developer mode, a long press on the info text resets all items. The press is always
	 * consumed.
	 */
	public boolean onLongClick(View v)
	{
		MLog.info("Long click on "+v);
		
		if(Settings.developerMode)
		{
			if(v == info)
			{
				Item.resetAll();
				updateDisplay();
			}
		}
		
		return true;
	}
	
	public void grab()
	{
		MLog.info("Grabbing display.");
		View vMandala = findViewById(R.id.mandala);
		// Comparing the bound mandala with the one found in the hierarchy means the rebinding work
		// happens only when a new layout has been inflated.
		if(mandala != vMandala)
		{
			super.grab();
		
			mandala = (Mandala)vMandala;
			mandala.activity = this;
			mandala.setOnClickListener(this);
			logo = (Logo)findViewById(R.id.logo);
			logo.setOnClickListener(this);
			
			clock = (Clock)findViewById(R.id.clock);
			clock.activity = this;
			clock.mode = Clock.TIMER;
			
			seeker = (Seeker)findViewById(R.id.seeker);
			seeker.setOnTouchListener(this);
			seeker.setOnSeekBarChangeListener(this);
			seekerLayout = findViewById(R.id.seekerLayout);
			seeker.layout = seekerLayout;
	
			lockButton = (ItemButton)findViewById(R.id.lock);
			
			info = (Info)findViewById(R.id.info);
			info.setOnClickListener(this);
			info.setOnLongClickListener(this);
			
			infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
			
			libraryButton = (ImageButton)findViewById(R.id.libraryButton);
			libraryButton.setOnClickListener(this);
			
			masterLayout = findViewById(R.id.masterFrame);

			// Resizing is posted so that it runs after the first layout pass, when the views have
			// real sizes.
			info.post(new Runnable() {
				public void run() {
					resizeDisplay();
				}
			});
		}
	}
	
	Question question;
	int lastBackgroundBrightnessSet = -1;
	
	/**
	 * Filled by resizeDisplay and read by continueResize, which must therefore run after it.
	 */
	Rect visibleFrame = null;
	
	/**
	 * The size tier comes from the visible height: above 2000 px gives 5, above 1500 gives 4,
	 * above 1000 gives 3, above 400 gives 2, otherwise 1. For example, 1200 px gives tier 3.
	 */
	public void resizeDisplay()
	{
		visibleFrame = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		
		int sizeTier = 1;
		if(visibleFrame.height() > 2000)
			sizeTier = 5;
		else if(visibleFrame.height() > 1500)
			sizeTier = 4;
		else if(visibleFrame.height() > 1000)
			sizeTier = 3;
		else if(visibleFrame.height() > 400)
			sizeTier = 2;
		
		MLog.info("Logo width is "+logo.getWidth()+" "+logo.getHeight());
		if(logo.getVisibility() != View.GONE)
		{
			logo.doBlockHeight(sizeTier);
			logo.requestLayout();
		}
		
		if(clock.getVisibility() != View.GONE)
		{
			// The clock block is min(width/40, height/60), and at least 5. For example, 1080x1920
			// gives min(27, 32) = 27.
			double d = visibleFrame.width()/40.0;
			d = Math.min(d, visibleFrame.height()/60.0);
			clock.doBlockHeight((int)Math.max(d, 5), sizeTier);
			clock.requestLayout();
		}
		
		// continueResize is posted so that it reads logo and clock positions after the relayout
		// requested above.
		logo.post(new Runnable() {
			public void run() {
				continueResize();
			}
		});
	}
	
	/**
	 * Makes the view a square of desHeight. Under LinearLayout params, the top margin is x. The
	 * bottom margin is the master padding plus x when the seeker is hidden; otherwise it is the
	 * padding minus x, raised to no less than the padding.
	 */
	public void doMandalaLayout(int x, int desHeight, View mandala)
	{
		ViewGroup.LayoutParams params = mandala.getLayoutParams();
		params.height = desHeight;
		params.width = desHeight;

		if(params instanceof LinearLayout.LayoutParams)
		{
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
			int bottom = masterLayout.getPaddingTop();
			if(seeker.getVisibility() != View.VISIBLE)
				bottom += (int)x;
			else
			{
				bottom -= (int)x;				
				if(bottom < masterLayout.getPaddingTop())
					bottom = masterLayout.getPaddingTop();
			}
			lp.setMargins(0, (int)x, 0, bottom);
		}
		
		MLog.info("Mandala params "+params.width+" "+params.height);
		mandala.setLayoutParams(params);
	}
	
	/**
	 * Both mandala and lock button get the same square, so swapping their visibility does not
	 * shift the layout. thing is whichever one is currently shown.
	 */
	public void continueResize()
	{
		if(android.os.Build.VERSION.SDK_INT >= 11)
			MLog.info("Logo width is "+logo.getWidth()+" "+logo.getHeight()+" "+logo.getX()+" "+logo.getY()+" "+lockButton.getVisibility()+" "+mandala.getVisibility());
		
		View thing = mandala;
		View otherThing = lockButton;
		if(lockButton.getVisibility() != View.GONE)
		{
			thing = lockButton;
			otherThing = mandala;
		}
		
		int top = visibleFrame.top;
		MLog.info("Window size is "+visibleFrame.width()+" "+visibleFrame.height());
		MLog.info("Mandala top is "+thing.getTop()+" height "+thing.getHeight());
		
		// The margin is half the library button's bottom edge. For example, a width of 1080, a
		// button bottom of 120 and padding of 20 give x = 60 and desHeight = 1080 - 120 - 20 =
		// 940.
		double x = 0.5 * libraryButton.getBottom();
		int desHeight = (int)(visibleFrame.width()-2*x - masterLayout.getPaddingTop());

		// A 1920/1080 window has aspect 1.78, which is at least 1.55, so 940 stays. A 1440/1080
		// window has aspect 1.33, which gives 940 * 1.333 * 0.9 / 1.55, about 727. Tall windows
		// under 800 px are cut to 80%.
		double aspect = visibleFrame.height()/(double)visibleFrame.width();
		MLog.info("Window aspect is "+aspect);
		if(aspect >= 1.55)
		{
			if(visibleFrame.height() < 800)
				desHeight = (int)(desHeight*0.8);
		}
		else
		{
			desHeight = (int)(desHeight*aspect*0.9/1.55);
		}

		MLog.info("DesHeight is "+desHeight);
		
		doMandalaLayout((int)x, desHeight, thing);
		doMandalaLayout((int)x, desHeight, otherThing);
		
		mandala.strokeWidth = -1;
		thing.invalidate();
		
		if(android.os.Build.VERSION.SDK_INT >= 11)
			MLog.info("Logo width is "+logo.getWidth()+" "+logo.getHeight()+" "+logo.getX()+" "+logo.getY());
		thing.post(new Runnable() {
			public void run() {
				finishResize();
			}
		});
	}
	
	/**
	 * Uses a fresh visible frame and gives the info area whatever height lies below the logo, or
	 * below the clock when the logo is gone, less twice the library button's top offset.
	 */
	public void finishResize()
	{
		Rect visibleFrame = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		
		int top = visibleFrame.top;
		MLog.info("Window size is "+visibleFrame.width()+" "+visibleFrame.height()+" "+top);
		if(android.os.Build.VERSION.SDK_INT >= 11)
			MLog.info("Logo is now at "+logo.getY());
		View thing = logo;
		if(logo.getVisibility() == View.GONE && clock.getVisibility() != View.GONE)
			thing = clock;
		double remaining = visibleFrame.height()-thing.getBottom()-2*libraryButton.getTop();
		
		// When that space is smaller than the info view, the area becomes the info height plus 20
		// px, so the text is never squeezed below its own height.
		if(remaining < info.getHeight())
			remaining = info.getHeight()+20;

		ViewGroup.LayoutParams params = infoLayout.getLayoutParams();
		params.height = (int)remaining;
		infoLayout.setLayoutParams(params);

		MLog.info("Remaining: "+remaining+" "+visibleFrame.height()+" "+remaining/visibleFrame.height()+" Density "+metrics.density);
		// Text size is remaining/5.5 but not below 12 dp in pixels, then capped at max_info_size
		// times density. For example, remaining 440 at density 3 gives max(80, 36) = 80 px before
		// the cap.
		float size = (float)Math.max(remaining/5.5, 12*metrics.density);
		if(remaining/visibleFrame.height() > 6)
			size = (float)Math.max(remaining/7.5, 12*metrics.density);

		size = Math.min(size, getResources().getDimension(R.dimen.max_info_size)*metrics.density);
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		infoLayout.requestLayout();

		// Wobbling starts here only when Mandala does not manage its own animation.
		if(!Mandala.manageAnim)
			mandala.startWobbling();
	}
	
	public void onLogoClick()
	{
		MLog.info("Digit has passed click to Sublime activity");
		onMandalaClick();
	}
	
	/**
	 * Info taps are ignored while playing or paused. In developer mode, a tap while playing first
	 * ends the lesson as if it had completed, and a tap while locked unclocks the meditations. Any
	 * other state starts playback.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.logo:
			MLog.info("Digit of logo clicked");
			onMandalaClick();
			break;
		case R.id.mandala:
			onMandalaClick();
			break;
		case R.id.info:
			MLog.info("Info clicked.");
			switch(Model.getActivityState())
			{
			case ActivityState.PLAYING:
				if(Settings.developerMode)
				{
					stopPlaying();
					onPlaybackComplete();
				}
				// fall through
			case ActivityState.PAUSED:
				MLog.info("Ignoring.");
				break;
			case ActivityState.LOCKED:
				if(Settings.developerMode)
				{
					ClockManager.unclockMeditations();
					if(Library.getCurrentItem().isClocked())
						Library.getCurrentItem().setUnclocks(-1);
					
					MLog.info("Status is now "+ActivityState.getCodeName(Model.getActivityState()));
				}
				break;
			default:
				startPlaying();
			}
			break;
		case R.id.libraryButton:
			onLibraryClick(v);
			break;
		}
	}

	/**
	 * Only VISIBLE views become INVISIBLE, so views that are GONE keep taking no layout space.
	 */
	private void hideIfVisible(View v)
	{
		if(v.getVisibility() == View.VISIBLE)
			v.setVisibility(View.INVISIBLE);
	}
	
	public void onLibraryClick(View v)
	{
		MLog.info("Library clicked.");

		hideUI();
		
		Intent intent = new Intent(this, LibraryActivity.class);
		startActivityForResult(intent, PLAY_LESSON);
		
	}
	
	private void hideUI()
	{
		hideIfVisible(mandala);
		hideIfVisible(seeker);
		
		hideIfVisible(clock);
		
		hideIfVisible(logo);
		hideIfVisible(lockButton);
		hideIfVisible(info);
	}
	
	public void contribute()
	{
		contribute(false);
	}
	
	/**
	 * The static fields on ContributeActivity are set before it starts, so it opens in its INIT
	 * state with the requested back option.
	 */
	public void contribute(boolean hasBack)
	{
		MLog.info("Contribution clicked.");
		
		hideUI();
		
		ContributeActivity.hasBack = hasBack;
		ContributeActivity.contribState = ContributeActivity.INIT;
		Intent intent = new Intent(this, ContributeActivity.class);
		startActivityForResult(intent, CONTRIBUTE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // The returned data is read only on RESULT_OK; any other result from the library leaves
	    // playback as it was.
	    if(requestCode == PLAY_LESSON)
	    {
		    if(resultCode == RESULT_OK)
		    {
		    	String returnedResult = data.getData().toString();
		    	MLog.info("SubPlayer Library says play "+returnedResult);
		    	stopPlaying();
		    	playOnResume = true;
		        startPlaying();
		    }
	    }
	    else if(requestCode == CONTRIBUTE)
	    {
	    	MLog.info("Contribute returned "+data);
	    }
	}

	/**
	 * Releases any player. The shared position is reset to 0 and the state set to READY even when
	 * there was no player.
	 */
	public void stopPlaying()
	{
		if(player != null)
		{
			MLog.info("SubPlayer releasing old player "+player);
    		player.onPause();
			player.release();
			player = null;
		}
		
		Player.currentPosition = 0;
		Model.setActivityState(ActivityState.READY);
	}
	
	/**
	 * Tapping the mandala steps the state machine: READY starts, PLAYING pauses, PAUSED continues,
	 * and LOCKED explains the lock. The finally block refreshes the display even if a branch
	 * throws.
	 */
	public void onMandalaClick()
	{
		MLog.info("Mandala clicked: "+ActivityState.getCodeName(Model.getActivityState()));

		try
		{
			switch(Model.getActivityState())
			{
			case ActivityState.NOT_INITIALISED:
				MLog.info("Still init.");
				break;
			case ActivityState.READY:
				MLog.info("Currently Ready.");
				startPlaying();
				break;
			case ActivityState.PLAYING:
				MLog.info("Currently playing.");
				pausePlaying();
				break;
			case ActivityState.PAUSED:
				MLog.info("Currently paused.");
				continuePlaying();
				break;
			case ActivityState.LOCKED:
	    		Item item = Library.getCurrentItem();
				LibraryActivity.doToastForLockedItem(this, item);
	   			break;
			}
		}
		finally
		{
			updateDisplay();
		}
	}
	
	/**
	 * True once at least 1000 ms have passed since the last swap. For example, after a swap at
	 * time t it returns false until t + 1000.
	 */
	public static boolean doTransitions()
	{
		return System.currentTimeMillis()-transTimeout >= 1000;
	}
	
	public Player player;
	boolean playOnResume = false;
	
	/**
	 * Checks run in order: a current item exists, the screen is not paused, question 0 is askable,
	 * no player already exists, and the item is not locked. Only then does the download state
	 * decide between fetching and playing.
	 */
	private void startPlaying()
	{
		Item item = Library.getCurrentItem();
		if(item == null)
		{
			MLog.info("No current item!");
		}
		else if(paused)
		{
			MLog.info("Won't start playing while paused.");
		}
		else
		{
			playOnResume = false;
			Question.qPos = 0;
			Question q = item.getQuestion(0);

			if(q != null && q.isAskable())
			{
				ask(q);
				return;
			}
			else
			{
				MLog.info("No question to ask.");
			}

			MLog.info("SubPlayer Starting play currentPosition "+player);
			if(player != null)
			{
				MLog.info("SubPlayer Player still exists!");
				continuePlaying();
				return;
			}

			if(LibraryActivity.doToastForLockedItem(this, item))
				return;
			
			switch(item.getDownloadState())
			{
			// A missing or failed download swaps the mandala for the lock button and registers
			// this activity as listener. onStateChange then restarts play once the item is
			// downloaded.
			case Item.EMPTY:
			case Item.ERROR:
				info.setText("Downloading\n"+item);
				mandala.setVisibility(View.GONE);
				transTimeout = System.currentTimeMillis();
				lockButton.setVisibility(View.VISIBLE);
				lockButton.setItem(item);
				item.addItemListener(this);
				item.download();
				return;
			case Item.DOWNLOADING:
				Toast.makeText(this, item+" is downloading.", Toast.LENGTH_LONG ).show();
				return;
			case Item.DOWNLOADED:
				hideLockShowMandala();
				break;
			}

			Model.setActivityState(ActivityState.PLAYING);

			if(!Item.isAirplaneModeOn(this))
			{
				item.downloadNextQuietly();
			}
			
			// Player.starting stays true across construction, play and the seeker setup, and is
			// cleared once the clock is ticking.
			Player.starting = true;
			player = new Player();
			player.play(this, item);
			// play() deletes a lesson that it cannot play, to download it again, and that stops
			// and clears the player.
			if(player != null)
				seeker.setMax(player.getDuration());
			seeker.setProgress(0);
			clock.startTicking();
			Player.starting = false;
			
			updateDisplay();
		}
	}
    
    /**
     * Pauses only the player and the clock; the Model state is not changed here.
     */
    public void pausePlaying()
    {
    	MLog.info("Sublime pausing player.");
    	
		if(player != null)
		{
			MLog.info("Player exists.");
			
			if(player.isPlaying())
			{
				MLog.info("Player is playing.");
				player.onPause();
			}
			clock.stopTicking();
			updateDisplay();
		}
    }
    
    /**
     * Without a player there is nothing to resume, so the state falls back to READY. Otherwise the
     * state becomes PLAYING, and the player is only told to continue if it is not already playing.
     */
    public void continuePlaying()
    {
    	MLog.info("SubPlayer Continue playing "+player+" currentPosition");
		if(player == null)
		{
			Model.setActivityState(ActivityState.READY);

			updateDisplay();
		}
		else
		{
			Model.setActivityState(ActivityState.PLAYING);
			
	    	if(!player.isPlaying())
	    		player.onContinuePlaying();
	    	clock.startTicking();

	    	updateDisplay();
		}
    }
    
	ItemButton lockButton;
	Info info;
	String lastAction;
    /**
     * Last Model state seen by updateDisplay; any change from it posts a full resize.
     */
    int lastStateOnUpdate = -2;
    int infoTopMargin = -1;
	
	/**
	 * Does nothing before grab has bound the views, and nothing beyond the base update while
	 * paused. Errors from the view updates are logged rather than thrown.
	 */
	public void updateDisplay()
	{
		MLog.info("Updating display "+ActivityState.getCodeName(Model.getActivityState()));
		
		if(mandala != null)
		{
			super.updateDisplay();

			if(!paused)
			{
				try
				{
					if(Library.getCurrentItem() != null)
					{
			    		Item item = Library.getCurrentItem();
						switch(Model.getActivityState())
						{
						// If the current item stops being downloaded while playing or paused,
						// playback is stopped and the state returns to READY.
						case ActivityState.PLAYING:
						case ActivityState.PAUSED:
							if(item.getDownloadState() != Item.DOWNLOADED)
							{
								stopPlaying();
							}
							break;
						case ActivityState.READY:
							// In READY with the item still downloading, the lock button replaces
							// the mandala once. The mandala's visibility guards against repeating
							// the toast and the listener registration.
							if(item.getDownloadState() == Item.DOWNLOADING)
							{
								if(mandala.getVisibility() != View.GONE)
								{
									Toast.makeText(this, item+" will play when it has finished downloading.", Toast.LENGTH_LONG ).show();
									mandala.setVisibility(View.GONE);
									transTimeout = System.currentTimeMillis();
									lockButton.setVisibility(View.VISIBLE);
									lockButton.setItem(item);
									item.addItemListener(this);
								}
							}
							break;
						}
					}

					// The lock button and the mandala are kept mutually exclusive; the lock wins
					// when it is showing.
					if(lockButton.getVisibility() != View.GONE)
					{
						mandala.setVisibility(View.GONE);
					}
					else
					{
						mandala.setVisibility(View.VISIBLE);
						mandala.invalidate();
					}
			
					mandala.updateDisplay();
					
					seeker.updateDisplay();
					logo.updateDisplay();
					clock.updateDisplay();				  			
					info.updateDisplay();
				}
				catch(Exception e)
				{
					MLog.error("Error updating display!", e);
				}
				finally
				{
					if(Model.getActivityState() != lastStateOnUpdate)
					{
						mandala.post(new Runnable()
						{
							public void run()
							{
								resizeDisplay();
							}
						});
					}
					lastStateOnUpdate = Model.getActivityState();
				}
			}
		}
	}
	
	/**
	 * Keeps the question for alertClick and tags the dialog "asked", which begins the reply chain.
	 */
	public void ask(Question q)
	{
		MLog.info("Asking "+q);
		question = q;
		
		doAlert(q.title, q.content, q.yesOption, q.noOption, "asked");
	}

	/**
	 * The tag drives the chain. "asked" means Yes was chosen and shows the yes reply tagged
	 * "yesacked". A null tag is treated as No and shows the no reply tagged "noacked". "yesacked"
	 * moves on to the next question at Question.qPos and may open the contribute screen.
	 */
	public void alertClick(DialogInterface dialog, String thing)
	{
		MLog.info("Alert response is "+thing);
		
		try
		{
			if("asked".equals(thing))
			{
				question.onYes();
				lastAction = question.yesAction;
				doAlert(question.title, question.yes, question.yesResponse, question.yesCancel, "yesacked");
			}
			else if(null == thing)
			{
				if(question != null)
				{
					question.onNo();
					doAlert(question.title, question.no, question.noResponse, null, "noacked");
				}
			}
			else if("yesacked".equals(thing))
			{
				MLog.info("Yes acknowledged.");
				question.onYesAcked();
				question = Library.getCurrentItem().getQuestion(Question.qPos);
				if(question != null && question.isAskable())
				{
					ask(question);
				}
				
				if(lastAction != null)
				{
					if(lastAction.startsWith("Contribute"))
						contribute(false);				
					lastAction = null;
				}
			}
			else if("noacked".equals(thing))
			{
				MLog.info("No acknowledged.");
				question.onNoAcked();
				question = null;
				if(lastAction != null)
				{
					lastAction = null;
				}
			}
		}
		finally
		{
			updateDisplay();
		}
	}
	
	/**
	 * Sets READY first. For a meditation, it records the clock, bumps the item's counter if it has
	 * one, and reminds the user when Airplane Mode is on.
	 */
	public void onPlaybackComplete()
	{
		MLog.info("Activity onPlaybackComplete()");
		Model.setActivityState(ActivityState.READY);
		Item item = Library.getCurrentItem();
		Question q = null;
		if(item != null)
		{
			try
			{
				if(item.isMeditation())
				{
					MLog.info("Meditation complete - clocking.");
					ClockManager.clockMeditations();
					if(item.getCounter() != null)
					{
						item.setCount(item.getCount()+1);
					}

					if(Item.isAirplaneModeOn(this))
					{
						Toast.makeText(this, "Reminder: your phone is still in Airplane Mode.", Toast.LENGTH_LONG ).show();
					}
				}
	
				// Question 1 is fetched from the finished item before the current item advances to
				// its successor. A locked successor is given its conditional unlock.
				Question.qPos = 1;
				q = item.getQuestion(Question.qPos);
				MLog.info("Item is "+item+" next is "+item.getNext());
				if(item.getNext() != null && item.getNext() != item)
				{
					item = item.getNext();
					Library.setCurrentItem(item);
					if(item.isLocked())
					{
						MLog.info("Conditional Unlocking next item "+item);
						item.conditionalUnlock();
					}
				}
			}
			finally
			{
				// The finished player is dropped and the display refreshed before any question is
				// shown, so the alert appears over the READY screen.
				MLog.info("Deleting finished player.");
				player = null;
				updateDisplay();

				if(q != null && q.isAskable())
				{
					ask(q);
					return;
				}
				MLog.info("No question to ask.");
			}
		}
		else
		{
			MLog.info("Deleting finished player.");			
			player = null;
			updateDisplay();

			if(q != null && q.isAskable())
				ask(q);
			else
			{
				MLog.info("No question to ask.");
			}
		}
	}

	/**
	 * Called on each clock tick; it moves the seeker to the player's position.
	 */
	public void onTick()
	{
		if(player != null)
		{
			seeker.setProgress(player.getCurrentPosition());
		}
	}

	public void onFocusChange(View v, boolean hasFocus)
	{
		switch(v.getId())
		{
		case R.id.seeker:
			MLog.info("Seeker focus "+hasFocus);
			break;
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		MLog.info("Progress is now "+progress);
		// The clock shows the remaining time in seeker units. For example, max 600000 and progress
		// 150000 gives 450000.
		clock.time = seeker.getMax()-seeker.getProgress();
		clock.updateDisplay();
	}

	float seekerAlphaStore = 1.0f;
	
	/**
	 * The seeker's alpha is stored and shown at full strength while it is dragged, and playback
	 * pauses during the drag.
	 */
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		MLog.info("StartTracking");
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			seekerAlphaStore = seeker.getAlpha();
			seeker.setAlpha(1);
		}
		if(player.isPlaying())
			pausePlaying();
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
		MLog.info("StopTracking");
		if(android.os.Build.VERSION.SDK_INT >= 11)
			seeker.setAlpha(seekerAlphaStore);
		// Seeks to the released position. Playback is not resumed here; a later mandala tap
		// continues it.
		player.seekTo(seeker.getProgress());
	}

	public void hideLockShowMandala()
	{
		// Acts only when a change is needed, so transTimeout is reset only by a real swap.
		if(lockButton.getVisibility() != View.GONE || mandala.getVisibility() != View.VISIBLE)
		{
			transTimeout = System.currentTimeMillis();
			lockButton.setVisibility(View.GONE);
			mandala.setVisibility(View.VISIBLE);
			mandala.invalidate();
		}
	}

	/**
	 * Item listener callback. A finished download schedules ItemPlayer 200 ms later on the
	 * handler.
	 */
	public void onStateChange(Item item)
	{
		if(item.getDownloadState() == Item.DOWNLOADED)
		{
			mHandler.postDelayed(new ItemPlayer(item), 200);
		}
	}
    /**
     * Runs on the handler. It removes both listeners added when the download began, shows the
     * mandala again and retries startPlaying.
     */
    class ItemPlayer implements Runnable
    {
    	Item item;
    	public ItemPlayer(Item item)
    	{
    		this.item = item;
    	}
    	public void run()
    	{
    		MLog.info("Got downloaded.");
    		item.removeItemListener(Sublime.this);
			item.removeItemListener(Sublime.this.lockButton);
			Sublime.this.hideLockShowMandala();
    		Sublime.this.startPlaying();
    	}
    }

	PowerManager.WakeLock wl = null;

	public void acquireWakeLock()
	{
		MLog.info("Getting Wake Lock");
	}

	private void releaseWakeLock()
	{
		MLog.info("Releasing Wake Lock");
	}
	

	/**
	 * Releases any previous lock, then takes a full wake lock that turns the screen on. A Timer
	 * thread releases it after 5000 ms, and ON_AFTER_RELEASE keeps the screen on briefly after
	 * that.
	 */
	private void wakeUp()
	{
		MLog.info("Waking Up");
		
		try
		{
			if(wl != null && wl.isHeld())
	        	wl.release();
		}
		catch(Exception e)
		{
			MLog.error("Could not release.", e);
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "Sublime");
        wl.acquire();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
				MLog.info("Releasing wakeLock");
				try
				{
					wl.release();
				}
				catch(Exception e)
				{
					MLog.error("Exception waking", e);
				}
			}
		}, 5000);
	}
}
