/*
 * Keeps one shared game canvas in static fields: start creates it and runs it on a new thread,
 * show puts it on screen through the stored MIDlet, and stop halts its player, clears it and
 * restarts the MIDlet.
 */
package app.graphics;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

/**
 * Starts, stops and shows the game canvas.
 */
public final class GameDisplay
{
  /**
   * Set by the constructor, so show and stop need an instance built first.
   */
  static cMIDlet midlet;
  static SudokuCanvas gameLoop = null;
  /**
   * Stores the MIDlet used to switch the current display.
   * @param midlet The application's MIDlet.
   */
  public GameDisplay(cMIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Creates the game canvas and starts its thread, if not already running.
   */
  public static void start() {
    // create and start game
    if (gameLoop == null) {
      gameLoop = new SudokuCanvas();
      new Thread(gameLoop).start();
    }
  }

  /**
   * Stops the game's player, drops the game canvas and restarts the MIDlet.
   * @param calledFromMainMenu Not used.
   */
  public static void stop(boolean calledFromMainMenu) {
    // stop game
    if (gameLoop != null) {
      gameLoop.stopPlayer(SudokuCanvas.playerIndex);
      gameLoop = null;
    }
    // Because the canvas was cleared, a later start builds a fresh one.
    midlet.restart();
  }

  /**
   * Shows the game display.
   */
  public static void show() {
    Display.getDisplay(midlet).setCurrent(gameLoop);
  }
}
