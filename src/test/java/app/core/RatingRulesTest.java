package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import hiscore.EloRating;

public class RatingRulesTest {
	@Test
	public void eloOutcomesWinDrawAndAnythingElseALoss() {
		EloRating even = new EloRating(1500, 1500, 32);
		assertEquals(1516, even.getNewRating(2));
		assertEquals(1500, even.getNewRating(1));
		assertEquals(1484, even.getNewRating(0));
		assertEquals(1484, even.getNewRating(-2));
		// Against a far stronger opponent a win gains almost, never more than, K.
		assertEquals(1032, new EloRating(1000, 2400, 32).getNewRating(2));
		assertEquals(1000, new EloRating(1000, 2400, 32).getNewRating(0));
	}

	@Test
	public void starsStepEvery200AboveSevenHundredAfterTheShiftForFewGames() {
		assertEquals(1500, RatingFormula.modifiedRating(38, 1500));
		assertEquals(1484, RatingFormula.modifiedRating(37, 1500));
		assertEquals(908, RatingFormula.modifiedRating(1, 1500));
		assertEquals(0, RatingFormula.starsFor(100));
		assertEquals(0, RatingFormula.starsFor(899));
		assertEquals(1, RatingFormula.starsFor(900));
		assertEquals(2, RatingFormula.starsFor(1100));
		assertEquals(6, RatingFormula.starsFor(2099));
		assertEquals(7, RatingFormula.starsFor(2100));
		assertEquals(7, RatingFormula.starsFor(5000));
	}
}
