/*
 * Keeps four groups of five high-score entries in static arrays; each entry is a six-byte score
 * plus a player name. init must run first, since every other method indexes the arrays it creates,
 * and load overwrites entries in place. insert uses indexOf to find the slot and shifts lower
 * entries down. save and load turn the whole table into one byte record through ColorPair.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {
	public static byte[][][] records;
	public static String[][] names;
	public static int count;
	private static int groupCount;
	
	
	/**
	 * Inicializa el arreglo de puntajes (4 grupos de 5 registros).
	 */
	public static void init(int groups, int perGroup) {
		records = new byte[4][5][6];
		names = new String[4][5];
		
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++) {
				names[i][j] = Localization.getString(0);
				
				for (int k = 0; k < 6; k++) {
					records[i][j][k] = 0;
				}
			}
		}
		
		groupCount = 4;
		count = 5;
	}
	
	/**
	 * Localiza la posición donde se debe insertar un puntaje en un grupo determinado.
	 * @param group Número de grupo (dificultad).
	 * @param points Puntaje del jugador.
	 * @return El índice del arreglo donde debe insertarse el puntaje, o -1.
	 */
	public static int indexOf(int group, byte[] points) {
		// buscar
		int idx = -1;

		for (int i = 0; i < count; i++) {
			// The first slot for which compareScores(points, record) returns 1 wins, so entries keep
			// the order compareScores gives them. If no slot qualifies, -1 means the score is not
			// kept.
			if (IngeniousCanvas.compareScores(points, records[group][i]) == 1) {
				idx = i;

				break;
			}
		}

		return idx;
	}
	
	/**
	 * Inserta un puntaje en el grupo de la dificultad especificada.
	 * @param group Número de grupo (dificultad).
	 * @param name Nombre del jugador.
	 * @param points Puntaje del jugador.
	 * @return El índice del arreglo donde se insertó el puntaje, o -1.
	 */
	public static int insert(int group, String name, byte[] points) {
		int idx;
		
		// buscar
		if ((idx = HighScores.indexOf(group, points)) != -1) {
			// insertar
			for (int i = count - 1; i > idx; i--) {
				// Shifting runs from the bottom up so each entry is copied before it is
				// overwritten, and the entry in the last slot is dropped. Example: idx 1 moves
				// slots 3, 2 and 1 into 4, 3 and 2.
				records[group][i] = records[group][i - 1];
				names[group][i] = names[group][i - 1];
			}

			records[group][idx] = points;
			names[group][idx] = name;
		}

		return idx;
	}
	
    public static void save() {
        try {
            // escribir a bytes
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < count; j++) {
                	for (int k = 0; k < 6; k++) {
                		// Each entry is written as six bytes followed by its name in modified
                		// UTF-8, groups in the outer loop and entries in the inner loop. load must
                		// read in exactly this order.
                		dos.writeByte(records[i][j][k]);
                	}
                	
                	dos.writeUTF(names[i][j]);
                }
            }
            
            // guardar
            ColorPair.saveRecord("IngeniousHS", bos.toByteArray());
        } catch (Exception ex) {}
	}
	
	public static void load() {
		//cargar datos
		byte[] b;

		if ((b = ColorPair.loadRecord("IngeniousHS")) != null) {
			try {
				// leer de bytes
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

				for (int i = 0; i < groupCount; i++) {
					for (int j = 0; j < count; j++) {
						for (int k = 0; k < 6; k++) {
							records[i][j][k] = dis.readByte();
						}
						
						names[i][j] = dis.readUTF();
					}
				}
			} catch (Exception ex) {}
		}
	}
}
