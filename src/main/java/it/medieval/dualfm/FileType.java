package it.medieval.dualfm;

/**
 * Enumerazione dei tipi di file riconoscibili.
 * Ogni tipo e' identificato da un codice: i 16 bit alti indicano il tipo
 * principale, i 16 bit bassi il sottotipo.
 *
 */
public enum FileType {

	IMAGE(0),

	AUDIO(1),

	VIDEO(2),

	ARCHIVE(3),

	DOC(4),

	APP(5),

	FONT(6),

	THEME(7),

	DATABASE(8),

	/**
	 * Tipo restituito quando nessun codice corrisponde.
	 */
	UNKNOWN(9),

	ARCHIVE_ISO(ARCHIVE, 1),

	DOC_WEB(DOC, 1),

	DOC_CODE(DOC, 2),

	DOC_ADOBE(DOC, 3),

	DOC_CONFIG(DOC, 4),

	DOC_OFFICE(DOC, 5),

	APP_JAVA(APP, 1),

	APP_SCRIPT(APP, 2),

	APP_ANDROID(APP, 3),

	APP_LIBRARY(APP, 4);

	/**
	 * Codice compatto del tipo.
	 */
	private final int code;

	/**
	 * Inizializza un tipo principale.
	 */
	FileType(final int typePrefix) {
		// A main type uses only the upper 16 bits: ARCHIVE(3) gets code 0x30000.
		this.code  = (0xFFFF & typePrefix) << 16;
	}

	/**
	 * Inizializza un sottotipo del tipo indicato.
	 */
	FileType(final FileType typePrefix, final int subFamily) {
		// A subtype adds its number in the low 16 bits: ARCHIVE_ISO is 0x30001.
		this.code = typePrefix.code | (0xFFFF & subFamily);
	}

	/**
	 * Restituisce il corrispondente codice del tipo di file.
	 *
	 * @param type Tipologia di cui si vuole il codice numerico.
	 */
	public static final int codeOf(final FileType type) {
		return type.code;
	}

	/**
	 * Restituisce il tipo corrispondente al codice indicato, oppure
	 * {@link #UNKNOWN} se nessuno corrisponde.
	 *
	 * @param code Codice del tipo.
	 */
	public static final FileType fromCode(final int code) {
		// Codes matching no constant map to UNKNOWN.
		FileType result = UNKNOWN;
		for (final FileType type : values()) {
			if (type.code == code) {
				result = type;
				break;
			}
		}

		return result;
	}

	/**
	 * Restituisce il tipo principale di questo tipo.
	 *
	 * @return Tipo principale.
	 */
	public final FileType parent() {
		// Indexes values() by the upper 16 bits, so main types must stay declared first, in the
		// order of their numbers. DOC_CODE is 0x40002, which gives index 4, DOC; a main type is
		// its own parent.
		return values()[code >>> 16];
	}

}
