/*
 * STAND-IN, not the product's code: one plain stand-in for the twelve minigames (states 14 to
 * 25), whose rules no file holds. FireEngine's dispatcher hands those states to run(step). It
 * shows the game's name (text state - 14), asks for a random number key and counts right and
 * wrong presses until the time set by FireEngine.setTimer runs out. It then leaves what the
 * result screens read (scores, the category value in saveData 391 + chapter, winCount,
 * lossCount, bestScore, rank, resultMessage) and moves on to the state queued after it.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class MiniGame {
	/** The number key asked for. */
	public static int digit;
	public static int right;
	public static int wrong;
	private static boolean done;

	public static void run(int step) {
		int id = FireEngine.stateRing[FireEngine.frame];
		if (step == 0) {
			right = 0;
			wrong = 0;
			done = false;
			FireEngine.timer = 0;
			digit = (FireEngine.random.nextInt() & 0xffff) % 10;
			FireEngine.setSoftKeys(-5, -1);
			FireEngine.setPhase(0);
		}
		if (step == 1 && !done) {
			FireEngine.timer = (int) (FireEngine.timer + FireEngine.deltaTime);
			if ((FireEngine.keysDown & 0x3ff) != 0) {
				if ((FireEngine.keysDown & 1 << digit) != 0) {
					right++;
				} else {
					wrong++;
				}
				digit = (FireEngine.random.nextInt() & 0xffff) % 10;
			}
			if (FireEngine.timerKind == 1 && FireEngine.timer >= FireEngine.startTime * 1000) {
				int value = Math.min(99, Math.max(0, right * 4 - wrong * 2));
				FireEngine.scores[FireEngine.chapter] = value * 10;
				FireEngine.saveData[391 + FireEngine.chapter] = (byte) value;
				FireEngine.winCount = right;
				FireEngine.lossCount = wrong;
				FireEngine.bestScore = value * 10;
				FireEngine.rank = value >= 99 ? 0 : 5 - FireEngine.levelIndex(value * 10);
				FireEngine.resultMessage = 0x4a;
				done = true;
				FireEngine.advanceState();
			}
		}
		if (step == 2) {
			FireEngine.drawStars();
			FireEngine.drawTop();
			FireEngine.drawBorder();
			Graphics g = FireEngine.graphics;
			FireEngine.widgets[3].mode = 0;
			FireEngine.widgets[3].drawText(g, FireEngine.texts[id - 14], 120, 30, Graphics.TOP | Graphics.HCENTER);
			FireEngine.widgets[3].mode = 1;
			FireEngine.widgets[3].drawText(g, FireEngine.texts[0x9a] + " " + digit, 120, 140, Graphics.TOP | Graphics.HCENTER);
			FireEngine.widgets[1].mode = 1;
			FireEngine.widgets[1].drawText(g, FireEngine.texts[0x9b] + " " + right + "  " + FireEngine.texts[0x9c] + " " + wrong, 120, 180, Graphics.TOP | Graphics.HCENTER);
			FireEngine.widgets[1].drawText(g, FireEngine.texts[0x9d] + " " + Math.max(0, FireEngine.startTime - FireEngine.timer / 1000), 120, 200, Graphics.TOP | Graphics.HCENTER);
			FireEngine.drawHud();
		}
		if (step == 3) {
			FireEngine.stopMusic();
		}
	}
}
