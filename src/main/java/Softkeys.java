/*
 * Draws a vertically centred list of either menu options or wrapped text lines and handles the
 * keys that move through it. init supplies the renderer and icons, and setLayout then fixes the
 * vertical band and how many rows fit. setItems or setTitle fills the list and restarts the
 * slide-in. draw runs every frame and also advances the animation counters. Each option value
 * indexes labels once bit 0x8000000 is cleared, and that bit marks options that left and right can
 * also change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Softkeys {
	/** Indica cómo se eligió la última opción devuelta (0, 2 o 5). */
	public static int action = 0;
	
	private static Image[] icons = null;
	private static String[] labels = null;
	
	private static int[] values = null;
	private static String[] textLines = null;
	
	public static int selected = 0;
	private static int holdTimer = 0, lastHighlight = -1;
	private static boolean textMode = false;
	
	private static TextRenderer font, mini;
	
	private static int upper = 0, lower = 0, top = 0;
	private static int rowsVisible = 0, visibleItems = 0;
	private static int screenWidth = 0;
	private static int slideOffset = 0, animFrame = 0, itemY = 0;
	private static int arrowSpacing = 0;
	private static int blinkFrame = 0;
	private static int scrollOffset = 0;
	
	
	public static void init (TextRenderer demiBold, TextRenderer demiBoldItalics, int width, Image[] icn, String[] labels) {
		// establecer renderers
		Softkeys.font = demiBold;
		Softkeys.mini = null;
		// Text wrapping and the centring of rows and arrows all use this fixed 240-pixel width.
		Softkeys.screenWidth = 240;
		
		// establecer las propiedades de la clase
		Softkeys.icons = icn;
		Softkeys.labels = labels;
	}
	
	/**
	 * Establece los límites verticales del menú para centrarlo.
	 * @param upper Borde superior.
	 * @param lower Borde inferior.
	 */
	public static void setLayout (int upper, int lower) {
		Softkeys.upper = upper;
		Softkeys.lower = lower;
		// Must run after init, because it reads the font's line height. Upper 40, lower 279 and a
		// 24-pixel line give (279 - 40 + 1) / 24 = 10 rows.
		Softkeys.rowsVisible = (lower - upper + 1) / Softkeys.font.lineHeight;
	}
	
	/** Establece un texto de una o más líneas para mostrar. */
	public static void setTitle (String s) {
		// establecer los renglones
		Vector v = Softkeys.font.wrapText (s, Softkeys.screenWidth - 4);
		String[] o = new String[v.size ()];
		
		for (int i = 0; i < v.size (); i++) {
			o [i] = (String) v.elementAt (i);
		}
		
		Softkeys.textLines = o;
		
		// mostrar todas las líneas o sólo algunas
		Softkeys.visibleItems = Softkeys.rowsVisible > Softkeys.textLines.length ? Softkeys.textLines.length : Softkeys.rowsVisible;
		
		// Centres the shown rows in the band: with bounds 40 and 279 and three rows of 24 pixels,
		// top is (40 + 279 - 72) / 2 = 123.
		Softkeys.top = (Softkeys.upper + Softkeys.lower - Softkeys.visibleItems * Softkeys.font.lineHeight) / 2;
		
		// mostrar
		Softkeys.holdTimer = 1000;
		Softkeys.lastHighlight = -1;
		Softkeys.textMode = true;
		// Starting slideOffset at the full width makes the rows slide in from the sides, and draw
		// halves it every frame.
		Softkeys.slideOffset = Softkeys.screenWidth;
		Softkeys.scrollOffset = 0;
	}
	
	public static void setItems (int[] items) {
		// establecer las opciones y mostrar la primera
		Softkeys.values = items;
		
		Softkeys.visibleItems = Softkeys.rowsVisible > Softkeys.values.length ? Softkeys.values.length : Softkeys.rowsVisible;
		
		Softkeys.top = (Softkeys.upper + Softkeys.lower - Softkeys.visibleItems * Softkeys.font.lineHeight) / 2;
		
		Softkeys.selected = 0;
		Softkeys.itemY = Softkeys.top;
		Softkeys.holdTimer = 1000;
		Softkeys.lastHighlight = -1;
		Softkeys.textMode = false;
		Softkeys.slideOffset = Softkeys.screenWidth;
		Softkeys.arrowSpacing = Softkeys.screenWidth / 2;
		Softkeys.scrollOffset = 0;
		Softkeys.textLines = null;
	}
	
	public static void setLabel (int index, String s) {
		// Clearing the flag bit lets an adjustable option's value serve directly as its label
		// index.
		Softkeys.labels [index & 0xf7ffffff] = s;
	}
	
	public static void focus (int value) {
		for (int i = 0; i < Softkeys.values.length; i++) {
			if (Softkeys.values [i] == value) {
				Softkeys.selected = i;
				
				if (Softkeys.values.length > Softkeys.rowsVisible) {
					// establecer el valor de 'scrollOffset' para centrar la opción seleccionada
					if (Softkeys.selected < Softkeys.scrollOffset || Softkeys.selected >= Softkeys.scrollOffset + Softkeys.rowsVisible) {
						Softkeys.scrollOffset = Softkeys.selected - Softkeys.rowsVisible / 2;
						// Clamps to the range 0 to length - rowsVisible. With 20 options and 5
						// rows, index 12 gives 12 - 2 = 10, which is within 0 to 15. A value that
						// is not in the list changes nothing.
						Softkeys.scrollOffset = Math.max (0, Math.min (Softkeys.values.length - Softkeys.rowsVisible, Softkeys.scrollOffset));
					}
				}
				
				// Puts the marker straight on the row; otherwise draw eases it there.
				Softkeys.itemY = Softkeys.top + (Softkeys.selected - Softkeys.scrollOffset) * Softkeys.font.lineHeight;
				break;
			}
		}
	}
	
	public static int focusedItem () {
		return Softkeys.values [Softkeys.selected];
	}
	
	public static void update () {
		if (KeyInput.wasPressed (KeyInput.KEY_UP) && !Softkeys.isAtTop ()) {
			// Moves by a whole screen of rows per key press.
			Softkeys.scrollOffset -= Softkeys.rowsVisible;
		} else if (KeyInput.wasPressed (KeyInput.KEY_DOWN) && !Softkeys.isAtBottom ()) {
			Softkeys.scrollOffset += Softkeys.rowsVisible;
		}
	}
	
	/**
	 * Analiza la entrada de teclas en la interfaz para ejecutar el comando adecuado.
	 * @return -2 al cancelar, el valor de la opción elegida, o -1 si no se eligió nada.
	 */
	public static int pollAction () {
		// Keys are tested in a fixed order, so cancel beats select, and up and down beat left and
		// right. A single call reacts to at most one key.
		if (KeyInput.wasPressed (KeyInput.KEY_SOFT_RIGHT)) {
			// cancelar
			return -2;
		} else if (KeyInput.wasPressed (KeyInput.KEY_SOFT_LEFT) || KeyInput.wasPressed (KeyInput.KEY_SELECT)) {
			Softkeys.action = 0;
			return Softkeys.values [Softkeys.selected];
		} else if (KeyInput.wasPressed (KeyInput.KEY_UP)) {
			// arriba
			Softkeys.selected--;
			
			if (Softkeys.selected < 0) {
				// volver a la última opción
				Softkeys.selected = Softkeys.values.length - 1;
				// Wrapping to the end also scrolls so the last rows fill the window: 8 options
				// with 5 shown give offset 3.
				Softkeys.scrollOffset = Softkeys.values.length - Softkeys.visibleItems;
			} else {
				// desplazar si la selección llega al primer renglón visible
				if (Softkeys.selected < Softkeys.scrollOffset + 1 && !Softkeys.isAtTop ()) {
					Softkeys.scrollOffset--;
				}
			}
		} else if (KeyInput.wasPressed (KeyInput.KEY_DOWN)) {
			// abajo
			Softkeys.selected++;
			
			if (Softkeys.selected >= Softkeys.values.length) {
				Softkeys.selected = 0;
				Softkeys.scrollOffset = 0;
			} else {
				// Scrolls when the selection lands on the last visible row, unless the end of the
				// list is already shown.
				if (Softkeys.selected >= Softkeys.scrollOffset + Softkeys.rowsVisible - 1 && !Softkeys.isAtBottom ()) {
					Softkeys.scrollOffset++;
				}
			}
		} else if ((Softkeys.values [Softkeys.selected] & 0x8000000) != 0) {
			if (KeyInput.wasPressed (KeyInput.KEY_LEFT)) {
				Softkeys.action = 2;
				return Softkeys.values [Softkeys.selected];
			} else if (KeyInput.wasPressed (KeyInput.KEY_RIGHT)) {
				Softkeys.action = 5;
				return Softkeys.values [Softkeys.selected];
			}
		}
		
		return -1;
	}
	
	private static boolean isAtTop () {
		return Softkeys.scrollOffset == 0;
	}
	
	public static boolean isAtBottom () {
		// Counts text lines in text mode and options otherwise, matching whichever list was set
		// last.
		return Softkeys.scrollOffset + Softkeys.rowsVisible >= (Softkeys.textMode ? Softkeys.textLines.length : Softkeys.values.length);
	}
	
	public static void draw (Graphics g) {
		String s;
		int k;
		TextRenderer r;
		int m = Softkeys.screenWidth / 2;
		
		// renglón flotante
		if (Softkeys.slideOffset == 0 && !Softkeys.textMode) {
			// The marker and side arrows appear only after the slide-in ends, and never in text
			// mode.
			g.setColor (0x000000);
			
			int o = Softkeys.top + (Softkeys.selected - Softkeys.scrollOffset) * Softkeys.font.lineHeight;
			
			// acercar el marcador a la opción seleccionada
			int half = (Softkeys.itemY + o) >> 1;
			// Each frame itemY moves halfway toward the target row and snaps to it once halving
			// stops making progress: 100 toward 148 goes 124, 136, 142, 145, 146, 147, 148.
			Softkeys.itemY = half != Softkeys.itemY ? half : o;
			
			// establecer los radios de los iconos
			s = Softkeys.labels [Softkeys.values [Softkeys.selected] & 0xf7ffffff];
			k = (Softkeys.font.textWidth (s) >> 1) + 4;
			
			// dibujar los iconos
			int spa = (Softkeys.animFrame / 4 == 0) ? Softkeys.animFrame : (8 - Softkeys.animFrame);
			Softkeys.arrowSpacing = (Softkeys.arrowSpacing + (k + spa)) >> 1;
			boolean enabled = (Softkeys.values [Softkeys.selected] & 0x8000000) != 0;
			
			// esta opción se muestra siempre con flechas inactivas
			if (Softkeys.values [Softkeys.selected] == 0x08000009) {
				enabled = false;
			}
			
			// Icons 2 and 3 are the active left and right arrows, and 4 and 5 are the inactive
			// ones.
			g.drawImage (Softkeys.icons [enabled ? 2 : 4], m - Softkeys.arrowSpacing, Softkeys.itemY + (Softkeys.font.lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
			g.drawImage (Softkeys.icons [enabled ? 3 : 5], m + Softkeys.arrowSpacing, Softkeys.itemY + (Softkeys.font.lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
		}
		
		// renglones estáticos
		int y = Softkeys.top;
		
		int count = Softkeys.visibleItems;
		
		// Fewer rows remain when the text is scrolled near its end: 12 lines, 5 shown and offset
		// 10 give 2 rows.
		if (Softkeys.textMode && Softkeys.scrollOffset + Softkeys.visibleItems > Softkeys.textLines.length) {
			count = Softkeys.textLines.length - Softkeys.scrollOffset;
		}
		
		for (int i = 0; i < count; i++) {
			int j = i + Softkeys.scrollOffset;
			// Rows whose index is at least holdTimer, or equals lastHighlight, use mini during the
			// negative half of the blink cycle once the slide has ended. setTitle and setItems set
			// these two fields to 1000 and -1.
			r = (j >= Softkeys.holdTimer || Softkeys.lastHighlight == j) && Softkeys.slideOffset == 0 && Softkeys.blinkFrame < 0 ? Softkeys.mini : Softkeys.font;
			
			// Even rows enter from the left and odd rows from the right, each offset by
			// slideOffset.
			if ((s = Softkeys.textMode ? Softkeys.textLines [j] : Softkeys.labels [Softkeys.values [j] & 0xf7ffffff]) != null) {
				// alternar la dirección de la introducción o salida de la opción
				r.drawText (g, s, m + (i % 2 == 0 ? -Softkeys.slideOffset : Softkeys.slideOffset), y, Graphics.HCENTER);
			}
			
			y += Softkeys.font.lineHeight;
		}
		
		// flechas de desplazamiento
		Softkeys.paintArrows (g, !Softkeys.isAtTop (), !Softkeys.isAtBottom ());
		
		// blinkFrame runs from -8 to 7 and then repeats.
		if (++Softkeys.blinkFrame == 8) {
			Softkeys.blinkFrame = -8;
		}
		
		// avanzar la posición y el tiempo
		if (Softkeys.slideOffset > 0) {
			// Halving takes 240 to 0 in eight frames, since 1 >> 1 is 0.
			Softkeys.slideOffset >>= 1;
		}
		
		if (++Softkeys.animFrame == 8) {
			Softkeys.animFrame = 0;
		}
	}
	
	public static void paintArrows (Graphics g, boolean upper, boolean lower) {
		if (upper) {
			// The arrows sit on either side of x 120, the centre of the 240-pixel width, and hang
			// from y 319.
			g.drawImage (Softkeys.icons [0], 119, 319, Graphics.RIGHT | Graphics.BOTTOM);
		}
		
		if (lower) {
			g.drawImage (Softkeys.icons [1], 121, 319, Graphics.LEFT | Graphics.BOTTOM);
		}
	}
}
