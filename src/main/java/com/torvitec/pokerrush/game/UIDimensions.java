/*
 * Computes the screen size and the pixel sizes of the layout's panels once, in a static
 * initializer that runs when the class is first used. The display size, reduced by a bottom inset
 * when isKindle is true, picks one of four ScreenSize buckets. Each bucket sets its own widths for
 * the left panel, score zone, score board and game zone, plus its own heights. Loading needs
 * BaseApplication.getInstance() to return a usable context.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.gamecolony.base.BaseApplication;
import com.sebbia.utils.DIPConvertor;

public enum UIDimensions {

	INSTANCE;

	public static final boolean isKindle = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	
	public static final int screenWidthPx;
	public static final int screenHeightPx;
	
	public static final int screenWidthDp;
	public static final int screenHeightDp;

	public static enum ScreenSize {
		SMALL, NORMAL, LARGE, XLARGE
	}
	public static ScreenSize screenSize;

	public static int scoreZoneWidth;
	public static int scoreBoardWidth;
	public static int gameZoneWidth;
	public static int leftPanelWidth;
	public static int statusLineHeight;
	
	public static int gameZoneHeight;
	public static int scoreBoardHeight;

	static {
		Context context = BaseApplication.getInstance();

		// Space reserved at the bottom of the screen on Kindle devices
		int bottomInset = (isKindle ? DIPConvertor.dptopx(20) : 0);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		screenWidthPx = display.getWidth();
		screenHeightPx = display.getHeight() - bottomInset;
		screenWidthDp = DIPConvertor.pxtodp(screenWidthPx);
		screenHeightDp = DIPConvertor.pxtodp(screenHeightPx);
		
		// Halving before multiplying truncates: dptopx(69) = 103 gives 51 × 6 = 306 px.
		int cardsWidth = DIPConvertor.dptopx(69) / 2 * 6;
		// This local shadows the static field of the same name, which is why the assignments below
		// go through UIDimensions.
		int scoreZoneWidth = DIPConvertor.dptopx(80);
		
		// SMALL is chosen by width alone; the later buckets test height, so they apply only to
		// screens at least 480 dp wide.
		if (screenWidthDp < 480) {
			screenSize = ScreenSize.SMALL;
			
			UIDimensions.scoreZoneWidth = scoreZoneWidth - DIPConvertor.dptopx(20);
			
			UIDimensions.scoreBoardWidth = DIPConvertor.dptopx(50);		
			
			UIDimensions.gameZoneWidth = cardsWidth;
			// The left panel takes whatever width the other three columns leave.
			UIDimensions.leftPanelWidth = screenWidthPx -
											UIDimensions.scoreZoneWidth - 
											UIDimensions.gameZoneWidth - 
											UIDimensions.scoreBoardWidth;	
			UIDimensions.statusLineHeight = DIPConvertor.dptopx(40);
			UIDimensions.gameZoneHeight = screenHeightPx - UIDimensions.statusLineHeight;
			
			UIDimensions.scoreBoardHeight = DIPConvertor.dptopx(320);
			
		}
		else if (screenHeightDp <= 330) {
			screenSize = ScreenSize.NORMAL;
			
			UIDimensions.leftPanelWidth = DIPConvertor.dptopx(120);
			
			UIDimensions.scoreBoardWidth = DIPConvertor.dptopx(50);
			
			UIDimensions.scoreZoneWidth = scoreZoneWidth;
			
			
			UIDimensions.gameZoneWidth = cardsWidth;
			
			// gameZoneWidth is on both sides, so the result is just the leftover width and
			// cardsWidth cancels out.
			UIDimensions.gameZoneWidth += screenWidthPx - 
										  UIDimensions.leftPanelWidth - 
										  UIDimensions.scoreBoardWidth -
										  UIDimensions.scoreZoneWidth -
										  UIDimensions.gameZoneWidth;
						
			
			
			UIDimensions.statusLineHeight = DIPConvertor.dptopx(40);
			UIDimensions.gameZoneHeight = screenHeightPx - UIDimensions.statusLineHeight;
			
			UIDimensions.scoreBoardHeight = DIPConvertor.dptopx(320);
		}
		else if (screenHeightDp <= 400) {
			screenSize = ScreenSize.LARGE;			
			
			UIDimensions.leftPanelWidth = DIPConvertor.dptopx(140);
			
			UIDimensions.scoreZoneWidth = DIPConvertor.dptopx(120);
			
			// The board gets 50 dp of width per 320 dp of height: 360 dp gives round(56.25) = 56
			// dp.
			UIDimensions.scoreBoardWidth = DIPConvertor.dptopx(Math.round(screenHeightDp / 320f * 50f));
			
			UIDimensions.gameZoneWidth = screenWidthPx - 
										 UIDimensions.leftPanelWidth - 
										 UIDimensions.scoreZoneWidth -
										 UIDimensions.scoreBoardWidth;
			
			UIDimensions.statusLineHeight = DIPConvertor.dptopx(40);
			
			UIDimensions.gameZoneHeight = screenHeightPx - UIDimensions.statusLineHeight;
						
			UIDimensions.scoreBoardHeight = screenHeightPx;			
		}
		else {			
			screenSize = ScreenSize.XLARGE;			
			
			// Capped at 2: 480 dp gives 1.5 and a 75 x 480 dp board, while 800 dp gives 2 and a
			// 100 x 640 dp board.
			float scale = Math.min(2, (float)screenHeightDp / 320);
			
			UIDimensions.leftPanelWidth = DIPConvertor.dptopx(160);
			
			UIDimensions.scoreZoneWidth = DIPConvertor.dptopx(160);
			
			UIDimensions.scoreBoardWidth = DIPConvertor.dptopx(Math.round(scale * 50f));
			
			UIDimensions.gameZoneWidth = screenWidthPx - 
										 UIDimensions.leftPanelWidth - 
										 UIDimensions.scoreZoneWidth -
										 UIDimensions.scoreBoardWidth;
			
			UIDimensions.statusLineHeight = DIPConvertor.dptopx(40);
						
			UIDimensions.gameZoneHeight = screenHeightPx - UIDimensions.statusLineHeight;
			UIDimensions.scoreBoardHeight = DIPConvertor.dptopx(Math.round(scale * 320));
		}

	}
}
