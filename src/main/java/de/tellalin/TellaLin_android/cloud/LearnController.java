/*
 * Drives one learning session over flashcards. The constructor turns lesson settings into flags,
 * and startSession picks a card query by mode and loads the queue `cards`. answerCard then takes
 * the head of that queue, adjusts the card's level and the progress counters, reschedules the card
 * and persists it. endLearning writes a session record built from those counters. In cyclic mode
 * each newly shown card is also pushed to the front of `currentCards`; `index` walks that list
 * while `cardPosition` walks `cards`. startSession must run before answerCard and endLearning,
 * since it creates `cards` and `progress`.
 */
package de.tellalin.TellaLin_android.cloud;

import android.content.Context;

import de.tellalin.TellaLin_android.SelectionSettings;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.model.LearnStats;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LearnController {

	private static final String TAG = "a";
	private DataAdapter database = null;
	private SelectionSettings lesson = null;
	private List<Card> cards = null;
	private List<Card> currentCards = null;
	private Context context;
	/**
	 * Copied from lesson.hidden. When true, a first wrong answer lowers the level by one, with a
	 * floor of 1. Otherwise the level is reset to 1.
	 */
	private Boolean levelDownOnWrong = false;
	private LearnSession statistic = null;
	private LearnStats progress = null;

	/**
	 * True only when lesson.flagA and lesson.reversed are both set. It is fixed at construction,
	 * as are unspanned, randomized and levelDownOnWrong.
	 */
	private boolean cyclic = false;
	/**
	 * Position in currentCards, or in cards while not reviewing. nextIndex and moveToPrevious
	 * clamp it to the list bounds.
	 */
	private int index = 0;
	private boolean reviewing = false;
	private boolean testing = false;
	private int timeLimit = 5;
	private long timeUsed = 0;
	private long tick = 0;
	private boolean unspanned = false;
	private boolean hasSpan = false;
	private boolean randomized = false;
	/**
	 * Separate cursor over cards, used only by nextCard and previousCard.
	 */
	private int cardPosition = 0;

	public LearnController(Context context, SelectionSettings lesson) {
		super();
		this.context = context;
		this.lesson = lesson;
		this.reviewing = false;
		database = DataAdapter.getInstance(this.context);
		cyclic = this.lesson.flagA && this.lesson.reversed;
		unspanned = (this.lesson.sessionCount == 0);
		randomized = this.lesson.selected;
		currentCards = new ArrayList<Card>();
		levelDownOnWrong = this.lesson.hidden;
	}

	/**
	 * Chooses the query from a mode code: 2 when reversed, otherwise 0 when shuffled, otherwise 1.
	 * The level comes from sessionCount narrowed to a byte. For example, 300 becomes 44 and is
	 * kept, while 200 becomes -56 and falls back to 6. A negative sessionCount sets neither
	 * unspanned nor hasSpan, so modes 0 and 2 take the manageSession branch.
	 */
	public boolean startSession(boolean manageSession) {
		tick = 0;
		currentCards.clear();
		int level = 6;
		if (this.lesson.sessionCount > 0) {
			hasSpan = true;
			level = (byte) (this.lesson.sessionCount);
			if (level < 0)
				level = 6;
		} else {
			hasSpan = false;
			level = 6;
		}
		this.reviewing = false;
		byte type = (byte) (this.lesson.reversed ? 2 : (this.lesson.shuffled ? 0 : 1));
		switch (type) {
		case 0:
			// unspanned and hasSpan cannot both be true, because one requires sessionCount == 0
			// and the other sessionCount > 0.
			if (unspanned) {
				cards = database.getCardsOrdered(lesson.lastDate, lesson.mode,
						true, false, false, (byte) 0, (byte) 2, (byte) 0,
						lesson.repeatCount, lesson.flagB);
			} else if (hasSpan)
				cards = database.getCardsOrdered(lesson.lastDate, lesson.mode,
						false, true, false, (byte) 0, (byte) 2, (byte) level,
						lesson.repeatCount, lesson.flagB);
			else if (manageSession) {
				// Starts the queue with the single card looked up by lesson.lastReviewTime.
				cards = new ArrayList<Card>();
				cards.add(loadNextCard());
			} else
				cards = database.getCardsOrdered(lesson.lastDate, lesson.mode,
						false, randomized, false, (byte) 0, (byte) 0,
						(byte) 6, lesson.repeatCount, lesson.flagB);
			break;

		case 1:
			if (hasSpan)
				cards = database.getCardsToStudy(lesson.lastDate, lesson.mode,
						false, true, false, (byte) 0, (byte) 2, (byte) level,
						lesson.repeatCount, lesson.flagB, false);
			else
				cards = database.getCardsForLesson(lesson.lastDate, lesson.mode,
						lesson.repeatCount, lesson.flagB, false);
			break;
		case 2:
			if (cyclic)
				cards = database.getCardsSorted(lesson.lastDate, lesson.mode,
						false, true, false, (byte) 0, (byte) 0, (byte) 6,
						lesson.repeatCount, false, false);// cyclic
			else if (hasSpan)
				cards = database.getCardsSorted(lesson.lastDate, lesson.mode,
						false, true, false, (byte) 0, (byte) 2, (byte) level,
						lesson.repeatCount, lesson.flagB, false);
			else if (manageSession) {
				// lastReviewTime holds semicolon-separated ids here.
				String[] userlist = lesson.lastReviewTime.split(";");
				cards = database.getCardsByUserIds(lesson.lastDate, userlist);
			} else
				cards = database.getCardsSorted(lesson.lastDate, lesson.mode,
						false, true, false, (byte) 0, (byte) 0, (byte) 6,
						lesson.repeatCount, lesson.flagB, false);
			break;
		default:
			break;
		}
		// The limit scales with the queue. For example, a score of 10 with 12 cards gives 120. An
		// empty result keeps the previous limit, which starts at 5.
		if (cards.size() > 0)
			timeLimit = lesson.score * cards.size();
		progress = new LearnStats();
		startStatistic();
		return cards != null && cards.size() > 0;
	}

	/**
	 * Any exception from setBookmark is logged and reported as false.
	 */
	public boolean saveSession(boolean active, String userids) {
		boolean bSuccess = false;
		try {
			bSuccess = database.setBookmark(active, userids);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag(TAG, "", ex);
		}
		return bSuccess;
	}

	public void setIgnored(boolean ignored) {

	}

	/**
	 * Before reviewing, running past the last card switches to reviewing mode and pins index to
	 * the last card. For example, with 3 cards index goes 2 → 3 → reviewing, and index is set back
	 * to 2. While reviewing, the bound is currentCards instead.
	 */
	public int nextIndex() {
		index = index + 1;
		if (!reviewing) {
			if (index > cards.size() - 1) {
				reviewing = true;
				index = cards.size() - 1;
			}

		} else if (index > currentCards.size() - 1)
			index = currentCards.size() - 1;
		return index;
	}

	public int moveToPrevious() {
		index = index - 1;
		if (index < 0)
			index = 0;
		return index;

	}

	/**
	 * Wraps the single string in a one-element array for softDeleteCards and returns its count.
	 */
	public int storeTexts(String listIds) throws Exception {
		int result = 0;
		String[] userlist = { listIds };
		result = database.softDeleteCards(userlist);
		return result;
	}

	/**
	 * Returns null instead of throwing when the list is empty or index is out of range.
	 */
	public Card getSelectedCard() {
		if (currentCards == null || currentCards.size() == 0)
			return null;
		else if (index < 0 || index > currentCards.size() - 1)
			return null;
		Card card = currentCards.get(index);
		return card;
	}

	public Card getCurrentCard(int lastIndex) {
		if (currentCards == null || currentCards.size() == 0)
			return null;
		else if (lastIndex < 0 || lastIndex > currentCards.size() - 1)
			return null;
		Card card = currentCards.get(lastIndex);
		return card;
	}

	/**
	 * Clamped to the ends of cards, so repeated calls keep returning the last card.
	 */
	public Card nextCard(Card seen) {
		if (cards == null || cards.size() == 0)
			return null;
		cardPosition = cardPosition + 1;
		if (cardPosition < 0)
			cardPosition = 0;
		if (cardPosition > cards.size() - 1)
			cardPosition = cards.size() - 1;
		return cards.get(cardPosition);

	}

	public Card previousCard(Card seen) {
		if (cards == null || cards.size() == 0)
			return null;
		cardPosition = cardPosition - 1;
		if (cardPosition < 0)
			cardPosition = 0;
		if (cardPosition > cards.size() - 1)
			cardPosition = cards.size() - 1;
		return cards.get(cardPosition);
	}

	/**
	 * A null card starts the session: it sets progress.All, resets index, and in cyclic mode
	 * pushes the first card. Otherwise the answered card is assumed to be cards.get(0), which is
	 * removed here.
	 */
	public Card answerCard(final Card card, final boolean incorrect)
			throws Exception {
		if (cards == null || cards.size() == 0)
			return null;
		boolean scheduleOn5th = false;
		if (card == null) {
			if (cards.size() <= 0)
				return null;
			else {
				index = 0;
				progress.All = cards.size();
				if (cyclic) {
					currentCards.add(0, cards.get(0));
				}
			}

		} else {
			Card nextCard = null;
			cards.remove(0);
			card.setRepetition(card.getRepetition() + 1);
			// In shuffled mode the answer does not change the level or the right and wrong counts.
			// Only a card still at level 0 is promoted to 1 and scheduled.
			if (lesson.shuffled) {
				if (card.Level == 0) {
					card.Level = 1;
					scheduleOn5th = true;
				}
			} else {
				if (incorrect) {
					card.setUncorrect(card.getUncorrect() + 1);
					// Only the first wrong answer lowers the level. Later misses of the same card
					// leave it unchanged.
					if (!card.wrongAnswered) {
						if (levelDownOnWrong) {
							if (card.Level > 1)
								card.Level--;
							else
								card.Level = 1;
						} else
							card.Level = 1;
					}
					card.wrongAnswered = true;
					// Outside cyclic mode a missed card is re-queued at the end, so it comes back
					// in this session.
					if (!cyclic)
						cards.add(card);
				} else {
					card.Correct += 1;
					// A correct answer raises the level, capped at 6, but only if the card was
					// never answered wrong.
					if (!card.wrongAnswered) {
						card.Level += 1;
						if (card.Level > 6)
							card.Level = 6;
					}
				}
				// Cyclic mode re-queues every card whether right or wrong, so the queue never
				// shrinks.
				if (cyclic)
					cards.add(card);

			}
			// Because && binds tighter than ||, this schedules in plain mode (neither shuffled nor
			// reversed) and for shuffled cards just promoted from level 0.
			if (!lesson.shuffled && !lesson.reversed || scheduleOn5th) {
				String message = "Level1 span: " + lesson.levelA;
				scheduleCards(card, null);
			}
			database.updateCardCounts(card);
			int remains = (cyclic ? cards.size() - index : cards.size());
			// arrived is checked before the increment. With All = 5, the fifth answer brings
			// Learned to 5, and the sixth sets arrived and stops further counting.
			if (progress.Learned >= progress.All) {
				progress.arrived = true;
				timeUsed = 0;

			}

			if (!incorrect) {
				if (!lesson.shuffled)
					progress.Right += 1;
				if (!progress.arrived)
					progress.Learned++;
			} else {
				if (!lesson.shuffled)
					progress.Wrong += 1;
				if (!progress.arrived)
					progress.Learned++;
			}
			progress.Rest = remains;
			// An empty queue returns null, which signals the end of the session.
			if (cards.size() <= 0) {
				return null;

			} else {
				if (cyclic) {
					currentCards.add(0, cards.get(0));
				}
			}
			nextCard = cards.get(0);
			return nextCard;
		}
		return cards.get(0);
	}

	/**
	 * Without premium, the insert is refused with -3 once countLicensedCards reports more than
	 * 1500.
	 */
	public long addCard(Card card, String q) throws Exception {
		long result = 0;
		if (!GlobalData.isPremium(context))
			if (database.countLicensedCards(q) > 1500L)
				return -3;
		card.updateLicence();
		// Picture ids are taken from the HTML's <img> sources on every insert and update; a card
		// whose HTML holds none keeps the picture that the editor set.
		setPictureIds(card);
		result = database.insertCard(card);
		return result;
	}

	public int updateCard(Card card) throws Exception {
		int result = 0;
		setPictureIds(card);
		result = database.updateContent(card);
		return result;
	}

	/**
	 * An extracted value overwrites the picture id only when it is non-empty, so existing ids are
	 * kept otherwise.
	 */
	private void setPictureIds(Card card) {
		String paths = extractImagePaths(card.Content.Question);
		if (paths.length() > 0)
			card.Content.PictureIdQ = paths;
		paths = extractImagePaths(card.Content.Answer);
		if (paths.length() > 0)
			card.Content.PictureIdA = paths;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Card loadNextCard() {
		Card card = database.getCard(lesson.lastReviewTime, false);
		return card;
	}

	/**
	 * Records the start time and the average level for lesson.question, so finishStatistic can
	 * compare the two averages.
	 */
	private boolean startStatistic() {
		if (statistic != null)
			statistic = null;
		statistic = new LearnSession();
		statistic.UserId = lesson.question;
		statistic.StartTime = AppUtils.getCurrentTime();
		statistic.LevelBeginAvg = database
				.getAverageLevel(lesson.question);
		return true;
	}

	/**
	 * statistic is cleared whether or not the insert succeeds, so a second call returns false.
	 */
	private boolean finishStatistic() {
		if (statistic == null) {
			return false;
		}
		boolean bSuccess = false;

		statistic.EndTime = AppUtils.getCurrentTime();
		statistic.LevelEndAvg = database
				.getAverageLevel(lesson.question);
		try {
			bSuccess = database.insertStatistic(statistic);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag(TAG, "", ex);
		}
		statistic = null;
		return bSuccess;
	}

	/**
	 * Writes nothing unless at least one card was learned. TestType is chosen in priority order: 5
	 * for cyclic, then 2 for reversed, 4 for shuffled, and 1 otherwise.
	 */
	public void endLearning() {
		if (progress == null)
			return;
		if (progress.Learned > 0)
			try {

				if (statistic != null) {
					// This is measured in AppUtils.currentTime units and narrowed to int.
					statistic.LearnDuration = (int) (AppUtils.getCurrentTime() - statistic.StartTime);
					statistic.NumOfCardsLearned = progress.Learned;
					statistic.NumOfKnownCards = progress.Right;// right
					statistic.NumOfWrongCards = progress.Wrong;// wrong

					if (cyclic)
						statistic.TestType = 5;
					else {
						if (lesson.reversed)
							statistic.TestType = 2;
						else if (lesson.shuffled)
							statistic.TestType = 4;
						else
							statistic.TestType = 1;
					}
					statistic.NumOfRightCards = progress.RightSystem;// right
					finishStatistic();
				}
			} catch (Exception ex) {
				AppLogger.logErrorWithTag(TAG, "", ex);
			}

	}

	/**
	 * The case-insensitive pattern captures an img tag's src value in single or double quotes, and
	 * values are returned in document order.
	 */
	public ArrayList<String> extractImageSources(String q) {
		ArrayList<String> result = new ArrayList<String>();

		Pattern mMatcher = Pattern
				.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

		Matcher m = mMatcher.matcher(q);
		while (m.find()) {

			String imageSource = m.group(1);
			result.add(imageSource);
		}
		return result;
	}

	/**
	 * Strips the media-folder placeholder and one leading slash, then joins the results with '#'.
	 * For example, `<img src="/a.png"><IMG src='b.jpg'>` gives "a.png#b.jpg". With no img tags the
	 * result is empty.
	 */
	public String extractImagePaths(String q) {
		String result = "";

		Pattern mMatcher = Pattern
				.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

		Matcher m = mMatcher.matcher(q);
		while (m.find()) {

			String imageSource = m.group(1).replace(
					"###_MEDIA_FOLDER_###", "");
			if (imageSource.startsWith("/"))
				imageSource = imageSource.substring(1);
			result = result + imageSource + "#";
		}
		if (result.endsWith("#"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	// Only the first card's schedule is written to the database; the second is updated in memory.
	private int scheduleCards(final Card card, final Card next) throws Exception {
		if (card == null)
			throw new NullPointerException("card");
		int result = 0;
		long currentTime = AppUtils.getCurrentTime();
		// Level n (1 to 6) maps to lesson.levelA through levelF, and level 0 schedules with
		// nextDate(0). A level outside 0 to 6 leaves the dates untouched, but the card is still
		// written when next is null.
		switch (card.Level) {

		case 0:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(0);
			break;
		case 1:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelA);
			break;
		case 2:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelB);
			break;
		case 3:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelC);
			break;
		case 4:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelD);
			break;
		case 5:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelE);
			break;
		case 6:
			card.LastDate = currentTime;
			card.NextDate = AppUtils.nextDate(lesson.levelF);
			break;

		}
		if (next != null) {
			switch (next.Level) {

			case 0:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(0);

				break;
			case 1:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelA);

				break;
			case 2:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelB);

				break;
			case 3:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelC);

				break;
			case 4:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelD);

				break;
			case 5:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelE);

				break;
			case 6:
				next.LastDate = currentTime;
				next.NextDate = AppUtils.nextDate(lesson.levelF);

				break;

			}
		} else {
			result = database.updateCardProgress(card);

		}

		return result;
	}

	public boolean isReviewing() {
		return reviewing;
	}

	public void setReviewing(boolean reviewing) {
		this.reviewing = reviewing;
	}

	/**
	 * tick is a long but stops at Integer.MAX_VALUE.
	 */
	public void tickTime() {
		if (tick < Integer.MAX_VALUE)
			tick++;
	}

	/**
	 * The elapsed time only counts once copied here. Until then, getTimeRemaining sees the last
	 * synced value.
	 */
	public void syncTime() {
		timeUsed = tick;

	}

	/**
	 * Makes getTimeRemaining return 0.
	 */
	public void expireTime() {
		timeUsed = timeLimit;
	}

	public long getTimeUsed() {
		return timeUsed;
	}

	public long getTimeRemaining() {
		return (timeLimit - timeUsed);
	}

	public int getCardPosition() {
		return cardPosition;
	}

	public int getIndex() {
		return index;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public List<Card> getCards() {
		return cards;
	}

	public Card createCard() {
		Card result = new Card();
		result.LessonId = lesson.lastDate;
		return result;
	}

	public int getCardCount() {
		return cards.size();
	}

	/**
	 * In cyclic mode before reviewing, the cards already passed by index are excluded from the
	 * count.
	 */
	public int getRemainingCount() {
		if (cyclic && !reviewing)
			return cards.size() - index;
		else
			return cards.size();
	}

	public int getCurrentCardCount() {
		if (currentCards == null)
			return 0;
		else
			return currentCards.size();
	}

	public void reset() {

	}

	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public int getWrongCount() {
		if (progress != null)
			return progress.Wrong;
		else
			return 0;
	}

	public int getLearnedCount() {
		if (progress != null)
			return progress.Learned;
		else
			return 0;
	}

	public int getRightCount() {
		if (progress != null)
			return progress.Right;
		else
			return 0;
	}

	/**
	 * Drops the database reference and empties both lists. After this, the list-based methods must
	 * not be called, because cards and currentCards are null.
	 */
	public void close() {
		try {
			if (database != null) {
				database = null;
			}
		} catch (Exception ex) {
			AppLogger.logErrorWithTag(TAG, "close", ex);
		}

		if (cards != null) {
			cards.clear();
			cards = null;
		}
		if (currentCards != null) {
			currentCards.clear();
			currentCards = null;
		}
	}

	/**
	 * Writes to currentCards.get(0), the card most recently pushed in cyclic mode. Does nothing
	 * when the list is empty. The following setters follow the same rule.
	 */
	public void setInputAnswer(String inputAnswer) {
		if (currentCards == null || currentCards.size() == 0)
			return;
		currentCards.get(0).InputAnswer = inputAnswer;
	}

	public void setExamResult(int result) {
		if (currentCards == null || currentCards.size() == 0)
			return;
		currentCards.get(0).ExamResult = result;
	}

	public void setTempMcTag(String tag) {
		if (currentCards == null || currentCards.size() == 0)
			return;
		currentCards.get(0).TempMCTag = tag;
	}

	public void setTempMcContent(String temp) {
		if (currentCards == null || currentCards.size() == 0)
			return;
		currentCards.get(0).TempMCContent = temp;
	}
}
