package it.medieval.dualfm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import it.medieval.library.fs.FsItem;

/**
 * Filter for search results. Folders and files are checked against type, size, modification day
 * and name rules, and any other item is rejected.
 */
public final class SearchCriteria {

	/**
	 * Calendario utilizzato per il confronto tra giorni, senza considerare
	 * le ore, i minuti, i secondi e i millisecondi.
	 *
	 * @see #truncateToDay(long)
	 */
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * Regole sui nomi dei file, ordinate per operatore.
	 */
	private final TypedName[] rules;

	/**
	 * Valore restituito da {@link #isScanArchives()}.
	 */
	private final boolean scanArchives;

	/**
	 * Insieme dei tipi di file da accettare.
	 * Se vuoto nessun file viene accettato.
	 */
	private final ArrayList types;

	/**
	 * Se <code>true</code> le directory vengono considerate,
	 * altrimenti vengono scartate.
	 */
	private final boolean allowDirectories;

	/**
	 * Minima grandezza, in byte, dei file da cercare.
	 * Valori negativi accettano qualunque dimensione.
	 */
	private final long minSize;

	/**
	 * Massima grandezza, in byte, dei file da cercare.
	 * Valori negativi accettano qualunque dimensione.
	 */
	private final long maxSize;

	/**
	 * Minima data di modifica dei file da cercare.
	 * Valori inferiori o uguali alla zero accettano qualunque data.
	 */
	private final long minDate;

	/**
	 * Massima data di modifica dei file da cercare.
	 * Valori inferiori o uguali alla zero accettano qualunque data.
	 */
	private final long maxDate;

	/**
	 * Crea un nuovo insieme di criteri di ricerca.
	 *
	 * @param rules Regole sui nomi da analizzare.
	 * Un valore <code>null</code> accetta qualunque nome.
	 * @param scanArchives Valore restituito da {@link #isScanArchives()}.
	 * @param types Elenco dei tipi di file da accettare.
	 * Un valore <code>null</code> o vuoto non accetta alcun file.
	 * @param allowDirectories Se <code>true</code> indica che
	 * anche le directory vanno filtrate in base ai criteri.
	 * @param minSize Minima grandezza, in byte, dei file da cercare.
	 * Valori negativi accettano qualunque dimensione.
	 * @param maxSize Massima grandezza, in byte, dei file da cercare.
	 * Valori negativi accettano qualunque dimensione.
	 * @param minDate Minima data di modifica dei file da cercare.
	 * Valori inferiori o uguali alla zero accettano qualunque data.
	 * @param maxDate Massima data di modifica dei file da cercare.
	 * Valori inferiori o uguali alla zero accettano qualunque data.
	 */
	public SearchCriteria(
			final String rules,
			final boolean scanArchives,
			final List types,
			final boolean allowDirectories,
			final long minSize, final long maxSize,
			final long minDate, final long maxDate) {
		long tempMinSize = minSize;
		long tempMaxSize = maxSize;

		/*
		 * Utilizza i numeri negativi solo come controfigura per il non impostato
		 * in cui considerare tutti i file di qualunque grandezza.
		 */
		if (tempMinSize < 0) {
			tempMinSize = -1;
		}
		if (tempMaxSize < 0) {
			tempMaxSize = -1;
		}

		this.rules = parseRules(rules);
		this.scanArchives = scanArchives;
		// The caller's list is copied, so later changes to it do not affect this filter.
		this.types = new ArrayList();
		this.allowDirectories = allowDirectories;
		this.minSize = tempMinSize;
		this.maxSize = tempMaxSize;
		// Truncation only moves a time backward to local midnight, so an input of zero stays at or
		// below zero and still means any date.
		this.minDate = truncateToDay(minDate);
		this.maxDate = truncateToDay(maxDate);

		if (types != null) {
			this.types.addAll(types);
		}
	}

	/**
	 * Rimuove la parte relativa alle ore, ai minuti, ai secondi e ai millisecondi
	 * dando come risultato una data formata dal giorno, dal mese e dall'anno.
	 */
	private final long truncateToDay(final long date) {
		// One Calendar is reused by constructor and accept(), so calls on the same instance must
		// not overlap.
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static final TypedName[] parseRules(final String text) {
		if (text == null || text.length() <= 0) {
			// A null rule array accepts any name.
			return null;
		}

		final ArrayList terms = new ArrayList();
		final int length = text.length();

		char operator = 0;
		int lastTokenStart = -1;

		/*
		 * Divide la stringa in termini separati da spazi o dagli
		 * operatori '+' e '-'; ogni termine viene preceduto dal suo
		 * operatore (oppure dal carattere 0 se assente).
		 */
		for (int i = 0; i <= length; i++) {
			// Past the end a space is used, so the last term is flushed.
			char c = 0x20;
			if (i < length) {
				c = text.charAt(i);
			}
			final boolean isSpace = Character.isWhitespace(c);

			/* Spazi e operatori chiudono il termine corrente */
			if (isSpace || c == '-' || c == '+') {
				// A term is added only if at least one character lies after the last separator.
				// Example: "ab -cd" gives char 0 + "ab" and '-' + "cd".
				if (i - lastTokenStart > 1) {
					terms.add(new StringBuilder().append(operator).append(text.substring(lastTokenStart + 1, i)).toString());
					operator = 0;
				}
				if (!isSpace) {
					// An operator waits for the next term; in "+-ab" the '-' replaces the '+'.
					operator = c;
				}
				lastTokenStart = i;
			}

			/* Il testo tra virgolette forma un unico termine */
			if (c == '"') {
				final int closeQuote = text.indexOf('"', i + 1);
				// Only a closing quote with text in between forms a quoted term; otherwise the
				// quote is treated as an ordinary character.
				if (closeQuote != -1 && closeQuote - i > 1) {
					if (i - lastTokenStart > 1) {
						terms.add(new StringBuilder().append(operator).append(text.substring(lastTokenStart + 1, i)).toString());
						operator = 0;
					}
					terms.add(new StringBuilder().append(operator).append(text.substring(i + 1, closeQuote)).toString());
					operator = 0;
					// Scanning resumes after the closing quote, so spaces and operators inside the
					// quotes stay in the term.
					lastTokenStart = i = closeQuote;
				}
			}
		}

		/*
		 * Ordina i termini: prima quelli senza operatore, poi quelli
		 * con '+' e infine quelli con '-'.
		 */
		String token = null;
		// i stays 0 because the first character of every term is its operator.
		int i, count;

		count = 0;
		i = 0;
		// Every term starts with 0, '+' or '-', so the three passes fill the array exactly.
		// accept() relies on plain terms coming first.
		final TypedName[] tokens = new TypedName[terms.size()];
		for (Object term : terms) {
			token = term.toString();
			if (token.charAt(i) == 0) {
				tokens[count++] = new TypedName(token);
			}
		}
		for (Object term : terms) {
			token = term.toString();
			if (token.charAt(i) == '+') {
				tokens[count++] = new TypedName(token);
			}
		}
		for (Object term : terms) {
			token = term.toString();
			if (token.charAt(i) == '-') {
				tokens[count++] = new TypedName(token);
			}
		}
		return tokens;
	}

	/**
	 * Restituisce l'opzione indicata alla creazione.
	 *
	 * @return Valore dell'opzione <code>scanArchives</code>.
	 */
	public final boolean isScanArchives() {
		return scanArchives;
	}

	/**
	 * Verifica se l'elemento soddisfa i criteri.
	 *
	 * @param item Elemento da filtrare.
	 * @return Se <code>true</code> indica che l'elemento non deve
	 * essere scartato.
	 * @see #allowDirectories
	 * @see #minSize
	 * @see #maxSize
	 * @see #minDate
	 * @see #maxDate
	 */
	public final boolean accept(final FsItem item) {
		/* Controllo per il tipo di file */
		final boolean isFolder = item.isFolder();
		// isFile() is what counts as a file here; items that are neither folder nor file are
		// rejected.
		final boolean isFile = item.isFile();
		boolean accept = true;

		if (isFolder || isFile) {
			if (isFolder && !allowDirectories) {
				accept = false;
			}
			else {
				/* Controllo se il tipo del file e' tra quelli accettati */
				if (isFile) {
					// An empty type list rejects every file; folders are never type checked.
					if (types.isEmpty()) {
						accept = false;
						return accept;
					}

					final FileType type = FileIcons.typeOf(item.asItem());
					if (!types.contains(type)) {
						// A file also matches when only its main type is listed.
						if (!types.contains(type.parent())) {
							accept = false;
							return accept;
						}
					}
				}

				/* Controllo se rientra nei filtri dati */
				final long fileSize = isFile ? item.getSize() : -1;
				// A negative size skips both size bounds.
				if (isFile && fileSize >= 0) {
					if (minSize >= 0 && fileSize < minSize) {
						accept = false;
						return accept;
					}

					if (maxSize >= 0 && fileSize > maxSize) {
						accept = false;
						return accept;
					}
				}

				/* Controllo se rientra nei filtri delle date */
				if (minDate > 0 || maxDate > 0) {
					final long lastModifiedDate = item.getLastModified();
					// An unknown date (zero or less) passes the date bounds.
					if (lastModifiedDate > 0) {
						// Dates are compared by day, so each bound includes its whole day.
						final long modifiedDay = truncateToDay(lastModifiedDate);
						if (minDate > 0 && modifiedDay < minDate) {
							accept = false;
							return accept;
						}

						if (maxDate > 0 && modifiedDay > maxDate) {
							accept = false;
							return accept;
						}
					}
				}

				/* Controlla il nome */
				if (rules == null || rules.length <= 0) {
					return accept;
				}

				// Senza termini privi di operatore il nome e' accettato, altrimenti almeno uno deve essere contenuto
				accept = rules[0].kind != 0;

				// Only the name is lowercased; rule values are matched as stored.
				final String name = item.getName().toLowerCase();
				for (
						int i = 0;
						i < rules.length && rules[i].kind == 0;
						i++) {
					// Once one plain term matches, the remaining plain terms are not checked.
					if (!accept) {

						if (name.contains(rules[i].value)) {
							accept = true;
						}
					}
				}

				/*
				 * I termini con '+' devono essere contenuti nel nome,
				 * quelli con '-' non devono esserlo.
				 */
				if (accept) {
					// Plain terms have no effect in this pass.
					for (int i = 0; i < rules.length; i++) {
						final TypedName rule = rules[i];
						if (name.contains(rule.value)) {
							if (rule.kind == '-') {
								accept = false;
								break;
							}
						}
						else if (rule.kind == '+') {
							accept = false;
							break;
						}
					}
				}
			}
		}
		else {
			accept = false;
		}
		return accept;
	}

}
