/*
 * Holds the two colours of a tile as bytes, and offers static helpers that keep one byte array per
 * record store. saveRecord creates or overwrites that single record, and loadRecord returns it.
 * Both helpers swallow every exception and always try to close the store.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ColorPair {
	public byte first, second;
	
	
	public ColorPair (int first, int second) {
		// The casts keep only the low eight bits, so 200 becomes -56.
		this.first = (byte) first;
		this.second = (byte) second;
	}
	
	public ColorPair () {
		
	}
	
	
	/**
	 * Guarda datos persistentes en el almacén.
	 * @param rsName El nombre del almacén de registros.
	 * @param b Arreglo de bytes con los datos por escribir en el almacén.
	 */
	public static boolean saveRecord (String rsName, byte[] b) {
		RecordStore rs = null;
		boolean saveSuccessful = false;
		
		try {
			// abrir / crear el almacén
			rs = RecordStore.openRecordStore (rsName, true);
			
			if (rs.getNumRecords () < 1) {
				// agregar el registro si hay suficiente espacio
				if (rs.getSizeAvailable () >= b.length) {
					rs.addRecord (b, 0, b.length);
					saveSuccessful = true;
				}
			} else {
				RecordEnumeration re = rs.enumerateRecords (null, null, false);
				int id = re.nextRecordId ();
				
				// reemplazar el registro existente si el nuevo contenido cabe en el espacio libre más el del registro viejo
				if (Integer.MAX_VALUE - rs.getRecordSize (id) <= rs.getSizeAvailable () || rs.getSizeAvailable () + rs.getRecordSize (id) >= b.length) {
					rs.setRecord (id, b, 0, b.length);
					saveSuccessful = true;
				}
			}
		} catch (Exception ex) {}
		
		if (rs != null) {
			try {
				rs.closeRecordStore ();
			} catch (Exception ex) {}
		}
		
		return saveSuccessful;
	}
	
	/**
	 * Lee datos de un almacén.
	 * @param rsName Nombre del almacén de registros.
	 * @return Un arreglo de bytes con los datos. Si no pudo cargar nada, regresará nulo.
	 */
	public static byte[] loadRecord (String rsName) {
		RecordStore rs = null;
		byte[] result = null;
		
		try {
			// abrir el almacén
			rs = RecordStore.openRecordStore (rsName, false);
			RecordEnumeration re = rs.enumerateRecords (null, null, false);
			// A missing store or an empty one throws here, which leaves result null.
			result = re.nextRecord ();
		} catch (Exception ex) {}
		
		if (rs != null) {
			try {
				rs.closeRecordStore ();
			} catch (Exception ex) {}
		}
		
		return result;
	}
}
