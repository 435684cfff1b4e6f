/*
 * Robolectric tests that drive LettersActivity as a user would: they launch it through the
 * launcher intent, then fling, tap, stop, restart and recreate it. After each step they check the
 * shown letter, word and picture, the text size and colour, and which packaged raw sounds play.
 * setUp maps every raw resource to its entry name, gives the shadow player a 400 ms length for
 * exactly those sources and records each player created, and playing() reads that record back as
 * names. Time moves only through idle, so each test advances the main looper past a sound's end
 * before checking what follows it.
 */
package com.example.arabicalphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysato.arabicalphabet.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LettersActivityTest {

	/**
	 * Rest colour of both text views, as the full-alpha ARGB int that getCurrentTextColor returns.
	 */
	private static final int BLUE = 0xFF33B5E5;
	/**
	 * Colour of a text view while its sound plays.
	 */
	private static final int DARK_RED = 0xFF660000;

	/** The packaged raw sounds by the data source that a player gets for them; no other can play. */
	private final Map<DataSource, String> sounds = new HashMap<>();
	/**
	 * Every player made since setUp, including released ones and those of earlier activity
	 * instances; playing() scans them all and keeps only those really playing.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<LettersActivity> controller;
	private LettersActivity activity;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Field f : R.raw.class.getFields()) {
			String name = app.getResources().getResourceEntryName(f.getInt(null));
			// A player's data source must equal this one, built from the package's
			// android.resource URI for the raw entry by name, for the media info provider to know
			// it and for playing() to name it.
			sounds.put(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name)), name);
		}
		// Known sounds last 400 ms with no preparation delay. A letter sound started at 0 has
		// therefore ended by 500 ms, with its word sound playing by then, and both have ended by
		// 1000 ms, which is why tests idle these amounts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> sounds.containsKey(source) ? new ShadowMediaPlayer.MediaInfo(400, 0) : null);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// as Android's launcher starts the app: by the manifest's MAIN and LAUNCHER activity
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the first letter's sound
		// has already started when a test body begins.
		controller = Robolectric.buildActivity(LettersActivity.class, launch).setup();
		activity = controller.get();
	}

	@Test
	public void startShowsAlefAndPlaysItsLetterThenItsWord() {
		assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
		assertShows("أ", "أسد", R.drawable.alef);
		assertFont(letter(), 90, BLUE);
		assertFont(word(), 90, BLUE);
		assertFalse(activity.getActionBar().isShowing());
		assertEquals("alefs", playing());
		idle(500);
		assertEquals("asad", playing());
	}

	@Test
	public void flingWithTheFingerMovingRightShowsTheNextLetter() {
		// 200 px rightward in 100 ms, the gesture every forward step in these tests uses.
		fling(100, 300, 0, 100);
		assertShows("ب", "بطة", R.drawable.ba);
		assertEquals("bas", playing());
		idle(500);
		assertEquals("bata", playing());
	}

	@Test
	public void flingWithTheFingerMovingLeftWrapsFromTheFirstToTheLastLetter() {
		fling(400, 250, 0, 100);
		assertShows("ي", "يد", R.drawable.ya);
		assertEquals("yas", playing());
	}

	@Test
	public void flingsTooShortTooSlowOrTooSlantedChangeNothing() {
		// Waiting 1000 ms lets both start sounds end, so any sound heard afterwards would have to
		// come from a fling.
		idle(1000);
		// The accepted flings cover 150 or 200 px level in 100 ms; each of these differs in one
		// way only: 100 px, then 1000 ms, then 250 px of downward drift against 300 px across.
		fling(100, 200, 0, 100);
		fling(100, 250, 0, 1000);
		fling(100, 400, 250, 100);
		assertShows("أ", "أسد", R.drawable.alef);
		assertEquals("", playing());
	}

	@Test
	public void tappedLetterGrowsWhileItsSoundPlays() {
		idle(1000);
		letter().performClick();
		assertFont(letter(), 110, DARK_RED);
		assertEquals("alefs", playing());
		idle(500);
		assertFont(letter(), 90, BLUE);
		assertEquals("", playing());
	}

	@Test
	public void tappedWordGrowsWhileItsSoundPlays() {
		idle(1000);
		word().performClick();
		assertFont(word(), 100, DARK_RED);
		assertEquals("asad", playing());
		idle(500);
		assertFont(word(), 90, BLUE);
	}

	@Test
	public void tappedPicturePlaysItsSoundWhereItHasOne() {
		StringBuilder heard = new StringBuilder();
		// Covers alef, ba and ta in turn; ta has no picture sound, which leaves an empty field
		// between the last bars.
		for (int i = 0; i < 3; i++) {
			idle(1000);
			image().performClick();
			heard.append(playing()).append('|');
			fling(100, 300, 0, 100);
		}
		assertEquals("a|b||", heard.toString());
	}

	@Test
	public void leavingReleasesThePlayersAndComingBackReplaysTheSameLetter() {
		fling(100, 300, 0, 100);
		// Stopping alone must release every player, so that each shadow reaches END before the
		// activity is shown again.
		controller.stop();
		for (MediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		controller.restart().resume();
		assertShows("ب", "بطة", R.drawable.ba);
		assertEquals("bas", playing());
	}

	@Test
	public void recreatingFromSavedStateKeepsTheLetterAndItsSounds() {
		// Three forward flings step from alef to tha.
		for (int i = 0; i < 3; i++)
			fling(100, 300, 0, 100);
		// recreate saves state, destroys the instance and builds a new one, so the field must be
		// refetched; the later tap checks that the new instance loaded its own letter sound.
		activity = controller.recreate().get();
		assertShows("ث", "ثعلب", R.drawable.tha);
		assertEquals("thas", playing());
		idle(1000);
		letter().performClick();
		assertEquals("thas", playing());
	}

	@Test
	public void everyLetterShowsItsOwnPictureAndPlaysPackagedSounds() {
		Set<String> letters = new HashSet<>();
		Set<Integer> pictures = new HashSet<>();
		StringBuilder pictureSounds = new StringBuilder();
		// 28 forward steps visit every letter once and wrap back to alef, which the last assertion
		// checks.
		for (int i = 0; i < 28; i++) {
			letters.add(letter().getText().toString());
			pictures.add(picture());
			// Checked at 0 and 500 ms, so both the letter sound and the word sound must come from
			// packaged sources.
			assertFalse(playing().isEmpty());
			idle(500);
			assertFalse(playing().isEmpty());
			idle(500);
			image().performClick();
			pictureSounds.append(playing()).append(' ');
			fling(100, 300, 0, 100);
		}
		assertEquals(28, letters.size());
		assertEquals(28, pictures.size());
		// A letter without a picture sound appends only a space, so collapsing the runs of spaces
		// leaves just the nine picture sounds in order.
		assertEquals("a b h kh d dd f q k", pictureSounds.toString().trim().replaceAll(" +", " "));
		assertShows("أ", "أسد", R.drawable.alef);
	}

	private void assertShows(String letter, String word, int picture) {
		assertEquals(letter, letter().getText().toString());
		assertEquals(word, word().getText().toString());
		assertEquals(picture, picture());
	}

	private static void assertFont(TextView view, int sp, int color) {
		// getTextSize returns pixels, which match sp only at density and font scale 1; the delta
		// absorbs float rounding.
		assertEquals(sp, view.getTextSize(), 0.01f);
		assertEquals(color, view.getCurrentTextColor());
	}

	/** The sounds playing now, by name. */
	private String playing() {
		StringBuilder names = new StringBuilder();
		// Names are joined by single spaces in creation order, so an empty string means silence.
		for (MediaPlayer player : players)
			if (shadowOf(player).isReallyPlaying())
				names.append(names.length() > 0 ? " " : "").append(sounds.get(shadowOf(player).getDataSource()));
		return names.toString();
	}

	/** A fling from fromX to toX, drifting dy down, in ten steps; the clock moves on with it. */
	private void fling(float fromX, float toX, float dy, long ms) {
		// Event times are built from this start rather than read again, since the clock stands
		// still until idle(ms) below.
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		// Nine MOVE events at steps of ms/10 and an UP at ms, with x and y interpolated:
		// fling(100, 300, 0, 100) moves to x=120..280 at t=10..90 and lifts at 300. ms must be at
		// least 10, or the step is zero and t never advances.
		for (long t = ms / 10; t <= ms; t += ms / 10)
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + t,
					t < ms ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					fromX + (toX - fromX) * t / ms, 300 + dy * t / ms, 0));
		idle(ms);
	}

	private static void idle(long ms) {
		// Advances the shadow clock by ms and runs every main-looper task due by then, such as
		// sound completion callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private TextView letter() {
		return activity.findViewById(R.id.letterView);
	}

	private TextView word() {
		return activity.findViewById(R.id.wordView);
	}

	private ImageView image() {
		return activity.findViewById(R.id.imageView1);
	}

	private int picture() {
		// The resource id the drawable was created from, so pictures are compared by id.
		return shadowOf(image().getDrawable()).getCreatedFromResId();
	}
}
