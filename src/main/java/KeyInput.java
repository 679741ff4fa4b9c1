/*
 * Tracks key states for the game and implements multi-tap text entry on the number keys. The
 * canvas forwards presses and releases to keyPressed and keyReleased. They set one slot per game
 * action (indices 0 to 8, via getGameAction) and one per listed raw key code (from index 9), and
 * tickHolds ages those slots once per frame. Text entry reads the last raw key kept by keyPressed,
 * so update must run before tickHolds clears it.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
	public static final int KEY_LEFT = 0;
	public static final int KEY_RIGHT = 1;
	public static final int KEY_UP = 2;
	public static final int KEY_DOWN = 3;
	public static final int KEY_SELECT = 4;
	public static final int KEY_GAME_A = 5;
	public static final int KEY_GAME_B = 6;
	public static final int KEY_GAME_C = 7;
	public static final int KEY_GAME_D = 8;
	
	public static final int KEY_SOFT_LEFT = 9;
	public static final int KEY_SOFT_RIGHT = 10;
	
	// acciones del juego (índices 0 a 8) seguidas de códigos de tecla (desde el índice 9)
	private static final int[] KEYCODES = {
		Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D,

		-6, -7, 998, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
		Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR, -8
	};
	
	private static final int KEYCODE_COUNT = KEYCODES.length;
	/**
	 * A slot is 0 when idle and 1 on the frame its key goes down, then counts up each frame while
	 * the key is held. Bit 0x40000000 marks a release that has not yet been cleared.
	 */
	private static final int[] keyStates = new int[KEYCODE_COUNT];
	
	private static Canvas canvas;
	
	private static String buffer;
	private static int mode, shiftIndex, maxLength;
	
	private static int lastKey;
	private static int charIndex;
	private static String pending;
	private static int idleTime;
	
	private static int lastKeyCode = 0;
	private static int lastActionCode = 0;
	
	/**
	 * Row n lists the characters that repeated presses of digit n cycle through.
	 */
	private static final char[][] charTable = {
		{' ', '0'},
		{'1'},
		{'A', 'B', 'C', '2', '\u00C4', '\u00C0', '\u00C1', '\u00C2', '\u00C3', '\u00C5', '\u00C6', '\u00C7'},
		{'D', 'E', 'F', '3', '\u00C8', '\u00C9', '\u00CA', '\u00CB'},
		{'G', 'H', 'I', '4', '\u00CC', '\u00CD', '\u00CE', '\u00CF'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6', '\u00D6', '\u00D2', '\u00D3', '\u00D4', '\u00D5', '\u00D1'},
		{'P', 'Q', 'R', 'S', '7', '\u00DF'},
		{'T', 'U', 'V', '8', '\u00DC', '\u00D9', '\u00DA', '\u00DB'},
		{'W', 'X', 'Y', 'Z', '9', '\u00DD'}
	};
	

	/**
	 * Indica si la tecla especificada fue presionada.
	 * @param keyCode Índice de la tecla o acción.
	 */
	public static boolean wasPressed (int keyCode) {
		// Masking only the release bit means a key pressed and released within one frame still
		// reads as down once. While a key is held, tickHolds raises the slot to 2 and more, so it
		// reads as down only on its first frame.
		return (keyStates [keyCode] & 0xbFFFFFFF) == 1;
	}
	
	public static boolean anyKeyDown () {
		int len = keyStates.length;

		for (int i = 0; i < len; i++) {
			if ((keyStates [i] & 0xbFFFFFFF) == 1) {
				return true;
			}
		}

		return false;
	}
	
	public static void tickHolds () {
		for (int i = 0; i < KeyInput.keyStates.length; i++) {
			if (KeyInput.keyStates [i] > 0) {
				// A released slot is cleared on the next tick: a press followed by a release gives
				// 1 | 0x40000000, which this resets to 0.
				if ((KeyInput.keyStates [i] & 0x40000000) == 0) {
					KeyInput.keyStates [i]++;
				} else {
					KeyInput.keyStates [i] = 0; // reiniciar
				}
			}
		}
		
		KeyInput.lastKeyCode = 0;
	}
	
	public static void keyPressed (int keyCode) {
		int act = KeyInput.mapGameAction (keyCode);
		
		if (act != -1) {
			KeyInput.lastActionCode = act;
			KeyInput.keyStates [act] = 1;
		}
		
		KeyInput.lastKeyCode = keyCode;
		// Both lookups run, so one key may set an action slot and a raw-code slot.
		int idx = KeyInput.findExtraKeyIndex (keyCode);
		
		if (idx >= 0 && idx < KEYCODE_COUNT) {
			KeyInput.keyStates [idx] = 1;
		}
	}
	
	public static void keyReleased (int keyCode) {
		int act = KeyInput.mapGameAction (keyCode);
		
		if (act != -1) {
			KeyInput.keyStates [act] |= 0x40000000;
		}
		
		int idx = KeyInput.findExtraKeyIndex (keyCode);
		
		if (idx >= 0 && idx < KEYCODE_COUNT) {
			KeyInput.keyStates [idx] |= 0x40000000;
		}
	}
	
	private static int findExtraKeyIndex (int keyCode) {
		// The search starts at 9 so raw codes are matched only against the raw-code entries;
		// indices 0 to 8 hold game action constants.
		for (int i = 9; i < KEYCODE_COUNT; i++) {
			if (keyCode == KEYCODES [i]) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Devuelve una acción del juego.
	 */
	private static int mapGameAction (int keyCode) {
		int result = -1;
		
		// Any exception from getGameAction, such as one thrown before setCanvas has run, leaves
		// the result at -1.
		try {
			result = canvas.getGameAction (keyCode);
		} catch (Exception ex) {}
		
		if (-1 != result) {
			switch (result) {
				case Canvas.DOWN:
					result = KeyInput.KEY_DOWN;
					break;
				
				case Canvas.FIRE:
					result = KeyInput.KEY_SELECT;
					break;
				
				case Canvas.GAME_A:
					result = KeyInput.KEY_GAME_A;
					break;
				
				case Canvas.GAME_B:
					result = KeyInput.KEY_GAME_B;
					break;
				
				case Canvas.GAME_C:
					result = KeyInput.KEY_GAME_C;
					break;
				
				case Canvas.GAME_D:
					result = KeyInput.KEY_GAME_D;
					break;
				
				case Canvas.LEFT:
					result = KeyInput.KEY_LEFT;
					break;
				
				case Canvas.RIGHT:
					result = KeyInput.KEY_RIGHT;
					break;
					
				case Canvas.UP:
					result = KeyInput.KEY_UP;
					break;
				
				// Codes with no game action, including 0, map to -1.
				default:
					result = -1;
			}
		}
		
		// ver si debemos usar un value de 'keyStates'
		switch (result) {
			case KeyInput.KEY_UP:
			case KeyInput.KEY_DOWN:
			case KeyInput.KEY_LEFT:
			case KeyInput.KEY_RIGHT:
			case KeyInput.KEY_SELECT:
			case KeyInput.KEY_GAME_A:
			case KeyInput.KEY_GAME_B:
			case KeyInput.KEY_GAME_C:
			case KeyInput.KEY_GAME_D:
				return result;
			
			default:
				return -1;
		}
	}
	
	public static void setCanvas (Canvas canvas) {
		KeyInput.canvas = canvas;
	}
	
	// text stuff follows
	
	/**
	 * Inicializa la entrada de texto (máximo max letras, en el modo m).
	 * @param s Texto inicial.
	 */
	public static void reset (String s, int max, int m) {
		KeyInput.buffer = s;
		KeyInput.maxLength = max;
		KeyInput.mode = m;
		KeyInput.shiftIndex = 2;
		KeyInput.lastKey = -1;
		KeyInput.charIndex = 0;
		KeyInput.pending = null;
		// idleTime starts at the timeout so the first digit press begins a new character instead
		// of cycling.
		KeyInput.idleTime = 1000; // no se espera entrada despues de este tiempo
		
		KeyInput.lastKeyCode = 0;
		KeyInput.lastActionCode = 0;
	}
	
	/**
	 * Obtiene el texto de la entrada, incluyendo el caracter actual (por si éste acaba de ser ingresado por medio de update ()).
	 */
	public static String getText () {
		if (KeyInput.pending != null) {
			// Commits the character still being cycled, so the returned text includes it.
			KeyInput.commitPending ();
		}
		
		return KeyInput.buffer;
	}
	
	/**
	 * Obtiene el texto de la entrada sin el caracter actual.
	 */
	public static String peekText () {
		return KeyInput.buffer;
	}
	
	public static String getPending () {
		return KeyInput.pending;
	}
	
	private static void commitPending () {
		KeyInput.buffer += KeyInput.pending;
		KeyInput.pending = null;
	}
	
	/**
	 * Actualiza la entrada de acuerdo a las teclas presionadas. Esto debe llamarse antes de que el texto sea obtenido.
	 */
	public static boolean update (long elapsed) {
		int key = KeyInput.lastKeyCode;
		int action = KeyInput.lastActionCode;
		
		KeyInput.lastKeyCode = 0;
		KeyInput.lastActionCode = 0;
		
		// confirmar el caracter pendiente si pasó el tiempo de espera
		if (KeyInput.pending != null) {
			// elapsed is summed while a character is pending, and after 1000 ms in total the
			// character is committed.
			KeyInput.idleTime += elapsed;
			
			if (KeyInput.idleTime >= 1000) {
				KeyInput.commitPending ();
			}
		}
		
		// los códigos -7 y -8 borran
		if (key == -7 || key == -8) {
			// Deleting removes the pending character first and otherwise the last committed one.
			// Resetting lastKey makes the next digit start a new character.
			if (KeyInput.pending != null) {
				KeyInput.pending = null;
			} else if (KeyInput.buffer.length () > 0) {
				KeyInput.buffer = KeyInput.buffer.substring (0, KeyInput.buffer.length () - 1);
			}
			
			KeyInput.charIndex = 0;
			KeyInput.lastKey = 0;
			
			return true;
		}
		
		if (key == Canvas.KEY_POUND) {
			// '#': cambiar el modo de escritura
			KeyInput.shiftIndex++;
			
			// shiftIndex cycles 0, 1, 2, 3, and it sets the case only when mode is 4.
			if (KeyInput.shiftIndex == 4) {
				KeyInput.shiftIndex = 0;
			}
			
			return true;
		}
		
		if (key == Canvas.KEY_NUM0 || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
			// teclas númericas
			int digit = key - Canvas.KEY_NUM0;
			
			// Pressing the same digit within the timeout cycles its row: '2' three times gives A,
			// B, then C, and a fourth press gives 2. A different digit commits the pending
			// character first.
			if (key == KeyInput.lastKey && KeyInput.idleTime < 1000) {
				// seguir ciclando
				KeyInput.charIndex = (KeyInput.charIndex + 1) % KeyInput.charTable [digit].length;
			} else {
				if (KeyInput.pending != null) {
					KeyInput.commitPending ();
				}
				
				KeyInput.charIndex = 0;
			}
			
			int len = KeyInput.buffer.length ();
			
			if (len < KeyInput.maxLength) {
				KeyInput.pending = String.valueOf (KeyInput.charTable [digit] [KeyInput.charIndex]);
				// Case mode 0 keeps the table's capitals, 1 lowercases, 2 capitalises only at the
				// start or after a space, and 3 types the digit itself.
				int m = KeyInput.mode == 4 ? KeyInput.shiftIndex : KeyInput.mode;
				
				if (m == 1) {
					KeyInput.pending = KeyInput.pending.toLowerCase ();
				} else if (m == 2) {
					String s = KeyInput.pending;
					len = KeyInput.buffer.length ();
					
					// minúscula si el último carácter ingresado no es un espacio; si no, mayúscula
					if (len > 0 && KeyInput.buffer.charAt (len - 1) != ' ') {
						KeyInput.pending = s.toLowerCase ();
					} else {
						KeyInput.pending = TextRenderer.toUpperCaseAccented (s);
					}
				} else if (m == 3) {
					KeyInput.pending = String.valueOf (digit);
				}
				
				// Rows with a single character, such as the one for digit 1, have nothing to cycle
				// and commit at once, as every digit does in mode 3.
				if (KeyInput.charTable [digit].length == 1 || m == 3) {
					// confirmar si no hay más caracteres o el caracter se escribe en modo '123'
					KeyInput.commitPending ();
				}
			} else {
				// With the buffer full, the key press is dropped and nothing is left pending.
				KeyInput.pending = null;
			}
			
			KeyInput.lastKey = key;
			KeyInput.idleTime = 0;
			
			return true;
		}
		
		if (action == KeyInput.KEY_RIGHT) {
			// Right ends the cycling period, so the next update commits the pending character and
			// the same digit then starts a new one.
			KeyInput.idleTime = 1000;
			return true;
		}
		
		// Returns false when this frame held no key that text entry uses.
		return false;
	}
}
