/*
 * Draws whichever front-end screen GameLevel.screen names and returns the screen id to use next.
 * The caller feeds back key_code and the pointerEvent flag on every call. GameLevel.returnScreen
 * selects which label row the pop-up menu shows. Key handling clears GameLevel.lastKey and keyDown
 * so one press is acted on only once. selectedIndex is static, so the highlighted entry carries
 * over between instances.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import src.GameMidlet;

public final class MenuScreen {

	public int    scrollOffset;
	public static int selectedIndex 	= 0;	
	public int    submenuIndex;
		
	public String menuLabels[][] = new String[][] { 
		{"继续游戏", "游戏帮助", "", "返回菜单"},
		{"开始游戏", "游戏帮助", "", "离开游戏"},
		{"", "", "", "", ""}
	};
	public String helpLines[] = {
		"", "", "", "", "", "", "", "", "", "", 
		"", "", "", "", "", "", "", "", ""
	};
	public String creditsLines[] = {
		"游戏类型:", "动作类", "游戏简介:", "让我们追随那最", 
		"最后一位战歌战", "士,展开一场惊心", "动魄的丛林保卫战吧", 
		"游戏帮助:", "左右2,4:控制行走", "上,2:向上跳",
		"1:向后跳", "3:向前跳", "中键与5:射箭", "左软键:", 
		"弹出菜单/确认", "EXAMPLE 互联网在线集团", "明日在线 今日再现",
		"www.publisher.example", "客服电话：000-00000000", "service@publisher.example", 
		"内容提供:示例工作室"
	};
	
	public MenuScreen() {
    	// 128 places the first help line just below the 128-pixel-high text window, so scrolling
    	// starts off screen.
    	this.scrollOffset = 128;
    	this.submenuIndex = 0;
    }
	
	/**
	 * Returns nextScreen, which starts as the current screen and is replaced only when a key or
	 * state change picks another one.
	 */
	public final int drawScreen(Graphics g, int key_code, boolean pointerEvent,
			int displayW, int displayH) {
		
		int nextScreen 			= GameLevel.screen;
		int returnScreen = GameLevel.returnScreen;
		
		if (MenuScreen.selectedIndex > 3) MenuScreen.selectedIndex = 3;
		
		g.setClip(0, 0, displayW + 1, displayH + 1);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		switch(nextScreen) {
		// Screen -1 draws nothing and only switches to the pop-up menu with the key state cleared.
		case -1: //initial
			nextScreen = 4;
			GameLevel.lastKey = 0;
			
			GameLevel.keyDown = false;
			break;

		case 3: //scrolling intro text
			// Scrolling stops once the offset reaches -143; after that only a key press leaves
			// this screen.
			if (this.scrollOffset > -143) {
				g.drawImage(GameLevel.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);				
				
				g.setColor(0x550C00);
				for (int i = 0; i < this.helpLines.length; i++) {
					// From the fourth line on, every third line (index 4, 7, 10 and so on) is
					// drawn in a bold medium font.
					if (i > 2 && (i % 3 == 1)) g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					else g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					
					if (this.scrollOffset + 12*i > -10 && this.scrollOffset + 12*i < 128 && helpLines[i] != "")
						g.drawString(helpLines[i], 3, this.scrollOffset + 12*i, Graphics.LEFT | Graphics.TOP);
				}

				this.scrollOffset--; 
			}
			
			if (pointerEvent && key_code != 0) {
				nextScreen = 4;
				this.scrollOffset = 128;
				GameLevel.lastKey = 0;
			}	
			break;
			
		case 4: //pop-up menu
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setColor(180, 180, 180);
			g.fillRect(40, 50, 96, 77);

			g.setColor(0x912000);			
			
			if (!GameMidlet.musicDisabled)
				this.menuLabels[0][2] = "声音 开";
			else
				this.menuLabels[0][2] = "声音 关";
			
			// Both menu rows share one sound label, refreshed on every draw from the current
			// musicDisabled value.
			this.menuLabels[1][2] = this.menuLabels[0][2];
			
			// returnScreen picks the label row, and entries sit 14 px apart inside the panel.
			for(int i = 0; i < this.menuLabels[returnScreen].length; i++) {
				String s = "";
				if (MenuScreen.selectedIndex == i) {
					s = "> ";
				} else {
					s = "   ";
				}
				
				g.drawString(s + this.menuLabels[returnScreen][i], 45, 53 + (i * 14), Graphics.LEFT | Graphics.TOP);
			}
			g.drawRect(39, 49, 97, 77);
			
			// Without pointerEvent the menu is only drawn, and key_code is ignored.
			if (!pointerEvent) break;
			
			GameLevel.onMenuKey(key_code);
			
			// -1 and -2 are handled here alongside the 2 and 8 keys for moving up and down.
			if ((key_code == Canvas.KEY_NUM2 || key_code == -1) && MenuScreen.selectedIndex > 0)
				MenuScreen.selectedIndex--;
			if ((key_code == Canvas.KEY_NUM8 || key_code == -2) && MenuScreen.selectedIndex < 4)
				MenuScreen.selectedIndex++;
				
			// The pound key opens the scrolling text only from the label row chosen when
			// returnScreen is 1.
			if (key_code == Canvas.KEY_POUND && returnScreen == 1) 
				nextScreen = 3;
			
			if (key_code == Canvas.KEY_NUM5 || key_code == -6) {
				
				// Loading text is painted over the panel in this same frame, so it appears before
				// the game screen takes over.
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "开始游戏") {
					nextScreen = 2;
					g.setColor(180, 180, 180);
					g.fillRect(40, 50, 96, 77);
					g.setColor(0x912000);
					g.drawRect(39, 49, 97, 77);
					g.drawString("..读取中..", 60, 65, Graphics.LEFT | Graphics.TOP);
				}
				// Continue returns to returnScreen and blanks the whole screen.
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "继续游戏") {
					nextScreen = returnScreen;
					g.setClip(0, 0, displayW, displayH);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, displayW, displayH);
				}
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "返回菜单") {
					nextScreen = 1;
					GameLevel.resetGame();
				}
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "离开游戏") 
					nextScreen = 6;
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "游戏帮助") 
					nextScreen = 5;
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "声音 开") {
					GameMidlet.musicDisabled = GameMidlet.sfxDisabled = true;	
					GameMidlet.sounds[0].stop();
				}
				if (this.menuLabels[returnScreen][MenuScreen.selectedIndex] == "声音 关") {
					GameMidlet.musicDisabled = GameMidlet.sfxDisabled = false;
					GameLevel.playSound(0);
				}
			}
				
			//reset key controls
			GameLevel.lastKey = 0;
			GameLevel.keyDown = false;
			
			break;
			
		case 5: //help pages
			g.setColor(180, 180, 180);
			g.fillRect(0, 0, displayW, displayH);
	
			g.setColor(0x912000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						
			if (this.submenuIndex == 0) {
				for (int i = 0; i < 7; i++) {
					g.drawString(this.creditsLines[i], 6, 20 + i*16, Graphics.LEFT | Graphics.TOP); 
				}
			} else if (this.submenuIndex == 1) {
				for (int i = 7; i < 15; i++) {
					g.drawString(this.creditsLines[i], 6, 20 + (i - 7)*16, Graphics.LEFT | Graphics.TOP); 
				}
			} else if (this.submenuIndex == 2) {
				for (int i = 15; i < this.creditsLines.length; i++) {
					g.drawString(this.creditsLines[i], 6, 20 + (i - 15)*16, Graphics.LEFT | Graphics.TOP); 
				}
			}
			
			// The white triangle is a next-page marker drawn on every page.
			if (this.submenuIndex < 3) {
				g.setColor(0xFFFFFF);
				g.drawLine(170, 100, 170, 106);
				g.drawLine(170, 100, 177, 103);
				g.drawLine(170, 106, 177, 103);
			}
			
			if (pointerEvent && key_code != 0) {
				this.submenuIndex++;
				// After the third page the page counter resets. The menu comes back when
				// returnScreen is 0; otherwise screen 1 is shown and GameLevel.screenTimer is set
				// to 10.
				if (this.submenuIndex == 3) {
					this.submenuIndex = 0;
					nextScreen = 1;
					if (returnScreen == 0)
						nextScreen = 4;
					else 
						GameLevel.screenTimer = 10;
				}
				
				GameLevel.lastKey = 0;
				GameLevel.keyDown = false;
			}
			break;
		}
		
		return nextScreen;
	}
	
}
