/*
 * Shows one Arabic letter at a time with a word, a picture and recorded sounds, reading every
 * table below at a single shared index. A horizontal fling moves the index back or forward with
 * wraparound, then syncWithIndex refreshes the views, the players are reset, and playStartAudio
 * plays the letter sound and then the word sound. Tapping the letter or word enlarges and
 * recolours it and plays its sound, and a completion listener restores the font. The three
 * MediaPlayers exist only between onStart and onStop. The index survives recreation through the
 * saved instance state.
 */
package com.example.arabicalphabet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysato.arabicalphabet.R;

import java.io.IOException;

public class LettersActivity extends Activity {

	/**
	 * Upper bound for the swipe wraparound; every table below is read at the same index, so they
	 * must keep the same order and length.
	 */
	private static final int NUMOFLETTERS = 28;

	private static final String[] LETTERS = new String[] {
		"أ",
		"ب",
		"ت",
		"ث",
		"ج",
		"ح",
		"خ",
		"د",
		"ذ",
		"ر",
		"ز",
		"س",
		"ش",
		"ص",
		"ض",
		"ط",
		"ظ",
		"ع",
		"غ",
		"ف",
		"ق",
		"ك",
		"ل",
		"م",
		"ن",
		"هـ",
		"و",
		"ي"
	};

	private static final String[] WORDS = new String[] {
		"أسد",
		"بطة",
		"تفاحة",
		"ثعلب",
		"جمل",
		"حصان",
		"خروف",
		"ديك",
		"ذرة",
		"ريشة",
		"زرافة",
		"سمكة",
		"شمس",
		"صقر",
		"ضفدع",
		"طاووس",
		"ظرف",
		"عنب",
		"غزالة",
		"فيل",
		"قطة",
		"كلب",
		"ليمون",
		"موز",
		"نجمة",
		"هلال",
		"وردة",
		"يد"
	};

	/**
	 * Used as drawable resource names, looked up through getIdentifier in syncWithIndex.
	 */
	private static final String[] WORDSNAMES = new String[] {
		"alef",
		"ba",
		"ta",
		"tha",
		"jeem",
		"ha",
		"kha",
		"dal",
		"thal",
		"ra",
		"zeen",
		"seen",
		"sheen",
		"sad",
		"dad",
		"tta",
		"zza",
		"ain",
		"ghain",
		"fa",
		"qaf",
		"kaf",
		"lam",
		"meem",
		"noon",
		"haaa",
		"waw",
		"ya"
	};

	// an empty entry means there is no sound for the picture of that letter
	private static final String[] ANIMALSOUNDS = new String[] {
		"a",
		"b",
		"",
		"",
		"",
		"h",
		"kh",
		"d",
		"",
		"",
		"",
		"",
		"",
		"",
		"dd",
		"",
		"",
		"",
		"",
		"f",
		"q",
		"k",
		"",
		"",
		"",
		"",
		"",
		""
	};

	private static final String[] WORDSSOUNDS = new String[] {
		"asad",
		"bata",
		"tofa7a",
		"tha3lab",
		"gamal",
		"hisan",
		"kharoof",
		"deek",
		"thora",
		"reesha",
		"zarafa",
		"samaka",
		"shams",
		"sakr",
		"defda3",
		"tawoos",
		"zarf",
		"grapes",
		"ghazala",
		"feel",
		"qeta",
		"kalb",
		"laymoon",
		"banana",
		"nagma",
		"helal",
		"warda",
		"yad"
	};

	private static final String[] LETTERSSOUNDS = new String[] {
		"alefs",
		"bas",
		"tas",
		"thas",
		"jeems",
		"has",
		"khas",
		"dals",
		"thals",
		"ras",
		"zeens",
		"seens",
		"sheens",
		"sads",
		"dads",
		"ttas",
		"zzas",
		"ain",
		"ghains",
		"fas",
		"qafs",
		"kafs",
		"lams",
		"meems",
		"noons",
		"haaas",
		"waws",
		"yas"
	};

	/**
	 * Chooses which player and table playAudio uses and which text view resetFont restores; SOUND
	 * has no text view.
	 */
	private enum Kind {
		LETTER,
		WORD,
		SOUND
	}

	private GestureDetector gestureDetector;
	/**
	 * Static fields shared by every instance; they are created in onStart and released and set to
	 * null in onStop, so playback between onStop and the next onStart would hit null.
	 */
	private static MediaPlayer animalMediaPlayer;
	private static MediaPlayer letterMediaPlayer;
	private static MediaPlayer wordMediaPlayer;

	private static final String TAG = "MediaPlayerDemo";

	/**
	 * Position into all tables, kept within 0..NUMOFLETTERS-1 by the swipe handlers.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		setContentView(R.layout.activity_letters);
		
		// initialize the members after the setcontent
		index = 0;
		// onRestoreInstanceState comes only after onStart has shown the letter and played its sounds
		if (savedInstanceState != null)
			index = savedInstanceState.getInt("index", 0);

		// Fills the views before onStart, using the saved index if there is one.
		syncWithIndex();

		// dispatchTouchEvent feeds every touch event to this detector.
		gestureDetector = new GestureDetector(this, new SwipeGestureDetector());
	}

	/**
	 * Reset stops any playback so the new letter's sounds do not overlap the old ones; fonts are
	 * restored here directly because an enlarged view would otherwise keep its clicked style.
	 */
	private void stopAndResetSounds() {
		animalMediaPlayer.reset();
		wordMediaPlayer.reset();
		letterMediaPlayer.reset();

		resetFont(Kind.LETTER);
		resetFont(Kind.WORD);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshes the views from the index each time the activity becomes visible again.
		syncWithIndex();

		// Reset the font of the text views
		resetFont(Kind.LETTER);
		resetFont(Kind.WORD);

		// The players must exist before playStartAudio, which prepares letterMediaPlayer.
		animalMediaPlayer = new MediaPlayer();
		letterMediaPlayer = new MediaPlayer();
		wordMediaPlayer = new MediaPlayer();

		playStartAudio();
	}

	@Override
	protected void onStop() {
		super.onStop();

		animalMediaPlayer.release();
		animalMediaPlayer = null;

		letterMediaPlayer.release();
		letterMediaPlayer = null;

		wordMediaPlayer.release();
		wordMediaPlayer = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the index changes here; the views and sounds already set up in onStart are not
		// refreshed.
		if (savedInstanceState.containsKey("index"))
			index = savedInstanceState.getInt("index", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", index);
		super.onSaveInstanceState(outState);
	}

	public void onImageClicked(View view) {
		playAudio(Kind.SOUND);
	}

	public void onWordClicked(View view) {
		// Dark red and enlarged until the completion listener calls resetFont.
		changeClickedColorFont(view, Color.rgb(0x66, 0x00, 0x00));
		playAudio(Kind.WORD);
	}

	public void onLetterClicked(View view) {
		changeClickedColorFont(view, Color.rgb(0x66, 0x00, 0x00));
		playAudio(Kind.LETTER);
	}

	/**
	 * Any failure, such as a missing raw resource or a player in the wrong state, is caught and
	 * logged, and nothing plays.
	 */
	private void playAudio(Kind choose) {
		try {
			switch (choose) {

			case LETTER:
				prepareSound(LETTERSSOUNDS[index], letterMediaPlayer);
				// This replaces the listener set by playStartAudio, so after a tap the word no
				// longer follows the letter automatically.
				letterMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					resetFont(Kind.LETTER);
				}
				});
				letterMediaPlayer.start();
				break;
			case WORD:
				prepareSound(WORDSSOUNDS[index], wordMediaPlayer);
				wordMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					resetFont(Kind.WORD);
				}
				});
				wordMediaPlayer.start();
				break;

			case SOUND:
				// An empty entry means no sound; nothing is prepared and nothing plays.
				if (!ANIMALSOUNDS[index].equals("")) {
					prepareSound(ANIMALSOUNDS[index], animalMediaPlayer);
					animalMediaPlayer.start();
				}
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Resetting first lets the player take a new data source whatever state it was in; prepare
	 * blocks until the sound is ready. For index 1 the Uri ends in /raw/bas.
	 */
	private void prepareSound(String soundFile, MediaPlayer mediaPlayer)
					throws IOException {
		mediaPlayer.reset();
		mediaPlayer.setDataSource(this, Uri.parse("android.resource://"
						+ getPackageName() + "/raw/" + soundFile));
		mediaPlayer.prepare();
	}

	/**
	 * Steps back with wraparound: index 0 becomes 27.
	 */
	private void onLeftSwipe() {
		index--;
		if (index < 0)
			index = NUMOFLETTERS-1;

		// The views are updated first, then old playback stops, then the new letter sound starts.
		syncWithIndex();
		stopAndResetSounds();

		playStartAudio();
	}

	private void syncWithIndex() {
		// Set the Arabic letter
		TextView letter = (TextView) findViewById(R.id.letterView);
		letter.setText(LETTERS[index]);

		// Set the word
		TextView word = (TextView) findViewById(R.id.wordView);
		word.setText(WORDS[index]);

		// Set the right image
		ImageView image = (ImageView) findViewById(R.id.imageView1);

		Resources res = getResources();
		int resourceId = res.getIdentifier(WORDSNAMES[index], "drawable",
		getPackageName());

		image.setImageResource(resourceId);
	}

	/**
	 * Steps forward with wraparound: index 27 becomes 0.
	 */
	private void onRightSwipe() {
		index++;
		if (index >= NUMOFLETTERS)
			index = 0;

		syncWithIndex();
		stopAndResetSounds();

		playStartAudio();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// For a handled fling the event is still passed down, but as ACTION_CANCEL, so child views
		// drop the pending press and no click fires.
		if (gestureDetector.onTouchEvent(ev)) {
			// the swipe was handled: cancel the event for the views
			ev.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(ev);
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	private void playStartAudio() {
		// Play sound at the start
		try {
			prepareSound(LETTERSSOUNDS[index], letterMediaPlayer);
			letterMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Chains the word sound after the letter sound.
					playAudio(Kind.WORD);
				}

			});
			letterMediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels and velocities in pixels per second. Example: a fling from x=400
		 * to x=200 with 50 px of vertical drift and velocityX -800 covers 200 > 120 at speed 800 >
		 * 200, so onLeftSwipe runs and the previous letter is shown.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private static final int SWIPE_MAX_OFF_PATH = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
			// Horizontal
			if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH))
				return false;

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onLeftSwipe();
				return true;
			}

			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onRightSwipe();
				return true;
			}

			return false;
		}
	}

	private void changeClickedColorFont(View view, int color) {
		// Views with other ids are ignored; setTextSize uses sp units.
		switch (view.getId()) {
			case R.id.wordView:
				TextView word = (TextView) findViewById(R.id.wordView);
				word.setTextColor(color);
				word.setTextSize(100);
				break;

			case R.id.letterView:
				TextView letter = (TextView) findViewById(R.id.letterView);
				letter.setTextColor(color);
				letter.setTextSize(110);
				break;
		}
	}

	/**
	 * Restores the 90 sp light-blue style; Kind.SOUND has no text view and changes nothing.
	 */
	private void resetFont(Kind type) {
		switch (type) {
		case LETTER:
			TextView letter = (TextView) findViewById(R.id.letterView);
			letter.setTextSize(90);
			letter.setTextColor(Color.rgb(0x33, 0xB5, 0xE5));
			break;

		case WORD:
			TextView word = (TextView) findViewById(R.id.wordView);
			word.setTextSize(90);
			word.setTextColor(Color.rgb(0x33, 0xB5, 0xE5));
			break;
		}
	}
}
