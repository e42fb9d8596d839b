/*
 * Hosts a menu screen and five demo scenes, with at most one scene field set at a time. The
 * lifecycle callbacks check the scene fields in a fixed order, PSDK, BBRK, ASP3, NBCO and then
 * BRBO, and fall back to the menu when none is set. startScene creates a scene and records its id.
 * stopScene frees the menu and shows the scene's display. restart clears every scene and rebuilds
 * the menu on the page of the scene that was running.
 */
package SellaNia;

import BBRK.BbrkDemo;

import app.graphics.GameDisplay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static GameScreen game;
	public static boolean soundEnabled;
	private static Image canvasImage = null;

	private static Graphics canvasGraphics = null;
	public static GameDisplay psdkScene = null;
	public static BbrkDemo bbrkScene = null;
	public static ASP3.Asp3Demo asp3Scene = null;
	public static NBCO.GameLauncher nbcoScene = null;

	public static BRBO.DisplayManager brboScene = null;

	/**
	 * Indexes 0..5 follow the property checks below: PSDK, BBRK, ASP3, NBCO, BRBO and OPERATOR.
	 */
	public static boolean[] enabledModules;

	/**
	 * Holds -1 while no scene is running.
	 */
	public static int currentScene = -1;

	/**
	 * Holds the id of the last scene cleared by restart, which becomes the menu page to reopen.
	 */
	public static int pendingScene = -1;

	public cMIDlet() {
		instance = this;
		try {
			enabledModules = new boolean[6];

			for (int i = 0; i < enabledModules.length; ++i) {
				enabledModules[i] = true;
			}

			// A module is disabled when its property is missing or equals "no" in any letter case.
			// An exception leaves the later entries true.
			if (instance.getAppProperty("URL-PSDK") == null || instance.getAppProperty("URL-PSDK").toLowerCase().compareTo("no") == 0) {
				enabledModules[0] = false;
			}

			if (instance.getAppProperty("URL-BBRK") == null || instance.getAppProperty("URL-BBRK").toLowerCase().compareTo("no") == 0) {
				enabledModules[1] = false;
			}

			if (instance.getAppProperty("URL-ASP3") == null || instance.getAppProperty("URL-ASP3").toLowerCase().compareTo("no") == 0) {
				enabledModules[2] = false;
			}

			if (instance.getAppProperty("URL-NBCO") == null || instance.getAppProperty("URL-NBCO").toLowerCase().compareTo("no") == 0) {
				enabledModules[3] = false;
			}

			if (instance.getAppProperty("URL-BRBO") == null || instance.getAppProperty("URL-BRBO").toLowerCase().compareTo("no") == 0) {
				enabledModules[4] = false;
			}

			if (instance.getAppProperty("URL-OPERATOR") == null || instance.getAppProperty("URL-OPERATOR").toLowerCase().compareTo("no") == 0) {
				enabledModules[5] = false;
			}
		} catch (Exception e) {
		}

		try {
			// If this fails, the canvas stays null until restart creates it again.
			canvasImage = Image.createImage(240, 320);
			canvasGraphics = canvasImage.getGraphics();
		} catch (Exception e) {
		}

		game = new GameScreen(this);
	}

	/**
	 * Only the first scene found non-null is resumed, and the menu is refreshed when there is
	 * none.
	 */
	public void startApp() {
		try {
			if (psdkScene != null) {
				GameDisplay.start();
			} else if (bbrkScene != null) {
				bbrkScene.start();
			} else if (asp3Scene != null) {
				ASP3.Asp3Demo.start();
			} else if (nbcoScene != null) {
				nbcoScene.start();
			} else if (brboScene != null) {
				BRBO.DisplayManager.start();
			} else {
				game.refreshScreen();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The PSDK and BRBO scenes take no action on pause.
	 */
	public void pauseApp() {
		try {
			if (psdkScene != null) {
			} else if (bbrkScene != null) {
				bbrkScene.pause();
			} else if (asp3Scene != null) {
				ASP3.Asp3Demo.pause();
			} else if (nbcoScene != null) {
				NBCO.GameLauncher.stop();
			} else if (brboScene != null) {
			} else {
				game.requestRedraw();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * With no scene running, the app exits through exit(), which frees the menu by shutdownGame.
	 */
	public void destroyApp(boolean isUnconditional) {
		try {
			if (psdkScene != null) {
				GameDisplay.stop(isUnconditional);
			} else if (bbrkScene != null) {
				bbrkScene.destroy(isUnconditional);
			} else if (asp3Scene != null) {
				ASP3.Asp3Demo.destroy(isUnconditional);
			} else if (nbcoScene != null) {
				NBCO.GameLauncher.destroy(isUnconditional);
			} else if (brboScene != null) {
				BRBO.DisplayManager.destroy(isUnconditional);
			} else {
				exit();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Drops the canvas and the menu's assets and hints a collection. The 100 ms sleep follows that
	 * hint before returning.
	 */
	static void releaseResources() {
		canvasImage = null;
		canvasGraphics = null;
		game.font = null;
		game.menuImage = null;
		game.screenGraphics = null;
		game.canvasImage = null;
		System.gc();

		try {
			Thread.sleep(100L);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	static void shutdownGame() {
		releaseResources();
		if (game != null) {
			game.finish();
			game = null;
		}

		System.gc();
	}

	/**
	 * Ids 0..4 start a scene, and any other id exits the app. currentScene is set in every case.
	 */
	public final void startScene(int sceneId) {
		switch (sceneId) {
			case 0:
				psdkScene = new GameDisplay(this);
				GameDisplay.start();
				break;
			case 1:
				bbrkScene = new BbrkDemo(this);
				bbrkScene.start();
				break;
			case 2:
				asp3Scene = new ASP3.Asp3Demo(this);
				ASP3.Asp3Demo.start();
				break;
			case 3:
				nbcoScene = new NBCO.GameLauncher(this);
				nbcoScene.start();
				break;
			case 4:
				brboScene = new BRBO.DisplayManager(this);
				BRBO.DisplayManager.start();
				break;
			default:
				exit();
		}

		currentScene = sceneId;
	}

	/**
	 * Frees the menu first and then hands the display to the scene that is running.
	 */
	public static void stopScene() {
		shutdownGame();
		switch (currentScene) {
			case 0:
				GameDisplay.show();
				break;
			case 1:
				bbrkScene.show();
				break;
			case 2:
				ASP3.Asp3Demo.show();
				break;
			case 3:
				NBCO.GameLauncher.showGameScreen();
				break;
			case 4:
				BRBO.DisplayManager.show();
		}

		currentScene = -1;
	}

	/**
	 * Scenes call this to return to the menu. An example is DisplayManager.destroy. If no scene
	 * was running, resumeFlag ends false and pendingScene keeps its old value.
	 */
	public final void restart() {
		System.out.println("-=Jukebox=- --==killDemoGame==--");
		GameScreen.resumeFlag = true;
		if (psdkScene != null) {
			pendingScene = 0;
		} else if (bbrkScene != null) {
			pendingScene = 1;
		} else if (asp3Scene != null) {
			pendingScene = 2;
		} else if (nbcoScene != null) {
			pendingScene = 3;
		} else if (brboScene != null) {
			pendingScene = 4;
		} else {
			GameScreen.resumeFlag = false;
		}

		// Clearing every field makes the later lifecycle callbacks fall through to the menu.
		psdkScene = null;
		bbrkScene = null;
		asp3Scene = null;
		nbcoScene = null;
		brboScene = null;

		try {
			if (game != null) {
				shutdownGame();
			}

			System.gc();
			Thread.sleep(100L);
			// Recreates the canvas released by releaseResources.
			if (canvasImage == null) {
				canvasImage = Image.createImage(240, 320);
				canvasGraphics = canvasImage.getGraphics();
			}

			game = new GameScreen(this);
			// The new menu opens in state 3, on the page of the scene that was just left.
			game.state = 3;
			game.menuPage = pendingScene;
			game.exitRequested = false;
			game.refreshScreen();
		} catch (Exception e) {
		}

	}

	final void exit() {
		shutdownGame();
		this.notifyDestroyed();
	}

	/**
	 * Returns null after releaseResources until restart recreates the canvas.
	 */
	public static Graphics getCanvasGraphics() {
		return canvasGraphics;
	}

	public static Image getCanvasImage() {
		return canvasImage;
	}
}
